// Stand-in for eodhistoricaldata.com /api/fundamentals/{SYM.EX}: quarterly statements are
// generated from a few parameters per company, and every other figure (highlights, valuation,
// technicals, dividends, earnings) is computed from those statements and the price series.

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class Fundamentals {
    /** Company parameters: prices (p0 = early-2015 level), shares in bn, quarterly revenue in bn
     *  around 2024-12-31, yearly growth, margins as fractions of revenue, payout of net income,
     *  assets per annual revenue, liabilities and debt as fractions of assets. */
    record Stock(String code, String name, String exch, String sector, String industry, String ipo, String url,
                 double p0, double drift, double beta, double vol, double shares, double qrev, double growth,
                 double gm, double rd, double sga, double payout, double turn, double liab, double debt) {}

    static final Map<String, Stock> STOCKS = new LinkedHashMap<>();
    static {
        // The service serves reported company data. Here, every statement, estimate and statistic
        // is generated from these fixed parameters plus seeded noise.
        add(new Stock("AAPL", "Apple Inc", "NASDAQ", "Technology", "Consumer Electronics", "1980-12-12", "https://www.apple.com",
                27.3, 0.15, 1.2, 0.012, 15.2, 100, 0.05, 0.45, 0.08, 0.065, 0.15, 0.9, 0.82, 0.3));
        add(new Stock("MSFT", "Microsoft Corporation", "NASDAQ", "Technology", "Software - Infrastructure", "1986-03-13",
                "https://www.microsoft.com", 40.7, 0.16, 0.95, 0.011, 7.43, 69, 0.14, 0.69, 0.12, 0.11, 0.25, 1.9, 0.45, 0.12));
        add(new Stock("JNJ", "Johnson & Johnson", "NYSE", "Healthcare", "Drug Manufacturers - General", "1944-09-25",
                "https://www.jnj.com", 85, 0.03, 0.55, 0.009, 2.41, 22.5, 0.04, 0.69, 0.16, 0.27, 0.55, 2.0, 0.6, 0.2));
        add(new Stock("XOM", "Exxon Mobil Corporation", "NYSE", "Energy", "Oil & Gas Integrated", "1970-01-02",
                "https://corporate.exxonmobil.com", 70, 0.02, 0.9, 0.014, 4.35, 84, 0.02, 0.20, 0.002, 0.03, 0.45, 1.3, 0.45, 0.1));
        add(new Stock("JPM", "JPMorgan Chase & Co", "NYSE", "Financial Services", "Banks - Diversified", "1980-03-17",
                "https://www.jpmorganchase.com", 52, 0.09, 1.1, 0.012, 2.8, 43, 0.06, 0.65, 0, 0.30, 0.28, 23, 0.92, 0.12));
        add(new Stock("KO", "The Coca-Cola Company", "NYSE", "Consumer Defensive", "Beverages - Non-Alcoholic", "1919-09-05",
                "https://www.coca-colacompany.com", 33, 0.03, 0.6, 0.008, 4.31, 11.5, 0.04, 0.61, 0, 0.30, 0.70, 2.2, 0.74, 0.45));
        add(new Stock("PFE", "Pfizer Inc", "NYSE", "Healthcare", "Drug Manufacturers - General", "1972-06-01",
                "https://www.pfizer.com", 25, 0.01, 0.65, 0.012, 5.67, 15, 0.0, 0.66, 0.17, 0.24, 0.85, 3.4, 0.55, 0.3));
    }

    private static void add(Stock s) { STOCKS.put(s.code(), s); }

    static final String[] KEYSTATS = {"Beta", "DividendYield", "ProfitMargin", "EnterpriseValueEbitda",
            "EnterpriseValueRevenue", "EarningsShare", "EPSEstimateCurrentYear", "EPSEstimateNextYear", "ForwardPE",
            "OperatingMarginTTM", "PERatio", "PEGRatio", "PriceBookMRQ", "QuarterlyEarningsGrowthYOY",
            "QuarterlyRevenueGrowthYOY", "ReturnOnAssetsTTM", "ReturnOnEquityTTM", "RevenuePerShareTTM", "ShortPercent", "ShortRatio"};

    static final String INCOME = "totalRevenue costOfRevenue grossProfit researchDevelopment sellingGeneralAdministrative "
            + "otherOperatingExpenses totalOperatingExpenses operatingIncome interestIncome interestExpense netInterestIncome "
            + "totalOtherIncomeExpenseNet incomeBeforeTax taxProvision netIncome netIncomeApplicableToCommonShares "
            + "netIncomeFromContinuingOps ebit ebitda depreciationAndAmortization reconciledDepreciation";
    static final String BALANCE = "totalAssets cash shortTermInvestments cashAndShortTermInvestments netReceivables inventory "
            + "otherCurrentAssets totalCurrentAssets propertyPlantAndEquipmentGross longTermInvestments nonCurrrentAssetsOther "
            + "otherAssets nonCurrentAssetsTotal totalLiab accountsPayable shortTermDebt otherCurrentLiab totalCurrentLiabilities "
            + "longTermDebtTotal shortLongTermDebtTotal netDebt nonCurrentLiabilitiesOther otherLiab nonCurrentLiabilitiesTotal "
            + "commonStockTotalEquity retainedEarningsTotalEquity accumulatedOtherComprehensiveIncome totalStockholderEquity "
            + "netTangibleAssets netWorkingCapital netInvestedCapital commonStockSharesOutstanding liabilitiesAndStockholdersEquity";
    static final String CASHFLOW = "netIncome depreciation otherNonCashItems changeInWorkingCapital changeReceivables "
            + "changeToAccountReceivables changeToInventory changeToLiabilities changeToNetincome changeToOperatingActivities "
            + "cashFlowsOtherOperating totalCashFromOperatingActivities capitalExpenditures investments "
            + "otherCashflowsFromInvestingActivities totalCashflowsFromInvestingActivities dividendsPaid salePurchaseOfStock "
            + "netBorrowings otherCashflowsFromFinancingActivities totalCashFromFinancingActivities beginPeriodCashFlow "
            + "endPeriodCashFlow changeInCash cashAndCashEquivalentsChanges freeCashFlow";

    static final LocalDate REF = LocalDate.of(2024, 12, 31);

    // ---- quarters -------------------------------------------------------------------------

    static LocalDate qend(LocalDate d) { return YearMonth.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 3).atEndOfMonth(); }
    static LocalDate prevQ(LocalDate q) { return YearMonth.from(q).minusMonths(3).atEndOfMonth(); }
    static LocalDate nextQ(LocalDate q) { return YearMonth.from(q).plusMonths(3).atEndOfMonth(); }
    static LocalDate yearAgo(LocalDate q) { return YearMonth.from(q).minusYears(1).atEndOfMonth(); }
    static boolean filed(LocalDate q, LocalDate today) { return !q.plusDays(35).isAfter(today); }
    static LocalDate lastFiled(LocalDate today) {
        LocalDate q = qend(today);
        while (!filed(q, today)) q = prevQ(q);
        return q;
    }

    private static double n(Stock st, Object q, String tag) { return Market.gauss(st.code() + q + tag); }
    private static double years(LocalDate q) { return Market.daysBetween(REF, q) / 365.25; }
    static double revenue(Stock st, LocalDate q) { return st.qrev() * 1e9 * Math.pow(1 + st.growth(), years(q)) * (1 + 0.03 * n(st, q, "rev")); }
    static double assets(Stock st, LocalDate q) { return revenue(st, q) * 4 * st.turn() * (1 + 0.02 * n(st, q, "assets")); }
    static double cash(Stock st, LocalDate q) { return assets(st, q) * 0.07 * (1 + 0.1 * n(st, q, "cash")); }
    static double shares(Stock st, LocalDate q) { return st.shares() * 1e9 * Math.exp(-0.01 * years(q)); }

    private static final Map<String, Map<String, Double>> QCACHE = new ConcurrentHashMap<>();

    /** All statement lines of one quarter, consistent with each other. */
    static Map<String, Double> quarter(Stock st, LocalDate q) {
        return QCACHE.computeIfAbsent(st.code() + q, k -> computeQuarter(st, q));
    }

    private static Map<String, Double> computeQuarter(Stock st, LocalDate q) {
        Map<String, Double> m = new LinkedHashMap<>();
        double rev = revenue(st, q), cor = rev * (1 - st.gm()) * (1 + 0.02 * n(st, q, "cor")), gp = rev - cor;
        double rd = rev * st.rd(), sga = rev * st.sga() * (1 + 0.02 * n(st, q, "sga")), other = rev * 0.01;
        double opInc = gp - rd - sga - other;
        double assets = assets(st, q), debt = assets * st.debt(), cash = cash(st, q), cashPrev = cash(st, prevQ(q));
        double intExp = debt * 0.04 / 4, intInc = cash * 0.03 / 4, totOther = intInc - intExp + rev * 0.003 * n(st, q, "oth");
        double ibt = opInc + totOther, tax = Math.max(0, ibt * 0.18), ni = ibt - tax, da = rev * 0.045;
        put(m, "totalRevenue", rev, "costOfRevenue", cor, "grossProfit", gp, "researchDevelopment", rd,
                "sellingGeneralAdministrative", sga, "otherOperatingExpenses", other, "totalOperatingExpenses", rd + sga + other,
                "operatingIncome", opInc, "interestIncome", intInc, "interestExpense", intExp, "netInterestIncome", intInc - intExp,
                "totalOtherIncomeExpenseNet", totOther, "incomeBeforeTax", ibt, "taxProvision", tax, "netIncome", ni,
                "netIncomeApplicableToCommonShares", ni, "netIncomeFromContinuingOps", ni, "ebit", ibt + intExp,
                "ebitda", ibt + intExp + da, "depreciationAndAmortization", da, "reconciledDepreciation", da);
        // balance sheet
        double sti = assets * 0.04, recv = rev * 0.45, inv = cor * 0.25, oca = assets * 0.02;
        double tca = cash + sti + recv + inv + oca, ppe = assets * 0.2, lti = assets * 0.15;
        double liab = assets * st.liab(), equity = assets - liab, ap = cor * 0.9, std = debt * 0.15, ocl = assets * 0.03;
        double tcl = ap + std + ocl, ncl = liab - tcl;
        put(m, "totalAssets", assets, "cash", cash, "shortTermInvestments", sti, "cashAndShortTermInvestments", cash + sti,
                "netReceivables", recv, "inventory", inv, "otherCurrentAssets", oca, "totalCurrentAssets", tca,
                "propertyPlantAndEquipmentGross", ppe, "longTermInvestments", lti, "nonCurrrentAssetsOther", assets - tca - ppe - lti,
                "otherAssets", assets - tca - ppe - lti, "nonCurrentAssetsTotal", assets - tca, "totalLiab", liab,
                "accountsPayable", ap, "shortTermDebt", std, "otherCurrentLiab", ocl, "totalCurrentLiabilities", tcl,
                "longTermDebtTotal", debt - std, "shortLongTermDebtTotal", debt, "netDebt", debt - cash,
                "nonCurrentLiabilitiesOther", ncl - (debt - std), "otherLiab", ncl - (debt - std), "nonCurrentLiabilitiesTotal", ncl,
                "commonStockTotalEquity", equity * 0.3, "retainedEarningsTotalEquity", equity * 0.8,
                "accumulatedOtherComprehensiveIncome", -equity * 0.1, "totalStockholderEquity", equity,
                "netTangibleAssets", equity * 0.75, "netWorkingCapital", tca - tcl, "netInvestedCapital", equity + debt,
                "commonStockSharesOutstanding", shares(st, q), "liabilitiesAndStockholdersEquity", assets);
        // cash flow; the "other financing" line closes the gap to the balance-sheet cash change
        double chRec = rev * 0.01 * n(st, q, "rec"), chInv = rev * 0.006 * n(st, q, "inv"), chLiab = rev * 0.008 * n(st, q, "liab");
        double chOp = rev * 0.004 * n(st, q, "op"), chWc = chRec + chInv + chLiab + chOp, nonCash = rev * 0.01;
        double opCf = ni + da + nonCash + chWc, capex = -rev * 0.05, invest = -rev * 0.02 * Math.abs(n(st, q, "invest"));
        double othInv = rev * 0.003 * n(st, q, "othinv"), invCf = capex + invest + othInv;
        double div = -Math.max(0, ni * st.payout()), buyback = -Math.max(0, ni * 0.25), borrow = rev * 0.01 * n(st, q, "borrow");
        double change = cash - cashPrev, othFin = change - opCf - invCf - (div + buyback + borrow);
        put(m, "depreciation", da, "otherNonCashItems", nonCash, "changeInWorkingCapital", chWc, "changeReceivables", chRec,
                "changeToAccountReceivables", chRec, "changeToInventory", chInv, "changeToLiabilities", chLiab,
                "changeToNetincome", nonCash, "changeToOperatingActivities", chOp, "cashFlowsOtherOperating", chOp,
                "totalCashFromOperatingActivities", opCf, "capitalExpenditures", capex, "investments", invest,
                "otherCashflowsFromInvestingActivities", othInv, "totalCashflowsFromInvestingActivities", invCf,
                "dividendsPaid", div, "salePurchaseOfStock", buyback, "netBorrowings", borrow,
                "otherCashflowsFromFinancingActivities", othFin, "totalCashFromFinancingActivities", div + buyback + borrow + othFin,
                "beginPeriodCashFlow", cashPrev, "endPeriodCashFlow", cash, "changeInCash", change,
                "cashAndCashEquivalentsChanges", change, "freeCashFlow", opCf + capex);
        return m;
    }

    private static void put(Map<String, Double> m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (Double) kv[i + 1]);
    }

    /** Calendar year = 4 quarters: flows summed, balance lines from Q4, cash from Q1 start to Q4 end. */
    static Map<String, Double> year(Stock st, int y) {
        LocalDate q4 = LocalDate.of(y, 12, 31);
        Map<String, Double> m = new LinkedHashMap<>(quarter(st, q4));
        for (String k : (INCOME + " " + CASHFLOW).split(" ")) {
            if (k.startsWith("beginPeriod") || k.startsWith("endPeriod")) continue;
            double s = 0;
            for (LocalDate q = q4; q.getYear() == y; q = prevQ(q)) s += quarter(st, q).get(k);
            m.put(k, s);
        }
        m.put("beginPeriodCashFlow", quarter(st, LocalDate.of(y, 3, 31)).get("beginPeriodCashFlow"));
        return m;
    }

    /** Ex-dividend dates (40 days after each quarter end) and dividend per share up to today. */
    static TreeMap<LocalDate, Double> dividends(Stock st, LocalDate today) {
        TreeMap<LocalDate, Double> m = new TreeMap<>();
        for (LocalDate q = LocalDate.of(2014, 12, 31); !q.plusDays(40).isAfter(today); q = nextQ(q))
            m.put(q.plusDays(40), -quarter(st, q).get("dividendsPaid") / shares(st, q));
        return m;
    }

    static String s2(double x) { return String.format(Locale.ROOT, "%.2f", x); }
    static String s4(double x) { return String.format(Locale.ROOT, "%.4f", x); }
    static double r4(double x) { return Math.round(x * 1e4) / 1e4; }

    private static Map<String, Object> period(Map<String, Double> v, LocalDate d, String keys, int filing) {
        Map<String, Object> m = Json.obj("date", d.toString(), "filing_date", d.plusDays(filing).toString(), "currency_symbol", "USD");
        for (String k : keys.split(" ")) m.put(k, s2(v.get(k)));
        return m;
    }

    private static Map<String, Object> statement(Stock st, String keys, LocalDate today) {
        Map<String, Object> quarterly = new LinkedHashMap<>(), yearly = new LinkedHashMap<>();
        LocalDate q = lastFiled(today);
        for (int i = 0; i < 12; i++, q = prevQ(q)) quarterly.put(q.toString(), period(quarter(st, q), q, keys, 35));
        int y = filed(LocalDate.of(today.getYear() - 1, 12, 31), today) ? today.getYear() - 1 : today.getYear() - 2;
        for (int i = 0; i < 5; i++, y--) yearly.put(y + "-12-31", period(year(st, y), LocalDate.of(y, 12, 31), keys, 60));
        return Json.obj("currency_symbol", "USD", "quarterly", quarterly, "yearly", yearly);
    }

    // ---- estimates ------------------------------------------------------------------------

    static double eps(Stock st, LocalDate q) { return quarter(st, q).get("netIncome") / shares(st, q); }

    /** Reported EPS (or revenue) of a filed quarter, else the year-ago quarter grown at the expected rate. */
    static double est(Stock st, LocalDate q, LocalDate today, boolean rev) {
        if (filed(q, today)) return rev ? revenue(st, q) : eps(st, q);
        return est(st, yearAgo(q), today, rev) * (1 + st.growth() + (rev ? 0 : 0.03));
    }

    static double yearEst(Stock st, int y, LocalDate today, boolean rev) {
        double s = 0;
        for (int m = 3; m <= 12; m += 3) s += est(st, YearMonth.of(y, m).atEndOfMonth(), today, rev);
        return s;
    }

    static double surprise(Stock st, LocalDate q) { return 0.02 + 0.04 * n(st, q, "surprise"); }

    // ---- the document ---------------------------------------------------------------------

    private static final Map<String, Map<String, Object>> DOCS = new ConcurrentHashMap<>();

    /** The whole fundamentals object for a symbol, or null when the symbol is unknown. */
    static Map<String, Object> doc(String code) {
        Market.Series s = Market.series(code);
        if (s == null) return null;
        Stock st = Market.exchange(code).equals("US") ? STOCKS.get(Market.base(code)) : null;
        if (st == null) {   // indices, currencies, crypto, commodities: only a General section
            String type = Map.of("INDX", "INDEX", "FOREX", "Currency", "CC", "Crypto", "COMM", "Commodity").get(Market.exchange(code));
            return Json.obj("General", Json.obj("Code", Market.base(code), "Type", type, "Name", Market.base(code),
                    "Exchange", Market.exchange(code), "CurrencyCode", "USD"));
        }
        LocalDate today = LocalDate.now(Market.UTC);
        String key = code + "@" + today;
        Map<String, Object> d = DOCS.get(key);
        if (d == null) DOCS.put(key, d = build(st, s, today));
        return d;
    }

    private static Map<String, Object> build(Stock st, Market.Series s, LocalDate today) {
        double price = s.last().c();
        LocalDate q0 = lastFiled(today), nq1 = nextQ(q0), nq2 = nextQ(nq1), q4 = yearAgo(q0);
        Map<String, Double> b0 = quarter(st, q0);
        double rev = 0, ni = 0, op = 0, gp = 0, ebitda = 0, div = 0;
        LocalDate q = q0;
        for (int i = 0; i < 4; i++, q = prevQ(q)) {
            Map<String, Double> m = quarter(st, q);
            rev += m.get("totalRevenue"); ni += m.get("netIncome"); op += m.get("operatingIncome");
            gp += m.get("grossProfit"); ebitda += m.get("ebitda"); div -= m.get("dividendsPaid");
        }
        double shares = shares(st, q0), eps = ni / shares, bv = b0.get("totalStockholderEquity") / shares;
        double dps = div / shares, mcap = price * shares, ev = mcap + b0.get("netDebt");
        int cy = nq1.getYear();
        double epsCY = yearEst(st, cy, today, false), epsNY = yearEst(st, cy + 1, today, false), pe = price / eps;

        // analysts: each one draws a 1..5 rating around a company-specific centre
        Random r = Market.rnd(st.code() + "ratings");
        int analysts = 12 + r.nextInt(25);
        int[] cnt = new int[6];
        double centre = 3.5 + 0.5 * r.nextGaussian(), sum = 0;
        for (int i = 0; i < analysts; i++) {
            int x = (int) Math.max(1, Math.min(5, Math.round(centre + 0.9 * r.nextGaussian())));
            cnt[x]++; sum += x;
        }
        double rating = sum / analysts, target = price * (1 + (rating - 3) * 0.08 + 0.02);

        // price-derived technicals
        Market.Bar[] bars = s.bars();
        int c = s.complete();
        double hi52 = 0, lo52 = Double.MAX_VALUE, ma50 = 0, ma200 = 0, avgVol = 0;
        for (int i = Math.max(0, c - 252); i < c; i++) { hi52 = Math.max(hi52, bars[i].h()); lo52 = Math.min(lo52, bars[i].l()); }
        for (int i = c - 50; i < c; i++) ma50 += bars[i].c() / 50;
        for (int i = c - 200; i < c; i++) ma200 += bars[i].c() / 200;
        for (int i = c - 30; i < c; i++) avgVol += bars[i].v() / 30.0;
        Market.Bar[] mk = Market.series("GSPC.INDX").bars();
        double sx = 0, sy = 0, sxy = 0, sxx = 0;
        int nn = 0;
        for (int i = Math.max(1, c - 500); i < c; i++, nn++) {
            double x = Math.log(mk[i].c() / mk[i - 1].c()), y = Math.log(bars[i].c() / bars[i - 1].c());
            sx += x; sy += y; sxy += x * y; sxx += x * x;
        }
        double beta = (sxy - sx * sy / nn) / (sxx - sx * sx / nn);
        double floatShares = shares * 0.995, shortPct = 0.006 + 0.006 * Math.abs(n(st, q0, "short"));
        double sharesShort = floatShares * shortPct, shortPrior = sharesShort * (1 + 0.05 * n(st, q0, "shortprior"));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("General", Json.obj("Code", st.code(), "Type", "Common Stock", "Name", st.name(), "Exchange", st.exch(),
                "CurrencyCode", "USD", "CurrencyName", "US Dollar", "CurrencySymbol", "$", "CountryName", "USA", "CountryISO", "US",
                "Sector", st.sector(), "Industry", st.industry(),
                "Description", st.name() + " is a " + st.industry().toLowerCase(Locale.ROOT) + " company in the "
                        + st.sector() + " sector, listed on " + st.exch() + ". In the four quarters to " + q0
                        + " it reported revenue of $" + s2(rev / 1e9) + " billion and net income of $" + s2(ni / 1e9)
                        + " billion. (Figures generated by the test stand-in.)",
                "FiscalYearEnd", "December", "IPODate", st.ipo(), "WebURL", st.url(), "UpdatedAt", today.toString()));
        doc.put("Highlights", Json.obj("MarketCapitalization", Math.round(mcap), "MarketCapitalizationMln", r4(mcap / 1e6),
                "EBITDA", Math.round(ebitda), "PERatio", r4(pe), "PEGRatio", r4(pe / (100 * (epsNY / epsCY - 1))),
                "WallStreetTargetPrice", Market.r2(target), "BookValue", r4(bv), "DividendShare", r4(dps),
                "DividendYield", r4(dps / price), "EarningsShare", Market.r2(eps),
                "EPSEstimateCurrentYear", Market.r2(epsCY), "EPSEstimateNextYear", Market.r2(epsNY),
                "EPSEstimateNextQuarter", Market.r2(est(st, nq2, today, false)), "EPSEstimateCurrentQuarter", Market.r2(est(st, nq1, today, false)),
                "MostRecentQuarter", q0.toString(), "ProfitMargin", r4(ni / rev), "OperatingMarginTTM", r4(op / rev),
                "ReturnOnAssetsTTM", r4(ni / b0.get("totalAssets")), "ReturnOnEquityTTM", r4(ni / b0.get("totalStockholderEquity")),
                "RevenueTTM", Math.round(rev), "RevenuePerShareTTM", Market.r2(rev / shares),
                "QuarterlyRevenueGrowthYOY", r4(revenue(st, q0) / revenue(st, q4) - 1), "GrossProfitTTM", Math.round(gp),
                "DilutedEpsTTM", Market.r2(eps * 0.995), "QuarterlyEarningsGrowthYOY", r4(eps(st, q0) / eps(st, q4) - 1)));
        // read by the app with getString(): strings
        doc.put("Valuation", Json.obj("TrailingPE", s4(pe), "ForwardPE", s4(price / epsNY), "PriceSalesTTM", s4(mcap / rev),
                "PriceBookMRQ", s4(price / bv), "EnterpriseValue", String.format(Locale.ROOT, "%.0f", ev),
                "EnterpriseValueRevenue", s4(ev / rev), "EnterpriseValueEbitda", s4(ev / ebitda)));
        doc.put("SharesStats", Json.obj("SharesOutstanding", Math.round(shares), "SharesFloat", Math.round(floatShares),
                "PercentInsiders", r4(0.1 + 1.5 * Math.abs(n(st, q0, "insiders"))), "PercentInstitutions", r4(60 + 10 * n(st, q0, "inst")),
                "SharesShort", Math.round(sharesShort), "SharesShortPriorMonth", Math.round(shortPrior),
                "ShortRatio", Market.r2(sharesShort / avgVol), "ShortPercentOutstanding", r4(sharesShort / shares),
                "ShortPercentFloat", r4(shortPct)));
        doc.put("Technicals", Json.obj("Beta", r4(beta), "52WeekHigh", Market.px(hi52), "52WeekLow", Market.px(lo52),
                "50DayMA", Market.px(ma50), "200DayMA", Market.px(ma200), "SharesShort", Math.round(sharesShort),
                "SharesShortPriorMonth", Math.round(shortPrior), "ShortRatio", Market.r2(sharesShort / avgVol), "ShortPercent", r4(shortPct)));
        TreeMap<LocalDate, Double> divs = dividends(st, today);
        LocalDate exDate = divs.isEmpty() ? null : divs.lastKey();
        doc.put("SplitsDividends", Json.obj("ForwardAnnualDividendRate", s4(dps * (1 + st.growth())),
                "ForwardAnnualDividendYield", s4(dps * (1 + st.growth()) / price), "PayoutRatio", s4(dps / eps),
                "DividendDate", exDate == null ? "" : exDate.plusDays(14).toString(),
                "ExDividendDate", exDate == null ? "" : exDate.toString()));
        doc.put("AnalystRatings", Json.obj("Rating", s4(rating), "TargetPrice", s2(target), "StrongBuy", "" + cnt[5],
                "Buy", "" + cnt[4], "Hold", "" + cnt[3], "Sell", "" + cnt[2], "StrongSell", "" + cnt[1]));
        // The holder names are invented and the share figures generated, unlike the service's
        // lists of actual institutional and fund holders.
        doc.put("Holders", Json.obj("Institutions", holders(st, shares, q0, "Stand-in Capital Advisors", "Harbor Index Trust",
                "Meridian Pension Fund"), "Funds", holders(st, shares, q0, "Total Market Index Fund", "Large Cap Index Fund",
                "Dividend Growth Fund")));
        doc.put("Financials", Json.obj("Balance_Sheet", statement(st, BALANCE, today),
                "Cash_Flow", statement(st, CASHFLOW, today), "Income_Statement", statement(st, INCOME, today)));
        doc.put("Earnings", Json.obj("History", history(st, q0, nq1, today), "Trend", trend(st, q0, nq1, nq2, analysts, today)));
        return doc;
    }

    private static Map<String, Object> holders(Stock st, double shares, LocalDate q0, String... names) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            double pct = (6.0 - 1.5 * i) * (1 + 0.1 * n(st, names[i], "pct")), chg = 0.02 * n(st, names[i] + q0, "chg");
            long cur = Math.round(shares * pct / 100);
            m.put(String.valueOf(i), Json.obj("name", names[i], "date", q0.toString(), "totalShares", s4(pct),
                    "totalAssets", s4(0.5 + 3 * Math.abs(n(st, names[i], "assets"))), "currentShares", "" + cur,
                    "change", "" + Math.round(cur * chg / (1 + chg)), "change_p", s4(chg * 100)));
        }
        return m;
    }

    private static Map<String, Object> history(Stock st, LocalDate q0, LocalDate nq1, LocalDate today) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (LocalDate u = nextQ(nextQ(nq1)); !u.isBefore(nq1); u = prevQ(u))   // three upcoming quarters, not reported yet
            m.put(u.toString(), Json.obj("reportDate", u.plusDays(30).toString(), "date", u.toString(),
                    "epsEstimate", r4(est(st, u, today, false)), "currency", "USD"));
        LocalDate q = q0;
        for (int i = 0; i < 8; i++, q = prevQ(q)) {
            double act = eps(st, q), est = act / (1 + surprise(st, q));
            m.put(q.toString(), Json.obj("reportDate", q.plusDays(30).toString(), "date", q.toString(), "epsActual", r4(act),
                    "epsEstimate", r4(est), "epsDifference", r4(act - est), "surprisePercent", r4((act - est) / Math.abs(est) * 100),
                    "currency", "USD"));
        }
        return m;
    }

    private static Map<String, Object> trend(Stock st, LocalDate q0, LocalDate nq1, LocalDate nq2, int analysts, LocalDate today) {
        Map<String, Object> m = new TreeMap<>(Collections.reverseOrder());
        LocalDate qa = yearAgo(q0);
        trendRow(m, st, q0, "-1q", eps(st, q0) / (1 + surprise(st, q0)), est(st, qa, today, false), revenue(st, q0),
                est(st, qa, today, true), analysts);
        for (int k = 0; k < 2; k++) {   // years first: a "0q" falling on 31 Dec replaces the "0y" row
            int y = nq1.getYear() + k;
            trendRow(m, st, LocalDate.of(y, 12, 31), k == 0 ? "0y" : "+1y", yearEst(st, y, today, false),
                    yearEst(st, y - 1, today, false), yearEst(st, y, today, true), yearEst(st, y - 1, today, true), analysts - 2 - 2 * k);
        }
        for (LocalDate q : List.of(nq1, nq2))
            trendRow(m, st, q, q == nq1 ? "0q" : "+1q", est(st, q, today, false), est(st, yearAgo(q), today, false),
                    est(st, q, today, true), est(st, yearAgo(q), today, true), q == nq1 ? analysts - 1 : analysts - 3);
        return new LinkedHashMap<>(m);
    }

    private static void trendRow(Map<String, Object> m, Stock st, LocalDate d, String period, double eps, double epsAgo,
                                 double rev, double revAgo, int analysts) {
        double t = 0.01 * n(st, d + period, "trend");
        m.put(d.toString(), Json.obj("date", d.toString(), "period", period, "growth", s4(eps / epsAgo - 1),
                "earningsEstimateAvg", s4(eps), "earningsEstimateLow", s4(eps * 0.93), "earningsEstimateHigh", s4(eps * 1.07),
                "earningsEstimateYearAgoEps", s4(epsAgo), "earningsEstimateNumberOfAnalysts", "" + analysts,
                "earningsEstimateGrowth", s4(eps / epsAgo - 1), "revenueEstimateAvg", s2(rev), "revenueEstimateLow", s2(rev * 0.97),
                "revenueEstimateHigh", s2(rev * 1.03), "revenueEstimateYearAgoEps", s2(revAgo),
                "revenueEstimateNumberOfAnalysts", "" + analysts, "revenueEstimateGrowth", s4(rev / revAgo - 1),
                "epsTrendCurrent", s4(eps), "epsTrend7daysAgo", s4(eps * (1 - 0.2 * t)), "epsTrend30daysAgo", s4(eps * (1 - 0.6 * t)),
                "epsTrend60daysAgo", s4(eps * (1 - t)), "epsTrend90daysAgo", s4(eps * (1 - 1.5 * t))));
    }

    /** Walks a vendor-style filter such as Financials::Income_Statement::quarterly. */
    @SuppressWarnings("unchecked")
    static Object filter(Map<String, Object> doc, String filter) {
        Object cur = doc;
        for (String part : filter.split("::")) {
            if (!(cur instanceof Map) || !((Map<String, Object>) cur).containsKey(part)) return null;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    /** The 20 key statistics, read from the document the way the app reads them. */
    @SuppressWarnings("unchecked")
    static Map<String, Double> keyStats(Map<String, Object> doc) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (String k : KEYSTATS) {
            String section = k.matches("Beta|ShortRatio|ShortPercent") ? "Technicals"
                    : k.matches("ForwardPE|PriceBookMRQ|EnterpriseValue.*") ? "Valuation" : "Highlights";
            Object sec = doc.get(section);
            double v = sec instanceof Map ? Json.num(((Map<String, Object>) sec).get(k)) : Double.NaN;
            if (!Double.isNaN(v)) out.put(k, v);
        }
        return out;
    }
}
