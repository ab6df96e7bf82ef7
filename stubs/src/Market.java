// Stand-in for the market-data vendor eodhistoricaldata.com (/api/eod, /api/real-time,
// /api/intraday, /api/news and the /news/... article pages). Every price is derived from a
// deterministic, symbol-seeded random walk; nothing is canned.

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves made-up daily bars only for the symbols listed with a start level here. Bars exist for
 * every weekday from early 2015 and are cached per symbol and UTC day. Any other symbol gives
 * null, whereas the real vendor covers far more tickers. Every exchange shares one session of
 * 14:30 to 21:00 UTC with a zero GMT offset, unlike real markets, which keep their own hours and
 * time zones.
 */
final class Market {
    static final ZoneOffset UTC = ZoneOffset.UTC;
    static final LocalDate START = LocalDate.of(2015, 1, 2);
    /**
     * These hours never shift for daylight saving, while the US session actually runs 13:30 to
     * 20:00 UTC in northern summer.
     */
    static final LocalTime OPEN = LocalTime.of(14, 30), CLOSE = LocalTime.of(21, 0);

    /** One daily bar; a = adjusted close. */
    record Bar(LocalDate d, double o, double h, double l, double c, double a, long v) {}

    /** Bars from START to today (today's bar included even while the session is running). */
    record Series(String code, Bar[] bars, int complete, double vol) {
        Bar last() { return bars[complete - 1]; }
    }

    // Start levels (early 2015) of the symbols the market tabs list, per exchange.
    static final Map<String, Double> LEVELS = new LinkedHashMap<>();
    static {
        levels("INDX", "DJI 17832 GSPC 2058 IXIC 4726 GSPTSE 14753 MXX 42115 MERV 8579 TYX 2.6 FVX 1.6 IRX 0.4 "
                + "N225 17450 HSI 23857 SSEC 3351 BSESN 27887 NSEI 8395 KS11 1926 KLSE 1761 STI 3365 FTSE 6547 "
                + "GDAXI 9764 FCHI 4252 ATX 2160 BFX 3285 OMXH25 3010 ISEQ 5010 AEX 424 IBEX 10279 OMXS30 1464 SSMI 8983");
        levels("FOREX", "EUR 0.83 CNY 6.21 MXN 14.75 CAD 1.17 GBP 0.65 AUD 1.23 JPY 120.3 CHF 1.0 HKD 7.76 SEK 7.85 "
                + "KRW 1098 INR 63.1 BRL 2.68 NZD 1.29 RUB 60.7 SGD 1.33 MYR 3.52");
        levels("CC", "BTC-USD 315 BCH-USD 300 BNB-USD 1.5 BTG-USD 60 DASH-USD 2.6 EOS-USD 1.2 ETC-USD 1.5 ETH-USD 2.8 "
                + "ETP-USD 0.5 LTC-USD 2.7 MGO-USD 0.1 NEO-USD 0.2 OMG-USD 0.5 REP-USD 3 TRX-USD 0.002 USDT-USD 1 "
                + "XLM-USD 0.003 XMR-USD 0.5 XRP-USD 0.024 ZEC-USD 50 ADA-USD 0.02");
        levels("COMM", "GC 1186 SI 15.7 CL 52.7 BO 32 BZ 56.4 C 397 CC 2900 CT 60 DX 91 FC 220 HG 2.8 HO 1.8 KC 166 "
                + "LB 330 LC 160 LH 82 NG 2.9 OJ 140 PA 800 PL 1208 RB 1.4 RR 10 S 1030 SB 15 SM 350 W 590");
        for (Fundamentals.Stock s : Fundamentals.STOCKS.values()) LEVELS.put(s.code() + ".US", s.p0());
    }

    private static void levels(String ex, String list) {
        String[] t = list.trim().split("\\s+");
        for (int i = 0; i < t.length; i += 2) LEVELS.put(t[i] + "." + ex, Double.parseDouble(t[i + 1]));
    }

    /** "aapl" -> "AAPL.US"; "gspc.indx" -> "GSPC.INDX". */
    static String norm(String sym) {
        String s = sym.trim().toUpperCase(Locale.ROOT);
        return s.contains(".") ? s : s + ".US";
    }

    static boolean known(String code) { return LEVELS.containsKey(code); }

    static String exchange(String code) { return code.substring(code.indexOf('.') + 1); }

    static String base(String code) { return code.substring(0, code.indexOf('.')); }

    static long seed(String s) {
        long h = 1125899906842597L;
        for (char c : s.toCharArray()) h = 31 * h + c;
        return h;
    }

    static Random rnd(String s) { return new Random(seed(s)); }

    static double gauss(String s) { return rnd(s).nextGaussian(); }

    /** Daily volatility, annual drift and typical daily volume by exchange. */
    private static double vol(String code) {
        String ex = exchange(code), b = base(code);
        Fundamentals.Stock st = Fundamentals.STOCKS.get(b);
        if (st != null && ex.equals("US")) return st.vol();
        switch (ex) {
            case "INDX": return b.matches("TYX|FVX|IRX") ? 0.02 : 0.009;
            case "FOREX": return b.equals("HKD") ? 0.0005 : 0.005;
            case "CC": return b.equals("USDT-USD") ? 0.002 : 0.04;
            default: return 0.017;
        }
    }

    private static double drift(String code) {
        Fundamentals.Stock st = Fundamentals.STOCKS.get(base(code));
        if (st != null && exchange(code).equals("US")) return st.drift() - st.beta() * 0.06;  // total drift incl. market
        switch (exchange(code)) {
            case "INDX": return code.matches("(TYX|FVX|IRX)\\..*") ? 0 : 0.06;
            case "CC": return code.startsWith("USDT") ? 0 : 0.25;
            case "COMM": return 0.02;
            default: return 0;
        }
    }

    private static double volume(String code, Random r) {
        Fundamentals.Stock st = Fundamentals.STOCKS.get(base(code));
        if (st != null) return st.shares() * 1e9 * 0.004;
        switch (exchange(code)) {
            case "INDX": return code.matches("(TYX|FVX|IRX)\\..*") ? 0 : 5e8 * (1 + 9 * r.nextDouble());
            case "FOREX": return 0;
            case "CC": return 1e7 * Math.pow(1000, r.nextDouble());
            default: return 1e4 * Math.pow(50, r.nextDouble());
        }
    }

    private static final Map<String, Series> CACHE = new ConcurrentHashMap<>();

    static Series series(String code) {
        if (!known(code)) return null;
        LocalDate today = LocalDate.now(UTC);
        String key = code + "@" + today;
        Series s = CACHE.get(key);
        if (s == null) CACHE.put(key, s = build(code, today));   // build may itself need GSPC.INDX
        return s;
    }

    static boolean weekday(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static long epoch(LocalDate d, LocalTime t) { return d.atTime(t).toEpochSecond(UTC); }

    private static Series build(String code, LocalDate today) {
        Fundamentals.Stock st = exchange(code).equals("US") ? Fundamentals.STOCKS.get(base(code)) : null;
        Series market = st != null ? series("GSPC.INDX") : null;
        Random r = rnd(code);
        double sigma = vol(code), mu = drift(code) / 252, baseVol = volume(code, r);
        // pull back towards the start level grown by the trend, so levels stay plausible over the years
        double kappa = Map.of("US", 0.002, "INDX", 0.001, "CC", 0.0005).getOrDefault(exchange(code), 0.002);
        double trend = (st != null ? st.drift() : drift(code)) / 252;
        List<Bar> bars = new ArrayList<>();
        double prev = LEVELS.get(code), prevM = 0, ln0 = Math.log(prev);
        int i = 0;
        for (LocalDate d = START; !d.isAfter(today); d = d.plusDays(1)) {
            // Exchange holidays get bars too, because only weekends are skipped; real exchange
            // data has no rows for those days.
            if (!weekday(d)) continue;
            double g = r.nextGaussian(), g1 = r.nextGaussian(), g2 = r.nextGaussian(), g3 = r.nextGaussian(), g4 = r.nextGaussian();
            double ret = mu + sigma * g - kappa * (Math.log(prev) - ln0 - trend * i);
            if (market != null) {   // stocks follow the S&P 500 stand-in with their beta
                double m = Math.log(market.bars()[i].c());
                ret += st.beta() * (i == 0 ? 0 : m - prevM);
                prevM = m;
            }
            double open = i == 0 ? prev : prev * Math.exp(sigma * 0.25 * g1);
            double close = i == 0 ? prev : prev * Math.exp(ret);
            double hi = Math.max(open, close) * Math.exp(Math.abs(g2) * sigma * 0.5);
            double lo = Math.min(open, close) * Math.exp(-Math.abs(g3) * sigma * 0.5);
            bars.add(new Bar(d, open, hi, lo, close, close, Math.round(baseVol * Math.exp(0.3 * g4))));
            prev = close;
            i++;
        }
        int complete = bars.size();
        if (complete > 0 && bars.get(complete - 1).d().equals(today)
                && LocalTime.now(UTC).isBefore(CLOSE)) complete--;
        Bar[] arr = bars.toArray(new Bar[0]);
        // Only dividends feed adjusted_close here, while the vendor's adjusted close also accounts
        // for stock splits.
        if (st != null) adjust(arr, Fundamentals.dividends(st, today));
        return new Series(code, arr, complete, sigma);
    }

    /** Dividend adjustment: every bar before an ex-date is scaled by (1 - dividend / close). */
    private static void adjust(Bar[] b, Map<LocalDate, Double> divs) {
        double f = 1;
        for (int i = b.length - 1; i >= 0; i--) {
            if (i < b.length - 1) {
                for (Map.Entry<LocalDate, Double> e : divs.entrySet())
                    if (e.getKey().isAfter(b[i].d()) && !e.getKey().isAfter(b[i + 1].d()))
                        f *= 1 - e.getValue() / b[i].c();
            }
            b[i] = new Bar(b[i].d(), b[i].o(), b[i].h(), b[i].l(), b[i].c(), b[i].c() * f, b[i].v());
        }
    }

    static double px(double x) {
        double scale = Math.abs(x) >= 1 ? 1e4 : 1e6;
        return Math.round(x * scale) / scale;
    }

    static double r2(double x) { return Math.round(x * 100) / 100.0; }

    private static Map<String, Object> row(String date, double o, double h, double l, double c, double a, long v) {
        return Json.obj("date", date, "open", px(o), "high", px(h), "low", px(l), "close", px(c),
                "adjusted_close", px(a), "volume", v);
    }

    /** /api/eod: daily rows, or one row a month (dated on its last session), oldest first. */
    static List<Object> eod(Series s, LocalDate from, LocalDate to, boolean monthly) {
        List<Object> out = new ArrayList<>();
        Bar first = null;
        double hi = 0, lo = 0;
        long v = 0;
        for (int i = 0; i < s.complete(); i++) {
            Bar b = s.bars()[i];
            if (b.d().isBefore(from) || b.d().isAfter(to)) continue;
            if (!monthly) { out.add(row(b.d().toString(), b.o(), b.h(), b.l(), b.c(), b.a(), b.v())); continue; }
            if (first == null) { first = b; hi = b.h(); lo = b.l(); v = 0; }
            hi = Math.max(hi, b.h()); lo = Math.min(lo, b.l()); v += b.v();
            boolean monthEnds = i + 1 >= s.complete() || s.bars()[i + 1].d().getMonthValue() != b.d().getMonthValue() || s.bars()[i + 1].d().isAfter(to);
            if (monthEnds) { out.add(row(b.d().toString(), first.o(), hi, lo, b.c(), b.a(), v)); first = null; }
        }
        return out;
    }

    /** /api/real-time: the latest complete bar against the one before it. */
    static Map<String, Object> quote(String code) {
        // During a session this quote stays at the last completed bar, timestamped at 21:00 UTC.
        // The real-time endpoint instead reports a delayed price that moves while the market is
        // open.
        Series s = series(code);
        if (s == null || s.complete() < 2) {
            Map<String, Object> m = Json.obj("code", code, "timestamp", "NA", "gmtoffset", 0);
            for (String k : new String[]{"open", "high", "low", "close", "volume", "previousClose", "change", "change_p"}) m.put(k, "NA");
            return m;
        }
        Bar b = s.last(), p = s.bars()[s.complete() - 2];
        return Json.obj("code", code, "timestamp", epoch(b.d(), CLOSE), "gmtoffset", 0, "open", px(b.o()),
                "high", px(b.h()), "low", px(b.l()), "close", px(b.c()), "volume", b.v(), "previousClose", px(p.c()),
                "change", px(b.c() - p.c()), "change_p", r2((b.c() / p.c() - 1) * 100));
    }

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** /api/intraday: 5-minute bars 14:30-21:00 UTC, a bridge from each day's open to its close. */
    static List<Object> intraday(Series s, long from, long to) {
        long now = Instant.now().getEpochSecond();
        to = Math.min(to, now);
        from = Math.max(from, now - 120L * 86400);
        List<Object> out = new ArrayList<>();
        int n = 78;
        double step = s.vol() / Math.sqrt(n);
        for (Bar b : s.bars()) {
            long dayOpen = epoch(b.d(), OPEN);
            if (dayOpen + n * 300L <= from || dayOpen > to) continue;
            Random r = rnd(s.code() + b.d());
            double[] w = new double[n + 1];
            for (int k = 1; k <= n; k++) w[k] = w[k - 1] + step * r.nextGaussian();
            double lo = Math.log(b.o()), lc = Math.log(b.c());
            double[] path = new double[n + 1];
            for (int k = 0; k <= n; k++) path[k] = Math.exp(lo + (lc - lo) * k / n + w[k] - w[n] * k / n);
            double[] wt = new double[n];
            double sum = 0;
            for (int k = 0; k < n; k++) { double x = (k - 38.5) / 38.5; wt[k] = (1 + 0.8 * x * x) * (0.7 + 0.6 * r.nextDouble()); sum += wt[k]; }
            for (int k = 0; k < n; k++) {
                long ts = dayOpen + 300L * k;
                double o = clamp(path[k], b), c = clamp(path[k + 1], b);
                double h = clamp(Math.max(o, c) * Math.exp(Math.abs(r.nextGaussian()) * step * 0.5), b);
                double l = clamp(Math.min(o, c) * Math.exp(-Math.abs(r.nextGaussian()) * step * 0.5), b);
                if (ts < from || ts > to) continue;
                out.add(Json.obj("timestamp", ts, "gmtoffset", 0,
                        "datetime", LocalDateTime.ofEpochSecond(ts, 0, UTC).format(DT),
                        "open", px(o), "high", px(h), "low", px(l), "close", px(c), "volume", Math.round(b.v() * wt[k] / sum)));
            }
        }
        return out;
    }

    private static double clamp(double x, Bar b) { return Math.max(b.l(), Math.min(b.h(), x)); }

    /** /api/news: one article per completed session up to the date to, newest first. */
    static List<Object> news(Series s, int limit, LocalDate to) {
        List<Object> out = new ArrayList<>();
        for (int i = s.complete() - 1; i >= 1 && out.size() < limit; i--) if (!s.bars()[i].d().isAfter(to)) out.add(article(s, i));
        return out;
    }

    static String slug(String code, LocalDate d) {
        return code.toLowerCase(Locale.ROOT).replace('.', '-') + "-" + d;
    }

    static Map<String, Object> article(Series s, int i) {
        Bar b = s.bars()[i], p = s.bars()[i - 1], w = s.bars()[Math.max(0, i - 5)];
        String code = s.code();
        Fundamentals.Stock st = exchange(code).equals("US") ? Fundamentals.STOCKS.get(base(code)) : null;
        String name = st != null ? st.name() : base(code);
        double chg = (b.c() / p.c() - 1) * 100, week = (b.c() / w.c() - 1) * 100;
        String move = Math.abs(chg) < 0.05 ? "is little changed" : (chg > 0 ? "rises " : "falls ") + fmt2(Math.abs(chg)) + "%";
        String title = name + " (" + code + ") " + move + " to " + px(b.c());
        String content = "On " + b.d() + " " + name + " opened at " + px(b.o()) + ", traded between " + px(b.l())
                + " and " + px(b.h()) + " and closed at " + px(b.c()) + " (" + (chg >= 0 ? "+" : "") + fmt2(chg)
                + "% against the previous close of " + px(p.c()) + ") on a volume of " + b.v() + ". Over the last "
                + (i - Math.max(0, i - 5)) + " sessions it " + (week >= 0 ? "gained " : "lost ") + fmt2(Math.abs(week)) + "%.";
        return Json.obj("date", b.d().atTime(21, 5).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + "+00:00",
                "title", title, "content", content,
                "link", "https://eodhistoricaldata.com/news/" + slug(code, b.d()),
                "symbols", List.of(code), "tags", List.of());
    }

    /** Finds the article behind a /news/{slug} link again. */
    static Map<String, Object> articleFor(String slug) {
        if (!slug.matches(".+-\\d{4}-\\d{2}-\\d{2}")) return null;
        LocalDate d = LocalDate.parse(slug.substring(slug.length() - 10));
        String sym = slug.substring(0, slug.length() - 11);
        int cut = sym.lastIndexOf('-');
        if (cut < 0) return null;
        Series s = series((sym.substring(0, cut) + "." + sym.substring(cut + 1)).toUpperCase(Locale.ROOT));
        if (s == null) return null;
        for (int i = 1; i < s.complete(); i++) if (s.bars()[i].d().equals(d)) return article(s, i);
        return null;
    }

    static String fmt2(double x) { return String.format(Locale.ROOT, "%.2f", x); }

    static long daysBetween(LocalDate a, LocalDate b) { return ChronoUnit.DAYS.between(a, b); }
}
