/*
 * Serves the app's charts, practice game and quote screens from a local SQLite store of tickers,
 * daily prices, index values, quotes and key stats, and fills that store from downloaded CSV files
 * and JSON quote responses. Every query and write goes through mDatabase, so openWrite or openRead
 * must run before any method that touches the database. The practice path picks a ticker and a
 * random cut-off date, turns price rows into Practice objects kept by index in
 * PrivaBexApplication, and later calls read those objects back to build question charts, matching
 * index charts and the profit-and-loss series. Chart methods turn cursor rows into JSON arrays of
 * close, high, low, open, volume and date objects, and paging steps back through history 1500 rows
 * at a time.
 */
package com.privabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.privabex.domain.EodKeyStats;
import com.privabex.domain.Indices;
import com.privabex.domain.IndicesData;
import com.privabex.domain.KeyStats;
import com.privabex.domain.MarketData;
import com.privabex.domain.Practice;
import com.privabex.domain.StockQuotes;
import com.privabex.domain.StockTicker;
import com.privabex.util.StockAPIXmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one SQLiteDatabase handle at a time in mDatabase; openWrite and openRead replace it. The
 * static URL and date builders need no open database.
 */
public class PrivaBexDatabaseSource {

    private static final String TAG = "privabexDB";
    public static final String DATASETNAME = "name";
    public static final String DATASETCODE = "dataset_code";
    public static final String DATASET = "dataset";
    /**
     * CSV header names matched without regard to case against the first line of a downloaded file
     * in parsemarketdata and parseindicesdata; the Adj_ names are used only when the header line
     * contains Adj_Close.
     */
    public static final String VOLUME = "Volume";
    public static final String ADJVOLUME = "Adj_Volume";
    public static final String ADJLOW = "Adj_Low";
    public static final String ADJHIGH = "Adj_High";
    public static final String ADJOPEN = "Adj_Open";
    public static final String ADJCLOSE = "Adj_Close";
    public static final String LOW = "Low";
    public static final String HIGH = "High";
    public static final String OPEN = "Open";
    public static final String CLOSE = "Close";
    public static final String DATE = "Date";
    public static final String TABLE_RSSNews = "RSSNews";
    public static final String TABLE_StockQuotes = "StockQuotes";
    /**
     * The product is computed in int arithmetic before widening to long; 86,400,000 stays below
     * Integer.MAX_VALUE, so nothing overflows.
     */
    public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    public static final String TABLE_stock_ticker = "stock_ticker";
    public static final String TABLE_market_data = "market_data";
    public static final String TABLE_current_market_data = "current_market_data";
    public static final String TABLE_keystats = "key_stats";
    public static final String TABLE_indices = "indices";
    public static final String TABLE_indices_data = "indices_data";
    /**
     * Page size for chart queries and the OFFSET step in getPageDate: page 1 starts 1500 rows back
     * from the newest trade_date, page 2 starts 3000 rows back.
     */
    private static final int datapoints5y = 1500;
    /**
     * Count of rows that a new question in loadJSONQuestion holds back. Rows come newest first, so
     * row 5 supplies the answer close and row 6 the question-day close and date.
     */
    private static final int answerdatapoints = 6;
    public static final String INT_TYPE = " INTEGER ";
    public static final String TEXT_TYPE = " TEXT ";
    public static final String QUESTIONMARK = "?";
    public static final String SELL = "Sell";
    public static final String BUY = "Buy";
    public static final String HOLD = "Hold";
    public static final String TABLE_eodkeystats = "eod_key_stats";
    public static final String CSV_FILE = "csv";
    public static final String COMMA_SEP = ",";
    public static final String DOT = ".";
    public static final String start_date = "start_date=";
    /**
     * The windowed queries return the newest rows on or before a yyyy-MM-dd date, newest first.
     * trade_date is compared as text, which orders correctly only because the add methods store it
     * in yyyy-MM-dd form.
     */
    private static final String queryIndicesData = "SELECT * FROM indices_data where indices_id = ? and trade_date <= ? ORDER BY trade_date DESC LIMIT ? ;";
    private static final String queryMarketDataBytoday = "SELECT * FROM market_data where stockticker_id = ? ORDER BY trade_date DESC LIMIT ? ;";
    private static final String queryCurrentMarketData = "SELECT * FROM current_market_data where stockticker_id = ? LIMIT 1;";
    /**
     * Used by the practice, question and paging code with three arguments in order: ticker id,
     * upper date bound as text, and row limit as text.
     */
    private static final String queryMarketData = "SELECT * FROM market_data where stockticker_id = ? and trade_date <= ? ORDER BY trade_date DESC LIMIT ? ;";
    /**
     * Null until openWrite or openRead runs; close does not reset it, so a call after close reuses
     * the old handle.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Taken from the helper's shared instance rather than built per source object.
     */
    private PrivaBexDatabaseHelper dbHelper;
    /**
     * Keyed by the symbol part before the dot of a quote code; jsonarraystockquotes uses it to
     * name quotes whose exchange part is COMM, and a missing key leaves the name unchanged. The
     * double-brace form builds an anonymous Hashtable subclass, so each source object holds its
     * own copy.
     */
    Dictionary commlist = new Hashtable() {
        {
            put("CL", "Crude Oil");
            put("FC", "Feeder Cattle Futures");
            put("RB", "RBOB Gasoline Futures");
            put("SB", "Sugar");
            put("S", "Soybeans");
            put("LH", "Lean Hogs");
            put("W", "Wheat");
            put("CC", "Cocoa");
            put("BO", "Soybean Oil");
            put("HO", "NY Harbor ULSD Futures");
            put("LB", "Lumber");
            put("DX", "Dollar Index Future");
            put("GC", "Gold");
            put("OJ", "Orange Juice");
            put("BZ", "Brent Crude");
            put("HG", "Copper");
            put("RR", "Rough Rice Futures");
            put("PL", "Platinum");
            put("KC", "Coffee");
            put("C", "Corn");
            put("NG", "Natural Gas");
            put("SM", "Soybean Meal");
            put("CT", "Cotton");
            put("SI", "Silver");
            put("PA", "Palladium");
            put("LC", "Live Cattle Futures");
        }
    };
    /**
     * Names quotes whose exchange part is INDX in jsonarraystockquotes; keys carry no leading
     * caret, unlike the symbols stored in the indices table.
     */
    Dictionary indxlist = new Hashtable() {
        {
            put("DJI", "Dow Jones Industrial Average, United States");
            put("GSPC", "S&P 500, United States");
            put("IXIC", "NASDAQ Composite, United States");
            put("GSPTSE", "S&P TSX Composite Index, Canada");
            put("MXX", "IPC, Mexico");
            put("MERV", "S&P MERVAL INDEX, Argentina");
            put("TYX", "Treasury Yield 30 Years Index");
            put("IRX", "13-week Treasury Bill Index");
            put("FVX", "Treasury Yield 5 Years Index");
            put("N225", "Nikkei 225, Japan (Tokyo Stock Exchange)");
            put("HSI", "Hang Seng Index (Hong Kong)");
            put("SSEC", "Shanghai Composite, China");
            put("BSESN", "BSE Sensex 30, India");
            put("NSEI", "Nifty 50, India");
            put("KS11", "KOSPI Composite Index, Korea");
            put("KLSE", "FTSE Malaysia KLCI, Malaysia");
            put("STI", "FTSE Straits Times, Singapore");
            put("FTSE", "FTSE 100, United Kingdom (London Stock Exchange)");
            put("GDAXI", "DAX Index, Germany");
            put("FCHI", "CAC 40, France");
            put("ATX", "ATX, Austria");
            put("BFX", "BEL 20, Belgium");
            put("OMXH25", "OMX Helsinki 25, Finland");
            put("ISEQ", "ISEQ Overall Index, Ireland");
            put("AEX", "AEX Index, Netherlands");
            put("IBEX", "IBEX 35, Spain");
            put("OMXS30", "OMX Stockholm 30, Sweden");
            put("SSMI", "Swiss Market Index, Switzerland");
        }
    };

    /**
     * Names quotes whose exchange part is CC; keys keep the -USD suffix, so the code must look
     * like BTC-USD.CC for a match.
     */
    Dictionary cryptolist = new Hashtable() {
        {
            put("ADA-USD", "Cardano");
            put("BCH-USD", "Bitcoin Cash");
            put("BNB-USD", "Binance Coin");
            put("BTC-USD", "Bitcoin");
            put("BTG-USD", "Bitcoin Gold");
            put("DASH-USD", "DigitalCash");
            put("EOS-USD", "EOS");
            put("ETC-USD", "Ethereum Classic");
            put("ETH-USD", "Ethereum");
            put("ETP-USD", "Metaverse");
            put("LTC-USD", "Litecoin");
            put("MGO-USD", "MobileGo");
            put("NEO-USD", "NEO");
            put("OMG-USD", "OmiseGo");
            put("REP-USD", "Augur");
            put("TRX-USD", "Tronix");
            put("USDT-USD", "Tether");
            put("XLM-USD", "Stellar");
            put("XMR-USD", "Monero");
            put("XRP-USD", "Ripple");
            put("ZEC-USD", "ZCash");
        }
    };

    /**
     * Names quotes whose exchange part is FOREX, mapping a currency code to a country or region
     * name.
     */
    Dictionary currencylist = new Hashtable() {
        {
            put("EUR", "Europe");
            put("CNY", "China");
            put("MXN", "Mexico");
            put("CAD", "Canada");
            put("GBP", "United Kingdom");
            put("AUD", "Australia");
            put("JPY", "Japan");
            put("CHF", "Switzerland");
            put("HKD", "Hong Kong");
            put("SEK", "Sweden");
            put("KRW", "Korea");
            put("INR", "India");
            put("BRL", "Brazil");
            put("NZD", "New Zealand");
            put("RUB", "Russian");
            put("SGD", "Singapore");
            put("MYR", "Malaysia");
        }
    };

    /**
     * Opens nothing; the context argument is not stored, and openWrite or openRead must follow
     * before any query.
     */
    public PrivaBexDatabaseSource(Context context) {

        dbHelper = PrivaBexDatabaseHelper.getInstance();
    }

    /**
     * Call before the insert, update and delete methods; it replaces whatever handle mDatabase
     * held.
     */
    public void openWrite() throws SQLException {
        mDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * Replaces mDatabase with the helper's readable handle for the query methods.
     */
    public void openRead() throws SQLException {
        mDatabase = dbHelper.getReadableDatabase();
    }

    /**
     * Closes through the helper; mDatabase keeps its reference, so reopen with openRead or
     * openWrite before another query.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Builds the whole question list in one pass: picks a ticker, draws a random cut-off date,
     * loads numq + 40 rows up to that date and turns numq consecutive day pairs into Practice
     * entries stored by index in PrivaBexApplication.
     */
    public void initpracticelist() {

        Cursor cursor = null;
        Cursor cursor1 = null;
        int stocktickerid = 0;
        try {
            // matches tests the whole selection string as a regular expression. With the ANY
            // selection a random ticker row is drawn; otherwise the selected symbol is looked up,
            // and stocktickerid stays 0 when no row matches.
            if (PrivaBexApplication.getSelectedstock().matches(PrivaBexApplication.STRING_ANY)) {
                cursor = mDatabase.rawQuery("SELECT _id FROM stock_ticker ORDER BY RANDOM() LIMIT 1;", null);
            } else {
                cursor = mDatabase.rawQuery("SELECT _id FROM stock_ticker where symbol = ? LIMIT 1;", new String[]{PrivaBexApplication.getSelectedstock()});
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    stocktickerid = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {

        } finally {
            // The success path already closed the cursor, so isClosed guards against a second
            // close; an exception in the lookup is swallowed and leaves stocktickerid at 0.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        int pos = 0;

        // A null date, from a ticker with no rows or a year filter that fails to parse, falls back
        // to today, so the window then ends at the newest stored row.
        Date randomstartdate = getRandomdateofStockTicker(stocktickerid);
        String startdate = null;
        if (randomstartdate != null) {
            startdate = PrivaBexApplication.getDateFormat(randomstartdate, "yyyy-MM-dd");
        } else {
            startdate = PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
        }

        // Base chart length for each question; read once so all questions in this pass share it.
        int maxdatapoints = PrivaBexApplication.getMaxdatapoints();
        int numq = PrivaBexApplication.getNumQuestions();

        try{
            // Asks for numq + 40 rows but requires more than numq + 30. With numq 10 the query
            // asks for 50 rows and the list is built only when at least 41 come back.
            cursor1 = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), startdate, String.valueOf(numq + 40)});

            if (cursor1 != null && cursor1.getCount() > numq + 30) {
                // pos runs from numq down to 1. With numq 3, question 0 compares rows 3 and 4,
                // question 2 compares rows 1 and 2, and since rows are newest first, later
                // questions move forward in time one trading day each.
                for (int i = 0; i < numq; i++) {
                    pos = numq - i;
                    cursor1.moveToPosition(pos);
                    float closep = cursor1.getFloat(cursor1.getColumnIndex("close_price"));
                    String tradedate = cursor1.getString(cursor1.getColumnIndex("trade_date"));
                    // Row pos + 1 is the earlier trading day; its close is the base for the change
                    // and its date becomes the question date the chart stops at.
                    cursor1.moveToPosition(pos + 1);
                    float lastclosep = cursor1.getFloat(cursor1.getColumnIndex("close_price"));
                    String qudate = cursor1.getString(cursor1.getColumnIndex("trade_date"));

                    Practice practice = new Practice();
                    practice.setStocktickerid(stocktickerid);
                    // The chart length grows by one per question so each chart ends one day later
                    // yet starts at the same row. With maxdatapoints 200 and numq 10, question 0
                    // gets 190 rows and question 9 gets 199.
                    practice.setMaxdatapoints(maxdatapoints - numq + i);
                    // Percent change from the earlier close to the later one: 40 then 50 gives
                    // 25.0. This is float math, so a zero earlier close yields Infinity or NaN
                    // rather than an exception.
                    float correctanswer = (closep - lastclosep) / lastclosep * 100;

                    // Rounds to two decimals: 3.14159 becomes Math.round(314.159) = 314, then
                    // 3.14.
                    correctanswer = Math.round(correctanswer * 100f) / 100f;
                    practice.setCorrectAnswer(correctanswer);
                    // StartTradeDate holds the later day of the pair and QueDate the earlier one;
                    // loadConJSONQuestion ends the chart at one or the other depending on whether
                    // the answer is shown.
                    practice.setStartTradeDate(tradedate);
                    practice.setLastcloseprice(lastclosep);

                    // Starts hidden so the first chart for this question stops before the answer
                    // day.
                    practice.setShowCorrectAnswer(false);
                    practice.setQueDate(qudate);
                    // Stored by position so getPracticeByIndex(i) returns it for question i.
                    PrivaBexApplication.addPracticeByIndex(i, practice);
                }
            } else {
                if (cursor1 != null && !cursor1.isClosed()) {
                    cursor1.close();
                }
                // When any stock is allowed and some ticker has enough rows, this method calls
                // itself to try another random ticker. Otherwise NoEnoughDataEvent is posted.
                if (PrivaBexApplication.getSelectedstock().matches(PrivaBexApplication.STRING_ANY) && anyStockHasData(numq + 30)) {
                    initpracticelist();
                } else {
                    // Reached for a chosen stock without enough rows, or for ANY when no ticker
                    // has enough; the symbol is looked up again from stocktickerid for the event.
                    BusProvider.getInstance().post(new NoEnoughDataEvent(getStocksymbol(stocktickerid)));
                }
            }
        } catch (Exception e1) {

        } finally {
            if (cursor1 != null && !cursor1.isClosed()) {
                cursor1.close();
            }
        }
    }

    /**
     * Returns up to 1500 price rows for sym, newest first, as chart JSON. Page 0 ends at the
     * newest stored row; later pages end at the date getPageDate finds for the current page
     * number.
     */
    public JSONArray loadStockdata(String sym) {

        Cursor cursor = null;
        JSONArray jsonArray = new JSONArray();
        // getsymbolID returns -1 for an unknown symbol, which skips the query and leaves the array
        // empty.
        int stocktickerid = getsymbolID(sym, TABLE_stock_ticker);
        if (stocktickerid > 0) {
            try {
                if (PrivaBexApplication.getPageNum() == 0) {
                    cursor = mDatabase.rawQuery(queryMarketDataBytoday, new String[]{String.valueOf(stocktickerid), String.valueOf(datapoints5y)});
                } else {
                    // The page date comes from analysisStock's rows, not sym's, so every symbol
                    // drawn on the same chart page ends at the same date.
                    String startdate = getPageDate(getsymbolID(PrivaBexApplication.analysisStock, TABLE_stock_ticker), TABLE_market_data);
                    cursor = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), startdate, String.valueOf(datapoints5y)});

                }
                if (cursor != null) {
                    // Only the analysed stock decides whether an earlier page exists: a page
                    // shorter than 1500 rows means its history has run out.
                    if (sym.equals(PrivaBexApplication.analysisStock)) {
                        if (cursor.getCount() < datapoints5y) {
                            PrivaBexApplication.setPreviousAvailable(false);
                        } else {
                            PrivaBexApplication.setPreviousAvailable(true);
                        }
                    }
                    while (cursor.moveToNext()) {
                        JSONObject jsonObject = new JSONObject();
                        String reformat = "%.2f";
                        // Prices under 10 get four decimals so small values keep their precision:
                        // 3.14159 shows as 3.1416, while 31.4159 shows as 31.42. The close decides
                        // the format for all four prices of the row.
                        if (cursor.getFloat(cursor.getColumnIndex("close_price")) < 10) {
                            reformat = "%.4f";
                        }
                        jsonObject.put("close", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("close_price"))));
                        jsonObject.put("high", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("high_price"))));
                        jsonObject.put("low", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("low_price"))));
                        jsonObject.put("open", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("open_price"))));
                        jsonObject.put("volume", cursor.getInt(cursor.getColumnIndex("volume")));
                        // dateToJSdate keeps only the first ten characters of the stored date.
                        jsonObject.put("date", dateToJSdate(cursor.getString(cursor.getColumnIndex("trade_date"))));
                        jsonArray.put(jsonObject);
                    }
                    cursor.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The page-change event fires for the analysed stock even when its ticker id was not
        // found, and fewer than 10 rows also raise NoEnoughDataEvent so the screen can react.
        if (sym.equals(PrivaBexApplication.analysisStock)) {
            BusProvider.getInstance().post(new PageChangedEvent(sym));
            if (jsonArray.length() < 10) {
                BusProvider.getInstance().post(new NoEnoughDataEvent(sym));
            }
        }
        return jsonArray;
    }

    /**
     * Finds the newest trade_date of the current page: the row at offset PageNum × 1500 in
     * newest-first order. Page 1 skips 1500 rows and returns the 1501st newest date; null comes
     * back when the table has no row that deep.
     */
    public String getPageDate(int id, String table) {
        Cursor cursor = null;
        String pagedate = null;
        try {
            String querystring = null;
            // indices_data rows are keyed by indices_id, the other tables by stockticker_id; the
            // table name is joined into the SQL text, so callers pass one of the table constants.
            if (table.equals(TABLE_indices_data)) {
                querystring = "SELECT trade_date FROM " + table + " where indices_id = ? ORDER BY trade_date DESC LIMIT 1 OFFSET ? ;";
            } else {
                querystring = "SELECT trade_date FROM " + table + " where stockticker_id = ? ORDER BY trade_date DESC LIMIT 1 OFFSET ? ;";
            }

            cursor = mDatabase.rawQuery(querystring, new String[]{String.valueOf(id), String.valueOf(PrivaBexApplication.getPageNum() * datapoints5y)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != null) {
                        pagedate = cursor.getString(0);
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pagedate;
    }

    /**
     * Returns the chart for the current question of an existing list, building the list first when
     * it is empty. Both branches load maxdatapoints rows, so revealing the answer shifts the
     * window forward to StartTradeDate without changing its length.
     */
    public JSONArray loadConJSONQuestion() {
        if (PrivaBexApplication.getPracticelist().size() == 0) {
            initpracticelist();
        }
        JSONArray jsonArray = new JSONArray();

        Cursor cursor = null;
        // Null when the list could not be built or the current index lies past it; the method then
        // returns an empty array.
        Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
        if (practice != null) {

            try {
                int stocktickerid = practice.getStocktickerid();
                int maxdatapoints = practice.getMaxdatapoints();
                // While the answer is hidden the rows end at QueDate, the earlier day of the pair;
                // once shown they end at StartTradeDate and include the answer day.
                if (practice.isShowCorrectAnswer()) {
                    String tradedate = practice.getStartTradeDate();
                    cursor = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), tradedate, String.valueOf(maxdatapoints)});
                } else {
                    String qdate = practice.getQueDate();
                    cursor = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), qdate, String.valueOf(maxdatapoints)});
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        JSONObject jsonObject = new JSONObject();
                        String reformat = "%.2f";
                        if (cursor.getFloat(cursor.getColumnIndex("close_price")) < 10) {
                            reformat = "%.4f";
                        }
                        jsonObject.put("close", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("close_price"))));
                        jsonObject.put("high", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("high_price"))));
                        jsonObject.put("low", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("low_price"))));
                        jsonObject.put("open", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("open_price"))));
                        jsonObject.put("volume", cursor.getInt(cursor.getColumnIndex("volume")));
                        jsonObject.put("date", dateToJSdate(cursor.getString(cursor.getColumnIndex("trade_date"))));
                        jsonArray.put(jsonObject);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
        return jsonArray;
    }

    /**
     * Builds one question on demand. When no Practice exists at the current index it picks a
     * ticker and random date, creates the Practice and returns rows ending at its question date;
     * otherwise it reuses the stored Practice and picks the end date by whether the answer is
     * shown.
     */
    public JSONArray loadJSONQuestion() {

        JSONArray jsonArray = new JSONArray();

        Cursor cursor = null;
        int index = PrivaBexApplication.getCurrentIndex();
        Practice practice = PrivaBexApplication.getPracticeByIndex(index);
        int stocktickerid = 0;
        String tradedate = null;
        int maxdatapoints = 0;

        if (practice == null) {
            // Same ticker choice as initpracticelist: a random row for ANY, otherwise the selected
            // symbol, with id 0 when nothing matches.
            if (PrivaBexApplication.getSelectedstock().matches(PrivaBexApplication.STRING_ANY)) {
                cursor = mDatabase.rawQuery("SELECT _id FROM stock_ticker ORDER BY RANDOM() LIMIT 1;", null);
            } else {
                cursor = mDatabase.rawQuery("SELECT _id FROM stock_ticker where symbol = ? LIMIT 1;", new String[]{PrivaBexApplication.getSelectedstock()});
            }
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        stocktickerid = cursor.getInt(0);
                        cursor.close();
                    }
                }
            } catch (Exception e) {

            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // A null random date falls back to today, so the window then ends at the newest stored
            // row.
            Date randomstartdate = getRandomdateofStockTicker(stocktickerid);

            if (randomstartdate != null) {
                tradedate = PrivaBexApplication.getDateFormat(randomstartdate, "yyyy-MM-dd");
            } else {
                tradedate = PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
            }
            // The chart length for a new question comes from the application setting; stored
            // questions use their own saved count instead.
            maxdatapoints = PrivaBexApplication.getMaxdatapoints();
        } else {
            stocktickerid = practice.getStocktickerid();
            tradedate = practice.getStartTradeDate();
            maxdatapoints = practice.getMaxdatapoints();
        }
        int numq = PrivaBexApplication.getNumQuestions();
        Cursor cursor1 = null;
        try {
            // The window is limited to maxdatapoints rows but must exceed numq + 30, so
            // maxdatapoints has to be larger than numq + 30 for any question to load.
            cursor1 = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), tradedate, String.valueOf(maxdatapoints)});
            if (cursor1 != null && cursor1.getCount() > numq + 30) {
                if (practice == null) {
                    // With rows newest first, row 5 is the answer-day close and row 6 the question
                    // day; the answer is the change from row 6 to row 5, one trading day later.
                    cursor1.moveToPosition(answerdatapoints - 1);
                    float closeprice = cursor1.getFloat(cursor1.getColumnIndex("close_price"));
                    cursor1.moveToPosition(answerdatapoints);
                    float lastcloseprice = cursor1.getFloat(cursor1.getColumnIndex("close_price"));
                    String realtradedate = cursor1.getString(cursor1.getColumnIndex("trade_date"));
                    Practice practice1 = new Practice();
                    practice1.setStocktickerid(stocktickerid);
                    // Saves the actual row count, which can fall below maxdatapoints when the
                    // random date lies near the start of the ticker's history.
                    practice1.setMaxdatapoints(cursor1.getCount());
                    // Same percent change and two-decimal rounding as initpracticelist: a close of
                    // 99 after 100 gives -1.0.
                    float correctanswer = (closeprice - lastcloseprice) / lastcloseprice * 100;
                    correctanswer = Math.round(correctanswer * 100f) / 100f;
                    practice1.setCorrectAnswer(correctanswer);
                    // StartTradeDate keeps the random cut-off date, so revealing the answer later
                    // loads rows up to it and shows the six held-back days.
                    practice1.setStartTradeDate(tradedate);
                    practice1.setLastcloseprice(lastcloseprice);
                    practice1.setShowCorrectAnswer(false);
                    practice1.setQueDate(realtradedate);
                    PrivaBexApplication.addPracticeByIndex(index, practice1);

                    // Ends at the question day and asks for six fewer rows, so the chart covers
                    // the same rows as cursor1 from index 6 on and the held-back days stay out of
                    // view.
                    cursor = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), realtradedate, String.valueOf(maxdatapoints - answerdatapoints)});
                } else {
                    if (practice.isShowCorrectAnswer()) {
                        // Answer shown: the full window up to the cut-off date, including the days
                        // past the question.
                        cursor = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), tradedate, String.valueOf(maxdatapoints)});
                    } else {
                        String qdate = practice.getQueDate();
                        // Answer hidden: the same window a new question gets, ending at the
                        // question day.
                        cursor = mDatabase.rawQuery(queryMarketData, new String[]{String.valueOf(stocktickerid), qdate, String.valueOf(maxdatapoints - answerdatapoints)});
                    }
                }

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        JSONObject jsonObject = new JSONObject();
                        String reformat = "%.2f";
                        if (cursor.getFloat(cursor.getColumnIndex("close_price")) < 10) {
                            reformat = "%.4f";
                        }
                        jsonObject.put("close", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("close_price"))));
                        jsonObject.put("high", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("high_price"))));
                        jsonObject.put("low", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("low_price"))));
                        jsonObject.put("open", String.format(reformat, cursor.getFloat(cursor.getColumnIndex("open_price"))));
                        jsonObject.put("volume", cursor.getInt(cursor.getColumnIndex("volume")));
                        jsonObject.put("date", dateToJSdate(cursor.getString(cursor.getColumnIndex("trade_date"))));
                        jsonArray.put(jsonObject);
                    }
                    cursor.close();
                }
                // cursor1 is only needed for the threshold and the answer rows, so it is closed
                // once the chart rows are read.
                cursor1.close();
            }
        } catch (Exception e) {

        } finally {
            if (cursor1 != null && !cursor1.isClosed()) {
                cursor1.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // An empty result for a new question with any stock allowed leads to another call with a
        // fresh random pick, while some ticker has enough rows. Otherwise NoEnoughDataEvent is
        // posted with the ticker's symbol.
        if (jsonArray.length() == 0) {
            if (practice == null && PrivaBexApplication.getSelectedstock().matches(PrivaBexApplication.STRING_ANY) && anyStockHasData(numq + 30)) {
                jsonArray = loadJSONQuestion();
            } else {
                BusProvider.getInstance().post(new NoEnoughDataEvent(getStocksymbol(stocktickerid)));
            }
        }

        return jsonArray;

    }

    /**
     * Whether some ticker has more than numrows market rows, so that a random pick can succeed.
     */
    private boolean anyStockHasData(int numrows) {
        Cursor cursor = null;
        try {
            // rawQuery binds every argument as text, and SQLite orders any integer below any text
            // value when neither side has column affinity, so the CAST is what lets the count
            // compare as a number.
            cursor = mDatabase.rawQuery("SELECT stockticker_id FROM market_data GROUP BY stockticker_id HAVING COUNT(*) > CAST(? AS INTEGER) LIMIT 1;", new String[]{String.valueOf(numrows)});
            // True when at least one ticker has enough rows. There is no catch here, so a query
            // error reaches the caller.
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the ^DJI index id, 0 when absent, and returns its rows for the current question's
     * window through getIndicesData.
     */
    public JSONArray loadDJIJSON() {

        Cursor cursor = null;
        int indicesid = 0;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM indices where symbol = ?  LIMIT 1;", new String[]{"^DJI"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    indicesid = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // An id of 0 matches no indices_data row in the shown code's queries, giving an empty
        // array when the index is missing.
        return getIndicesData(indicesid);

    }

    /**
     * Prefixes a caret to the given symbol before the lookup. Returns null, not an empty array,
     * when no index row matches.
     */
    public JSONArray loadIndiceData(String indice) {

        Cursor cursor = null;
        int indicesid = 0;
        JSONArray jsonArray = null;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM indices where symbol = ?  LIMIT 1;", new String[]{"^" + indice});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    indicesid = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (indicesid > 0) {
            String startdate = null;
            // Page 0 uses today as the upper bound so the newest rows come back; later pages end
            // at the page date from getPageDate.
            if (PrivaBexApplication.getPageNum() == 0) {
                startdate = PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
            } else {
                startdate = getPageDate(indicesid, TABLE_indices_data);
            }
            jsonArray = getIndicesDataByDate(indicesid, startdate, datapoints5y);
        }

        return jsonArray;

    }

    /**
     * Same JSON shape as the stock chart methods, read from the _value columns of indices_data: up
     * to numofdays rows on or before startdate, newest first.
     */
    public JSONArray getIndicesDataByDate(int indicesid, String startdate, int numofdays) {
        JSONArray jsonArray = new JSONArray();

        Cursor cursor1 = null;
        try {

            cursor1 = mDatabase.rawQuery(queryIndicesData, new String[]{String.valueOf(indicesid), startdate, String.valueOf(numofdays)});
            if (cursor1 != null) {
                while (cursor1.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    String reformat = "%.2f";
                    // Values under 10 get four decimals, the same rule as the price charts; the
                    // close decides for the whole row.
                    if (cursor1.getFloat(cursor1.getColumnIndex("close_value")) < 10) {
                        reformat = "%.4f";
                    }
                    jsonObject.put("close", String.format(reformat, cursor1.getFloat(cursor1.getColumnIndex("close_value"))));
                    jsonObject.put("high", String.format(reformat, cursor1.getFloat(cursor1.getColumnIndex("high_value"))));
                    jsonObject.put("low", String.format(reformat, cursor1.getFloat(cursor1.getColumnIndex("low_value"))));
                    jsonObject.put("open", String.format(reformat, cursor1.getFloat(cursor1.getColumnIndex("open_value"))));
                    jsonObject.put("volume", cursor1.getInt(cursor1.getColumnIndex("volume")));
                    jsonObject.put("date", dateToJSdate(cursor1.getString(cursor1.getColumnIndex("trade_date"))));
                    jsonArray.put(jsonObject);
                }
                cursor1.close();
            }
        } catch (JSONException e) {
        } finally {
            if (cursor1 != null && !cursor1.isClosed()) {
                cursor1.close();
            }
        }
        return jsonArray;

    }

    /**
     * Same as loadDJIJSON for the ^GSPC index.
     */
    public JSONArray loadGSPCJSON() {
        Cursor cursor = null;
        int indicesid = 0;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM indices where symbol = ?  LIMIT 1;", new String[]{"^GSPC"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    indicesid = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return getIndicesData(indicesid);
    }

    /**
     * Same as loadDJIJSON for the ^IXIC index.
     */
    public JSONArray loadIXICJSON() {
        Cursor cursor = null;
        int indicesid = 0;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM indices where symbol = ?  LIMIT 1;", new String[]{"^IXIC"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    indicesid = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return getIndicesData(indicesid);
    }

    /**
     * Aligns index rows with the current question: same end date, StartTradeDate, and same row
     * count as the stock chart with its answer shown. Returns an empty array when no Practice
     * exists at the current index.
     */
    public JSONArray getIndicesData(int indicesid) {
        JSONArray jsonArray = new JSONArray();
        Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
        if (practice != null) {
            String dateforindice = practice.getStartTradeDate();
            int maxdatapoints = practice.getMaxdatapoints();
            jsonArray = getIndicesDataByDate(indicesid, dateforindice, maxdatapoints);
        }
        return jsonArray;
    }

    /**
     * Draws a uniformly random instant between a lower and an upper bound taken from the year
     * filters or the ticker's own history. A set year filter means 1 January of that year, so
     * Yearto 2015 bounds the draw at 2015-01-01; an ANY lower bound is two years after the first
     * trade date, and an ANY upper bound is the last trade date.
     */
    public Date getRandomdateofStockTicker(int stocktickerid) {
        Date randomdate;
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy");
            // Four cases by which of Yearfrom and Yearto are ANY; for example Yearfrom 2010 with
            // Yearto ANY and a last trade of 2018-03-27 draws between 2010-01-01 and 2018-03-27.
            if (!PrivaBexApplication.getYearfrom().matches(PrivaBexApplication.STRING_ANY) && !PrivaBexApplication.getYearto().matches(PrivaBexApplication.STRING_ANY)) {
                cal1.setTime(simpleDateFormat1.parse(PrivaBexApplication.getYearfrom()));
                cal2.setTime(simpleDateFormat1.parse(PrivaBexApplication.getYearto()));
            } else if (!PrivaBexApplication.getYearfrom().matches(PrivaBexApplication.STRING_ANY) && PrivaBexApplication.getYearto().matches(PrivaBexApplication.STRING_ANY)) {
                cal1.setTime(simpleDateFormat1.parse(PrivaBexApplication.getYearfrom()));
                // A ticker with no rows gives a null date here or from getMinTradeDate;
                // Calendar.setTime then throws, and the catch makes the method return null.
                cal2.setTime(getMaxTradeDate(stocktickerid, TABLE_market_data, "stockticker_id"));
            } else if (PrivaBexApplication.getYearfrom().matches(PrivaBexApplication.STRING_ANY) && !PrivaBexApplication.getYearto().matches(PrivaBexApplication.STRING_ANY)) {
                cal2.setTime(simpleDateFormat1.parse(PrivaBexApplication.getYearto()));
                cal1.setTime(getMinTradeDate(stocktickerid));
                cal1.add(Calendar.YEAR, 2);
            } else {
                cal1.setTime(getMinTradeDate(stocktickerid));
                cal1.add(Calendar.YEAR, 2);
                cal2.setTime(getMaxTradeDate(stocktickerid, TABLE_market_data, "stockticker_id"));
            }
            long timeInMilliCal1 = cal1.getTimeInMillis();
            long timeInMilliCal2 = cal2.getTimeInMillis();
            // When the lower bound passes the upper one, say a first trade of 2017-06-01 plus two
            // years against a last trade of 2018-03-27, the lower bound falls back to 30 days
            // after the first trade date. Equal bounds, as when both filters name the same year,
            // move the upper bound one year later.
            if (timeInMilliCal1 > timeInMilliCal2) {
                cal1.setTime(getMinTradeDate(stocktickerid));
                cal1.add(Calendar.DAY_OF_MONTH, 30);
                timeInMilliCal1 = cal1.getTimeInMillis();
            } else if (timeInMilliCal1 == timeInMilliCal2) {
                cal2.add(Calendar.YEAR, 1);
                timeInMilliCal2 = cal2.getTimeInMillis();
            }

            long differencemilli = timeInMilliCal2 - timeInMilliCal1;
            // Math.random is in [0, 1) and the product is rounded, so the result can land on the
            // upper bound itself.
            long randomsec = Math.round(Math.random() * differencemilli);
            long randomtimemilli = timeInMilliCal1 + randomsec;
            randomdate = new Date(randomtimemilli);
        } catch (Exception e) {
            return null;
        }
        return randomdate;
    }

    /**
     * Returns the oldest trade_date of the ticker, parsed by PrivaBexApplication.parseDateFormat;
     * MIN on yyyy-MM-dd text gives the earliest day. Null when the ticker has no rows or the text
     * does not parse.
     */
    public Date getMinTradeDate(int stockticker_id) {
        Cursor cursor = null;
        Date pagedate = null;
        try {
            cursor = mDatabase.rawQuery("SELECT MIN(trade_date) FROM " + TABLE_market_data + " where stockticker_id = ? ;", new String[]{String.valueOf(stockticker_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != null) {
                        if (PrivaBexApplication.parseDateFormat(cursor.getString(0)) != null) {
                            pagedate = PrivaBexApplication.parseDateFormat(cursor.getString(0));
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pagedate;
    }

    /**
     * Newest trade_date for the given id in any table; table and field are joined into the SQL
     * text, so callers pass column and table constants. Null when no row matches.
     */
    public Date getMaxTradeDate(int id, String table, String field) {
        Cursor cursor = null;
        Date pagedate = null;
        try {
            String querystring = "SELECT MAX(trade_date) FROM " + table + " where " + field + " = ? ;";
            cursor = mDatabase.rawQuery(querystring, new String[]{String.valueOf(id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != null) {
                        pagedate = PrivaBexApplication.parseDateFormat(cursor.getString(0));
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pagedate;
    }

    /**
     * SQLite takes the bare close_price from the row that holds the MAX, so both values describe
     * the newest row. Index 0 is the date cut to ten characters and index 1 the close with two
     * decimals; both stay null when the id has no rows.
     */
    public String[] getMaxTradeDateClosePrice(int id, String table, String field) {
        Cursor cursor = null;
        String[] maxtradedateandcp = new String[2];
        try {
            String querystring = "SELECT MAX(trade_date), close_price FROM " + table + " where " + field + " = ? ;";
            cursor = mDatabase.rawQuery(querystring, new String[]{String.valueOf(id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != null) {
                        maxtradedateandcp[0] = dateToJSdate(cursor.getString(0));
                        maxtradedateandcp[1] = String.format("%.2f", cursor.getFloat(1));
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return maxtradedateandcp;
    }

    /**
     * Reads the two newest rows: index 0 and 1 are the newest date and close, and index 2 the
     * percent change from the older close. Closes of 102 then 100 give 100 × 2 / 100 = 2.00; index
     * 2 stays null with only one row or a zero older close.
     */
    public String[] getMaxTradeDateClosePriceChange(int id, String table, String field) {
        Cursor cursor = null;
        String[] maxtradedateandcp = new String[3];
        try {
            String querystring = "SELECT trade_date, close_price FROM " + table + " where " + field + " = ? ORDER BY trade_date DESC LIMIT 2;";
            cursor = mDatabase.rawQuery(querystring, new String[]{String.valueOf(id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != null) {
                        maxtradedateandcp[0] = dateToJSdate(cursor.getString(0));
                        float cp2 = cursor.getFloat(1);
                        maxtradedateandcp[1] = String.format("%.2f", cp2);
                        while (cursor.moveToNext()) {
                            float cp1 = cursor.getFloat(1);
                            if (cp1 != 0) {
                                maxtradedateandcp[2] = String.format("%.2f", 100 * (cp2 - cp1) / cp1);
                            }
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return maxtradedateandcp;
    }

    /**
     * Returns the symbol for a ticker row id, or null when the id matches no row.
     */
    public String getStocksymbol(int stockid) {
        Cursor cursor = null;
        String stocksymbol = null;
        try {
            cursor = mDatabase.rawQuery("SELECT symbol FROM stock_ticker where _id = ? ;", new String[]{String.valueOf(stockid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != null) {
                        stocksymbol = cursor.getString(0);
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stocksymbol;
    }

    /**
     * Returns the _id of the first row with that symbol, or -1 when none matches. The table name
     * is joined into the SQL text, so callers pass a table constant.
     */
    public int getsymbolID(String symbolname, String tablename) {
        Cursor cursor = null;
        int stocktickerid = -1;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM " + tablename + " where symbol = ? ;", new String[]{symbolname});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cnt = cursor.getCount();
                    if (cnt > 0) {
                        stocktickerid = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stocktickerid;
    }

    /**
     * Like getsymbolID but also matches exchangecode, for tables where the same symbol can appear
     * under several exchanges.
     */
    public int getsymbolexID(String symbolname, String exchangecode, String tablename) {
        Cursor cursor = null;
        int stocktickerid = -1;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM " + tablename + " where symbol = ? and exchangecode = ? ;", new String[]{symbolname, exchangecode});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cnt = cursor.getCount();
                    if (cnt > 0) {
                        stocktickerid = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stocktickerid;
    }

    /**
     * Counts ticker rows; 0 when the query fails.
     */
    public int getStockListSize() {
        Cursor cursor = null;
        int stocktickersize = 0;
        try {
            cursor = mDatabase.rawQuery("SELECT count(*) FROM " + TABLE_stock_ticker + ";", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cnt = cursor.getCount();
                    if (cnt > 0) {
                        stocktickersize = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stocktickersize;
    }

    /**
     * Lists every ticker sorted by symbol. The optional columns are tested with getString first,
     * so a NULL column leaves the StockTicker field unset instead of storing a number.
     */
    public ArrayList<StockTicker> getStockList() {
        ArrayList<StockTicker> stockTickerArrayList = new ArrayList<StockTicker>();
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE_stock_ticker + " ORDER BY " + PrivaBexApplication.SYMBOL + ";", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StockTicker stockTicker = new StockTicker();
                    stockTicker.setSymbol(cursor.getString(cursor.getColumnIndex("symbol")));
                    stockTicker.setName(cursor.getString(cursor.getColumnIndex("name")));
                    stockTicker.setExchange(cursor.getString(cursor.getColumnIndex("exchange")));
                    stockTicker.setExchangecode(cursor.getString(cursor.getColumnIndex("exchangecode")));
                    stockTicker.setIndustry(cursor.getString(cursor.getColumnIndex("industry")));
                    if (cursor.getString(cursor.getColumnIndex("trade_date")) != null) {
                        stockTicker.setTradeDate(cursor.getString(cursor.getColumnIndex("trade_date")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("close_price")) != null) {
                        stockTicker.setClosePrice(cursor.getFloat(cursor.getColumnIndex("close_price")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("price_change")) != null) {
                        stockTicker.setPriceChange(cursor.getFloat(cursor.getColumnIndex("price_change")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("percent_change")) != null) {
                        stockTicker.setPercentChange(cursor.getFloat(cursor.getColumnIndex("percent_change")));
                    }
                    stockTickerArrayList.add(stockTicker);
                }
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stockTickerArrayList;

    }

    /**
     * Joins every symbol except exsymbol with commas, sorted by symbol, for example AAPL,IBM,MSFT;
     * an empty table or one holding only exsymbol gives an empty string.
     */
    public String Stocktickerlist(String exsymbol) {
        Cursor cursor = null;
        String stockticklist = new String();
        try {
            cursor = mDatabase.rawQuery("SELECT symbol FROM " + TABLE_stock_ticker + " where symbol != ?  ORDER BY " + PrivaBexApplication.SYMBOL + ";", new String[]{exsymbol});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (stockticklist.length() > 0) {
                        stockticklist = stockticklist + COMMA_SEP;
                    }
                    if (cursor.getString(0).length() > 0) {
                        stockticklist = stockticklist + cursor.getString(0);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stockticklist;
    }

    /**
     * Lists all indices sorted by symbol, with the row id so callers can query indices_data
     * directly.
     */
    public ArrayList<Indices> getIndicesList() {
        Cursor cursor = null;
        ArrayList<Indices> indicesArrayList = new ArrayList<Indices>();
        try {
            cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE_indices + " ORDER BY " + PrivaBexApplication.SYMBOL + ";", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Indices indices = new Indices();
                    indices.setRowid(cursor.getInt(cursor.getColumnIndex("_id")));
                    indices.setSymbol(cursor.getString(cursor.getColumnIndex("symbol")));
                    indices.setName(cursor.getString(cursor.getColumnIndex("name")));
                    indices.setExchange(cursor.getString(cursor.getColumnIndex("exchange")));
                    indicesArrayList.add(indices);
                }
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return indicesArrayList;

    }

    /**
     * Inserts every row in one transaction, formatting trade_date as yyyy-MM-dd so the text
     * comparisons in the date queries order correctly.
     */
    public void addIndicesDataList(ArrayList<IndicesData> IndicesDataList) {

        try {
            mDatabase.beginTransaction();
            for (IndicesData indicesData : IndicesDataList) {
                ContentValues cv = new ContentValues();
                cv.put("volume", indicesData.getVolume());
                cv.put("open_value", indicesData.getOpenValue());
                cv.put("high_value", indicesData.getHighValue());
                cv.put("low_value", indicesData.getLowValue());
                cv.put("close_value", indicesData.getCloseValue());
                cv.put("indices_id", indicesData.getIndicesId());
                String tradedate = PrivaBexApplication.getDateFormat(indicesData.getTradeDate(), "yyyy-MM-dd");
                cv.put("trade_date", tradedate);
                // insert adds a new row per element and returns -1 on failure without throwing;
                // the return value is not checked here.
                mDatabase.insert(TABLE_indices_data, null, cv);
            }
        } catch (Exception e) {
        } finally {
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Keeps the first ten characters, the yyyy-MM-dd part of a stored date; a string shorter than
     * ten characters throws StringIndexOutOfBoundsException.
     */
    public String dateToJSdate(String tempdate) {
        return tempdate.substring(0, 10);
    }

    /**
     * Inserts a ticker row and returns the new row id from insert, which is -1 when the insert
     * fails; -1 also comes back when an exception is caught.
     */
    public long addStock(StockQuotes stockQuotes) {
        try {
            mDatabase.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("symbol", stockQuotes.getSymbol());
            cv.put("name", stockQuotes.getName());
            cv.put("exchange", stockQuotes.getStockExchange());
            cv.put("exchangecode", stockQuotes.getExchangecode());
            long stockquoteid = mDatabase.insert(TABLE_stock_ticker, null, cv);
            return stockquoteid;
        } catch (Exception e) {
        } finally {
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
        return -1;
    }

    /**
     * Array layout: 0 trade date, 1 close, 2 percent change, 3 price change. Null entries at 2 and
     * 3 leave those columns unchanged, and the array needs at least four entries.
     */
    public void updateMaxTradeDateClosePrice(int id, String[] maxdateClosePriceandname) {
        try {
            mDatabase.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("trade_date", maxdateClosePriceandname[0]);
            cv.put("close_price", maxdateClosePriceandname[1]);
            if (maxdateClosePriceandname[2] != null) {
                cv.put("percent_change", maxdateClosePriceandname[2]);
            }
            if (maxdateClosePriceandname[3] != null) {
                cv.put("price_change", maxdateClosePriceandname[3]);
            }
            mDatabase.update(TABLE_stock_ticker, cv, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        } finally {
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Returns the _id of the quote row for a symbol and exchange code pair, or -1 when none
     * exists.
     */
    public int getStockQuoteID(String stocksymbol, String exchangecode) {
        Cursor cursor = null;
        int recordid = -1;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM " + TABLE_StockQuotes + " where symbol = ? and exchangecode = ? ;", new String[]{stocksymbol, exchangecode});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cnt = cursor.getCount();
                    if (cnt > 0) {
                        recordid = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recordid;
    }

    /**
     * Upserts one quote keyed by symbol and exchangecode: the lookup runs before the transaction
     * begins, then the matching row is updated or a new one inserted. On update the result is the
     * changed-row count from update, not a row id.
     */
    public long insertStockQuote(StockQuotes stockQuotes) {
        long recordId = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("symbol", stockQuotes.getSymbol());
            cv.put("close", stockQuotes.getClose());
            cv.put("high", stockQuotes.getHigh());
            cv.put("low", stockQuotes.getLow());
            cv.put("askprice", stockQuotes.getAskprice());
            cv.put("asksize", stockQuotes.getAsksize());
            cv.put("bidprice", stockQuotes.getBidprice());
            cv.put("bidsize", stockQuotes.getBidsize());
            cv.put("week52Low", stockQuotes.getWeek52Low());
            cv.put("week52High", stockQuotes.getWeek52High());

            cv.put("PERatio", stockQuotes.getPERatio());

            cv.put("latestvolume", stockQuotes.getLatestvolume());
            cv.put("open", stockQuotes.getOpen());

            cv.put("latestupdate", stockQuotes.getLatestupdate());
            cv.put("latesttime", stockQuotes.getLatesttime());
            cv.put("latestprice", stockQuotes.getLatestprice());
            cv.put("changepercent", stockQuotes.getChangepercent());
            cv.put("name", stockQuotes.getName());
            cv.put("change", stockQuotes.getChange());
            cv.put("avgTotalVolume", stockQuotes.getAvgTotalVolume());
            cv.put("marketCap", stockQuotes.getMarketCap());

            cv.put("stockExchange", stockQuotes.getStockExchange());

            cv.put("sector", stockQuotes.getSector());

            cv.put("ytdChange", stockQuotes.getYtdChange());
            cv.put("exchangecode", stockQuotes.getExchangecode());
            recordId = getStockQuoteID(stockQuotes.getSymbol(), stockQuotes.getExchangecode());
            mDatabase.beginTransaction();
            if (recordId > 0) {
                recordId = mDatabase.update(TABLE_StockQuotes, cv, "_id = ?", new String[]{String.valueOf(recordId)});
            } else {
                recordId = mDatabase.insert(TABLE_StockQuotes, null, cv);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            mDatabase.endTransaction();
        }
        return recordId;
    }

    /**
     * Returns the stats for the first row with that symbol, or null; the loop breaks after one
     * pass, so it reads at most one row.
     */
    public EodKeyStats eodkeystatsbysymbol(String symbol) {
        EodKeyStats eodKeyStats = null;
        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_eodkeystats, null, PrivaBexApplication.SYMBOL + " = ? ", new String[]{symbol}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToFirst()) {
                    eodKeyStats = new EodKeyStats();
                    eodKeyStats.setSymbol(cursor.getString(cursor.getColumnIndex(PrivaBexApplication.SYMBOL)));
                    eodKeyStats.setCompanyName(cursor.getString(cursor.getColumnIndex("companyName")));
                    eodKeyStats.setSector(cursor.getString(cursor.getColumnIndex("sector")));
                    eodKeyStats.setBeta(cursor.getDouble(cursor.getColumnIndex("Beta")));
                    eodKeyStats.setDividendYield(cursor.getDouble(cursor.getColumnIndex("DividendYield")));
                    eodKeyStats.setEarningsShare(cursor.getDouble(cursor.getColumnIndex("EarningsShare")));
                    eodKeyStats.setEnterpriseValueEbitda(cursor.getDouble(cursor.getColumnIndex("EnterpriseValueEbitda")));
                    eodKeyStats.setEnterpriseValueRevenue(cursor.getDouble(cursor.getColumnIndex("EnterpriseValueRevenue")));
                    eodKeyStats.setEPSEstimateCurrentYear(cursor.getDouble(cursor.getColumnIndex("EPSEstimateCurrentYear")));
                    eodKeyStats.setEPSEstimateNextYear(cursor.getDouble(cursor.getColumnIndex("EPSEstimateNextYear")));
                    eodKeyStats.setOperatingMarginTTM(cursor.getDouble(cursor.getColumnIndex("OperatingMarginTTM")));
                    eodKeyStats.setPERatio(cursor.getDouble(cursor.getColumnIndex("PERatio")));
                    eodKeyStats.setForwardPE(cursor.getDouble(cursor.getColumnIndex("ForwardPE")));
                    eodKeyStats.setProfitMargin(cursor.getDouble(cursor.getColumnIndex("ProfitMargin")));

                    eodKeyStats.setPEGRatio(cursor.getDouble(cursor.getColumnIndex("PEGRatio")));
                    eodKeyStats.setPriceBookMRQ(cursor.getDouble(cursor.getColumnIndex("PriceBookMRQ")));
                    eodKeyStats.setQuarterlyEarningsGrowthYOY(cursor.getDouble(cursor.getColumnIndex("QuarterlyEarningsGrowthYOY")));
                    eodKeyStats.setQuarterlyRevenueGrowthYOY(cursor.getDouble(cursor.getColumnIndex("QuarterlyRevenueGrowthYOY")));
                    eodKeyStats.setReturnOnAssetsTTM(cursor.getDouble(cursor.getColumnIndex("ReturnOnAssetsTTM")));
                    eodKeyStats.setReturnOnEquityTTM(cursor.getDouble(cursor.getColumnIndex("ReturnOnEquityTTM")));
                    eodKeyStats.setRevenuePerShareTTM(cursor.getDouble(cursor.getColumnIndex("RevenuePerShareTTM")));
                    eodKeyStats.setShortPercent(cursor.getDouble(cursor.getColumnIndex("ShortPercent")));
                    eodKeyStats.setShortRatio(cursor.getDouble(cursor.getColumnIndex("ShortRatio")));
                    break;
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eodKeyStats;
    }

    /**
     * Upserts the stats row by symbol, then, when the symbol has a stock_ticker row and a
     * non-empty company name, copies that name into stock_ticker within the same transaction.
     */
    public long insertEodKeyStats(EodKeyStats eodKeyStats) {
        long recordId = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put(PrivaBexApplication.SYMBOL, eodKeyStats.getSymbol());
            cv.put("companyName", eodKeyStats.getCompanyName());
            cv.put("sector", eodKeyStats.getSector());
            cv.put("Beta", eodKeyStats.getBeta());
            cv.put("DividendYield", eodKeyStats.getDividendYield());
            cv.put("EarningsShare", eodKeyStats.getEarningsShare());
            cv.put("EnterpriseValueEbitda", eodKeyStats.getEnterpriseValueEbitda());
            cv.put("EnterpriseValueRevenue", eodKeyStats.getEnterpriseValueRevenue());
            cv.put("EPSEstimateCurrentYear", eodKeyStats.getEPSEstimateCurrentYear());
            cv.put("EPSEstimateNextYear", eodKeyStats.getEPSEstimateNextYear());
            cv.put("OperatingMarginTTM", eodKeyStats.getOperatingMarginTTM());
            cv.put("PERatio", eodKeyStats.getPERatio());
            cv.put("ForwardPE", eodKeyStats.getForwardPE());
            cv.put("PEGRatio", eodKeyStats.getPEGRatio());
            cv.put("ProfitMargin", eodKeyStats.getProfitMargin());

            cv.put("PriceBookMRQ", eodKeyStats.getPriceBookMRQ());
            cv.put("QuarterlyEarningsGrowthYOY", eodKeyStats.getQuarterlyEarningsGrowthYOY());
            cv.put("QuarterlyRevenueGrowthYOY", eodKeyStats.getQuarterlyRevenueGrowthYOY());
            cv.put("ReturnOnAssetsTTM", eodKeyStats.getReturnOnAssetsTTM());
            cv.put("ReturnOnEquityTTM", eodKeyStats.getReturnOnEquityTTM());
            cv.put("RevenuePerShareTTM", eodKeyStats.getRevenuePerShareTTM());
            cv.put("ShortPercent", eodKeyStats.getShortPercent());
            cv.put("ShortRatio", eodKeyStats.getShortRatio());
            recordId = getEodKeyStatsID(eodKeyStats.getSymbol());
            mDatabase.beginTransaction();
            if (recordId > 0) {
                recordId = mDatabase.update(TABLE_eodkeystats, cv, "_id = ?", new String[]{String.valueOf(recordId)});
            } else {
                recordId = mDatabase.insert(TABLE_eodkeystats, null, cv);
            }
            int symbolid = getsymbolID(eodKeyStats.getSymbol(), TABLE_stock_ticker);
            if (symbolid > 0 && eodKeyStats.getCompanyName() != null && eodKeyStats.getCompanyName().length() > 0) {
                ContentValues cv1 = new ContentValues();
                cv1.put("name", eodKeyStats.getCompanyName());
                // recordId is overwritten here, so when the name is copied the method returns the
                // update count of the stock_ticker write.
                recordId = mDatabase.update(TABLE_stock_ticker, cv1, "_id = ?", new String[]{String.valueOf(symbolid)});
            }
            mDatabase.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            mDatabase.endTransaction();
        }
        return recordId;
    }

    /**
     * Returns the _id of the stats row for a symbol, or -1 when none exists.
     */
    public int getEodKeyStatsID(String stocksymbol) {
        Cursor cursor = null;
        int recordid = -1;
        try {
            cursor = mDatabase.rawQuery("SELECT _id FROM " + TABLE_eodkeystats + " where symbol = ? ;", new String[]{stocksymbol});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int cnt = cursor.getCount();
                    if (cnt > 0) {
                        recordid = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recordid;
    }

    /**
     * Always inserts. The table replaces an earlier row for the same keyfield and sector, so
     * keystatbysector returns only the newest.
     */
    public long insertKeyStats(KeyStats keyStats) {
        long recordId = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("keyfield", keyStats.getKeyfield());
            cv.put("sector", keyStats.getSector());
            cv.put("stdmean", keyStats.getStdmean());
            cv.put("stddeviation", keyStats.getStddeviation());
            cv.put("stockcount", keyStats.getStockcount());
            // Returns the new row id, or -1 when the insert fails or an exception is caught.
            mDatabase.beginTransaction();
            recordId = mDatabase.insert(TABLE_keystats, null, cv);
            mDatabase.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            mDatabase.endTransaction();
        }
        return recordId;
    }

    /**
     * Lists every stats row for one sector in query order; an unknown sector gives an empty list.
     */
    public ArrayList<KeyStats> keystatbysector(String sector) {
        Cursor cursor = null;
        ArrayList<KeyStats> keyStatsArrayList = new ArrayList<KeyStats>();
        try {
            cursor = mDatabase.query(TABLE_keystats, null, "sector = ? ", new String[]{sector}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    KeyStats keyStats = new KeyStats();
                    keyStats.setKeyfield(cursor.getString(cursor.getColumnIndex("keyfield")));
                    keyStats.setSector(cursor.getString(cursor.getColumnIndex("sector")));
                    keyStats.setStdmean(cursor.getDouble(cursor.getColumnIndex("stdmean")));
                    keyStats.setStddeviation(cursor.getDouble(cursor.getColumnIndex("stddeviation")));
                    keyStats.setStockcount(cursor.getInt(cursor.getColumnIndex("stockcount")));
                    keyStatsArrayList.add(keyStats);
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return keyStatsArrayList;
    }

    /**
     * Returns the stored quote for a symbol and exchange pair, or null when none exists.
     * jsonarraystockquotes reads this, overwrites the fields the response supplies and writes it
     * back, so stored fields the response lacks are kept.
     */
    public StockQuotes getStockQuotesBySymbolExchange(String symbolname, String exchangecode) {
        Cursor cursor = null;
        StockQuotes stockQuotes = null;
        try {
            cursor = mDatabase.query(TABLE_StockQuotes, null, "symbol = ? and exchangecode = ? ", new String[]{symbolname, exchangecode}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    stockQuotes = new StockQuotes();
                    stockQuotes.setSymbol(cursor.getString(cursor.getColumnIndex("symbol")));
                    stockQuotes.setName(cursor.getString(cursor.getColumnIndex("name")));
                    stockQuotes.setClose(cursor.getDouble(cursor.getColumnIndex("close")));
                    stockQuotes.setHigh(cursor.getDouble(cursor.getColumnIndex("high")));
                    stockQuotes.setChange(cursor.getDouble(cursor.getColumnIndex("change")));
                    stockQuotes.setChangepercent(cursor.getDouble(cursor.getColumnIndex("changepercent")));
                    stockQuotes.setLow(cursor.getDouble(cursor.getColumnIndex("low")));
                    stockQuotes.setAskprice(cursor.getDouble(cursor.getColumnIndex("askprice")));
                    stockQuotes.setAsksize(cursor.getDouble(cursor.getColumnIndex("asksize")));
                    stockQuotes.setBidprice(cursor.getDouble(cursor.getColumnIndex("bidprice")));
                    stockQuotes.setBidsize(cursor.getDouble(cursor.getColumnIndex("bidsize")));

                    stockQuotes.setWeek52Low(cursor.getDouble(cursor.getColumnIndex("week52Low")));
                    stockQuotes.setPERatio(cursor.getDouble(cursor.getColumnIndex("PERatio")));
                    stockQuotes.setWeek52High(cursor.getDouble(cursor.getColumnIndex("week52High")));
                    stockQuotes.setOpen(cursor.getDouble(cursor.getColumnIndex("open")));
                    stockQuotes.setLatestvolume(cursor.getDouble(cursor.getColumnIndex("latestvolume")));
                    stockQuotes.setLatestupdate(cursor.getDouble(cursor.getColumnIndex("latestupdate")));
                    stockQuotes.setLatesttime(cursor.getString(cursor.getColumnIndex("latesttime")));
                    stockQuotes.setLatestprice(cursor.getDouble(cursor.getColumnIndex("latestprice")));

                    stockQuotes.setAvgTotalVolume(cursor.getDouble(cursor.getColumnIndex("avgTotalVolume")));
                    stockQuotes.setMarketCap(cursor.getDouble(cursor.getColumnIndex("marketCap")));
                    stockQuotes.setStockExchange(cursor.getString(cursor.getColumnIndex("stockExchange")));
                    stockQuotes.setSector(cursor.getString(cursor.getColumnIndex("sector")));
                    stockQuotes.setYtdChange(cursor.getDouble(cursor.getColumnIndex("ytdChange")));
                    stockQuotes.setExchangecode(cursor.getString(cursor.getColumnIndex("exchangecode")));
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stockQuotes;
    }

    /**
     * Matches on symbol alone: when the same symbol exists under several exchange codes, the first
     * row the query returns wins.
     */
    public StockQuotes getStockQuotesBySymbol(String symbolname) {
        Cursor cursor = null;
        StockQuotes stockQuotes = null;
        try {
            cursor = mDatabase.query(TABLE_StockQuotes, null, "symbol = ? ", new String[]{symbolname}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToFirst()) {
                    stockQuotes = new StockQuotes();
                    stockQuotes.setSymbol(cursor.getString(cursor.getColumnIndex("symbol")));
                    stockQuotes.setName(cursor.getString(cursor.getColumnIndex("name")));
                    stockQuotes.setClose(cursor.getDouble(cursor.getColumnIndex("close")));
                    stockQuotes.setHigh(cursor.getDouble(cursor.getColumnIndex("high")));
                    stockQuotes.setChange(cursor.getDouble(cursor.getColumnIndex("change")));
                    stockQuotes.setChangepercent(cursor.getDouble(cursor.getColumnIndex("changepercent")));
                    stockQuotes.setLow(cursor.getDouble(cursor.getColumnIndex("low")));
                    stockQuotes.setAskprice(cursor.getDouble(cursor.getColumnIndex("askprice")));
                    stockQuotes.setAsksize(cursor.getDouble(cursor.getColumnIndex("asksize")));
                    stockQuotes.setBidprice(cursor.getDouble(cursor.getColumnIndex("bidprice")));
                    stockQuotes.setBidsize(cursor.getDouble(cursor.getColumnIndex("bidsize")));

                    stockQuotes.setWeek52Low(cursor.getDouble(cursor.getColumnIndex("week52Low")));
                    stockQuotes.setPERatio(cursor.getDouble(cursor.getColumnIndex("PERatio")));
                    stockQuotes.setWeek52High(cursor.getDouble(cursor.getColumnIndex("week52High")));
                    stockQuotes.setOpen(cursor.getDouble(cursor.getColumnIndex("open")));
                    stockQuotes.setLatestvolume(cursor.getDouble(cursor.getColumnIndex("latestvolume")));
                    stockQuotes.setLatestupdate(cursor.getDouble(cursor.getColumnIndex("latestupdate")));
                    stockQuotes.setLatesttime(cursor.getString(cursor.getColumnIndex("latesttime")));
                    stockQuotes.setLatestprice(cursor.getDouble(cursor.getColumnIndex("latestprice")));

                    stockQuotes.setAvgTotalVolume(cursor.getDouble(cursor.getColumnIndex("avgTotalVolume")));
                    stockQuotes.setMarketCap(cursor.getDouble(cursor.getColumnIndex("marketCap")));
                    stockQuotes.setStockExchange(cursor.getString(cursor.getColumnIndex("stockExchange")));
                    stockQuotes.setSector(cursor.getString(cursor.getColumnIndex("sector")));
                    stockQuotes.setYtdChange(cursor.getDouble(cursor.getColumnIndex("ytdChange")));
                    stockQuotes.setExchangecode(cursor.getString(cursor.getColumnIndex("exchangecode")));
                    break;
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stockQuotes;
    }

    /**
     * Inserts every price row in one transaction with trade_date as yyyy-MM-dd, the form the
     * date-bounded queries compare against as text.
     */
    public void addMarketDataList(ArrayList<MarketData> MarketDataList) {

        try {
            mDatabase.beginTransaction();
            for (MarketData marketData : MarketDataList) {
                ContentValues cv = new ContentValues();
                cv.put("volume", marketData.getVolume());
                cv.put("open_price", marketData.getOpenPrice());
                cv.put("high_price", marketData.getHighPrice());
                cv.put("low_price", marketData.getLowPrice());
                cv.put("close_price", marketData.getClosePrice());
                cv.put("stockticker_id", marketData.getStocktickerid());
                String tradedate = PrivaBexApplication.getDateFormat(marketData.getTradeDate(), "yyyy-MM-dd");
                cv.put("trade_date", tradedate);
                mDatabase.insert(TABLE_market_data, null, cv);
            }
        } catch (Exception e) {
        } finally {
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
        }
    }

    /**
     * Deletes the ticker's price rows before the ticker row, inside one transaction. flag ends as
     * the count of ticker rows removed, and stays -1 when the symbol is unknown.
     */
    public long deleteStock(String stocksymbol) {
        long flag = -1;
        int stockid = getsymbolID(stocksymbol, TABLE_stock_ticker);
        if (stockid > 0) {
            try {
                mDatabase.beginTransaction();
                flag = mDatabase.delete(TABLE_market_data, "stockticker_id=" + stockid, null);
                flag = mDatabase.delete(TABLE_stock_ticker, "_id=" + stockid, null);
            } catch (Exception e) {
            } finally {
                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
            }
        }
        return flag;
    }


    /**
     * Appends params as given, so it must begin with an ampersand, as buildStartDate's output
     * does.
     */
    public static String buildURI(String theSymb, String params) {
        StringBuilder uri = new StringBuilder();

        uri.append("https://ichart.finance.yahoo.com/table.csv?");
        uri.append("s=");
        uri.append(theSymb);
        if (params != null)
            uri.append(params);
        return uri.toString();
    }

    /**
     * params becomes the date.gt bound, so only rows strictly after that yyyy-MM-dd date are
     * requested; without params the whole history is asked for.
     */
    public static String buildQuandlURI(String theSymb, String params) {
        StringBuilder uri = new StringBuilder();

        uri.append("https://www.quandl.com/api/v3/datatables/WIKI/");
        uri.append("PRICES.csv?");
        uri.append("ticker=");
        uri.append(theSymb);
        uri.append("&qopts.columns=date,open,close,high,low,volume");
        if (params != null) {
            uri.append("&date.gt=");
            uri.append(params);
        }
        uri.append("&");
        uri.append("api_key=");
        uri.append("YOUR_QUANDL_API_KEY");
        return uri.toString();
    }

    /**
     * Lower-cases the symbol into the dataset path; params, when given, becomes a start_date query
     * value in yyyy-MM-dd form.
     */
    public static String buildQuandlAnonURI(String theSymb, String params) {
        String symbol = theSymb.toLowerCase();
        StringBuilder uri = new StringBuilder();
        uri.append("https://www.quandl.com/api/v3/datasets/");
        uri.append("WIKI");
        uri.append("/");
        uri.append(symbol);
        uri.append(DOT);
        uri.append(CSV_FILE);
        if (params != null) {
            uri.append("?");
            uri.append(start_date);
            uri.append(params);
        }
        return uri.toString();
    }

    /**
     * Replaces every dot with an underscore and upper-cases, so brk.b becomes BRK_B. The question
     * mark is always added, and an ampersand follows the start date only when params is given.
     */
    public static String buildQuandlEODURI(String theSymb, String params) {
        String symbol = null;
        if(theSymb.contains(DOT)){
            symbol = theSymb.replace(DOT, "_");
        } else {
            symbol = theSymb;
        }
        symbol =symbol.toUpperCase();
        StringBuilder uri = new StringBuilder();
        uri.append("https://www.quandl.com/api/v3/datasets/");
        uri.append("EOD");
        uri.append("/");
        uri.append(symbol);
        uri.append(DOT);
        uri.append(CSV_FILE);
        uri.append("?");
        if (params != null) {
            uri.append(start_date);
            uri.append(params);
            uri.append("&");
        }
        uri.append("api_key=");
        uri.append("YOUR_QUANDL_API_KEY");
        return uri.toString();
    }

    /**
     * Builds the day after the given date as &a=month&b=day&c=year with Calendar's zero-based
     * month: 2018-03-31 becomes April 1, written &a=3&b=1&c=2018.
     */
    public static String buildStartDate(Date datasetmaxdate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(datasetmaxdate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        StringBuilder sb = new StringBuilder();
        sb.append("&a=");
        sb.append(cal.get(Calendar.MONTH));
        sb.append("&b=");
        sb.append(cal.get(Calendar.DAY_OF_MONTH));
        sb.append("&c=");
        sb.append(cal.get(Calendar.YEAR));
        return sb.toString();
    }

    /**
     * Returns the day after the given date as yyyy-MM-dd, so 2018-12-31 becomes 2019-01-01; month
     * and year roll over through Calendar.
     */
    public static String buildQuandlStartDate(Date datasetmaxdate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(datasetmaxdate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        String startdate = PrivaBexApplication.getDateFormat(cal.getTime(), "yyyy-MM-dd");
        return startdate;
    }


    /**
     * csvFileString is a file path, not CSV text. The first line gives the headers; only data
     * lines with exactly as many fields as headers are kept, and each value goes to the MarketData
     * field its header names, with the date column matched as date in any case.
     */
    public ArrayList<MarketData> parsemarketdata(String csvFileString, int tickerId) {
        String datecolname = "date";
        String line = "";
        String cvsSplitBy = ",";
        ArrayList<MarketData> markerDateList = new ArrayList<MarketData>();
        String[] headers = null;
        FileReader fs = null;
        BufferedReader csvReader = null;

        try {
            fs = new FileReader(csvFileString);
            csvReader = new BufferedReader(fs);
            line = csvReader.readLine();
            headers = line.split(cvsSplitBy);
            if (headers.length > 0) {

                String adjopencolname = ADJOPEN;
                String adjcolname = ADJCLOSE;
                String adjlowcolname = ADJLOW;
                String adjhighcolname = ADJHIGH;
                String adjvolumecolname = ADJVOLUME;
                // Files without adjusted columns fall back to the plain price columns
                if (!line.contains(ADJCLOSE)) {
                    adjcolname = CLOSE;
                    adjopencolname = OPEN;
                    adjlowcolname = LOW;
                    adjhighcolname = HIGH;
                    adjvolumecolname = VOLUME;
                }
                while ((line = csvReader.readLine()) != null) {
                    String[] marketrow = line.split(cvsSplitBy);
                    // Lines split into a different field count are dropped, which also drops
                    // quoted fields holding commas, since the split is a plain comma split.
                    if (marketrow.length == headers.length) {
                        MarketData marketData = new MarketData();
                        for (int i = 0; i < marketrow.length; i++) {
                            // Empty fields are skipped, leaving that MarketData field at its
                            // default.
                            if (marketrow[i].length() > 0) {
                                if (headers[i].equalsIgnoreCase(datecolname)) {
                                    marketData.setTradeDate(PrivaBexApplication.parseDateFormat(marketrow[i].trim()));
                                } else if (headers[i].equalsIgnoreCase(adjcolname)) {
                                    marketData.setClosePrice(Float.parseFloat(marketrow[i].trim()));
                                } else if (headers[i].equalsIgnoreCase(adjopencolname)) {
                                    marketData.setOpenPrice(Float.parseFloat(marketrow[i].trim()));
                                } else if (headers[i].equalsIgnoreCase(adjhighcolname)) {
                                    marketData.setHighPrice(Float.parseFloat(marketrow[i].trim()));
                                } else if (headers[i].equalsIgnoreCase(adjlowcolname)) {
                                    marketData.setLowPrice(Float.parseFloat(marketrow[i].trim()));
                                } else if (headers[i].equalsIgnoreCase(adjvolumecolname)) {
                                    // Volume goes through float before the cast so values written
                                    // as 15000000.0 or 1.5E7 both become 15000000.
                                    marketData.setVolume((long) Float.parseFloat(marketrow[i].trim()));
                                }
                            }
                        }
                        // Every row gets the caller's ticker id, since the file itself carries
                        // none. Any parse error ends reading, and the rows parsed before it are
                        // still returned.
                        marketData.setStocktickerid(tickerId);
                        markerDateList.add(marketData);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (null != fs) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != csvReader) {
                try {
                    csvReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return markerDateList;
    }

    /**
     * Like parsemarketdata but matches the plain Date, Close, Open, High, Low and Volume headers
     * only. There is no empty-field check, so an empty numeric field throws NumberFormatException
     * and ends the parse with the rows read so far.
     */
    public ArrayList<IndicesData> parseindicesdata(String csvFileString, int indiceid) {
        String line = "";
        String cvsSplitBy = ",";
        ArrayList<IndicesData> indicesdataList = new ArrayList<IndicesData>();
        String[] headers = null;
        FileReader fs = null;
        BufferedReader csvReader = null;
        try {
            fs = new FileReader(csvFileString);
            csvReader = new BufferedReader(fs);
            line = csvReader.readLine();
            headers = line.split(cvsSplitBy);
            if (headers.length > 0) {
                while ((line = csvReader.readLine()) != null) {
                    String[] marketrow = line.split(cvsSplitBy);
                    if (marketrow.length == headers.length) {
                        IndicesData indicesData = new IndicesData();
                        for (int i = 0; i < marketrow.length; i++) {
                            if (headers[i].equalsIgnoreCase(DATE)) {
                                indicesData.setTradeDate(PrivaBexApplication.parseDateFormat(marketrow[i].trim()));
                            } else if (headers[i].equalsIgnoreCase(CLOSE)) {
                                indicesData.setCloseValue(Float.parseFloat(marketrow[i].trim()));
                            } else if (headers[i].equalsIgnoreCase(OPEN)) {
                                indicesData.setOpenValue(Float.parseFloat(marketrow[i].trim()));
                            } else if (headers[i].equalsIgnoreCase(HIGH)) {
                                indicesData.setHighValue(Float.parseFloat(marketrow[i].trim()));
                            } else if (headers[i].equalsIgnoreCase(LOW)) {
                                indicesData.setLowValue(Float.parseFloat(marketrow[i].trim()));
                            } else if (headers[i].equalsIgnoreCase(VOLUME)) {
                                indicesData.setVolume((long) Float.parseFloat(marketrow[i].trim()));
                            }
                        }
                        // Every row gets the caller's index id, since the file carries none.
                        indicesData.setIndicesId(indiceid);
                        indicesdataList.add(indicesData);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (null != fs) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != csvReader) {
                try {
                    csvReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return indicesdataList;
    }

    /**
     * Removes a downloaded file if it exists; the delete result is ignored.
     */
    public void deletedownloadfile(String strfile) {
        File yfile = new File(strfile);
        if (yfile.exists()) {
            yfile.delete();
        }
    }

    /**
     * Opens the connection, passes the response stream to StockAPIXmlParser and returns its list.
     * The cast requires an https URL; any failure, including a plain http URL, returns null.
     */
    public List<StockQuotes> downloadUrl(URL urlpath) {
        List<StockQuotes> stockQuotesList = null;
        InputStream is = null;
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection) urlpath.openConnection();
            is = urlConnection.getInputStream();
            if (is != null) {
                StockAPIXmlParser stockAPIXmlParser = new StockAPIXmlParser();
                stockQuotesList = stockAPIXmlParser.parse(is, null);
            }
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return stockQuotesList;
    }

    /**
     * Builds one point per saved practice: date is QueDate and value is the practice's cash plus
     * the running share count up to that question times its last close. Cash 900 with 10 shares at
     * 12.5 gives 1025.0.
     */
    public JSONArray loadPandL() {

        JSONArray jsonArray = new JSONArray();
        List<Practice> practiceList = PrivaBexApplication.getPracticelist();
        if (practiceList != null && practiceList.size() > 0) {
            int cnt = practiceList.size();
            for (int i = 0; i < cnt; i++) {
                Practice practice = practiceList.get(i);
                if (practice != null && practice.isSaved()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date",practice.getQueDate());
                        // getshares(i) sums trades from question 0 through i, so each point
                        // reflects all holdings up to that question.
                        double cash = practice.getCurrentcash() + getshares(i) * practice.getLastcloseprice();
                        String round = roundString(cash);
                        jsonObject.put("value", round);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Rounds to four decimals below 10 in absolute value and two otherwise: 3.14159 gives 3.1416,
     * 123.456 gives 123.46. Double.toString drops trailing zeros, so 5.5 prints as 5.5.
     */
    public String roundString(double cash) {
        long rounded = 0;
        double decimal = 0;
        if(Math.abs(cash)<10) {
            rounded = Math.round(cash * 10000);
            decimal = 10000.0d ;
        } else {
            rounded = Math.round(cash * 100);
            decimal = 100.0d ;
        }

        return Double.toString(rounded / decimal);
    }

    /**
     * Returns net shares held after question i: Buy shares add and Sell shares subtract over saved
     * practices 0 through i, while Hold and unsaved entries count zero. Buys of 10 and 5 then a
     * sell of 3 leave 12.
     */
    public int getshares(int i) {
        int cnt = 0;
        for (int j = 0; j < i + 1; j++) {
            Practice practice = PrivaBexApplication.getPracticeByIndex(j);
            if (practice != null && practice.isSaved() && !practice.getAction().equals(PrivaBexDatabaseSource.HOLD)) {
                if (practice.getAction().equals(PrivaBexDatabaseSource.BUY)) {
                    cnt = cnt + practice.getShares();
                } else if (practice.getAction().equals(PrivaBexDatabaseSource.SELL)) {
                    cnt = cnt - practice.getShares();
                }
            }
        }
        return cnt;
    }


    /**
     * Parses a JSON array of quote objects whose code field looks like SYMBOL.EXCHANGE. For each,
     * it loads the stored quote or starts a new one, names it from the list that matches the
     * exchange part, copies the fields present, and saves through insertStockQuote. Returns false
     * only when the array itself fails to parse.
     */
    public boolean jsonarraystockquotes(String jsonresponse) {
        int indx  = 0;
        try {
            JSONArray jsonArray = new JSONArray(jsonresponse);
            for(int i = 0;i<jsonArray.length();i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                // The key is lower-cased before lookup, so the field read is code; optString gives
                // an empty string when the key is missing.
                String code = jo.optString("Code".toLowerCase());
                Object pc = jo.opt("previousClose");
                Object o = jo.opt("open");
                Object h = jo.opt("high");
                Object l = jo.opt("low");
                Object ts = jo.opt("timestamp");
                Object c = jo.opt("close");
                Object cp = jo.opt("change_p");
                Object ch = jo.opt("change");
                if(code != null) {
                    // Splits at the first dot: GC.COMM gives symbol GC and exchange COMM, so
                    // commlist names it Gold.
                    indx = code.indexOf(DOT);
                    String sym = code.substring(0, indx);
                    String excd = code.substring((indx + 1));
                    StockQuotes stockQuotes = getStockQuotesBySymbolExchange(sym, excd);
                    if(stockQuotes==null) {
                        stockQuotes = new StockQuotes();
                        stockQuotes.setSymbol(sym);
                        stockQuotes.setExchangecode(excd);
                    }
                    // Only COMM, INDX, FOREX and CC have name lists; other exchange parts keep the
                    // stored or empty name.
                    if(excd.equals("COMM")) {
                        if(commlist.get(sym)!= null) {
                            stockQuotes.setName(commlist.get(sym).toString());
                        }
                    } else if(excd.equals("INDX")) {
                        if(indxlist.get(sym)!= null) {
                            stockQuotes.setName(indxlist.get(sym).toString());
                        }
                    } else if(excd.equals("FOREX")) {
                        if(currencylist.get(sym)!= null) {
                            stockQuotes.setName(currencylist.get(sym).toString());
                        }
                    } else if(excd.equals("CC")) {
                        if(cryptolist.get(sym)!= null) {
                            stockQuotes.setName(cryptolist.get(sym).toString());
                        }
                    }

                    // Fields are copied only when the timestamp is present and not NA; any field
                    // whose text contains NA is left untouched. previousClose goes to close and
                    // close goes to latestprice.
                    if (ts != null && ts.toString().length() > 0 && !ts.toString().contains("NA")) {
                        stockQuotes.setLatestupdate(Double.parseDouble(ts.toString()));
                        if (pc != null && pc.toString().length() > 0 && !pc.toString().contains("NA")) {
                            stockQuotes.setClose(Double.parseDouble(pc.toString()));
                        }
                        if (o != null && o.toString().length() > 0 && !o.toString().contains("NA")) {
                            stockQuotes.setOpen(Double.parseDouble(o.toString()));
                        }
                        if (h != null && h.toString().length() > 0 && !h.toString().contains("NA")) {
                            stockQuotes.setHigh(Double.parseDouble(h.toString()));
                        }
                        if (l != null && l.toString().length() > 0 && !l.toString().contains("NA")) {
                            stockQuotes.setLow(Double.parseDouble(l.toString()));
                        }
                        if (c != null && c.toString().length() > 0 && !c.toString().contains("NA")) {
                            stockQuotes.setLatestprice(Double.parseDouble(c.toString()));
                        }
                        if (cp != null && cp.toString().length() > 0 && !cp.toString().contains("NA")) {
                            stockQuotes.setChangepercent(Double.parseDouble(cp.toString()));
                        }
                        if (ch != null && ch.toString().length() > 0 && !ch.toString().contains("NA")) {
                            stockQuotes.setChange(Double.parseDouble(ch.toString()));
                        }
                        // Objects without a usable timestamp never reach this save, so they leave
                        // the table unchanged.
                        insertStockQuote(stockQuotes);
                    }
                }

            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }
    /**
     * Applies the same field rules to a single JSON object, updating the passed quote in place and
     * also copying volume. Returns null when the timestamp is missing or NA, and the passed quote
     * unchanged when the text is not a JSON object.
     */
    public StockQuotes jsonstockquotes(String jsonresponse, StockQuotes stockQuotes) {
        try {
            JSONObject jsonObject = new JSONObject(jsonresponse);
            Object pc = jsonObject.opt("previousClose");
            Object o = jsonObject.opt("open");
            Object h = jsonObject.opt("high");
            Object l = jsonObject.opt("low");
            Object v = jsonObject.opt("volume");
            Object ts = jsonObject.opt("timestamp");
            Object c = jsonObject.opt("close");
            Object cp = jsonObject.opt("change_p");
            Object ch = jsonObject.opt("change");
            // previousClose goes to close and close goes to latestprice, the same mapping as
            // jsonarraystockquotes.
            if (ts != null && ts.toString().length() > 0 && !ts.toString().contains("NA")) {
                stockQuotes.setLatestupdate(Double.parseDouble(ts.toString()));
                if (pc != null && pc.toString().length() > 0 && !pc.toString().contains("NA")) {
                    stockQuotes.setClose(Double.parseDouble(pc.toString()));
                }

                if (o != null && o.toString().length() > 0 && !o.toString().contains("NA")) {
                    stockQuotes.setOpen(Double.parseDouble(o.toString()));
                }
                if (h != null && h.toString().length() > 0 && !h.toString().contains("NA")) {
                    stockQuotes.setHigh(Double.parseDouble(h.toString()));
                }
                if (l != null && l.toString().length() > 0 && !l.toString().contains("NA")) {
                    stockQuotes.setLow(Double.parseDouble(l.toString()));
                }
                if (v != null && v.toString().length() > 0 && !v.toString().contains("NA")) {
                    stockQuotes.setLatestvolume(Double.parseDouble(v.toString()));
                }
                if (c != null && c.toString().length() > 0 && !c.toString().contains("NA")) {
                    stockQuotes.setLatestprice(Double.parseDouble(c.toString()));
                }
                if (cp != null && cp.toString().length() > 0 && !cp.toString().contains("NA")) {
                    stockQuotes.setChangepercent(Double.parseDouble(cp.toString()));
                }
                if (ch != null && ch.toString().length() > 0 && !ch.toString().contains("NA")) {
                    stockQuotes.setChange(Double.parseDouble(ch.toString()));
                }
            } else {
                return null;
            }
        } catch (JSONException e) {

        }
        return stockQuotes;
    }
}
