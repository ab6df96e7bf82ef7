// Stand-in for the two servers the PrivaBex app calls, for tests only: the market-data vendor
// eodhistoricaldata.com (/api/eod, real-time, intraday, news, fundamentals) and the app's own
// backend (register/login/logout, scores, comments, key statistics, screener, evaluation,
// ticker list) that the code reaches under several *.example host names. One process serves
// every host by path, over https (default 127.0.0.1:443) and http (default 127.0.0.1:80).
// Backend state lives in memory and starts empty.

import com.sun.net.httpserver.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;

/**
 * Routes every request by its path alone. The vendor endpoints therefore answer without the
 * api_token query parameter the real service requires. They also ignore fmt and always return
 * JSON, where the real end-of-day endpoint defaults to CSV.
 */
public final class StandIn {
    /** The key PrivaBexApplication.STOCKTICKERVERSION is expected to hold, and the list's version. */
    static final String TICKER_VERSION_KEY = "stocktickerversion";
    static final int TICKER_VERSION = 2;

    record Req(String method, String path, Map<String, String> q, Headers headers, String body) {
        String param(String k) { return q.get(k); }
    }

    record Res(int status, String type, byte[] body) {}

    /** Thrown by handlers to answer with an error status and a JSON message. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;
        final Object body;
        Fail(int status, String msg) { this(status, Json.obj("error", msg), msg); }
        Fail(int status, Object body, String msg) { super(msg); this.status = status; this.body = body; }
    }

    public static void main(String[] args) throws Exception {
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        int httpPort = Integer.getInteger("standin.http", 80), httpsPort = Integer.getInteger("standin.https", 443);
        String ksPath = System.getProperty("standin.keystore", "target/stubs/standin.p12");
        char[] pw = System.getProperty("standin.storepass", "changeit").toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ksPath)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 64);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", StandIn::handle);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println(Instant.now() + " stand-in listening on https://" + bind + ":" + httpsPort + " and http://" + bind + ":" + httpPort);
    }

    static void handle(HttpExchange ex) {
        Res res;
        String uri = ex.getRequestURI().toString();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                q.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
            res = route(new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, ex.getRequestHeaders(), body));
        } catch (Fail f) {
            res = json(f.status, f.body);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            res = json(500, Json.obj("error", e.toString()));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type());
            ex.sendResponseHeaders(res.status(), res.body().length == 0 ? -1 : res.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(res.body()); }
        } catch (Exception e) {
            System.out.println("write failed: " + e);
        } finally {
            ex.close();
        }
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + uri + " -> " + res.status());
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Res json(int status, Object o) { return text(status, "application/json", Json.write(o)); }

    static Res text(int status, String type, String s) { return new Res(status, type + ";charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

    static void method(Req r, String... allowed) {
        for (String m : allowed) if (m.equals(r.method())) return;
        throw new Fail(405, r.method() + " not allowed here; use " + String.join(" or ", allowed));
    }

    static Res route(Req r) {
        String p = r.path();
        if (p.matches("/api/(eod|real-time|intraday|fundamentals)/.*|/api/news|/news/.*")) method(r, "GET");
        if (p.startsWith("/api/eod/")) return eod(r, p.substring(9));
        if (p.startsWith("/api/real-time/")) return realtime(r, p.substring(15));
        if (p.startsWith("/api/intraday/")) return intraday(r, p.substring(14));
        if (p.startsWith("/api/fundamentals/")) return fundamentals(r, p.substring(18));
        if (p.equals("/api/news")) return news(r);
        if (p.startsWith("/news/")) return newsPage(r, p.substring(6));
        switch (p) {
            case "/api/register/register": method(r, "POST"); return register(r);
            case "/api/login": method(r, "POST"); return login(r);
            case "/api/logout": method(r, "POST"); return logout(r);
            case "/register/forgotPassword": method(r, "GET", "POST"); return forgotPassword(r);
            case "/api/updatescore/getallscore": method(r, "POST"); return getScores(r);
            case "/api/updatescore/update": method(r, "POST"); return updateScores(r);
            case "/api/userrecommend/updatecomment": method(r, "POST"); return updateComment(r);
            case "/api/userrecommend/getuserComments": method(r, "POST"); return listComments(user(r));
            case "/api/userrecommend/getallComments": method(r, "POST"); user(r); return listComments(null);
            case "/api/userrecommend/updateliked": method(r, "POST"); return updateLiked(r);
            case "/api/userrecommend/deletecomment": method(r, "POST"); return deleteComment(r);
            case "/api/keystats/getallstats": method(r, "POST"); user(r); return allStats();
            case "/api/keystats/screenstats": method(r, "POST"); user(r); return screen(r);
            case "/evaluation/evalapi": method(r, "POST", "GET"); return evaluate();
            case "/api/ticker/gettickerversion": method(r, "POST", "GET");
                return json(200, List.of(Json.obj(TICKER_VERSION_KEY, String.valueOf(TICKER_VERSION))));
            case "/api/ticker/gettickerfile": method(r, "GET"); return tickerFile();
            default: throw new Fail(404, "no such endpoint: " + p);
        }
    }

    // ---- market-data vendor ----------------------------------------------------------------

    static Market.Series seriesOr404(String sym) {
        Market.Series s = Market.series(Market.norm(sym));
        if (s == null) throw new Fail(404, "Ticker Not Found: " + sym);
        return s;
    }

    static LocalDate date(Req r, String k, LocalDate dflt) {
        String v = r.param(k);
        try { return v == null || v.isEmpty() ? dflt : LocalDate.parse(v); } catch (Exception e) { throw new Fail(400, k + " must be yyyy-MM-dd"); }
    }

    static long longParam(Req r, String k, long dflt) {
        String v = r.param(k);
        try { return v == null || v.isEmpty() ? dflt : Long.parseLong(v); } catch (Exception e) { throw new Fail(400, k + " must be a number"); }
    }

    static Res eod(Req r, String sym) {
        Market.Series s = seriesOr404(sym);
        String period = r.q().getOrDefault("period", "d");
        // The real service also accepts period=w for weekly bars; here anything but d or m gets a
        // 400.
        if (!period.matches("[dm]")) throw new Fail(400, "period must be d or m");
        return json(200, Market.eod(s, date(r, "from", Market.START), date(r, "to", LocalDate.now(Market.UTC)), period.equals("m")));
    }

    static Res realtime(Req r, String sym) {
        String code = Market.norm(sym);
        List<String> more = new ArrayList<>();
        for (String x : r.q().getOrDefault("s", "").split(",")) if (!x.isBlank()) more.add(Market.norm(x));
        if (more.isEmpty()) {
            if (!Market.known(code)) throw new Fail(404, "Ticker Not Found: " + sym);
            return json(200, Market.quote(code));
        }
        List<Object> out = new ArrayList<>();
        out.add(Market.quote(code));
        for (String c : more) out.add(Market.quote(c));
        return json(200, out);
    }

    static Res intraday(Req r, String sym) {
        Market.Series s = seriesOr404(sym);
        String interval = r.q().getOrDefault("interval", "5m");
        if (!interval.equals("5m")) throw new Fail(400, "this stand-in serves interval=5m only");
        long now = Instant.now().getEpochSecond();
        return json(200, Market.intraday(s, longParam(r, "from", now - 5 * 86400L), longParam(r, "to", now)));
    }

    static Res news(Req r) {
        // The parameter t is taken as a symbol here, while the real news endpoint uses t for a
        // topic tag and s for tickers.
        String sym = r.param("s") != null ? r.param("s") : r.param("t");
        if (sym == null || sym.isBlank()) throw new Fail(400, "parameter s (symbol) is required");
        Market.Series s = seriesOr404(sym.split(",")[0]);
        int limit = (int) Math.min(1000, Math.max(1, longParam(r, "limit", 50)));
        return json(200, Market.news(s, limit, date(r, "to", LocalDate.now(Market.UTC))));
    }

    static Res newsPage(Req r, String slug) {
        Map<String, Object> a = Market.articleFor(slug);
        if (a == null) throw new Fail(404, "no such article: " + slug);
        return text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(a.get("title"))
                + "</title></head><body><h1>" + esc(a.get("title")) + "</h1><p><i>" + esc(a.get("date")) + "</i></p><p>"
                + esc(a.get("content")) + "</p></body></html>");
    }

    static Res fundamentals(Req r, String sym) {
        Map<String, Object> doc = Fundamentals.doc(Market.norm(sym));
        if (doc == null) throw new Fail(404, "Ticker Not Found: " + sym);
        String filter = r.param("filter");
        if (filter == null || filter.isEmpty()) return json(200, doc);
        Object part = Fundamentals.filter(doc, filter);
        if (part == null) throw new Fail(404, "nothing under filter " + filter);
        return json(200, part);
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- app backend: accounts, scores, comments -------------------------------------------

    record User(String username, String email, String password) {}

    static final Object LOCK = new Object();
    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, String> TOKENS = new HashMap<>();
    static final Map<String, TreeMap<String, Map<String, Object>>> SCORES = new HashMap<>();
    static final List<Map<String, Object>> COMMENTS = new ArrayList<>();
    static final SecureRandom RANDOM = new SecureRandom();

    /** The user behind X-Auth-Token; 401 when the header is missing or the token unknown. */
    static String user(Req r) {
        String t = r.headers().getFirst("X-Auth-Token");
        synchronized (LOCK) {
            String u = t == null ? null : TOKENS.get(t.trim());
            if (u == null) throw new Fail(401, t == null ? "X-Auth-Token header missing" : "unknown or expired token");
            return u;
        }
    }

    /** The body as a list of JSON objects: an array of objects, or one object. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Req r) {
        Object o;
        try { o = Json.parse(r.body()); } catch (Exception e) { throw new Fail(400, "body is not JSON: " + e.getMessage()); }
        if (o instanceof Map) return List.of((Map<String, Object>) o);
        List<Map<String, Object>> out = new ArrayList<>();
        if (o instanceof List) for (Object x : (List<Object>) o) {
            if (!(x instanceof Map)) throw new Fail(400, "array elements must be JSON objects");
            out.add((Map<String, Object>) x);
        }
        else throw new Fail(400, "body must be a JSON object or array");
        return out;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString().trim();
    }

    static int intField(Map<String, Object> m, String k) {
        double d = Json.num(m.get(k));
        if (Double.isNaN(d) || d != Math.rint(d)) throw new Fail(400, k + " must be an integer");
        return (int) d;
    }

    static Map<String, Object> fieldError(String field, String msg) { return Json.obj("field", field, "message", msg); }

    static Res register(Req r) {
        Map<String, Object> b = items(r).get(0);
        String name = str(b, "username"), email = str(b, "email"), pw = b.get("password") == null ? "" : b.get("password").toString();
        List<Object> errors = new ArrayList<>();
        synchronized (LOCK) {
            if (name.isEmpty()) errors.add(fieldError("username", "Username is required"));
            else if (!name.matches("[A-Za-z0-9_.@-]{3,40}"))
                errors.add(fieldError("username", "Username must be 3-40 letters, digits or . _ - @"));
            else if (find(name) != null) errors.add(fieldError("username", "Username " + name + " is already taken"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(fieldError("email", "Email address is not valid"));
            else if (find(email) != null) errors.add(fieldError("email", "Email " + email + " is already registered"));
            if (pw.length() < 8) errors.add(fieldError("password", "Password must be at least 8 characters"));
            if (!errors.isEmpty()) throw new Fail(422, Json.obj("errors", errors), "invalid registration");
            USERS.put(name, new User(name, email, pw));
        }
        return json(200, Json.obj("username", name, "email", email));
    }

    /** Finds a user by username or email, ignoring case. */
    static User find(String nameOrEmail) {
        for (User u : USERS.values())
            if (u.username().equalsIgnoreCase(nameOrEmail) || u.email().equalsIgnoreCase(nameOrEmail)) return u;
        return null;
    }

    static Res login(Req r) {
        Map<String, Object> b = items(r).get(0);
        String name = str(b, "username");
        if (name.isEmpty()) name = str(b, "email");
        synchronized (LOCK) {
            User u = find(name);
            if (u == null || !u.password().equals(b.get("password") == null ? "" : b.get("password").toString()))
                throw new Fail(401, "invalid username or password");
            byte[] t = new byte[16];
            RANDOM.nextBytes(t);
            StringBuilder token = new StringBuilder();
            for (byte x : t) token.append(String.format("%02x", x));   // plain hex: survives Map.toString() parsing
            TOKENS.put(token.toString(), u.username());
            return json(200, Json.obj("access_token", token.toString(), "username", u.username()));
        }
    }

    static Res logout(Req r) {
        String u = user(r);
        synchronized (LOCK) { TOKENS.remove(r.headers().getFirst("X-Auth-Token").trim()); }
        return json(200, Json.obj("status", "logged out", "username", u));
    }

    static Res forgotPassword(Req r) {
        String msg = "";
        if (r.method().equals("POST")) {
            String email = "";
            for (String kv : r.body().split("&")) if (kv.startsWith("email=")) email = dec(kv.substring(6)).trim();
            synchronized (LOCK) {
                User u = find(email);
                msg = u == null ? "<p>No account uses " + esc(email) + ".</p>"
                        : "<p>A password reset link for " + esc(u.username()) + " would now be mailed to " + esc(u.email()) + ".</p>";
            }
        }
        return text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Forgot password</title></head><body>"
                + "<h1>Forgot password</h1>" + msg + "<form method=\"post\" action=\"/register/forgotPassword\">"
                + "<label>Email <input type=\"email\" name=\"email\"></label> <button type=\"submit\">Reset password</button>"
                + "</form></body></html>");
    }

    static Res getScores(Req r) {
        String u = user(r);
        synchronized (LOCK) {
            return json(200, new ArrayList<>(SCORES.getOrDefault(u, new TreeMap<>()).values()));
        }
    }

    static Res updateScores(Req r) {
        String u = user(r);
        List<Map<String, Object>> in = items(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : in) {
            String date = str(m, "quizDate");
            double score = Json.num(m.get("quizScore"));
            if (date.isEmpty() || Double.isNaN(score)) throw new Fail(400, "quizDate and a numeric quizScore are required");
            // the app reads these back with getString(), so they are kept as strings
            rows.add(Json.obj("quizDate", date, "quizScore", String.format(Locale.ROOT, "%.3f", score),
                    "numQues", String.valueOf(intField(m, "numQues"))));
        }
        synchronized (LOCK) {
            TreeMap<String, Map<String, Object>> mine = SCORES.computeIfAbsent(u, k -> new TreeMap<>());
            for (Map<String, Object> row : rows) mine.put((String) row.get("quizDate"), row);
            return json(200, Json.obj("updated", rows.size(), "total", mine.size()));
        }
    }

    static Res updateComment(Req r) {
        String u = user(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : items(r)) {
            String date = str(m, "commentDate"), sym = str(m, "symbol");
            if (date.isEmpty() || sym.isEmpty()) throw new Fail(400, "commentDate and symbol are required");
            int rating = intField(m, "rating"), period = intField(m, "ratingperiod");
            if (rating < 0 || period < 0) throw new Fail(400, "rating and ratingperiod must not be negative");
            rows.add(Json.obj("commentDate", date, "symbol", sym, "comments", str(m, "comments"), "liked", 0,
                    "userid", u, "rating", rating, "ratingperiod", period));
        }
        synchronized (LOCK) {
            for (Map<String, Object> row : rows) {
                Map<String, Object> old = comment(u, (String) row.get("commentDate"));
                if (old != null) { row.put("liked", old.get("liked")); COMMENTS.remove(old); }
                COMMENTS.add(row);
            }
        }
        return json(200, Json.obj("saved", rows.size()));
    }

    static Map<String, Object> comment(String user, String date) {
        for (Map<String, Object> c : COMMENTS) if (c.get("userid").equals(user) && c.get("commentDate").equals(date)) return c;
        return null;
    }

    /** Comments newest first: one user's, or everybody's when user is null. */
    static Res listComments(String user) {
        List<Object> out = new ArrayList<>();
        synchronized (LOCK) {
            List<Map<String, Object>> all = new ArrayList<>(COMMENTS);
            all.sort((a, b) -> ((String) b.get("commentDate")).compareTo((String) a.get("commentDate")));
            for (Map<String, Object> c : all) if (user == null || user.equals(c.get("userid"))) out.add(new LinkedHashMap<>(c));
        }
        return json(200, out);
    }

    static Res updateLiked(Req r) {
        user(r);
        int done = 0;
        synchronized (LOCK) {
            for (Map<String, Object> m : items(r)) {
                Map<String, Object> c = comment(str(m, "userid"), str(m, "commentDate"));
                if (c == null) throw new Fail(404, "no comment by " + str(m, "userid") + " at " + str(m, "commentDate"));
                c.put("liked", (Integer) c.get("liked") + 1);
                done++;
            }
        }
        return json(200, Json.obj("updated", done));
    }

    static Res deleteComment(Req r) {
        String u = user(r);
        int done = 0;
        synchronized (LOCK) {
            for (Map<String, Object> m : items(r)) {
                Map<String, Object> c = comment(u, str(m, "commentDate"));
                if (c == null) throw new Fail(404, "you have no comment at " + str(m, "commentDate"));
                COMMENTS.remove(c);
                done++;
            }
        }
        return json(200, Json.obj("deleted", done));
    }

    static Res tickerFile() {
        StringBuilder b = new StringBuilder();
        for (Fundamentals.Stock s : Fundamentals.STOCKS.values()) b.append(s.code()).append(',').append(s.name()).append('\n');
        return text(200, "text/plain", b.toString());
    }

    // ---- app backend: key statistics, screener and evaluation, from the vendor fundamentals --

    /** Ratios where lower is better are compared as 1/x, and DividendYield and ProfitMargin as
     *  percentages, because EvalActivity charts the stock's own value that way next to the
     *  server's mean and deviation without rescaling those. */
    static double metric(String key, double x) {
        if (key.matches("EnterpriseValueEbitda|EnterpriseValueRevenue|ForwardPE|PERatio|PEGRatio|PriceBookMRQ")) return 1 / x;
        if (key.matches("DividendYield|ProfitMargin")) return x * 100;
        return x;
    }

    record Company(String symbol, String name, String sector, double price, double marketCap, Map<String, Double> stats) {}

    @SuppressWarnings("unchecked")
    static List<Company> companies() {
        List<Company> out = new ArrayList<>();
        for (Fundamentals.Stock s : Fundamentals.STOCKS.values()) {
            Map<String, Object> doc = Fundamentals.doc(s.code() + ".US");
            Map<String, Object> hl = (Map<String, Object>) doc.get("Highlights");
            out.add(new Company(s.code(), s.name(), s.sector(), Market.px(Market.series(s.code() + ".US").last().c()),
                    Json.num(hl.get("MarketCapitalization")), Fundamentals.keyStats(doc)));
        }
        return out;
    }

    /** group ("All" or a sector) -> key stat -> {count, mean, population standard deviation}. */
    static Map<String, Map<String, double[]>> stats(List<Company> cs) {
        Set<String> groups = new LinkedHashSet<>();
        groups.add("All");
        for (Company c : cs) groups.add(c.sector());
        Map<String, Map<String, double[]>> out = new LinkedHashMap<>();
        for (String g : groups) {
            Map<String, double[]> byKey = new LinkedHashMap<>();
            for (String k : Fundamentals.KEYSTATS) {
                double n = 0, sum = 0, sq = 0;
                for (Company c : cs) {
                    Double x = c.stats().get(k);
                    if ((g.equals("All") || g.equals(c.sector())) && x != null && x != 0) {
                        double m = metric(k, x);
                        n++; sum += m; sq += m * m;
                    }
                }
                if (n > 0) byKey.put(k, new double[]{n, sum / n, Math.sqrt(Math.max(0, sq / n - (sum / n) * (sum / n)))});
            }
            out.put(g, byKey);
        }
        return out;
    }

    static Res allStats() {
        List<Object> rows = new ArrayList<>();
        stats(companies()).forEach((g, byKey) -> byKey.forEach((k, v) -> rows.add(Json.obj("keyfield", k, "sector", g,
                "stockcount", String.valueOf((int) v[0]), "stdmean", String.format(Locale.ROOT, "%.6f", v[1]),
                "stddeviation", String.format(Locale.ROOT, "%.6f", v[2])))));
        return json(200, rows);
    }

    /** Weights as StockActivity presets them: 0 for Beta, PriceBookMRQ, EarningsShare and
     *  RevenuePerShareTTM, -1 for ShortRatio and ShortPercent, 1 for the rest. */
    static double weight(String k) {
        if (k.matches("Beta|PriceBookMRQ|EarningsShare|RevenuePerShareTTM")) return 0;
        return k.matches("ShortRatio|ShortPercent") ? -1 : 1;
    }

    /** 100 * Phi(weighted mean z-score of the stock's key stats within the group). */
    static double score(Company c, Map<String, double[]> group) {
        double sum = 0, wsum = 0;
        for (String k : Fundamentals.KEYSTATS) {
            Double x = c.stats().get(k);
            double[] st = group.get(k);
            if (x == null || x == 0 || st == null || st[2] <= 0 || weight(k) == 0) continue;
            sum += weight(k) * (metric(k, x) - st[1]) / st[2];
            wsum += Math.abs(weight(k));
        }
        double z = wsum == 0 ? 0 : sum / wsum;
        return Math.round(1000 * phi(z)) / 10.0;
    }

    static double phi(double z) {   // normal CDF, Abramowitz-Stegun 7.1.26
        double t = 1 / (1 + 0.3275911 * Math.abs(z) / Math.sqrt(2));
        double erf = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429))))
                * Math.exp(-z * z / 2);
        return z >= 0 ? (1 + erf) / 2 : (1 - erf) / 2;
    }

    static Res evaluate() {
        List<Company> cs = companies();
        Map<String, Map<String, double[]>> st = stats(cs);
        List<Object> out = new ArrayList<>();
        for (Company c : cs)
            out.add(Json.obj("symbol", c.symbol(), "name", c.name(), "sector", c.sector(), "price", c.price(),
                    "evalAll", score(c, st.get("All")), "evalSector", score(c, st.get(c.sector()))));
        return json(200, out);
    }

    static String normalize(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    static String keyStat(String label) {
        for (String k : Fundamentals.KEYSTATS) if (normalize(k).equals(normalize(label))) return k;
        throw new Fail(400, "unknown key statistic: " + label);
    }

    static boolean descending(String order) {
        String o = normalize(order);
        if (o.matches("(high|top|desc|large|great|max|best|most).*")) return true;
        if (o.matches("(low|bottom|asc|small|least|min|worst).*")) return false;
        throw new Fail(400, "order must say highest or lowest: " + order);
    }

    static int count(String c) {
        String digits = c == null ? "" : c.replaceAll("\\D", "");
        return digits.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(digits);
    }

    /** MarketCapType names (and All/Any) with their ranges in USD bn. */
    static final Map<String, double[]> CAPS = Map.of("", new double[]{0, 1e9}, "all", new double[]{0, 1e9}, "any", new double[]{0, 1e9},
            "megacap", new double[]{200, 1e9}, "largecap", new double[]{10, 200}, "midcap", new double[]{2, 10},
            "smallcap", new double[]{0.3, 2}, "microcap", new double[]{0.05, 0.3}, "nanocap", new double[]{0, 0.05});

    static boolean capMatches(String cap, double mcap) {
        double[] range = CAPS.get(normalize(cap));
        if (range == null) throw new Fail(400, "unknown marketCap: " + cap);
        return mcap >= range[0] * 1e9 && mcap < range[1] * 1e9;
    }

    /** Sector names of the app's Sectors enum mapped onto the vendor's sector names. */
    static final Map<String, String> SECTOR_ALIAS = Map.of("financials", "financialservices", "consumerstaples", "consumerdefensive",
            "consumernondurables", "consumerdefensive", "consumerdiscretionary", "consumercyclical", "consumerdurables",
            "consumercyclical", "consumerservices", "consumercyclical", "materials", "basicmaterials",
            "telecommunicationservices", "communicationservices", "capitalgoods", "industrials");

    static boolean sectorMatches(String sector, String companySector) {
        String s = normalize(sector);
        return s.isEmpty() || s.equals("all") || s.equals("any")
                || SECTOR_ALIAS.getOrDefault(s, s).equals(normalize(companySector));
    }

    static Res screen(Req r) {
        Map<String, Object> b = items(r).get(0);
        if (str(b, "keystat").isEmpty()) throw new Fail(400, "keystat is required");
        String label = str(b, "keystat"), key = keyStat(label);
        boolean desc = descending(str(b, "order"));
        String label1 = str(b, "keystat1"), key1 = label1.isEmpty() ? null : keyStat(label1);
        boolean desc1 = key1 != null && descending(str(b, "order1"));
        List<Company> picked = new ArrayList<>();
        for (Company c : companies())
            if (capMatches(str(b, "marketCap"), c.marketCap()) && sectorMatches(str(b, "sector"), c.sector())
                    && c.stats().containsKey(key) && (key1 == null || c.stats().containsKey(key1))) picked.add(c);
        picked = rank(picked, key, desc, count(str(b, "count")));
        if (key1 != null) picked = rank(picked, key1, desc1, count(str(b, "count1")));
        List<Object> out = new ArrayList<>();
        for (Company c : picked) {
            Map<String, Object> row = Json.obj("symbol", c.symbol(), "price", c.price(), "sector", c.sector(), label, c.stats().get(key));
            if (key1 != null) row.put(label1, c.stats().get(key1));
            out.add(row);
        }
        if (out.isEmpty()) return new Res(200, "application/json", new byte[0]);   // no match: no body, as the app reads it
        return json(200, out);
    }

    static List<Company> rank(List<Company> cs, String key, boolean desc, int n) {
        List<Company> l = new ArrayList<>(cs);
        l.sort((a, b) -> desc ? Double.compare(b.stats().get(key), a.stats().get(key)) : Double.compare(a.stats().get(key), b.stats().get(key)));
        return l.subList(0, Math.min(n, l.size()));
    }
}
