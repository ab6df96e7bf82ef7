/*
 * Shows one stock's detail screen for the symbol and exchange held in PrivaBexApplication: a
 * WebView page fed with price series, a quote grid, one ListView that a segmented control switches
 * between statements, earnings, key statistics and news, plus screenshot sharing and a PDF report.
 * Each download runs in an AsyncTask. Its doInBackground parses into the database or into shared
 * fields such as keyitemlist, fundamentalist, pdflist and stockdesc, and its onPostExecute redraws
 * the list, the grid or the page through javascript: URLs. The page calls back through the MyApp
 * bridge to resize itself and to ask for chart data. createpdf has content only after the
 * fundamentals download has finished.
 */
package com.privabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.privabex.adapter.KeyitemAdapter;
import com.privabex.adapter.PairitemAdapter;
import com.privabex.adapter.RSSNewsAdapter;
import com.privabex.domain.EodKeyStats;
import com.privabex.domain.Keyitem;
import com.privabex.domain.MarketData;
import com.privabex.domain.Pairitem;
import com.privabex.domain.RSSNewsItem;
import com.privabex.domain.StockQuotes;
import com.privabex.util.Chunk;
import com.privabex.util.CommonUtil;
import com.privabex.util.HttpHandler;
import com.privabex.util.NetworkUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the checked-change listener so that the segmented control in segmented6 reports tab
 * changes to onCheckedChanged. All state lives in instance fields shared between the UI thread and
 * the AsyncTask inner classes.
 */
public class StockActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Opened for reading in onCreate. The background tasks also call its insert and update
     * methods, and createpdf reads the stored quote back from it, so it must be open before any
     * task starts.
     */
    PrivaBexDatabaseSource datasource;
    /**
     * Company description from the fundamentals General section. parsefundamental sets it, and
     * addBodyText draws it on the first PDF page. It stays null until that parse succeeds.
     */
    String stockdesc;

    /**
     * Quote grid views. Only getkeydata fills them, on the UI thread. The view named bidprice
     * shows the value that parsefundamental stores as Beta, and asksize shows the dividend
     * figures.
     */
    TextView prevcloseValue;
    TextView openValue;
    TextView highValue;
    TextView lowValue;
    TextView yearhighValue;
    TextView yearlowValue;
    TextView marketcapValue;
    TextView peValue;
    TextView volumeValue;
    TextView bidprice;
    TextView asksize;
    TextView sectorValue;

    /**
     * Preferences file that updatereset and presetfieldkey use to seed evaluation settings before
     * EvalActivity opens.
     */
    private SharedPreferences sharedpreference;
    SegmentedGroup segmented6;
    /**
     * A single list shared by news, key statistics and the statement tables. Each draw method
     * swaps in its own adapter and its own click listener, so only the last draw decides what a
     * tap does.
     */
    ListView mnewsListView;
    /**
     * Rows of the statement currently shown. Each statement task replaces this list whole before
     * drawKeyitems renders it.
     */
    List<Keyitem> keyitemlist = new ArrayList<Keyitem>();
    /**
     * Every statement and earnings table from the full fundamentals response, quarterly and
     * yearly. parsepdfData refills it, and createpdf draws it on the pages after the key
     * statistics.
     */
    List<Keyitem> pdflist = new ArrayList<Keyitem>();
    /**
     * Key-statistic rows for both the list and the PDF. parsefundamental assigns a fresh list on
     * each fetch, and createpdf refuses to build a report while it is empty.
     */
    List<Pairitem> fundamentalist = new ArrayList<Pairitem>();

    WebView webView;

    //for pdf file
    int defaultOffset=20;
    /**
     * Page size in PDF points: 612 by 792 is US Letter at 72 points per inch. addImage, addkeydata
     * and the table drawing all lay out against these two values.
     */
    int pageWidth = 612;
    int pageHeight = 792;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);
        // The home arrow is handled in onOptionsItemSelected, which finishes the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(PrivaBexApplication.analysisStock);
        datasource = new PrivaBexDatabaseSource(this);
        // The database must be open before parseeoddata, at the end of onCreate, looks up the
        // ticker id and the last trade date.
        datasource.openRead();
        PrivaBexApplication.setPreviousAvailable(true);
        PrivaBexApplication.setPageNum(0);

        webView = (WebView) findViewById(R.id.stockwebView);
        // After each page load, injected script measures the document height and passes it to
        // MyApp.resize, so the WebView's height follows its content. This also runs after the
        // reload that marketDataTask triggers.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.loadUrl("javascript:MyApp.resize(Math.min(document.body.scrollHeight, document.documentElement.scrollHeight))");
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        // Script must be enabled, because the page calls back through the bridges registered below
        // and receives its data as javascript: URLs. DOM storage is enabled for the page's own
        // use.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // There are two bridges. The name android exposes a separate WebAppInterface. The name
        // MyApp exposes this activity's @JavascriptInterface methods, resize and loadintramaxdata.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        webView.addJavascriptInterface(this, "MyApp");

        prevcloseValue = (TextView) findViewById(R.id.prevcloseValue);
        openValue = (TextView) findViewById(R.id.openValue);
        highValue = (TextView) findViewById(R.id.highValue);
        lowValue = (TextView) findViewById(R.id.lowValue);
        yearhighValue = (TextView) findViewById(R.id.yearhighValue);
        yearlowValue = (TextView) findViewById(R.id.yearlowValue);
        marketcapValue = (TextView) findViewById(R.id.marketcapValue);
        peValue = (TextView) findViewById(R.id.peValue);
        volumeValue = (TextView) findViewById(R.id.volumeValue);
        bidprice = (TextView) findViewById(R.id.bidprice);
        asksize = (TextView) findViewById(R.id.asksize);
        sectorValue = (TextView) findViewById(R.id.sectorValue);

        segmented6 = (SegmentedGroup) findViewById(R.id.segmented6);
        segmented6.setOnCheckedChangeListener(this);

        mnewsListView = (ListView) findViewById(R.id.newslist);

        // updatereset and presetfieldkey read and write this private preferences file.
        sharedpreference = getSharedPreferences("PrivaBexPrefs",
                Context.MODE_PRIVATE);

        // The bundled page is loaded first. parseeoddata then fetches any missing daily bars, and
        // marketDataTask reloads the page only if it stored new ones. realtimeQuotes fills the
        // grid and the key statistics.
        setWebUrltitle();
        parseeoddata(PrivaBexApplication.analysisStock);
        realtimeQuotes();
    }

    /**
     * Page script calls this on a bridge thread, not the UI thread, so the layout change is posted
     * with runOnUiThread. The height arrives in CSS pixels and is scaled by display density: 600
     * at density 2.0 gives 1200 px. The width is set to the full screen width. The null check
     * covers a call that arrives after onDestroy.
     */
    @JavascriptInterface
    public void resize(final float height) {
        runOnUiThread(new Runnable() {
            public void run() {

                if(webView!=null) {
                    webView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int)(height * getResources().getDisplayMetrics().density)));
                }
            }
        });
    }

    /**
     * Page script asks for chart data for a symbol. The type is carried through both tasks so that
     * their callbacks pick the matching JavaScript function: stock, cst1, cst2 or cst3. The
     * monthly history and the intraday bars are requested in parallel and may arrive in either
     * order. Offline, nothing is requested.
     */
    @JavascriptInterface
    public void loadintramaxdata(String symbol, String type) {
        if (NetworkUtils.isInternetAvailable()) {
            new maxDataTask().execute(symbol,type);
            new intradayDataTask().execute(symbol, type);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        return true;
    }

    /**
     * Reloads the bundled asset page. onCreate calls it, and marketDataTask calls it again after
     * storing new daily bars.
     */
    public void setWebUrltitle() {
        if(webView!=null) {
            webView.loadUrl("file:///android_asset/stock.html");
        }
    }

    /**
     * Starts the live quote download and the full fundamentals download together. They finish in
     * either order and each calls getkeydata, so the grid shows whichever quote arrives last.
     * Offline, nothing starts.
     */
    public void realtimeQuotes() {
        if (NetworkUtils.isInternetAvailable()) {
            new stockquoteDataTask().execute();
            new downloadfundmentalTask().execute();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if(!NetworkUtils.isInternetAvailable()){
            return;
        }

        // Statements open on the quarterly view and earnings on the Trend view. Tapping the header
        // row in drawKeyitems switches to the other period or section.
        switch (checkedId) {
            case R.id.incomestat:
                parseincomestatement("quarterly");
                break;
            case R.id.balancesheet:
                parsebalancesheet("quarterly");
                break;
            case R.id.cashflow:
                parsecashflowtask("quarterly");
                break;
            case R.id.earings:
                parseearningtask("Trend");
                break;
            case R.id.keystat:
                drawPairitems();
                break;
            case R.id.news:
                new parseNewsData().execute();
                break;
        }
    }


    /**
     * Button handler for the evaluation screen. Symbols containing .TSE, .BSE or .HK, checked as
     * substrings in that order, get a message and go no further. Otherwise, and only when online,
     * missing settings are seeded and EvalActivity opens with the symbol as its title extra.
     */
    @SuppressWarnings("deprecation")
    public void evalaction(View view) {
       if(PrivaBexApplication.analysisStock.contains(".TSE")){
            PrivaBexApplication.messageOkDialog(StockActivity.this, "Stock evaluation function is not available for tickers trading on Tokyo Stock Exchange (TSE).");
        }
        else if(PrivaBexApplication.analysisStock.contains(".BSE")){
            PrivaBexApplication.messageOkDialog(StockActivity.this, "Stock evaluation function is not available for tickers trading on Bombay Stock Exchange (BSE).");
        }
        else if(PrivaBexApplication.analysisStock.contains(".HK")){
            PrivaBexApplication.messageOkDialog(StockActivity.this, "Stock evaluation function is not available for tickers trading on Hong Kong Exchange (HK).");
        }
        else {
            if (NetworkUtils.isInternetAvailable()) {
                updatereset();
                Intent intent = new Intent(this, EvalActivity.class);
                intent.putExtra(PrivaBexApplication.TITLE, PrivaBexApplication.analysisStock);
                startActivity(intent);
            }
        }
    }

    /**
     * Seeds only the keys not yet saved, so values the user already set are left untouched.
     */
    public void updatereset(){
        for (String item : PrivaBexApplication.keystats_array) {
            if(!sharedpreference.contains(item)){
                presetfieldkey(item);
            }
        }
    }

    /**
     * Writes one default string value for the key. commit is synchronous, so the value is stored
     * before evalaction starts EvalActivity.
     */
    public void presetfieldkey(String item){
        @SuppressWarnings("deprecation") SharedPreferences.Editor editor = sharedpreference.edit();
        if(item=="Beta" || item=="PriceBookMRQ" || item=="EarningsShare" || item=="RevenuePerShareTTM")
            editor.putString(item, "0");
        else if(item=="ShortRatio" || item=="ShortPercent")
            editor.putString(item, "-1");
        else
            editor.putString(item, "1");

        editor.commit();
    }

    /**
     * Downloads only the daily bars the database lacks for a symbol. A symbol with no ticker row
     * (id 0 or below) leaves loadurl null, and nothing is queued. With no stored bars the request
     * starts at the fixed first date. Otherwise it starts at the last stored trade date.
     */
    public void parseeoddata(String symbol){
        int tid =0;
        tid = datasource.getsymbolID(symbol,"stock_ticker");
        String loadurl = null;
        if(tid>0){
            String startdate = "2015-01-02";
            Date maxtradedate = datasource.getMaxTradeDate(tid, "market_data", "stockticker_id");
            // The gap decides whether to fetch. Two or more whole days fetch at once. Exactly one
            // day fetches only when iscurrenttimeready allows it. Under one day returns without
            // queuing anything.
            if(maxtradedate!=null){
                Date today = new Date();
                // Whole days since the last stored bar, truncated, so 47 hours gives 1 and 49
                // hours gives 2.
                int days = (int)( (today.getTime() - maxtradedate.getTime()) / PrivaBexDatabaseSource.MILLISECS_PER_DAY);
                if(days>1){
                    startdate = PrivaBexApplication.getDateFormat(maxtradedate, "yyyy-MM-dd");
                }
                else if(days==1 && PrivaBexApplication.iscurrenttimeready()){
                    startdate = PrivaBexApplication.getDateFormat(maxtradedate, "yyyy-MM-dd");
                }
                else
                    return;
            }

            // A symbol that already has a dot suffix names its exchange and is used as is.
            // Otherwise the current exchange code is appended after a dot.
            if(symbol.contains(".")){
                loadurl = "https://eodhistoricaldata.com/api/eod/"+symbol;
            }
            else{
                loadurl = "https://eodhistoricaldata.com/api/eod/"+symbol+"."+PrivaBexApplication.analysisExchange;
            }

            loadurl += "?api_token=YOUR_API_TOKEN&from="+startdate+"&fmt=json";
        }

        // The ticker id travels as a string because every AsyncTask param here is a String;
        // marketDataTask parses it back with Integer.parseInt.
        if(loadurl!=null)
            new marketDataTask().execute(loadurl, String.valueOf(tid));
    }

    /**
     * Linear search that returns the first item whose key equals name exactly, or null. Callers
     * must search before setspacefinlist renames the keys, since renamed keys such as Net Income
     * no longer match raw field names such as netIncome.
     */
    public Keyitem findUsingIterator(String name,List<Keyitem> keyitemlist){
        Iterator<Keyitem> iter = keyitemlist.iterator();
        while (iter.hasNext()){
            Keyitem kitem = iter.next();
            if(kitem.getKey().equals(name)){
                return kitem;
            }
        }
        return null;
    }

    /**
     * Turns camel-case keys into display labels in place and returns the same list. The regex puts
     * a space before each capital letter whose preceding character is not an underscore, then
     * upper-cases the first letter. netIncome becomes Net Income, and epsTrend7daysAgo becomes Eps
     * Trend7days Ago because digits and lower-case letters get no space.
     */
    private List<Keyitem> setspacefinlist(List<Keyitem> keyitemlist){
        for(int i=0;i<keyitemlist.size();i++){
            Keyitem kitem = keyitemlist.get(i);
            String key =kitem.getKey();
            key = key.replaceAll("([^_])([A-Z])", "$1 $2");
            key=Character.toUpperCase(key.charAt(0))+key.substring(1);
            kitem.setKey(key);
        }
        return keyitemlist;
    }


    /**
     * Writes a text value into column 1 to 4 (V1 to V4) of the row with a matching key. A null
     * value becomes N/A. An unknown key, or a position outside 1 to 4, changes nothing.
     */
    private void setfinliststring(List<Keyitem> finalist,String key, String value,int position){
        if(value==null)
            value = "N/A";

        Keyitem pit = findUsingIterator(key, finalist);
        if(pit!=null){
            if(position==1)
                pit.setV1(value);
            else if(position==2)
                pit.setV2(value);
            else if(position==3)
                pit.setV3(value);
            else if(position==4)
                pit.setV4(value);
        }
    }

    /**
     * Number version of setfinliststring. optDouble yields NaN for a missing or non-numeric field,
     * and NaN shows as N/A. With ishigh set, the value goes through CommonUtil.abbreviated for
     * large amounts. Otherwise String.valueOf prints it in full, so 0.25 stays 0.25.
     */
    private void setfinlistnumber(List<Keyitem> finalist,String key, Double value,int position, Boolean ishigh){
        String avalue = "N/A";
        if(!value.isNaN()){
            if(ishigh)
                avalue  = CommonUtil.abbreviated(value);
            else
                avalue = String.valueOf(value);
        }

        Keyitem pit = findUsingIterator(key, finalist);
        if(pit!=null){
            if(position==1)
                pit.setV1(avalue);
            else if(position==2)
                pit.setV2(avalue);
            else if(position==3)
                pit.setV3(avalue);
            else if(position==4)
                pit.setV4(avalue);
        }
    }


    /**
     * These four wrappers each start a new task. The period or earnings section name is appended
     * by the task as the last filter level.
     */
    public void parseearningtask(String period){
        new downloadearningTask().execute(period);
    }

    public void parsecashflowtask(String period){
        new downloadcashflowTask().execute(period);
    }


    public void parsebalancesheet(String period){
        new downloadbalanceTask().execute(period);
    }

    public void parseincomestatement(String period){
        new downloadincomeTask().execute(period);
    }

    /**
     * Fetches one period of the income statement through the fundamentals filter and parses it
     * into keyitemlist. The response holds only the period map, so parseincome receives it
     * directly. The task returns 1 whatever happened, and that code tells drawKeyitems which
     * statement its header tap reloads. After a failed call or bad JSON, keyitemlist keeps its
     * previous rows and those are drawn.
     */
    private class downloadincomeTask extends AsyncTask<String, Void, Integer>{
        @Override
        protected Integer doInBackground(String... params) {
            String jsonStr = null;
            String geturl = null;
            // A symbol with a dot already names its exchange. Otherwise the current exchange code
            // is added.
            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "?api_token=YOUR_API_TOKEN&filter=Financials::Income_Statement";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "."+PrivaBexApplication.analysisExchange + "?api_token=YOUR_API_TOKEN&filter=Financials::Income_Statement";
            }
            // Appends the period as one more filter level, e.g.
            // Financials::Income_Statement::quarterly.
            if(params[0]!=null){
                geturl += "::" + params[0];
            }

            HttpHandler httpsh = new HttpHandler();
            jsonStr = httpsh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONObject data = new JSONObject(jsonStr);
                    List<Keyitem> keylist = parseincome(data,params[0]);
                    if(keylist!=null){
                        keyitemlist = setspacefinlist(keylist);
                    }
                } catch (JSONException e) {}
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            drawKeyitems(result);
        }
    }

    /**
     * Same flow as downloadincomeTask, for the balance sheet. It returns code 2, so the header tap
     * in drawKeyitems reloads the balance sheet.
     */
    private class downloadbalanceTask extends AsyncTask<String, Void, Integer>{
        @Override
        protected Integer doInBackground(String... params) {
            String jsonStr = null;
            String geturl = null;

            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "?api_token=YOUR_API_TOKEN&filter=Financials::Balance_Sheet";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "."+PrivaBexApplication.analysisExchange + "?api_token=YOUR_API_TOKEN&filter=Financials::Balance_Sheet";
            }
            if(params[0]!=null){
                geturl += "::" + params[0];
            }

            HttpHandler httpsh = new HttpHandler();
            jsonStr = httpsh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONObject data = new JSONObject(jsonStr);
                    List<Keyitem> keylist = parsebalance(data,params[0]);
                    if(keylist!=null){
                        keyitemlist = setspacefinlist(keylist);
                    }
                } catch (JSONException e) {}
            }
            return 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            drawKeyitems(result);
        }
    }

    /**
     * Same flow as downloadincomeTask, for the cash flow statement. It returns code 3.
     */
    private class downloadcashflowTask extends AsyncTask<String, Void, Integer>{
        @Override
        protected Integer doInBackground(String... params) {
            String jsonStr = null;
            String geturl = null;

            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "?api_token=YOUR_API_TOKEN&filter=Financials::Cash_Flow";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "."+PrivaBexApplication.analysisExchange + "?api_token=YOUR_API_TOKEN&filter=Financials::Cash_Flow";
            }
            if(params[0]!=null){
                geturl += "::" + params[0];
            }

            HttpHandler httpsh = new HttpHandler();
            jsonStr = httpsh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONObject data = new JSONObject(jsonStr);
                    List<Keyitem> keylist = parsecashflow(data,params[0]);
                    if(keylist!=null){
                        keyitemlist = setspacefinlist(keylist);
                    }
                } catch (JSONException e) {}
            }
            return 3;
        }

        @Override
        protected void onPostExecute(Integer result) {
            drawKeyitems(result);
        }
    }

    /**
     * Same flow for the Earnings section. Here the parameter names the Trend or History sub-map
     * instead of a period, and the task returns code 4.
     */
    private class downloadearningTask extends AsyncTask<String, Void, Integer>{
        @Override
        protected Integer doInBackground(String... params) {
            String jsonStr = null;
            String geturl = null;

            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "?api_token=YOUR_API_TOKEN&filter=Earnings";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "."+PrivaBexApplication.analysisExchange + "?api_token=YOUR_API_TOKEN&filter=Earnings";
            }

            if(params[0]!=null){
                geturl += "::" + params[0];
            }

            HttpHandler httpsh = new HttpHandler();
            jsonStr = httpsh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONObject data = new JSONObject(jsonStr);
                    List<Keyitem> keylist = parseearning(data,params[0]);
                    if(keylist!=null){
                        keyitemlist = setspacefinlist(keylist);
                    }
                } catch (JSONException e) {}
            }
            return 4;
        }

        @Override
        protected void onPostExecute(Integer result) {
            drawKeyitems(result);
        }
    }


    /**
     * Fetches the full fundamentals document once and uses it twice. parsefundamental fills the
     * key-stat rows, updates the quote and saves it with the key stats. parsepdfData builds every
     * statement table for the PDF. The result is null when the call fails or the document lacks a
     * General section, and then the screen is left as it was.
     */
    private class downloadfundmentalTask extends AsyncTask<Void, Void, StockQuotes> {

        @Override
        protected StockQuotes doInBackground(Void... params){

            String geturl = null;
            String exchange = PrivaBexApplication.analysisExchange;
            // With a suffixed symbol, the exchange is the text after the first dot, so 7203.TSE
            // gives TSE. The lookup and any new quote then use that code rather than the current
            // exchange setting.
            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "?api_token=YOUR_API_TOKEN";
                exchange = PrivaBexApplication.analysisStock.substring(PrivaBexApplication.analysisStock.indexOf('.')+1);
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/fundamentals/"+PrivaBexApplication.analysisStock + "."+exchange + "?api_token=YOUR_API_TOKEN";
            }

            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                // Starts from the stored quote when one exists, so fields absent from the
                // fundamentals keep their stored values. A new quote gets only its symbol and
                // exchange code.
                StockQuotes stockquote = datasource.getStockQuotesBySymbolExchange(PrivaBexApplication.analysisStock, exchange);
                if(stockquote==null) {
                    stockquote = new StockQuotes();
                    stockquote.setSymbol(PrivaBexApplication.analysisStock);
                    stockquote.setExchangecode(exchange);
                }

                // Both parsers read the same string. parsefundamental's result replaces stockquote
                // and is null when General is missing, but parsepdfData still runs.
                stockquote = parsefundamental(jsonStr,stockquote);
                parsepdfData(jsonStr);
                return stockquote;
            }
            return null;
        }

        @Override
        protected void onPostExecute(StockQuotes quotes) {
            // Fills the grid, then shows the fresh key-stat rows, which replaces whatever tab
            // content the list held at that moment.
            if( quotes != null){
                getkeydata(quotes);
                drawPairitems();
            }
        }
    }

    /**
     * Fetches the live quote and merges it into the stored or new quote through
     * datasource.jsonstockquotes. When that yields a quote, it is saved, and its latest update
     * time, price, change percent and change are copied to the ticker's row. The grid is filled
     * only when the merge produced a quote.
     */
    private class stockquoteDataTask extends AsyncTask<Void, Void, StockQuotes> {

        @Override
        protected StockQuotes doInBackground(Void... params){

            String geturl = null;
            String exchange = PrivaBexApplication.analysisExchange;
            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/real-time/"+PrivaBexApplication.analysisStock + "?api_token=YOUR_API_TOKEN&fmt=json";
                exchange = PrivaBexApplication.analysisStock.substring(PrivaBexApplication.analysisStock.indexOf('.')+1);
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/real-time/"+PrivaBexApplication.analysisStock + "."+exchange + "?api_token=YOUR_API_TOKEN&fmt=json";
            }

            StockQuotes quotes = null;
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                StockQuotes stockquote = datasource.getStockQuotesBySymbolExchange(PrivaBexApplication.analysisStock, exchange);
                if(stockquote==null) {
                    stockquote = new StockQuotes();
                    stockquote.setSymbol(PrivaBexApplication.analysisStock);
                    stockquote.setExchangecode(exchange);
                }

                quotes = datasource.jsonstockquotes(jsonStr, stockquote);
                if(quotes!=null){
                    datasource.insertStockQuote(quotes);
                    int tid = datasource.getsymbolID(quotes.getSymbol(), "stock_ticker");
                    if(tid>0){
                        // The four values are passed as strings in this order: update time, price,
                        // change percent, change.
                        datasource.updateMaxTradeDateClosePrice(tid, new String[]{String.valueOf(quotes.getLatestupdate()),
                                String.valueOf(quotes.getLatestprice()), String.valueOf(quotes.getChangepercent()),
                                String.valueOf(quotes.getChange())});
                    }
                }
            }
            return quotes;
        }

        @Override
        protected void onPostExecute(StockQuotes quotes) {
            if( quotes != null){
                getkeydata(quotes);
            }
        }
    }

    /**
     * Builds the long-range monthly series for the page. Bars are rescaled to adjusted prices and
     * sent as a JSON string together with the type. Histories of 30 bars or fewer, failed calls
     * and bad JSON all return null, and the page chart is then reset.
     */
    private class maxDataTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            String geturl = null;
            // Unlike the other tasks, a bare symbol here always gets the .US suffix rather than
            // the current exchange.
            if(params[0].contains(".")){
                geturl = "https://eodhistoricaldata.com/api/eod/"+params[0] + "?api_token=YOUR_API_TOKEN&period=m&fmt=json";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/eod/"+params[0] + ".US?api_token=YOUR_API_TOKEN&period=m&fmt=json";
            }

            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    if(jsonArray.length()>30) {
                        JSONArray maxArray = new JSONArray();
                        double prevratio = 0;
                        // Each bar uses the ratio of adjusted close to raw close. Close becomes
                        // the adjusted close. Open is scaled by the previous bar's ratio, high by
                        // the smaller of the previous and current ratios, and low by the larger.
                        // Example: a first bar with close 100 and adjusted 50 has both ratios 0.5,
                        // so open 98 becomes 49.0000.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = new JSONObject();
                            JSONObject jObj = (JSONObject) jsonArray.get(i);
                            String tradedate = jObj.optString("date");
                            if(!tradedate.isEmpty()) {
                                double cprice = jObj.optDouble("close");
                                // The absolute value is taken before the division. A bar with a
                                // missing or non-positive close is skipped, since optDouble gives
                                // NaN and NaN > 0 is false.
                                double adjcprice = Math.abs(jObj.optDouble("adjusted_close"));
                                if(cprice>0) {
                                    double adjratio = adjcprice/cprice;
                                    // The first kept bar has no predecessor, so its own ratio
                                    // serves as the previous one.
                                    if(prevratio==0)
                                        prevratio = adjratio;
                                    item.put("date", tradedate);
                                    item.put("close", String.format("%.4f", adjcprice));
                                    item.put("open", String.format("%.4f", jObj.optDouble("open")*prevratio));
                                    item.put("high", String.format("%.4f", jObj.optDouble("high")*Math.min(prevratio, adjratio)));
                                    item.put("low", String.format("%.4f", jObj.optDouble("low")*Math.max(prevratio, adjratio)));
                                    item.put("volume", jObj.optString("volume"));
                                    maxArray.put(item);
                                    // Carried forward to scale the next bar's open, high and low.
                                    prevratio = adjratio;
                                }
                            }
                        }
                        // The type from the page rides along with the data to select the callback.
                        return new String[]{maxArray.toString(), params[1]};
                    }
                } catch (JSONException e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if(webView!=null) {
                if(result!=null) {
                    // escape for use inside a single-quoted javascript string
                    String jsdata = result[0].replace("\\", "\\\\").replace("'", "\\'");
                    // The type picks the page function. An unknown type sends nothing, and the
                    // chart keeps its previous state.
                    if(result[1].equals("stock"))
                        webView.loadUrl("javascript:getmaxData('" + jsdata + "')");
                    else if(result[1].equals("cst1"))
                        webView.loadUrl("javascript:loadCST1maxData('" + jsdata + "')");
                    else if(result[1].equals("cst2"))
                        webView.loadUrl("javascript:loadCST2maxData('" + jsdata + "')");
                    else if(result[1].equals("cst3"))
                        webView.loadUrl("javascript:loadCST3maxData('" + jsdata + "')");
                }
                else {
                    // Any null result clears the chart through resetdaily.
                    webView.loadUrl("javascript:resetdaily([])");
                }
            }
        }
    }

    /**
     * Fetches five-minute bars for the last ten days and sends the newest ones to the page. The
     * result pairs the JSON text, or null on failure, with the original params array, so
     * onPostExecute knows the symbol and the callback type.
     */
    private class intradayDataTask extends AsyncTask<String, Void, Object[]> {

        @Override
        protected Object[] doInBackground(String... params) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -10);
            // The from parameter is in Unix seconds, hence the division by 1000.
            long fromtime = cal.getTime().getTime()/1000L;

            String geturl = null;
            if(params[0].contains(".")){
                geturl = "https://eodhistoricaldata.com/api/intraday/"+params[0] + "?api_token=YOUR_API_TOKEN&from=" + fromtime + "&interval=5m&fmt=json";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/intraday/"+params[0] + "."+PrivaBexApplication.analysisExchange + "?api_token=YOUR_API_TOKEN&from=" + fromtime + "&interval=5m&fmt=json";
            }

            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    // An empty response array skips to the null-data result at the end.
                    if(jsonArray.length()>0) {
                        JSONArray intraArray = new JSONArray();
                        List<JSONObject> sortedList = new ArrayList<JSONObject>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObj = jsonArray.getJSONObject(i);
                            // Bars missing close or open are dropped before sorting.
                            if(!jObj.isNull("close") && !jObj.isNull("open")) {
                                sortedList.add(jObj);
                            }
                        }
                        // newest first
                        Collections.sort(sortedList, new Comparator<JSONObject>() {
                            private static final String KEY_NAME = "timestamp";

                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                // A missing timestamp reads as 0, so such bars sort last.
                                long valA = 0L;
                                long valB = 0L;
                                try {
                                    valA = a.optLong(KEY_NAME);
                                    valB = b.optLong(KEY_NAME);
                                } catch (Exception e) {}
                                return Long.compare(valB, valA);
                            }
                        });

                        if(sortedList.size()>0) {
                            int count = 0;
                            // keep at most 390 bars
                            for (int i = 0; i < sortedList.size() && count <= 389; i++) {
                                JSONObject item = new JSONObject();
                                JSONObject jObj = sortedList.get(i);
                                long timestamp = jObj.optLong("timestamp");
                                // Bars come out newest first. A bar counts toward the limit only
                                // if its timestamp, close, open and high are all positive. Low is
                                // optional and is left out when not positive. Timestamps are
                                // seconds, so they are multiplied by 1000 before formatting as
                                // yyyy-MM-dd HH:mm.
                                if(timestamp>0) {
                                    item.put("date", PrivaBexApplication.getDateFormat(new Date(timestamp*1000L), "yyyy-MM-dd HH:mm"));
                                    double cprice = jObj.optDouble("close");
                                    if(cprice>0) {
                                        item.put("close", String.format("%.4f", cprice));
                                        double oprice = jObj.optDouble("open");
                                        if(oprice>0) {
                                            item.put("open", String.format("%.4f", oprice));
                                            double hprice = jObj.optDouble("high");
                                            if(hprice>0) {
                                                item.put("high", String.format("%.4f", hprice));
                                                double lprice = jObj.optDouble("low");
                                                if(lprice>0) {
                                                    item.put("low", String.format("%.4f", lprice));
                                                }
                                                item.put("volume", jObj.optString("volume"));
                                                intraArray.put(item);
                                                count++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return new Object[]{intraArray.toString(), params};
                    }
                } catch (JSONException e) {
                    return new Object[]{null, params};
                }
            }
            return new Object[]{null, params};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // result[1] is the params array from doInBackground. params[1] selects the chart
            // callback, and params[0] names the symbol in the toast.
            if(result!=null && result[1]!=null) {
                String[] params = (String[]) result[1];
                if(webView!=null) {
                    if(result[0]!=null) {
                        // escape for use inside a single-quoted javascript string
                        String jsdata = result[0].toString().replace("\\", "\\\\").replace("'", "\\'");
                        if(params[1].equals("stock"))
                            webView.loadUrl("javascript:getintraData('" + jsdata + "')");
                        else if(params[1].equals("cst1"))
                            webView.loadUrl("javascript:loadCST1IntraData('" + jsdata + "')");
                        else if(params[1].equals("cst2"))
                            webView.loadUrl("javascript:loadCST2IntraData('" + jsdata + "')");
                        else if(params[1].equals("cst3"))
                            webView.loadUrl("javascript:loadCST3IntraData('" + jsdata + "')");
                    }
                    else {
                        // No data clears the chart and tells the user which symbol had none.
                        webView.loadUrl("javascript:resetdaily([])");
                        CommonUtil.showToast(params[0] + " doesn't have intraday data.");
                    }
                }
            }
        }
    }

    /**
     * Copies a quote into the grid and the activity title, but only when its symbol still matches
     * the current stock, ignoring case, so a late reply for an earlier stock changes nothing. The
     * updates are posted through runOnUiThread.
     */
    public void getkeydata(StockQuotes stockquote) {
        if(stockquote.getSymbol().equalsIgnoreCase(PrivaBexApplication.analysisStock)){
            final StockQuotes quotes = stockquote;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prevcloseValue.setText(String.format("%.2f", quotes.getClose()));
                    openValue.setText(String.format("%.2f", quotes.getOpen()));
                    highValue.setText(String.format("%.2f", quotes.getHigh()));
                    lowValue.setText(String.format("%.2f", quotes.getLow()));
                    yearhighValue.setText(String.format("%.2f", quotes.getWeek52High()));
                    yearlowValue.setText(String.format("%.2f", quotes.getWeek52Low()));

                    // A market cap or volume of zero or below, and a P/E or bid value of exactly
                    // zero, show N/A instead of a number.
                    if(quotes.getMarketCap()>0) {
                        marketcapValue.setText(CommonUtil.abbreviated(quotes.getMarketCap()));
                    }
                    else{
                        marketcapValue.setText("N/A");
                    }

                    if(quotes.getPERatio()!=0) {
                        peValue.setText(String.format("%.2f", quotes.getPERatio()));
                    }
                    else{
                        peValue.setText("N/A");
                    }

                    if(quotes.getLatestvolume()>0) {
                        volumeValue.setText(CommonUtil.abbreviated(quotes.getLatestvolume()));
                    }
                    else{
                        volumeValue.setText("N/A");
                    }
                    if(quotes.getBidprice()!=0) {
                        bidprice.setText(String.format("%.2f", quotes.getBidprice()));
                    }
                    else{
                        bidprice.setText("N/A");
                    }

                    sectorValue.setText(quotes.getSector());

                    // parsefundamental stores the dividend yield as a fraction in asksize and the
                    // dividend per share in askprice. askprice 0.88 with asksize 0.0123 shows
                    // 0.88(1.23%); with no askprice it shows only 1.23%.
                    if(quotes.getAsksize()>0) {
                        if(quotes.getAskprice()>0) {
                            asksize.setText(String.format("%.2f", quotes.getAskprice()) + "(" + String.format("%.2f", quotes.getAsksize() * 100) + "%)");
                        }
                        else{
                            asksize.setText(String.format("%.2f", quotes.getAsksize() * 100) + "%");
                        }
                    }
                    else{
                        asksize.setText("N/A");
                    }
                    // Title example: price 12.345, change -0.5 and change percent -3.9 give the
                    // down arrow and 12.35⇩-3.9%(-0.5) after the symbol. A zero change gets the up
                    // arrow.
                    String changevalue = quotes.getChangepercent() +"%(" + quotes.getChange()+")";
                    if(quotes.getChange()<0){
                        changevalue = "\u21e9"+changevalue;
                    }
                    else
                        changevalue = "\u21e7"+changevalue;

                    setTitle(PrivaBexApplication.analysisStock + " " + String.format("%.2f", quotes.getLatestprice()) + changevalue);

                }
            });

        }
    }


    /**
     * Refresh reruns only the quote and fundamentals downloads, not the daily bars. Share needs
     * storage permission and otherwise shows the enablestorage message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuRefresh:
                realtimeQuotes();
                return true;
            case R.id.menuShare:
                if(PrivaBexApplication.checkpermission())
                    takeScreenshot();
                else
                    PrivaBexApplication.messageOkDialog(StockActivity.this, getResources().getString(R.string.enablestorage));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached, destroyed and the field set to null. Pending tasks and bridge
        // calls check that field and then leave the page alone.
        super.onDestroy();
        if (webView != null) {
            webView.removeJavascriptInterface("android");
            ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(webView);
            }

            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }



    /**
     * Turns the fundamentals JSON into display rows in fundamentalist, copies selected figures
     * onto quotes and into an EodKeyStats record, and saves both. Sections are read in a fixed
     * order. Each section from Valuation onward starts with a blank row and a header row. Without
     * a General object it returns null and saves nothing.
     */
    private StockQuotes parsefundamental(String string,StockQuotes quotes){

        // A new list, so the key-stats adapter keeps showing the old one until drawPairitems.
        fundamentalist = new ArrayList<Pairitem>();
        EodKeyStats keystats = new EodKeyStats();
        keystats.setSymbol(PrivaBexApplication.analysisStock);

        try{
            JSONObject object = new JSONObject(string);

            JSONObject genjson = object.optJSONObject("General");
            if (genjson != null) {
                String Name = genjson.optString("Name");
                if (!Name.isEmpty()) {
                    keystats.setCompanyName(Name);
                    quotes.setName(Name);
                    fundamentalist.add(new Pairitem("Name", Name));

                }

                String Type = genjson.optString("Type");
                if (!Type.isEmpty()) {
                    fundamentalist.add(new Pairitem("Type", Type));
                }

                String Exchange = genjson.optString("Exchange");
                if(!Exchange.isEmpty()){
                    fundamentalist.add(new Pairitem("Exchange", Exchange));

                }

                String CountryName = genjson.optString("CountryName");
                if(!CountryName.isEmpty()){
                    fundamentalist.add(new Pairitem("Country", CountryName));
                }

                // The currency code and symbol are joined with a space and stored in the quote's
                // stock exchange field, so USD and $ give USD $.
                String CurrencyCode = genjson.optString("CurrencyCode");
                if (!CurrencyCode.isEmpty()){
                    String CurrencySymbol = genjson.optString("CurrencySymbol");
                    if(!CurrencySymbol.isEmpty())
                        CurrencyCode +=" "+CurrencySymbol;
                    quotes.setStockExchange(CurrencyCode);
                    fundamentalist.add(new Pairitem("Currency", CurrencyCode));
                }

                String Sector = genjson.optString("Sector");
                if(!Sector.isEmpty()){
                    fundamentalist.add(new Pairitem("Sector", Sector));
                    quotes.setSector(Sector);
                    keystats.setSector(Sector);
                }

                String Industry = genjson.optString("Industry");
                if(!Industry.isEmpty()){
                    fundamentalist.add(new Pairitem("Industry", Industry));
                }

                // The description also feeds the PDF body text through stockdesc.
                String Description = genjson.optString("Description");
                if(!Description.isEmpty()){
                    fundamentalist.add(new Pairitem("Description", Description));
                    stockdesc = Description;
                }

                String IPODate = genjson.optString("IPODate");
                if(!IPODate.isEmpty()){
                    fundamentalist.add(new Pairitem("IPODate", IPODate));
                }

                String Category = genjson.optString("Category");
                if(!Category.isEmpty()){
                    fundamentalist.add(new Pairitem("Category", Category));
                }

                String WebURL = genjson.optString("WebURL");
                if(!WebURL.isEmpty()){
                    fundamentalist.add(new Pairitem("WebURL", WebURL));
                }
            }
            else {
                // no general section: nothing is parsed or stored
                return null;
            }

            // Highlights fields are optional. optDouble returns NaN for a missing or non-numeric
            // value, and NaN skips the row. Large amounts are abbreviated, and ratios are printed
            // to four places.
            JSONObject highlights = object.optJSONObject("Highlights");
            if (highlights != null) {
                Double value = highlights.optDouble("MarketCapitalization");
                if(!value.isNaN()){
                    quotes.setMarketCap(value);
                    fundamentalist.add(new Pairitem("MarketCapitalization", CommonUtil.abbreviated(value)));
                }

                value = highlights.optDouble("EBITDA");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("EBITDA", CommonUtil.abbreviated(value)));
                }

                value = highlights.optDouble("PERatio");
                if(!value.isNaN()){
                    quotes.setPERatio(value);
                    keystats.setPERatio(value);
                    fundamentalist.add(new Pairitem("PERatio", String.format("%.4f",value)));
                }

                value = highlights.optDouble("PEGRatio");
                if(!value.isNaN()){
                    keystats.setPEGRatio(value);
                    fundamentalist.add(new Pairitem("PEGRatio", String.format("%.4f",value)));
                }

                value = highlights.optDouble("WallStreetTargetPrice");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("WallStreetTargetPrice", String.format("%.2f",value)));
                }

                value = highlights.optDouble("BookValue");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("BookValue", String.format("%.4f",value)));
                }

                // Only positive dividend values are copied, so a zero dividend leaves any value
                // already stored in the quote.
                value = highlights.optDouble("DividendShare");
                if(!value.isNaN() && value>0){
                    quotes.setAskprice(value);
                    fundamentalist.add(new Pairitem("DividendShare", String.format("%.2f",value)));
                }

                value = highlights.optDouble("DividendYield");
                if(!value.isNaN() && value>0){
                    quotes.setAsksize(value);
                    keystats.setDividendYield(value);
                    fundamentalist.add(new Pairitem("DividendYield", String.format("%.4f",value)));
                }

                value = highlights.optDouble("EarningsShare");
                if(!value.isNaN()){
                    keystats.setEarningsShare(value);
                    fundamentalist.add(new Pairitem("EarningsShare", String.format("%.4f",value)));
                }

                value = highlights.optDouble("EPSEstimateCurrentYear");
                if(!value.isNaN()){
                    keystats.setEPSEstimateCurrentYear(value);
                    fundamentalist.add(new Pairitem("EPSEstimateCurrentYear", String.format("%.2f",value)));
                }

                value = highlights.optDouble("EPSEstimateNextYear");
                if(!value.isNaN()){
                    keystats.setEPSEstimateNextYear(value);
                    fundamentalist.add(new Pairitem("EPSEstimateNextYear", String.format("%.2f",value)));
                }

                value = highlights.optDouble("EPSEstimateNextQuarter");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("EPSEstimateNextQuarter", String.format("%.2f",value)));
                }

                value = highlights.optDouble("EPSEstimateCurrentQuarter");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("EPSEstimateCurrentQuarter", String.format("%.2f",value)));
                }

                String MostRecentQuarterstring = highlights.optString("MostRecentQuarter");
                if(!MostRecentQuarterstring.isEmpty()){
                    fundamentalist.add(new Pairitem("MostRecentQuarter", MostRecentQuarterstring));
                }

                value = highlights.optDouble("ProfitMargin");
                if(!value.isNaN()){
                    keystats.setProfitMargin(value);
                    fundamentalist.add(new Pairitem("ProfitMargin", String.format("%.4f",value)));
                }

                value = highlights.optDouble("OperatingMarginTTM");
                if(!value.isNaN()){
                    keystats.setOperatingMarginTTM(value);
                    fundamentalist.add(new Pairitem("OperatingMarginTTM", String.format("%.4f",value)));
                }

                value = highlights.optDouble("ReturnOnAssetsTTM");
                if(!value.isNaN()){
                    keystats.setReturnOnAssetsTTM(value);
                    fundamentalist.add(new Pairitem("ReturnOnAssetsTTM", String.format("%.4f",value)));
                }

                value = highlights.optDouble("ReturnOnEquityTTM");
                if(!value.isNaN()){
                    keystats.setReturnOnEquityTTM(value);
                    fundamentalist.add(new Pairitem("ReturnOnEquityTTM", String.format("%.4f",value)));
                }

                value = highlights.optDouble("RevenueTTM");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("RevenueTTM", CommonUtil.abbreviated(value)));
                }

                value = highlights.optDouble("RevenuePerShareTTM");
                if(!value.isNaN()){
                    keystats.setRevenuePerShareTTM(value);
                    fundamentalist.add(new Pairitem("RevenuePerShareTTM", String.format("%.4f",value)));
                }

                value = highlights.optDouble("QuarterlyRevenueGrowthYOY");
                if(!value.isNaN()){
                    keystats.setQuarterlyRevenueGrowthYOY(value);
                    fundamentalist.add(new Pairitem("QuarterlyRevenueGrowthYOY", String.format("%.4f",value)));
                }

                value = highlights.optDouble("GrossProfitTTM");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("GrossProfitTTM", CommonUtil.abbreviated(value)));
                }

                value = highlights.optDouble("DilutedEpsTTM");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("DilutedEpsTTM", String.format("%.4f",value)));
                }

                value = highlights.optDouble("QuarterlyEarningsGrowthYOY");
                if(!value.isNaN()){
                    keystats.setQuarterlyEarningsGrowthYOY(value);
                    fundamentalist.add(new Pairitem("QuarterlyEarningsGrowthYOY", String.format("%.4f",value)));
                }
            }

            // Every Valuation key is listed with a colon suffix. Four of them, matched ignoring
            // case, are also copied into keystats when their value is numeric.
            JSONObject valuemap = object.optJSONObject("Valuation");
            if (valuemap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("Valuation", ""));
                Iterator<String> iter = valuemap.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(valuemap.getString(key)!=null) {
                        fundamentalist.add(new Pairitem(key+":", valuemap.getString(key)));
                        if(key.equalsIgnoreCase("ForwardPE")){
                            Double normalizedValue = valuemap.optDouble(key);
                            if(!normalizedValue.isNaN())
                                keystats.setForwardPE(normalizedValue);
                        }
                        else if(key.equalsIgnoreCase("PriceBookMRQ")){
                            Double normalizedValue = valuemap.optDouble(key);
                            if(!normalizedValue.isNaN())
                                keystats.setPriceBookMRQ(normalizedValue);
                        }
                        else if(key.equalsIgnoreCase("EnterpriseValueRevenue")){
                            Double normalizedValue = valuemap.optDouble(key);
                            if(!normalizedValue.isNaN())
                                keystats.setEnterpriseValueRevenue(normalizedValue);
                        }
                        else if(key.equalsIgnoreCase("EnterpriseValueEbitda")){
                            Double normalizedValue = valuemap.optDouble(key);
                            if(!normalizedValue.isNaN())
                                keystats.setEnterpriseValueEbitda(normalizedValue);
                        }
                    }

                }
            }

            // Numeric share statistics are abbreviated. Anything else is shown as its string.
            JSONObject sharemap = object.optJSONObject("SharesStats");
            if (sharemap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("SharesStats", ""));
                Iterator<String> iter = sharemap.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Double normalizedValue = sharemap.optDouble(key);
                    if(!normalizedValue.isNaN()) {
                        fundamentalist.add(new Pairitem(key+":", CommonUtil.abbreviated(normalizedValue)));
                    }else{
                        if(sharemap.getString(key)!=null) {
                            fundamentalist.add(new Pairitem(key + ":", sharemap.getString(key)));
                        }
                    }
                }
            }

            JSONObject dividendmap = object.optJSONObject("SplitsDividends");
            if (dividendmap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("SplitsDividends", ""));
                Iterator<String> iter = dividendmap.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // NumberDividendsByYear is left out of the list.
                    if(key.equalsIgnoreCase("NumberDividendsByYear"))
                        continue;

                    if(dividendmap.getString(key)!=null) {
                        fundamentalist.add(new Pairitem(key+":", dividendmap.getString(key)));
                    }
                }
            }

            JSONObject ratingmap = object.optJSONObject("AnalystRatings");
            if (ratingmap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("AnalystRatings", ""));
                Iterator<String> iter = ratingmap.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(ratingmap.getString(key)!=null) {
                        fundamentalist.add(new Pairitem(key+":", ratingmap.getString(key)));
                    }
                }
            }

            JSONObject envirmap = object.optJSONObject("ESGScores");
            if (envirmap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("ESGScores", ""));
                Iterator<String> iter = envirmap.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // ActivitiesInvolvement is left out of the list.
                    if(key.equalsIgnoreCase("ActivitiesInvolvement"))
                        continue;
                    if(envirmap.getString(key)!=null) {
                        fundamentalist.add(new Pairitem(key+":", envirmap.getString(key)));
                    }
                }
            }

            JSONObject technicalmap = object.optJSONObject("Technicals");
            if (technicalmap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("Technicals", ""));
                // Beta goes into the quote's bidprice field, which the grid and the PDF show as
                // Beta. The 52-week high and low also update the quote.
                Double value = technicalmap.optDouble("Beta");
                if(!value.isNaN()){
                    quotes.setBidprice(value);
                    keystats.setBeta(value);
                    fundamentalist.add(new Pairitem("Beta", String.format("%.4f",value)));
                }
                value = technicalmap.optDouble("52WeekHigh");
                if(!value.isNaN()){
                    quotes.setWeek52High(value);
                    fundamentalist.add(new Pairitem("52WeekHigh", String.format("%.2f",value)));
                }
                value = technicalmap.optDouble("52WeekLow");
                if(!value.isNaN()){
                    quotes.setWeek52Low(value);
                    fundamentalist.add(new Pairitem("52WeekLow", String.format("%.2f",value)));
                }
                value = technicalmap.optDouble("50DayMA");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("50DayMA", String.format("%.4f",value)));
                }
                value = technicalmap.optDouble("200DayMA");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("200DayMA", String.format("%.4f",value)));
                }
                value = technicalmap.optDouble("SharesShort");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("SharesShort", String.format("%.0f",value)));
                }
                value = technicalmap.optDouble("SharesShortPriorMonth");
                if(!value.isNaN()){
                    fundamentalist.add(new Pairitem("SharesShortPriorMonth", String.format("%.0f",value)));
                }
                value = technicalmap.optDouble("ShortRatio");
                if(!value.isNaN()){
                    keystats.setShortRatio(value);
                    fundamentalist.add(new Pairitem("ShortRatio", String.format("%.2f",value)));
                }
                value = technicalmap.optDouble("ShortPercent");
                if(!value.isNaN()){
                    keystats.setShortPercent(value);
                    fundamentalist.add(new Pairitem("ShortPercent", String.format("%.4f",value)));
                }
            }

            JSONObject holdermap = object.optJSONObject("Holders");
            if (holdermap != null) {
                fundamentalist.add(new Pairitem("", ""));
                fundamentalist.add(new Pairitem("Holders", ""));

                // Institutions and funds are numbered 1), 2) and so on, with each holder's fields
                // on the rows that follow. Each entry must be a JSON object for the cast to hold.
                JSONObject institutions = holdermap.optJSONObject("Institutions");
                if (institutions != null) {
                    fundamentalist.add(new Pairitem("Institutions:", ""));
                    Iterator<String> iter = institutions.keys();
                    int index =0;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        index +=1;
                        fundamentalist.add(new Pairitem(String.valueOf(index)+") ", ""));
                        JSONObject instvalues = (JSONObject) institutions.get(key);
                        Iterator<String> iter1 = instvalues.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, instvalues.getString(subkey)));
                        }
                    }
                }

                JSONObject funds = holdermap.optJSONObject("Funds");
                if (funds != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Funds:", ""));
                    Iterator<String> iter = funds.keys();
                    int index =0;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        index +=1;
                        fundamentalist.add(new Pairitem(String.valueOf(index)+") ", ""));
                        JSONObject instvalues = (JSONObject) funds.get(key);
                        Iterator<String> iter1 = instvalues.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, instvalues.getString(subkey)));
                        }
                    }
                }
            }

            // ETF-only data. Yield arrives as a percent and is stored as a fraction, so 1.5
            // becomes 0.015 and is shown as 1.50%. TotalAssets replaces the market cap on the
            // quote.
            JSONObject etfmap = object.optJSONObject("ETF_Data");
            if (etfmap != null) {
                String Company_URL = etfmap.optString("Company_URL");
                if (!Company_URL.isEmpty()) {
                    fundamentalist.add(new Pairitem("Company_URL", Company_URL));
                }

                Double Yield = etfmap.optDouble("Yield");
                if(!Yield.isNaN() && Yield>0) {
                    quotes.setAsksize(Yield/100);
                    fundamentalist.add(new Pairitem("Yield", String.format("%.2f", Yield)+"%"));
                }

                String Dividend_Paying_Frequency = etfmap.optString("Dividend_Paying_Frequency");
                if (!Dividend_Paying_Frequency.isEmpty()) {
                    fundamentalist.add(new Pairitem("Dividend_Paying_Frequency", Dividend_Paying_Frequency));
                }

                String Inception_Date = etfmap.optString("Inception_Date");
                if (!Inception_Date.isEmpty()) {
                    fundamentalist.add(new Pairitem("Inception_Date", Inception_Date));
                }

                Double TotalAssets = etfmap.optDouble("TotalAssets");
                if(!TotalAssets.isNaN()) {
                    quotes.setMarketCap(TotalAssets);
                    fundamentalist.add(new Pairitem("TotalAssets", CommonUtil.abbreviated(TotalAssets)));
                }

                String Average_Mkt_Cap_Mil = etfmap.optString("Average_Mkt_Cap_Mil");
                if (!Average_Mkt_Cap_Mil.isEmpty()) {
                    fundamentalist.add(new Pairitem("Average_Mkt_Cap_Mil", Average_Mkt_Cap_Mil));
                }

                String AnnualHoldingsTurnover = etfmap.optString("AnnualHoldingsTurnover");
                if (!AnnualHoldingsTurnover.isEmpty()) {
                    fundamentalist.add(new Pairitem("AnnualHoldingsTurnover", AnnualHoldingsTurnover));
                }

                String NetExpenseRatio = etfmap.optString("NetExpenseRatio");
                if (!NetExpenseRatio.isEmpty()) {
                    fundamentalist.add(new Pairitem("NetExpenseRatio", NetExpenseRatio));
                }

                Double Max_Annual_Mgmt_Charge = etfmap.optDouble("Max_Annual_Mgmt_Charge");
                if(!Max_Annual_Mgmt_Charge.isNaN() && Max_Annual_Mgmt_Charge>0) {
                    fundamentalist.add(new Pairitem("Max_Annual_Mgmt_Charge", CommonUtil.abbreviated(Max_Annual_Mgmt_Charge)));
                }
                // The charge date is listed only together with a positive charge.
                Double Ongoing_Charge = etfmap.optDouble("Ongoing_Charge");
                if(!Ongoing_Charge.isNaN() && Ongoing_Charge>0) {
                    fundamentalist.add(new Pairitem("Ongoing_Charge", CommonUtil.abbreviated(Ongoing_Charge)));
                    String Date_Ongoing_Charge = etfmap.optString("Date_Ongoing_Charge");
                    if (!Date_Ongoing_Charge.isEmpty()) {
                        fundamentalist.add(new Pairitem("Date_Ongoing_Charge", Date_Ongoing_Charge));
                    }
                }

                // Nested maps are flattened into a header row followed by key and value rows. The
                // allocation, region, sector and valuation maps have one more level, shown as a
                // key row followed by its sub-rows.
                JSONObject MarketCapitalisationmap = etfmap.optJSONObject("Market_Capitalisation");
                if (MarketCapitalisationmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Market_Capitalisation", ""));
                    Iterator<String> iter = MarketCapitalisationmap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key, MarketCapitalisationmap.getString(key)));
                    }
                }

                JSONObject Performancemap = etfmap.optJSONObject("Performance");
                if (Performancemap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Performance", ""));
                    Iterator<String> iter = Performancemap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key, Performancemap.getString(key)));
                    }
                }

                JSONObject rwallocationmap = etfmap.optJSONObject("Asset_Allocation");
                if (rwallocationmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Asset_Allocation", ""));
                    Iterator<String> iter = rwallocationmap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key + ":", ""));

                        JSONObject weightsmap = (JSONObject) rwallocationmap.get(key);
                        Iterator<String> iter1 = weightsmap.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, weightsmap.getString(subkey)));
                        }
                    }
                }

                JSONObject WorldRegionsmap = etfmap.optJSONObject("World_Regions");
                if (WorldRegionsmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("World_Regions", ""));
                    Iterator<String> iter = WorldRegionsmap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key + ":", ""));

                        JSONObject marketweightsmap = (JSONObject) WorldRegionsmap.get(key);
                        Iterator<String> iter1 = marketweightsmap.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, marketweightsmap.getString(subkey)));
                        }
                    }
                }

                JSONObject sectorweightsmap = etfmap.optJSONObject("Sector_Weights");
                if (sectorweightsmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Sector_Weights", ""));
                    Iterator<String> iter = sectorweightsmap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key + ":", ""));

                        JSONObject sectorweightdetail = (JSONObject) sectorweightsmap.get(key);
                        Iterator<String> iter1 = sectorweightdetail.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, sectorweightdetail.getString(subkey)));
                        }
                    }
                }

                JSONObject valuations_growthmap = etfmap.optJSONObject("Valuations_Growth");
                if (valuations_growthmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Valuations_Growth", ""));
                    Iterator<String> iter = valuations_growthmap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key, ""));

                        JSONObject valuationsdetailmap = (JSONObject) valuations_growthmap.get(key);
                        Iterator<String> iter1 = valuationsdetailmap.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, valuationsdetailmap.getString(subkey)));
                        }
                    }
                }

                String Holdings_Count = etfmap.optString("Holdings_Count");
                if (!Holdings_Count.isEmpty()) {
                    fundamentalist.add(new Pairitem("Holdings_Count", Holdings_Count));
                }

                // Holdings are numbered, and each holding's name goes into its header row.
                JSONObject top10Holdingsmap = etfmap.optJSONObject("Top_10_Holdings");
                if (top10Holdingsmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("Top_10_Holdings", ""));

                    Iterator<String> iter = top10Holdingsmap.keys();
                    int index = 0;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        index += 1;
                        fundamentalist.add(new Pairitem(String.valueOf(index) + ") " + key, ""));

                        JSONObject instvalues = (JSONObject) top10Holdingsmap.get(key);
                        Iterator<String> iter1 = instvalues.keys();
                        while (iter1.hasNext()) {
                            String subkey = iter1.next();
                            fundamentalist.add(new Pairitem(subkey, instvalues.getString(subkey)));
                        }
                    }
                }
                JSONObject MorningStarmap = etfmap.optJSONObject("MorningStar");
                if (MorningStarmap != null) {
                    fundamentalist.add(new Pairitem("", ""));
                    fundamentalist.add(new Pairitem("MorningStar", ""));

                    Iterator<String> iter = MorningStarmap.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        fundamentalist.add(new Pairitem(key, MorningStarmap.getString(key)));
                    }
                }
            }

            // Both saves come at the end of the try block, so a JSONException in any section skips
            // them and the partly filled quote is returned unsaved.
            datasource.insertStockQuote(quotes);
            datasource.insertEodKeyStats(keystats);

        } catch (JSONException e) {
            // return the quote as parsed so far
        }
        return quotes;
    }

    /**
     * Rebuilds pdflist from the full fundamentals document: income, balance and cash flow tables,
     * each quarterly then yearly, then earnings Trend and History. Missing sections are skipped.
     * If the string does not parse as JSON, pdflist stays empty.
     */
    private void parsepdfData(String strvalue){
        pdflist.clear();
        try {

            JSONObject object = new JSONObject(strvalue);

            JSONObject finmap = object.optJSONObject("Financials");
            if (finmap != null) {
                JSONObject incomemap = finmap.optJSONObject("Income_Statement");
                if (incomemap != null) {
                    JSONObject quarterjson = incomemap.optJSONObject("quarterly");
                    if (quarterjson != null) {
                        List<Keyitem> quaterlylist = parseincome(quarterjson, "quarterly");
                        List<Keyitem> keylist = setspacefinlist(quaterlylist);
                        pdflist.addAll(keylist);
                    }
                    JSONObject yearjson = incomemap.optJSONObject("yearly");
                    if (yearjson != null) {
                        List<Keyitem> yearlylist = parseincome(yearjson, "yearly");
                        List<Keyitem> keylist = setspacefinlist(yearlylist);
                        pdflist.addAll(keylist);
                    }
                }

                JSONObject balancemap = finmap.optJSONObject("Balance_Sheet");
                if (balancemap != null) {
                    JSONObject balquarterjson = balancemap.optJSONObject("quarterly");
                    if (balquarterjson != null) {
                        List<Keyitem> quaterlylist = parsebalance(balquarterjson, "quarterly");
                        List<Keyitem> keylist = setspacefinlist(quaterlylist);
                        pdflist.addAll(keylist);
                    }
                    JSONObject balyearjson = balancemap.optJSONObject("yearly");
                    if (balyearjson != null) {
                        List<Keyitem> yearlylist = parsebalance(balyearjson, "yearly");
                        List<Keyitem> keylist = setspacefinlist(yearlylist);
                        pdflist.addAll(keylist);
                    }
                }

                JSONObject cashflowmap = finmap.optJSONObject("Cash_Flow");
                if (cashflowmap != null) {
                    JSONObject cashflowquarterjson = cashflowmap.optJSONObject("quarterly");
                    if (cashflowquarterjson != null) {
                        List<Keyitem> quaterlylist = parsecashflow(cashflowquarterjson, "quarterly");
                        List<Keyitem> keylist = setspacefinlist(quaterlylist);
                        pdflist.addAll(keylist);
                    }
                    JSONObject cashflowyearjson = cashflowmap.optJSONObject("yearly");
                    if (cashflowyearjson != null) {
                        List<Keyitem> yearlylist = parsecashflow(cashflowyearjson, "yearly");
                        List<Keyitem> keylist = setspacefinlist(yearlylist);
                        pdflist.addAll(keylist);
                    }
                }
            }

            JSONObject earningmap = object.optJSONObject("Earnings");
            if (earningmap != null) {
                JSONObject trendjson  = earningmap.optJSONObject("Trend");
                if (trendjson != null) {
                    List<Keyitem> trendlist = parseearning(trendjson, "Trend");
                    List<Keyitem> keylist = setspacefinlist(trendlist);
                    pdflist.addAll(keylist);
                }
                JSONObject histjson  = earningmap.optJSONObject("History");
                if (histjson != null) {
                    List<Keyitem> histlist = parseearning(histjson, "History");
                    List<Keyitem> keylist = setspacefinlist(histlist);
                    pdflist.addAll(keylist);
                }
            }

        } catch (JSONException e) {
            //Do nothing if any failures
        }
    }

    /**
     * Builds an earnings table: a header row plus field rows with four value columns. Period keys
     * are sorted in reverse string order, so date-like keys put the newest first. Three keys or
     * fewer leave the list empty.
     */
    private List<Keyitem> parseearning(JSONObject object, String orgintag){
        List<Keyitem> earninglist = new ArrayList<Keyitem>();
        try {
            Iterator<String> iter = object.keys();
            List<String> sortedList = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                sortedList.add(key);
            }
            Collections.sort(sortedList,Collections.<String>reverseOrder());
            if(sortedList.size()>3) {
                if(orgintag.equals("Trend")) {
                    earninglist.add(new Keyitem("Earnings"));
                    earninglist.add(new Keyitem("date"));
                    earninglist.add(new Keyitem("period"));
                    earninglist.add(new Keyitem("growth"));
                    earninglist.add(new Keyitem("earningsEstimateAvg"));
                    earninglist.add(new Keyitem("earningsEstimateLow"));
                    earninglist.add(new Keyitem("earningsEstimateHigh"));
                    earninglist.add(new Keyitem("earningsEstimateYearAgoEps"));
                    earninglist.add(new Keyitem("earningsEstimateNumberOfAnalysts"));
                    earninglist.add(new Keyitem("earningsEstimateGrowth"));
                    earninglist.add(new Keyitem("revenueEstimateAvg"));
                    earninglist.add(new Keyitem("revenueEstimateLow"));
                    earninglist.add(new Keyitem("revenueEstimateHigh"));
                    earninglist.add(new Keyitem("revenueEstimateYearAgoEps"));
                    earninglist.add(new Keyitem("revenueEstimateNumberOfAnalysts"));
                    earninglist.add(new Keyitem("revenueEstimateGrowth"));
                    earninglist.add(new Keyitem("epsTrendCurrent"));
                    earninglist.add(new Keyitem("epsTrend7daysAgo"));
                    earninglist.add(new Keyitem("epsTrend30daysAgo"));
                    earninglist.add(new Keyitem("epsTrend60daysAgo"));
                    earninglist.add(new Keyitem("epsTrend90daysAgo"));
                    int index = 0;
                    // Trend takes the first four keys in sorted order and writes them to columns 1
                    // to 4.
                    while (index < 4) {
                        String key = sortedList.get(index);
                        JSONObject subvalues = (JSONObject) object.get(key);
                        index += 1;
                        setfinliststring(earninglist, "date", subvalues.optString("date"), index);
                        setfinliststring(earninglist, "period", subvalues.optString("period"), index);
                        setfinlistnumber(earninglist, "growth", subvalues.optDouble("growth"), index, false);
                        setfinlistnumber(earninglist, "earningsEstimateAvg", subvalues.optDouble("earningsEstimateAvg"), index, false);
                        setfinlistnumber(earninglist, "earningsEstimateLow", subvalues.optDouble("earningsEstimateLow"), index, false);
                        setfinlistnumber(earninglist, "earningsEstimateHigh", subvalues.optDouble("earningsEstimateHigh"), index, false);
                        setfinlistnumber(earninglist, "earningsEstimateYearAgoEps", subvalues.optDouble("earningsEstimateYearAgoEps"), index, false);
                        setfinlistnumber(earninglist, "earningsEstimateNumberOfAnalysts", subvalues.optDouble("earningsEstimateNumberOfAnalysts"), index, false);
                        setfinlistnumber(earninglist, "earningsEstimateGrowth", subvalues.optDouble("earningsEstimateGrowth"), index, false);
                        setfinlistnumber(earninglist, "revenueEstimateAvg", subvalues.optDouble("revenueEstimateAvg"), index, true);
                        setfinlistnumber(earninglist, "revenueEstimateLow", subvalues.optDouble("revenueEstimateLow"), index, true);
                        setfinlistnumber(earninglist, "revenueEstimateHigh", subvalues.optDouble("revenueEstimateHigh"), index, true);
                        setfinlistnumber(earninglist, "revenueEstimateYearAgoEps", subvalues.optDouble("revenueEstimateYearAgoEps"), index, true);
                        setfinlistnumber(earninglist, "revenueEstimateNumberOfAnalysts", subvalues.optDouble("revenueEstimateNumberOfAnalysts"), index, false);
                        setfinlistnumber(earninglist, "revenueEstimateGrowth", subvalues.optDouble("revenueEstimateGrowth"), index, false);
                        setfinlistnumber(earninglist, "epsTrendCurrent", subvalues.optDouble("epsTrendCurrent"), index, false);
                        setfinlistnumber(earninglist, "epsTrend7daysAgo", subvalues.optDouble("epsTrend7daysAgo"), index, false);
                        setfinlistnumber(earninglist, "epsTrend30daysAgo", subvalues.optDouble("epsTrend30daysAgo"), index, false);
                        setfinlistnumber(earninglist, "epsTrend60daysAgo", subvalues.optDouble("epsTrend60daysAgo"), index, false);
                        setfinlistnumber(earninglist, "epsTrend90daysAgo", subvalues.optDouble("epsTrend90daysAgo"), index, false);

                    }
                    // The header's fourth column carries the label that the header tap in
                    // drawKeyitems tests for Trend.
                    earninglist.get(0).setV4("\u261e Trend");
                }
                else {
                    earninglist.add(new Keyitem("Earnings"));
                    earninglist.add(new Keyitem("date"));
                    earninglist.add(new Keyitem("reportDate"));
                    earninglist.add(new Keyitem("epsActual"));
                    earninglist.add(new Keyitem("epsEstimate"));
                    earninglist.add(new Keyitem("epsDifference"));
                    earninglist.add(new Keyitem("surprisePercent"));
                    int index = 0;
                    while (index < 4) {
                        String key = sortedList.get(index);
                        // History with more than six keys skips the first three and fills the
                        // columns from the fourth to seventh keys.
                        if (sortedList.size() > 6) {
                            key = sortedList.get(index + 3);
                        }
                        JSONObject subvalues = (JSONObject) object.get(key);
                        index += 1;
                        setfinliststring(earninglist, "date", subvalues.optString("date"), index);
                        setfinliststring(earninglist, "reportDate", subvalues.optString("reportDate"), index);
                        setfinlistnumber(earninglist, "epsActual", subvalues.optDouble("epsActual"), index, false);
                        setfinlistnumber(earninglist, "epsEstimate", subvalues.optDouble("epsEstimate"), index, false);
                        setfinlistnumber(earninglist, "epsDifference", subvalues.optDouble("epsDifference"), index, false);
                        setfinlistnumber(earninglist, "surprisePercent", subvalues.optDouble("surprisePercent"), index, false);

                    }
                    earninglist.get(0).setV4("\u261e History");
                }
            }
        } catch (JSONException e) {

        }
        return earninglist;
    }

    /**
     * Same table shape as parseearning, for the cash flow statement. Here the rows are created
     * before the period check, so with three periods or fewer they keep no values. The header's
     * fourth column reads Annual for yearly and Quarter otherwise, which the header tap uses to
     * switch periods.
     */
    private List<Keyitem> parsecashflow(JSONObject object, String type){

        List<Keyitem> cashflowlist = new ArrayList<Keyitem>();
        try {
            cashflowlist.add(new Keyitem("cashFlow"));
            cashflowlist.add(new Keyitem("date"));
            cashflowlist.add(new Keyitem("netIncome"));
            cashflowlist.add(new Keyitem("depreciation"));
            cashflowlist.add(new Keyitem("otherNonCashItems"));
            cashflowlist.add(new Keyitem("changeInWorkingCapital"));
            cashflowlist.add(new Keyitem("changeReceivables"));
            cashflowlist.add(new Keyitem("changeToAccountReceivables"));
            cashflowlist.add(new Keyitem("changeToInventory"));
            cashflowlist.add(new Keyitem("changeToLiabilities"));
            cashflowlist.add(new Keyitem("changeToNetincome"));
            cashflowlist.add(new Keyitem("changeToOperatingActivities"));
            cashflowlist.add(new Keyitem("cashFlowsOtherOperating"));
            cashflowlist.add(new Keyitem("totalCashFromOperatingActivities"));
            cashflowlist.add(new Keyitem("capitalExpenditures"));
            cashflowlist.add(new Keyitem("investments"));
            cashflowlist.add(new Keyitem("otherCashflowsFromInvestingActivities"));
            cashflowlist.add(new Keyitem("totalCashflowsFromInvestingActivities"));
            cashflowlist.add(new Keyitem("dividendsPaid"));
            cashflowlist.add(new Keyitem("salePurchaseOfStock"));
            cashflowlist.add(new Keyitem("netBorrowings"));
            cashflowlist.add(new Keyitem("otherCashflowsFromFinancingActivities"));
            cashflowlist.add(new Keyitem("beginPeriodCashFlow"));
            cashflowlist.add(new Keyitem("endPeriodCashFlow"));
            cashflowlist.add(new Keyitem("changeInCash"));
            cashflowlist.add(new Keyitem("cashAndCashEquivalentsChanges"));
            cashflowlist.add(new Keyitem("freeCashFlow"));
            cashflowlist.add(new Keyitem("totalCashFromFinancingActivities"));

            Iterator<String> iter = object.keys();
            List<String> sortedList = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                sortedList.add(key);
            }
            Collections.sort(sortedList,Collections.<String>reverseOrder());
            // At least four periods are needed, and only the first four after the reverse sort are
            // used.
            if(sortedList.size()>3) {
                int index = 0;
                while (index < 4) {
                    String key = sortedList.get(index);
                    JSONObject subvalues = (JSONObject) object.get(key);
                    index += 1;
                    setfinliststring(cashflowlist, "date", subvalues.optString("date"), index);
                    setfinlistnumber(cashflowlist, "netIncome", subvalues.optDouble("netIncome"), index, true);
                    setfinlistnumber(cashflowlist, "depreciation", subvalues.optDouble("depreciation"), index, true);
                    setfinlistnumber(cashflowlist, "otherNonCashItems", subvalues.optDouble("otherNonCashItems"), index, true);
                    setfinlistnumber(cashflowlist, "changeInWorkingCapital", subvalues.optDouble("changeInWorkingCapital"), index, true);
                    setfinlistnumber(cashflowlist, "changeReceivables", subvalues.optDouble("changeReceivables"), index, true);
                    setfinlistnumber(cashflowlist, "changeToAccountReceivables", subvalues.optDouble("changeToAccountReceivables"), index, true);
                    setfinlistnumber(cashflowlist, "changeToInventory", subvalues.optDouble("changeToInventory"), index, true);
                    setfinlistnumber(cashflowlist, "changeToLiabilities", subvalues.optDouble("changeToLiabilities"), index, true);
                    setfinlistnumber(cashflowlist, "changeToNetincome", subvalues.optDouble("changeToNetincome"), index, true);

                    setfinlistnumber(cashflowlist, "changeToOperatingActivities", subvalues.optDouble("changeToOperatingActivities"), index, true);
                    setfinlistnumber(cashflowlist, "cashFlowsOtherOperating", subvalues.optDouble("cashFlowsOtherOperating"), index, true);
                    setfinlistnumber(cashflowlist, "totalCashFromOperatingActivities", subvalues.optDouble("totalCashFromOperatingActivities"), index, true);
                    setfinlistnumber(cashflowlist, "capitalExpenditures", subvalues.optDouble("capitalExpenditures"), index, true);
                    setfinlistnumber(cashflowlist, "investments", subvalues.optDouble("investments"), index, true);
                    setfinlistnumber(cashflowlist, "otherCashflowsFromInvestingActivities", subvalues.optDouble("otherCashflowsFromInvestingActivities"), index, true);
                    setfinlistnumber(cashflowlist, "totalCashflowsFromInvestingActivities", subvalues.optDouble("totalCashflowsFromInvestingActivities"), index, true);
                    setfinlistnumber(cashflowlist, "dividendsPaid", subvalues.optDouble("dividendsPaid"), index, true);
                    setfinlistnumber(cashflowlist, "salePurchaseOfStock", subvalues.optDouble("salePurchaseOfStock"), index, true);
                    setfinlistnumber(cashflowlist, "netBorrowings", subvalues.optDouble("netBorrowings"), index, true);
                    setfinlistnumber(cashflowlist, "otherCashflowsFromFinancingActivities", subvalues.optDouble("otherCashflowsFromFinancingActivities"), index, true);
                    setfinlistnumber(cashflowlist, "beginPeriodCashFlow", subvalues.optDouble("beginPeriodCashFlow"), index, true);
                    setfinlistnumber(cashflowlist, "endPeriodCashFlow", subvalues.optDouble("endPeriodCashFlow"), index, true);
                    setfinlistnumber(cashflowlist, "changeInCash", subvalues.optDouble("changeInCash"), index, true);
                    setfinlistnumber(cashflowlist, "cashAndCashEquivalentsChanges", subvalues.optDouble("cashAndCashEquivalentsChanges"), index, true);
                    setfinlistnumber(cashflowlist, "freeCashFlow", subvalues.optDouble("freeCashFlow"), index, true);
                    setfinlistnumber(cashflowlist, "totalCashFromFinancingActivities", subvalues.optDouble("totalCashFromFinancingActivities"), index, true);
                }
            }

            if(type.equals("yearly")){
                cashflowlist.get(0).setV4("\u261e Annual");
            } else {
                cashflowlist.get(0).setV4("\u261e Quarter");
            }

        } catch (JSONException e) {
        }
        return cashflowlist;
    }

    /**
     * Same pattern as parsecashflow, for the balance sheet.
     */
    private List<Keyitem> parsebalance(JSONObject object, String type){

        List<Keyitem> balancelist = new ArrayList<Keyitem>();
        try {
            balancelist.clear();
            balancelist.add(new Keyitem("BalanceSheet"));
            balancelist.add(new Keyitem("date"));
            balancelist.add(new Keyitem("cashAndShortTermInvestments"));
            balancelist.add(new Keyitem("cash"));
            balancelist.add(new Keyitem("shortTermInvestments"));
            balancelist.add(new Keyitem("netReceivables"));
            balancelist.add(new Keyitem("inventory"));
            balancelist.add(new Keyitem("otherCurrentAssets"));
            balancelist.add(new Keyitem("totalCurrentAssets"));
            balancelist.add(new Keyitem("nonCurrrentAssetsOther"));
            balancelist.add(new Keyitem("nonCurrentAssetsTotal"));
            balancelist.add(new Keyitem("propertyPlantAndEquipmentGross"));
            balancelist.add(new Keyitem("longTermInvestments"));
            balancelist.add(new Keyitem("otherAssets"));
            balancelist.add(new Keyitem("netTangibleAssets"));
            balancelist.add(new Keyitem("totalAssets"));
            balancelist.add(new Keyitem("shortTermDebt"));
            balancelist.add(new Keyitem("accountsPayable"));
            balancelist.add(new Keyitem("otherCurrentLiab"));
            balancelist.add(new Keyitem("totalCurrentLiabilities"));
            balancelist.add(new Keyitem("longTermDebtTotal"));
            balancelist.add(new Keyitem("shortLongTermDebtTotal"));
            balancelist.add(new Keyitem("netDebt"));
            balancelist.add(new Keyitem("nonCurrentLiabilitiesOther"));
            balancelist.add(new Keyitem("nonCurrentLiabilitiesTotal"));
            balancelist.add(new Keyitem("otherLiab"));
            balancelist.add(new Keyitem("totalLiab"));
            balancelist.add(new Keyitem("commonStockTotalEquity"));
            balancelist.add(new Keyitem("retainedEarningsTotalEquity"));
            balancelist.add(new Keyitem("accumulatedOtherComprehensiveIncome"));
            balancelist.add(new Keyitem("totalStockholderEquity"));
            balancelist.add(new Keyitem("netWorkingCapital"));
            balancelist.add(new Keyitem("netInvestedCapital"));
            balancelist.add(new Keyitem("commonStockSharesOutstanding"));
            balancelist.add(new Keyitem("liabilitiesAndStockholdersEquity"));

            Iterator<String> iter = object.keys();
            List<String> sortedList = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                sortedList.add(key);
            }
            Collections.sort(sortedList,Collections.<String>reverseOrder());
            if(sortedList.size()>3) {
                int index = 0;
                while (index < 4) {
                    String key = sortedList.get(index);
                    JSONObject subvalues = (JSONObject) object.get(key);
                    index += 1;
                    setfinliststring(balancelist, "date", subvalues.optString("date"), index);
                    setfinlistnumber(balancelist, "cashAndShortTermInvestments", subvalues.optDouble("cashAndShortTermInvestments"), index, true);
                    setfinlistnumber(balancelist, "cash", subvalues.optDouble("cash"), index, true);
                    setfinlistnumber(balancelist, "shortTermInvestments", subvalues.optDouble("shortTermInvestments"), index, true);
                    setfinlistnumber(balancelist, "netReceivables", subvalues.optDouble("netReceivables"), index, true);
                    setfinlistnumber(balancelist, "inventory", subvalues.optDouble("inventory"), index, true);
                    setfinlistnumber(balancelist, "otherCurrentAssets", subvalues.optDouble("otherCurrentAssets"), index, true);
                    setfinlistnumber(balancelist, "totalCurrentAssets", subvalues.optDouble("totalCurrentAssets"), index, true);
                    setfinlistnumber(balancelist, "nonCurrrentAssetsOther", subvalues.optDouble("nonCurrrentAssetsOther"), index, true);
                    setfinlistnumber(balancelist, "nonCurrentAssetsTotal", subvalues.optDouble("nonCurrentAssetsTotal"), index, true);
                    setfinlistnumber(balancelist, "propertyPlantAndEquipmentGross", subvalues.optDouble("propertyPlantAndEquipmentGross"), index, true);
                    setfinlistnumber(balancelist, "longTermInvestments", subvalues.optDouble("longTermInvestments"), index, true);
                    setfinlistnumber(balancelist, "otherAssets", subvalues.optDouble("otherAssets"), index, true);
                    setfinlistnumber(balancelist, "netTangibleAssets", subvalues.optDouble("netTangibleAssets"), index, true);
                    setfinlistnumber(balancelist, "totalAssets", subvalues.optDouble("totalAssets"), index, true);
                    setfinlistnumber(balancelist, "shortTermDebt", subvalues.optDouble("shortTermDebt"), index, true);
                    setfinlistnumber(balancelist, "accountsPayable", subvalues.optDouble("accountsPayable"), index, true);
                    setfinlistnumber(balancelist, "otherCurrentLiab", subvalues.optDouble("otherCurrentLiab"), index, true);
                    setfinlistnumber(balancelist, "totalCurrentLiabilities", subvalues.optDouble("totalCurrentLiabilities"), index, true);
                    setfinlistnumber(balancelist, "longTermDebtTotal", subvalues.optDouble("longTermDebtTotal"), index, true);
                    setfinlistnumber(balancelist, "shortLongTermDebtTotal", subvalues.optDouble("shortLongTermDebtTotal"), index, true);
                    setfinlistnumber(balancelist, "netDebt", subvalues.optDouble("netDebt"), index, true);
                    setfinlistnumber(balancelist, "nonCurrentLiabilitiesOther", subvalues.optDouble("nonCurrentLiabilitiesOther"), index, true);
                    setfinlistnumber(balancelist, "nonCurrentLiabilitiesTotal", subvalues.optDouble("nonCurrentLiabilitiesTotal"), index, true);
                    setfinlistnumber(balancelist, "otherLiab", subvalues.optDouble("otherLiab"), index, true);
                    setfinlistnumber(balancelist, "totalLiab", subvalues.optDouble("totalLiab"), index, true);
                    setfinlistnumber(balancelist, "commonStockTotalEquity", subvalues.optDouble("commonStockTotalEquity"), index, true);
                    setfinlistnumber(balancelist, "retainedEarningsTotalEquity", subvalues.optDouble("retainedEarningsTotalEquity"), index, true);
                    setfinlistnumber(balancelist, "accumulatedOtherComprehensiveIncome", subvalues.optDouble("accumulatedOtherComprehensiveIncome"), index, true);
                    setfinlistnumber(balancelist, "totalStockholderEquity", subvalues.optDouble("totalStockholderEquity"), index, true);
                    setfinlistnumber(balancelist, "netWorkingCapital", subvalues.optDouble("netWorkingCapital"), index, true);
                    setfinlistnumber(balancelist, "netInvestedCapital", subvalues.optDouble("netInvestedCapital"), index, true);
                    setfinlistnumber(balancelist, "commonStockSharesOutstanding", subvalues.optDouble("commonStockSharesOutstanding"), index, true);
                    setfinlistnumber(balancelist, "liabilitiesAndStockholdersEquity", subvalues.optDouble("liabilitiesAndStockholdersEquity"), index, true);
                }
            }

            if(type.equals("yearly")){
                balancelist.get(0).setV4("\u261e Annual");
            } else {
                balancelist.get(0).setV4("\u261e Quarter");
            }

        } catch (JSONException e) {
        }
        return balancelist;
    }

    /**
     * Same pattern as parsecashflow, for the income statement.
     */
    private List<Keyitem> parseincome(JSONObject object, String type){

        List<Keyitem> incomelist = new ArrayList<Keyitem>();
        try {
            incomelist.add(new Keyitem("IncomeStatement"));
            incomelist.add(new Keyitem("date"));
            incomelist.add(new Keyitem("totalRevenue"));
            incomelist.add(new Keyitem("costOfRevenue"));
            incomelist.add(new Keyitem("depreciationAndAmortization"));
            incomelist.add(new Keyitem("grossProfit"));
            incomelist.add(new Keyitem("totalOperatingExpenses"));
            incomelist.add(new Keyitem("researchDevelopment"));
            incomelist.add(new Keyitem("sellingGeneralAdministrative"));
            incomelist.add(new Keyitem("operatingIncome"));
            incomelist.add(new Keyitem("netInterestIncome"));
            incomelist.add(new Keyitem("interestIncome"));
            incomelist.add(new Keyitem("interestExpense"));
            incomelist.add(new Keyitem("totalOtherIncomeExpenseNet"));
            incomelist.add(new Keyitem("incomeBeforeTax"));
            incomelist.add(new Keyitem("taxProvision"));
            incomelist.add(new Keyitem("netIncomeApplicableToCommonShares"));
            incomelist.add(new Keyitem("netIncome"));
            incomelist.add(new Keyitem("otherOperatingExpenses"));
            incomelist.add(new Keyitem("ebit"));
            incomelist.add(new Keyitem("ebitda"));
            incomelist.add(new Keyitem("reconciledDepreciation"));
            incomelist.add(new Keyitem("netIncomeFromContinuingOps"));

            Iterator<String> iter = object.keys();
            List<String> sortedList = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                sortedList.add(key);
            }
            Collections.sort(sortedList,Collections.<String>reverseOrder());
            if(sortedList.size()>3) {
                int index = 0;
                while (index < 4) {
                    String key = sortedList.get(index);
                    JSONObject subvalues = (JSONObject) object.get(key);
                    index += 1;
                    setfinliststring(incomelist, "date", subvalues.optString("date"), index);
                    setfinlistnumber(incomelist, "totalRevenue", subvalues.optDouble("totalRevenue"), index, true);
                    setfinlistnumber(incomelist, "costOfRevenue", subvalues.optDouble("costOfRevenue"), index, true);
                    setfinlistnumber(incomelist, "depreciationAndAmortization", subvalues.optDouble("depreciationAndAmortization"), index, true);
                    setfinlistnumber(incomelist, "grossProfit", subvalues.optDouble("grossProfit"), index, true);
                    setfinlistnumber(incomelist, "totalOperatingExpenses", subvalues.optDouble("totalOperatingExpenses"), index, true);
                    setfinlistnumber(incomelist, "researchDevelopment", subvalues.optDouble("researchDevelopment"), index, true);
                    setfinlistnumber(incomelist, "sellingGeneralAdministrative", subvalues.optDouble("sellingGeneralAdministrative"), index, true);
                    setfinlistnumber(incomelist, "operatingIncome", subvalues.optDouble("operatingIncome"), index, true);
                    setfinlistnumber(incomelist, "netInterestIncome", subvalues.optDouble("netInterestIncome"), index, true);
                    setfinlistnumber(incomelist, "interestIncome", subvalues.optDouble("interestIncome"), index, true);
                    setfinlistnumber(incomelist, "interestExpense", subvalues.optDouble("interestExpense"), index, true);
                    setfinlistnumber(incomelist, "totalOtherIncomeExpenseNet", subvalues.optDouble("totalOtherIncomeExpenseNet"), index, true);
                    setfinlistnumber(incomelist, "incomeBeforeTax", subvalues.optDouble("incomeBeforeTax"), index, true);
                    setfinlistnumber(incomelist, "taxProvision", subvalues.optDouble("taxProvision"), index, true);
                    setfinlistnumber(incomelist, "netIncomeApplicableToCommonShares", subvalues.optDouble("netIncomeApplicableToCommonShares"), index, true);
                    setfinlistnumber(incomelist, "netIncome", subvalues.optDouble("netIncome"), index, true);
                    setfinlistnumber(incomelist, "otherOperatingExpenses", subvalues.optDouble("otherOperatingExpenses"), index, true);
                    setfinlistnumber(incomelist, "ebit", subvalues.optDouble("ebit"), index, true);
                    setfinlistnumber(incomelist, "ebitda", subvalues.optDouble("ebitda"), index, true);
                    setfinlistnumber(incomelist, "reconciledDepreciation", subvalues.optDouble("reconciledDepreciation"), index, true);
                    setfinlistnumber(incomelist, "netIncomeFromContinuingOps", subvalues.optDouble("netIncomeFromContinuingOps"), index, true);
                }
            }

            if(type.equals("yearly")){
                incomelist.get(0).setV4("\u261e Annual");
            } else {
                incomelist.get(0).setV4("\u261e Quarter");
            }

        } catch (JSONException e) {
        }
        return incomelist;
    }

    /**
     * Downloads daily bars from the URL in params[0] and stores them under the ticker id in
     * params[1]. Each bar needs a parseable date and a positive close and adjusted close. When the
     * two differ, close becomes the adjusted close and open, high and low are scaled by the same
     * ratio: close 200 and adjusted 100 give 0.5, turning open 198 into 99. Returns 1 only when at
     * least one bar was stored.
     */
    private class marketDataTask extends AsyncTask<String, Void, Integer>{

        @Override
        protected Integer doInBackground(String... params) {
            String jsonStr = null;

            HttpHandler httpsh = new HttpHandler();
            jsonStr = httpsh.makeServiceCall(params[0]);
            int securitymasterid = Integer.parseInt(params[1]);
            int result=0;

            if (jsonStr != null && jsonStr.length() > 0) {
                try {
                    ArrayList<MarketData> marketDatas = new ArrayList<MarketData>();
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i=0;i<jsonArray.length();i++) {
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        String curr_trade_date = jObj.optString("date");
                        if(!curr_trade_date.isEmpty() && PrivaBexApplication.parseDateFormat(curr_trade_date.trim())!=null) {
                            double cprice = jObj.optDouble("close");
                            double adjcprice = jObj.optDouble("adjusted_close");
                            if(cprice>0 && adjcprice>0){
                                double adjratio = adjcprice/cprice;
                                MarketData marketdata = new MarketData();
                                marketdata.setTradeDate(PrivaBexApplication.parseDateFormat(curr_trade_date.trim()));
                                if(adjratio != 1) {
                                    marketdata.setClosePrice((float) adjcprice);
                                    marketdata.setOpenPrice((float) (jObj.optDouble("open") * adjratio));
                                    marketdata.setHighPrice((float) (jObj.optDouble("high") * adjratio));
                                    marketdata.setLowPrice((float) (jObj.optDouble("low") * adjratio));
                                }
                                else {
                                    marketdata.setClosePrice((float) cprice);
                                    marketdata.setOpenPrice((float) jObj.optDouble("open"));
                                    marketdata.setHighPrice((float) jObj.optDouble("high"));
                                    marketdata.setLowPrice((float) jObj.optDouble("low"));
                                }
                                // optLong gives 0 when volume is missing.
                                marketdata.setVolume(jObj.optLong("volume"));
                                marketdata.setStocktickerid(securitymasterid);
                                marketDatas.add(marketdata);
                            }
                        }
                    }
                    if(marketDatas.size()>0) {
                        datasource.addMarketDataList(marketDatas);
                        result = 1;
                    }
                } catch (JSONException e) {}
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // New bars trigger a reload of the bundled page. If none were stored, or the WebView
            // is gone, the page is left alone.
            if(result>0 && webView!=null){
                setWebUrltitle();
            }
        }
    }


    /**
     * Fetches up to 20 news items for the stock. Each item needs a title, link and date. getString
     * throws when one is missing, which ends the loop and keeps the items read so far.
     */
    private class parseNewsData extends AsyncTask<Void, Void, List<RSSNewsItem>> {

        @Override
        protected List<RSSNewsItem> doInBackground(Void... params){
            List<RSSNewsItem> rssNewsItemList = new ArrayList<RSSNewsItem>();

            String geturl = null;

            if(PrivaBexApplication.analysisStock.contains(".")){
                geturl = "https://eodhistoricaldata.com/api/news?api_token=YOUR_API_TOKEN&s="+PrivaBexApplication.analysisStock + "&limit=20";
            }
            else{
                geturl = "https://eodhistoricaldata.com/api/news?api_token=YOUR_API_TOKEN&s="+PrivaBexApplication.analysisStock + "."+PrivaBexApplication.analysisExchange + "&limit=20";
            }

            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall(geturl);

            if (jsonStr != null && jsonStr.length() > 0) {
                try{
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for(int j=0;j<jsonArray.length();j++){
                        JSONObject fb = jsonArray.getJSONObject(j);
                        RSSNewsItem articalitem = new RSSNewsItem();
                        String title = fb.getString(PrivaBexApplication.TITLE);
                        String link = fb.getString("link");
                        String pubdate = fb.getString("date");
                        // A date longer than 20 characters keeps its first ten characters, then a
                        // space, then characters 10 to 18, and drops the rest.
                        if(pubdate!=null && pubdate.length()>20){
                            pubdate =pubdate.substring(0, 10)+" "+pubdate.substring(10, 19);
                        }
                        articalitem.settitle(title);
                        articalitem.setlink(link);
                        articalitem.setpubDate(pubdate);
                        rssNewsItemList.add(articalitem);
                    }
                }catch (JSONException e) {}

            }
            return rssNewsItemList;
        }

        @Override
        protected void onPostExecute(List<RSSNewsItem> rssNewsItemList) {
            // An empty list leaves the current list content in place.
            if(rssNewsItemList.size()>0) {
                drawRSSNews(rssNewsItemList);
            }
        }
    }


    /**
     * Shows news in the shared list and makes each row open its link in WebActivity. Exceptions
     * are swallowed, so a failure leaves the previous content.
     */
    protected void drawRSSNews(List<RSSNewsItem> newsitems ) {
        try {
            RSSNewsAdapter adapter = new RSSNewsAdapter(this, newsitems);
            mnewsListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            CommonUtil.setListViewHeightBasedOnChildren(mnewsListView);
            mnewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
                    final RSSNewsItem item = (RSSNewsItem) parent.getItemAtPosition(position);
                    if(item.getlink()!=null){
                        Intent intent = new Intent(StockActivity.this, WebActivity.class);
                        intent.putExtra("url", item.getlink());
                        intent.putExtra(PrivaBexApplication.TITLE,item.getsymbol());
                        startActivity(intent);
                    }
                }
            });
        }catch (Exception e) {}
    }

    /**
     * Shows the key-stat rows and removes any row tap handler left by the news or statement views.
     */
    protected void drawPairitems(){
        try {
            PairitemAdapter adapter = new PairitemAdapter(this, fundamentalist);
            mnewsListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            CommonUtil.setListViewHeightBasedOnChildren(mnewsListView);
            mnewsListView.setOnItemClickListener(null);
        }catch (Exception e) {}
    }

    /**
     * Shows the current statement table. param is the task code: 1 income, 2 balance, 3 cash flow,
     * 4 earnings. Only the header row reacts to a tap. It loads quarterly when the header says
     * Annual and yearly otherwise; for earnings it loads History when the header says Trend and
     * Trend otherwise.
     */
    protected void drawKeyitems(final int param){
        try {
            KeyitemAdapter adapter = new KeyitemAdapter(this, keyitemlist);
            mnewsListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            CommonUtil.setListViewHeightBasedOnChildren(mnewsListView);
            mnewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if(position==0) {
                        Keyitem item = (Keyitem) parent.getItemAtPosition(position);
                        if (item.getV4() != null) {
                            if(param==1){
                                if(item.getV4().contains("Annual"))
                                    parseincomestatement("quarterly");
                                else
                                    parseincomestatement("yearly");
                            }
                            else if(param==2) {
                                if(item.getV4().contains("Annual"))
                                    parsebalancesheet("quarterly");
                                else
                                    parsebalancesheet("yearly");
                            }
                            else if(param==3) {
                                if(item.getV4().contains("Annual"))
                                    parsecashflowtask("quarterly");
                                else
                                    parsecashflowtask("yearly");
                            }
                            else if(param==4) {
                                if(item.getV4().contains("Trend"))
                                    parseearningtask("History");
                                else
                                    parseearningtask("Trend");
                            }

                        }
                    }
                }
            });

        }catch (Exception e) {}
    }


    //--------------------for screen shot----------------------------------------------
    private void takeScreenshot() {
        // Saves a full-quality JPEG of the WebView in the DataMelon folder on external storage and
        // opens it in a viewer. The file name is Date.toString, so it contains spaces and colons.
        // Any error, including a null bitmap, is caught and only printed.
        Date now = new Date();
        try {
            PrivaBexApplication.checkdirectory("DataMelon");
            String mPath = Environment.getExternalStorageDirectory().toString() + "/DataMelon/" +now  + ".jpg";

            // create bitmap screen capture
            Bitmap bitmap = PrivaBexApplication.screenShot(webView);
            File imageFile = new File(mPath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            openScreenshot(imageFile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the file to a viewer through the FileProvider authority com.privabex.provider with a
     * read grant, since a plain file URI cannot be passed to another app.
     */
    private void  openScreenshot(File imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(this, "com.privabex.provider", imageFile);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }
    //--------------------for pdf file----------------------------------------------------

    public void createpdf(View view){

        // Builds the report, writes it to DataMelon/<symbol>.pdf and opens PdfRenderActivity. Page
        // 1 holds the title, quote table, page screenshot and description. The fundamentalist
        // rows, then the pdflist rows, follow at 35 rows per page. It stops without a file when
        // there is no stored quote or no key-stat rows.
        if(!PrivaBexApplication.checkpermission()) {
            PrivaBexApplication.messageOkDialog(StockActivity.this, getResources().getString(R.string.enablestorage));
            return;
        }

        PdfDocument document = new PdfDocument();

        Canvas canvas;
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create());
        canvas = page.getCanvas();

        String exchangecode = PrivaBexApplication.analysisExchange;
        if(PrivaBexApplication.analysisStock.contains(".")){
            exchangecode = PrivaBexApplication.analysisStock.substring(PrivaBexApplication.analysisStock.indexOf('.')+1);
        }
        StockQuotes stockquote = datasource.getStockQuotesBySymbolExchange(PrivaBexApplication.analysisStock, exchangecode);
        if(stockquote==null) {
            document.close();
            return;
        }

        // The document is closed on each early return.
        if(fundamentalist.size()<1) {
            document.close();
            return;
        }

        addTitle(canvas, stockquote);
        // The quote table starts at y 120 and, from here, returns 240: six rows at 120 to 220,
        // plus one offset.
        int aheight = addkeydata(canvas, defaultOffset*6, stockquote);
        int bheight = defaultOffset*6;
        if(webView!=null){
            // The screenshot is drawn at the right edge from y 60. bheight becomes where the image
            // ends plus a gap, or stays 120 without an image.
            Bitmap bm = PrivaBexApplication.screenShot(webView);
            if(bm!=null)
                bheight = addImage(canvas,defaultOffset*3, bm);
        }

        // Description placement depends on the two heights. An image ending before 240 puts
        // full-width text under the table. An image ending past 360 puts the text beside it from y
        // 240, at 0.8 width minus 20, which is 469 points. Otherwise full-width text starts under
        // the image.
        if(aheight>bheight){
            addBodyText(canvas, pageWidth, aheight, stockdesc);
        }
        else if(bheight>1.5*aheight){
            int pwidth = (int)(0.8*pageWidth-defaultOffset);
            addBodyText(canvas, pwidth, aheight, stockdesc);
        }
        else {
            addBodyText(canvas, pageWidth, bheight, stockdesc);
        }

        document.finishPage(page);

        // Rows per table page: (792 - 80) / 20 = 35.
        int tableDrawableBottom = calculateNumberOfElementsPerPage(pageHeight);
        int pageNumber = 1;

        // Each part of the Chunk is drawn as one page, numbered on from page 1, with key
        // statistics first and then the statement tables.
        Chunk pairitemsubs = new Chunk<Pairitem>(fundamentalist, tableDrawableBottom);
        for (int a = 0; a < pairitemsubs.size(); a++) {
            pageNumber++;
            PdfDocument.Page tpage = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
            Canvas tcanvas = tpage.getCanvas();
            drawTableContentInnerBordersAndText(tcanvas, pairitemsubs.get(a));
            document.finishPage(tpage);
        }

        Chunk keyitemsubs = new Chunk<Keyitem>(pdflist, tableDrawableBottom);
        for (int b = 0; b < keyitemsubs.size(); b++) {
            pageNumber++;
            PdfDocument.Page tpage = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
            Canvas tcanvas = tpage.getCanvas();
            drawTableContentInnerBordersAndText(tcanvas, keyitemsubs.get(b));
            document.finishPage(tpage);
        }

        PrivaBexApplication.checkdirectory("DataMelon");
        String filePath = Environment.getExternalStorageDirectory().toString() + "/DataMelon/" + PrivaBexApplication.analysisStock+".pdf";

        File file = null;
        FileOutputStream fileOutputStream = null;
        try {
            file = new File(filePath);
            // The false argument opens the file for overwrite, so an earlier report for the same
            // symbol is replaced.
            fileOutputStream = new FileOutputStream(file, false);
            document.writeTo(fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
            }
            document.close();
            return;
        }

        document.close();

        try{
            Intent intent = new Intent(this, PdfRenderActivity.class);
            intent.putExtra(PrivaBexApplication.SYMBOL, PrivaBexApplication.analysisStock);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Usable height after two offsets at the top and two at the bottom, divided by the row height:
     * 792 gives 35.
     */
    private int calculateNumberOfElementsPerPage(int pageHeight) {
        return (pageHeight - defaultOffset*4)/defaultOffset;
    }

    /**
     * Line one, at y 40, shows the name and symbol in bold 18. Line two, at y 80, shows price,
     * arrow, change percent and change: red for a negative percent, green otherwise. An update
     * stamp follows it in black, placed at the measured text width plus 40 from the left.
     */
    private void addTitle(final Canvas canvas,StockQuotes stockquote){
        String title = stockquote.getName()+" ("+stockquote.getSymbol()+")";

        Paint titlePaint = new Paint();

        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(18);

        int startY = defaultOffset*2;
        canvas.drawText(title, defaultOffset, startY, titlePaint);

        String  uplowsign = String.format("%.2f", stockquote.getChangepercent());

        if(stockquote.getChangepercent()<0){
            titlePaint.setColor(Color.parseColor("#FF0000"));
            uplowsign = "\u21e9 " + uplowsign;
        }
        else{
            titlePaint.setColor(Color.parseColor("#00AA00"));
            uplowsign = "\u21e7 " + uplowsign;

        }

        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        titlePaint.setTextSize(12);
        startY = defaultOffset*4;
        title = String.format("%.2f", stockquote.getLatestprice())+" "+uplowsign+"%("+String.format("%.2f", stockquote.getChange())+")";
        canvas.drawText(title, defaultOffset, startY, titlePaint);

        titlePaint.setColor(Color.BLACK);
        int startX = defaultOffset*2 + (int)titlePaint.measureText(title);

        title = "Updated "+PrivaBexApplication.getDateFormat(new Date() ,"yyyy-MM-dd HH:mm")+" by DataMelon";
        canvas.drawText(title, startX, defaultOffset*4, titlePaint);
    }

    private int addImage(final Canvas canvas,int paintYStart, Bitmap bitmap) {

        // Scales the bitmap to fit 20% of the page width and 80% of the page height, keeping its
        // aspect ratio, and right-aligns it 20 from the edge. A 1080 by 2400 bitmap gives zoom
        // min(0.113, 0.264), is drawn 122 by 272 at x 470, and the method returns 60 + 272 + 20 =
        // 352.
        double wzoom = 0.2*pageWidth/bitmap.getWidth();
        double hzoom = 0.8*pageHeight/bitmap.getHeight();
        double zoom = Math.min(wzoom, hzoom);

        int paintWidth = (int) (bitmap.getWidth() * zoom);
        int paintStartX = pageWidth - paintWidth - defaultOffset;

        int paintHeight = (int) (bitmap.getHeight() * zoom);
        Rect rect = new Rect(
                paintStartX,
                paintYStart,
                pageWidth - defaultOffset,
                paintYStart + paintHeight
        );
        canvas.drawBitmap(bitmap, null, rect, null);
        return paintYStart + paintHeight+defaultOffset;
    }

    /**
     * Draws a six-row, four-column table, with labels in columns 1 and 3 and values in columns 2
     * and 4. Column width is (0.8*612 - 40) / 4 = 112, giving x positions 20, 132, 244 and 356.
     * Rows are 20 apart from paintYStart, and the return is one row below the last.
     */
    private int addkeydata(final Canvas canvas,int paintYStart, StockQuotes stockquote){
        int width = 0;
        Paint titlePaint = new Paint();
        titlePaint.setTextSize(12);

        int startY = paintYStart;
        width = (int)((0.8*pageWidth-defaultOffset*2)/4);

        //Row 1
        canvas.drawText("Prev Close", defaultOffset, startY, titlePaint);
        canvas.drawText(String.format("%.2f", stockquote.getClose()), defaultOffset+width, startY, titlePaint);

        canvas.drawText("Open", defaultOffset+2*width, startY, titlePaint);
        canvas.drawText(String.format("%.2f", stockquote.getOpen()), defaultOffset+3*width, startY, titlePaint);

        //Row 2
        startY += defaultOffset;
        canvas.drawText("High", defaultOffset, startY, titlePaint);
        canvas.drawText(String.format("%.2f", stockquote.getHigh()), defaultOffset+width, startY, titlePaint);

        canvas.drawText("Low", defaultOffset+2*width, startY, titlePaint);
        canvas.drawText(String.format("%.2f", stockquote.getLow()), defaultOffset+3*width, startY, titlePaint);

        //Row 3
        startY += defaultOffset;
        canvas.drawText("52wk High", defaultOffset, startY, titlePaint);
        canvas.drawText(String.format("%.2f", stockquote.getWeek52High()), defaultOffset+width, startY, titlePaint);

        canvas.drawText("52wk Low", defaultOffset+2*width, startY, titlePaint);
        canvas.drawText(String.format("%.2f", stockquote.getWeek52Low()), defaultOffset+3*width, startY, titlePaint);

        //Row 4
        startY += defaultOffset;
        canvas.drawText("Market Cap", defaultOffset, startY, titlePaint);
        // A zero or non-positive figure leaves its value cell empty rather than showing N/A.
        if(stockquote.getMarketCap()>0)
            canvas.drawText(CommonUtil.abbreviated(stockquote.getMarketCap()), defaultOffset+width, startY, titlePaint);

        canvas.drawText("PE Ratio", defaultOffset+2*width, startY, titlePaint);
        if(stockquote.getPERatio()!=0)
            canvas.drawText(String.format("%.2f",stockquote.getPERatio()), defaultOffset+3*width, startY, titlePaint);

        //Row 5
        startY += defaultOffset;
        canvas.drawText("Volume", defaultOffset, startY, titlePaint);
        if(stockquote.getLatestvolume()>0)
            canvas.drawText(CommonUtil.abbreviated(stockquote.getLatestvolume()), defaultOffset+width, startY, titlePaint);

        canvas.drawText("Beta", defaultOffset+2*width, startY, titlePaint);
        if(stockquote.getBidprice()!=0)
            canvas.drawText(String.format("%.2f", stockquote.getBidprice()), defaultOffset+3*width, startY, titlePaint);

        //Row 6
        String assize="";
        // The dividend cell joins the per-share amount and the yield: 0.88 and 0.0123 give 0.88 &
        // 1.23%.
        if(stockquote.getAskprice()>0){
            assize += String.format("%.2f", stockquote.getAskprice())+ " & ";
        }
        if(stockquote.getAsksize()>0){
            assize += String.format("%.2f", stockquote.getAsksize()*100)+"%";
        }
        startY += defaultOffset;
        canvas.drawText("Dividend", defaultOffset, startY, titlePaint);
        canvas.drawText(assize, defaultOffset+width, startY, titlePaint);
        canvas.drawText("Sector", defaultOffset+2*width, startY, titlePaint);
        if(stockquote.getSector()!=null)
            canvas.drawText(stockquote.getSector(), defaultOffset+3*width, startY, titlePaint);

        return startY + defaultOffset;
    }

    /**
     * Wraps the description to myPageWidth minus 40 with StaticLayout and draws it from x 20 at
     * paintYStart. save and restore keep the translation from shifting anything drawn later on the
     * canvas.
     */
    private void addBodyText(final Canvas canvas, int myPageWidth, int paintYStart, String stockdesc) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12);
        // A stock whose fundamentals have no description draws no text.
        String bodyText = stockdesc == null ? "" : stockdesc;

        StaticLayout textLayout = new StaticLayout(bodyText,textPaint,myPageWidth-defaultOffset*2,Layout.Alignment.ALIGN_NORMAL,1,0, false);
        canvas.save();
        canvas.translate(defaultOffset, paintYStart);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws one page of rows 20 apart, starting at y 40, as text only. Keyitem rows split 572
     * points into sixths of 95: key at x 20, values at 210, 305, 400 and 495, each cut to fit 190.
     * Pairitem rows use halves of 286: key at 20, value at 306, each cut to fit 286.
     */
    private void drawTableContentInnerBordersAndText(final Canvas canvas,final List<Object> items) {
        Paint lineAndTextPaint = new Paint();
        lineAndTextPaint.setTextSize(12);
        for(int i=0;i<items.size();i++) {
            int y = i*defaultOffset + defaultOffset*2;
            Object oitem = items.get(i);
            if(oitem instanceof Keyitem) {
                Keyitem keyitem = (Keyitem) oitem;
                String columnInnerInfoString = "";
                int columnWidth = (pageWidth-defaultOffset*2)/6;
                int columnStartX = defaultOffset;
                for (int k = 0; k < 5; k++) {
                    columnStartX = defaultOffset + (k+1)*columnWidth;
                    switch (k) {
                        case 0:
                            columnInnerInfoString = keyitem.getKey();
                            columnStartX = defaultOffset;
                            break;
                        case 1:
                            columnInnerInfoString = keyitem.getV1();
                            break;
                        case 2:
                            columnInnerInfoString = keyitem.getV2();
                            break;
                        case 3:
                            columnInnerInfoString = keyitem.getV3();
                            break;
                        case 4:
                            columnInnerInfoString = keyitem.getV4();
                            break;
                    }

                    if(columnInnerInfoString!=null){
                        // breakText counts how many characters fit the width, and longer text is
                        // cut at that count.
                        int truncatedstrlength = lineAndTextPaint.breakText(columnInnerInfoString, true, 2*columnWidth, null);
                        if(columnInnerInfoString.length()>truncatedstrlength) {
                            canvas.drawText(columnInnerInfoString.substring(0,truncatedstrlength), columnStartX, y, lineAndTextPaint);
                        }
                        else {
                            canvas.drawText(columnInnerInfoString, columnStartX, y, lineAndTextPaint);
                        }
                    }
                }
            }
            else if(oitem instanceof Pairitem){
                Pairitem pairitem = (Pairitem) oitem;
                String columnInnerInfoString = "";
                int columnWidth = (pageWidth-defaultOffset*2)/2;
                int columnStartX = defaultOffset;
                for (int k = 0; k < 2; k++) {
                    columnStartX = defaultOffset + k*columnWidth;
                    switch (k) {
                        case 0:
                            columnInnerInfoString = pairitem.key;
                            break;
                        case 1:
                            columnInnerInfoString = pairitem.value;
                            break;
                    }

                    if(columnInnerInfoString!=null){
                        int truncatedstrlength = lineAndTextPaint.breakText(columnInnerInfoString, true, columnWidth, null);
                        if(columnInnerInfoString.length()>truncatedstrlength) {
                            canvas.drawText(columnInnerInfoString.substring(0,truncatedstrlength), columnStartX, y, lineAndTextPaint);
                        }
                        else {
                            canvas.drawText(columnInnerInfoString, columnStartX, y, lineAndTextPaint);
                        }
                    }
                }
            }
        }

    }
}
