/*
 * Lets the user pick a stock through the search box, downloads that stock's fundamentals from the
 * external fundamentals API in the background, stores them locally and shows them in a list of
 * sector key statistics. The start button opens the detailed evaluation screen for the stock last
 * loaded. Sector key statistics come from the app server at most once per calendar day; the last
 * load date is kept under "UpdateKeyStat" in shared preferences, and a stored token is needed.
 * currentsk is set only after a download is stored successfully, and both the start button and the
 * refresh action read it. searchView is assigned in onCreateOptionsMenu and written to by
 * handleIntent.
 */
package com.privabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.privabex.adapter.KeyStatAdapter;
import com.privabex.adapter.StockUpdateAdapter;
import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.SignUpActivity;
import com.privabex.domain.EodKeyStats;
import com.privabex.domain.KeyStats;
import com.privabex.util.CommonUtil;
import com.privabex.util.HttpHandler;
import com.privabex.util.NetworkUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * Implements the adapter's row-button callback so that a button press inside a row redraws the
 * whole list.
 */
public class EvaluationActivity extends Activity implements StockUpdateAdapter.StockUpdateAdapterListener{
 
	/**
	 * Null until onCreateOptionsMenu runs; handleIntent writes the chosen ticker into it.
	 */
	SearchView searchView;
	ListView listView;
	TextView instruction,textView;
	Button buttonEval;
	/**
	 * Opened for writing in onCreate and shared by both background tasks, which insert key
	 * statistics and fundamentals through it.
	 */
	private PrivaBexDatabaseSource datasource;
	private KeyStatAdapter listAdapter;
	/**
	 * Null until a fundamentals download has been inserted with a positive result; the start
	 * button refuses to continue while it is null.
	 */
	private EodKeyStats currentsk=null;

    /**
     * Holds the encrypted token and username entries, the "UpdateKeyStat" date and the preset
     * value for each key statistic.
     */
    private SharedPreferences sharedpreference;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which routes it to
        // onBackPressed.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        datasource = new PrivaBexDatabaseSource(this);
        datasource.openWrite();
    	sharedpreference = getSharedPreferences("PrivaBexPrefs",Context.MODE_PRIVATE);
        
        buttonEval=(Button)findViewById(R.id.starteval);
        buttonEval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// With no connection the click does nothing and shows no message.
				if(NetworkUtils.isInternetAvailable()){
				if(currentsk==null){
					String str=getResources().getString(R.string.nostockselect);
					PrivaBexApplication.messageOkDialog(EvaluationActivity.this, str);
				}else{
			    	Intent iProductInfo = new Intent(EvaluationActivity.this, EvalActivity.class);
			    	// The evaluation screen gets only the ticker symbol, under the TITLE extra.
			    	iProductInfo.putExtra(PrivaBexApplication.TITLE, currentsk.getSymbol());
			        startActivity(iProductInfo);
				}}
				
			}
		});
        
        instruction=(TextView)findViewById(R.id.instruction);

		// Justified text needs API level 26, so older devices keep the default alignment.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			instruction.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
		}
		instruction.setBackgroundColor(Color.TRANSPARENT);
		// The instructions start hidden and are shown only after the header is tapped.
		instruction.setVisibility(View.GONE);
		textView=(TextView)findViewById(R.id.textInstruction);
		// tapping the instruction header toggles the instruction text
		textView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		        // Only the press itself toggles visibility. Returning true for every event means
		        // the later move and up events are consumed without toggling again.
		        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		        	if(instruction.getVisibility()==View.VISIBLE){
		        		instruction.setVisibility(View.GONE);
		        	}else if(instruction.getVisibility()==View.GONE){
		        		instruction.setVisibility(View.VISIBLE);
		        	}
		        }
		        return true;
		    }
		});
		
		listAdapter = new KeyStatAdapter(this);
    	listView=(ListView)findViewById(R.id.statslist);
        listView.setAdapter(listAdapter);
        
        //update key stats once a day
        String updateDay= PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
        // A missing key, or a stored date string that differs from today's "yyyy-MM-dd" string,
        // triggers a reload. If both match, the server is not called again that day.
        boolean sharedPredefined=sharedpreference.contains("UpdateKeyStat");
        if(sharedPredefined){
            if(!sharedpreference.getString("UpdateKeyStat", "UpdateKeyStat").equals(updateDay)){
            	uploadKeyStats();
            }
        }else{
        	uploadKeyStats();
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }


	@Override
    protected void onResume() {
        super.onResume();
		resetlistview();
	}
	@Override
	public void onBackPressed() {
        // Finishes this screen, then brings Main forward with CLEAR_TOP so activities stacked
        // above it are closed, and asks it to show the "portfolio" tab.
        finish();
    	Intent mainView = new Intent(this, com.privabex.Main.class);
    	mainView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	mainView.putExtra("tab", "portfolio");
    	startActivity(mainView);
	}

    /**
     * Resolves a ticker from one of two intent types. A suggestion tap (ACTION_VIEW) carries a
     * content URI that is queried directly. A typed search (ACTION_SEARCH) queries
     * StocktickerProvider with the query text as the only selection argument. In both cases the
     * ticker is SUGGEST_COLUMN_TEXT_1 of the first row, and any exception leaves it null, so
     * nothing happens.
     */
    private void handleIntent(Intent intent) {
        String selectedStockCode=null;
    	if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
    		Cursor cursor = null;
    		try {
				cursor = getContentResolver().query(data, null, null, null,null);
    			// A null cursor for a suggestion URI closes the screen instead of showing an empty
    			// selection.
    			if (cursor == null) finish();
    			else {
    				if (cursor != null && cursor.moveToFirst()) {
						selectedStockCode = cursor.getString(cursor
								.getColumnIndexOrThrow( SearchManager.SUGGEST_COLUMN_TEXT_1));
    					cursor.close();
    				}
    			}
    		} catch (Exception e) {
    		} finally {
    			if (cursor != null)
    				cursor.close();
    		}         	
        }else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	Cursor ccursor = null;
        	String query = intent.getStringExtra(SearchManager.QUERY);
        	try {
				ccursor = getContentResolver().query(StocktickerProvider.CONTENT_URI, null, null, new String[] {query}, null);
        		if (ccursor != null && ccursor.moveToFirst()) {
					selectedStockCode = ccursor.getString(ccursor
    						.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
        			ccursor.close();
        		} 
        	} catch (Exception e) {
        	} finally {
        		if (ccursor != null)
        			ccursor.close();
        	}
        }
        
        // searchView must already exist here, which holds once the options menu has been created.
        if(selectedStockCode!=null){
    		searchView.setQuery(selectedStockCode, false);
    		searchView.clearFocus();
    		
    		// The check is a substring test on the exchange suffix. For example, "ABC.TSE"
    		// matches, so the search box is cleared and a notice is shown instead of a download.
    		if(selectedStockCode.contains(".TSE")){
    			searchView.setQuery("", false);
    			String str="Stock evaluation function is not available for tickers trading on Tokyo Stock Exchange (TSE).";
    			PrivaBexApplication.messageOkDialog(EvaluationActivity.this, str);
    		}
    		else if(selectedStockCode.contains(".BSE")){
    			searchView.setQuery("", false);
    			String str="Stock evaluation function is not available for tickers trading on Bombay Stock Exchange (BSE).";
    			PrivaBexApplication.messageOkDialog(EvaluationActivity.this, str);
    		}
    		else if(selectedStockCode.contains(".HK")){
    			searchView.setQuery("", false);
        		String str="Stock evaluation function is not available for tickers trading on Hong Kong Exchange (HK).";
        		PrivaBexApplication.messageOkDialog(EvaluationActivity.this, str);
    		}else{
	    		// Tickers on other exchanges start the fundamentals download only when a
	    		// connection is available; otherwise the selection is silently dropped.
	    		if(NetworkUtils.isInternetAvailable()){
					new downloadfundmentalTask().execute(selectedStockCode);
	    		}
    		}
        }
        
    }

	/**
	 * Asks the adapter to redraw. The rows come from the adapter's own data source, so nothing is
	 * reloaded here.
	 */
	protected void resetlistview() {
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
 
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        // Links the action-bar search box to this activity's searchable configuration, so
        // submitted queries and picked suggestions come back as intents to onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
				onBackPressed();
	            return true;
	            
		// Refresh resets every key-statistic preset, downloads the current stock's fundamentals
		// again, and reloads sector statistics whatever date is stored.
		case R.id.menuRefresh:
            updatereset();
            if(currentsk!=null){
 				new downloadfundmentalTask().execute(currentsk.getSymbol());
            }
       		uploadKeyStats();
			return true;
		
		case R.id.search:
			onSearchRequested();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCustomRowButtonClick() {
		resetlistview();
	}
	
	/**
	 * Writes the default preset for each name in keystats_array, then redraws the list so rows
	 * pick up the reset values.
	 */
	public void updatereset(){
		for(String keystat:PrivaBexApplication.keystats_array){
			presetfieldkey(keystat);
		}
        resetlistview();
	}
	/**
	 * The branches store "0" for the four named ratios, "-1" for the two short-interest keys, and
	 * "1" for every other key. commit writes the change synchronously before returning.
	 */
	public void presetfieldkey(String key){
		SharedPreferences.Editor editor = sharedpreference.edit();
		if(key=="Beta"||key=="PriceBookMRQ"||key=="EarningsShare"||key=="RevenuePerShareTTM"){
			editor.putString(key, "0");
		}else if(key=="ShortRatio"||key=="ShortPercent"){
			editor.putString(key, "-1");
		}else{
			editor.putString(key, "1");
		}
		editor.commit();
	}
	/**
	 * Chooses among three paths by what is stored under the encrypted key names. A token starts
	 * the background download. A username without a token opens the login screen. Neither shows
	 * the create-account dialog.
	 */
	private void uploadKeyStats() {
		if(sharedpreference.contains(PrivaBexApplication.encrypt("token"))){
    		new getKeyStatsTask().execute();
    		return;
		}else if(sharedpreference.contains(PrivaBexApplication.encrypt("username"))){
            Intent mainView = new Intent(this, LoginActivity.class);
            startActivity(mainView);
            return;
		}else{
    		messageAlertDialog("Unauthorized_MSG");
    		return;
		}
	}
	/**
	 * Runs on the background thread. It POSTs to the key-statistics endpoint with the token in the
	 * X-Auth-Token header, parses the body as a JSON array and inserts one KeyStats row per
	 * element. It returns the status's string form, which onPostExecute compares with "200". It
	 * returns null for a successful non-200 status, and one of three fixed strings for exceptions.
	 */
	public String getKeyStats(String authtoken) {
		try {
		    HttpHeaders requestHeaders = new HttpHeaders();
		    requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		    requestHeaders.set("X-Auth-Token", authtoken);
		    
		    HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
		    ResponseEntity<String> response = PrivaBexApplication.restTemplate.exchange("https://api.appserver.example/api/keystats/getallstats", HttpMethod.POST, requestEntity, String.class);
			HttpStatus status=response.getStatusCode();
			if(status==HttpStatus.OK){

				String statusCode=status.toString();
			
				if(response.getBody() != null){
						try {
							JSONArray jsonarrAy = new JSONArray(response.getBody());
							for(int i=0; i<jsonarrAy.length(); i++)
							{
								JSONObject jObject = jsonarrAy.getJSONObject(i);
								KeyStats rowKeyStats = new KeyStats();
								rowKeyStats.setKeyfield(jObject.getString("keyfield"));
								rowKeyStats.setSector(jObject.getString("sector"));
								// The numbers arrive as JSON strings and are parsed here. A bad
								// value ends the loop and keeps rows already inserted, and the
								// method still reports the OK status.
								rowKeyStats.setStockcount(Integer.parseInt(jObject.getString("stockcount")));
								rowKeyStats.setStddeviation(Double.parseDouble(jObject.getString("stddeviation")));
								rowKeyStats.setStdmean(Double.parseDouble(jObject.getString("stdmean")));
								datasource.insertKeyStats(rowKeyStats);
							}					
						}catch (Exception e) {
						}
				}
				return statusCode;
			}
			
		}catch (HttpStatusCodeException e1) {
			// This exact string is matched in onPostExecute to show the invalid-credentials
			// dialog; the two connection-failure strings below are not shown to the user.
			return "HttpStatusCodeException";
		}catch (RestClientException e2) {
			return "Unable to connect to server. Please try again later.";
		}catch (Exception e) {
			return "Connect failed. Please try again later.";
		}
		return null;
	}
	
	
	public class getKeyStatsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
	    	
 			// The token is stored encrypted under an encrypted key name and must be decrypted
 			// before it is sent as the header value.
 			String authstr=sharedpreference.getString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("default"));
 			authstr=PrivaBexApplication.decrypt(authstr);
			String webResponse=getKeyStats(authstr);
			return webResponse;
		}

		@Override
		protected void onPostExecute(String webResponse) {
			SharedPreferences.Editor editor = sharedpreference.edit();
			// Today's date is recorded whatever the outcome, so a failed load is not retried
			// automatically until the next day; the refresh action still forces one.
			editor.putString("UpdateKeyStat", PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd"));
			editor.commit();
			
       		resetlistview();
			
			if(webResponse != null){
				if(webResponse.equals("HttpStatusCodeException")){
					messageAlertDialog("HttpStatusCodeException");
				}else if(webResponse.equals("200")){
		            CommonUtil.showToast(getString(R.string.success));
				}
			}
			
		}
	}
	/**
	 * The argument is a code, not display text. "Unauthorized_MSG" leads to sign-up and
	 * "HttpStatusCodeException" leads to login. Any other code gives a dialog with no message
	 * whose OK button does nothing.
	 */
	private void messageAlertDialog(final String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(message.contains("Unauthorized_MSG")){
			builder.setMessage(getString(R.string.needcreateaccount));
		}else if(message.contains("HttpStatusCodeException")){
			builder.setMessage("Unauthorized User. Please verify your username and password.");
		}
		builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		     		// Choosing "Later" records today as the update date, which stops onCreate from
		     		// prompting again until tomorrow.
		     		SharedPreferences.Editor editor = sharedpreference.edit();
		    		editor.putString("UpdateKeyStat", PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd"));
		    		editor.commit();
		        	dialog.dismiss();	
		        	return;
		         }
		      });
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
        		if(message.contains("Unauthorized_MSG")){
                    Intent mainView = new Intent(EvaluationActivity.this, SignUpActivity.class);
                    startActivity(mainView);
        		}else if(message.contains("HttpStatusCodeException")){
                    Intent mainView = new Intent(EvaluationActivity.this, LoginActivity.class);
                    startActivity(mainView);
        		}
	         }
	      });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Downloads one ticker's fundamentals and fills an EodKeyStats from the General, Highlights,
	 * Valuation and Technicals sections. On success it inserts the result and makes it the current
	 * stock.
	 */
	private class downloadfundmentalTask extends AsyncTask<String, Void, EodKeyStats> {

		@Override
		protected EodKeyStats doInBackground(String... params) {

			// A ticker without a dot gets the configured analysis exchange appended. For example,
			// "ABC" with analysisExchange "US" requests "ABC.US". A ticker such as "ABC.TO" is
			// used unchanged.
			String url="https://eodhistoricaldata.com/api/fundamentals/"+params[0] + "."+PrivaBexApplication.analysisExchange+"?api_token=YOUR_EOD_API_TOKEN";
			if(params[0].contains(".")){
				url="https://eodhistoricaldata.com/api/fundamentals/"+params[0]+"?api_token=YOUR_EOD_API_TOKEN";
			}
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url);
            // Null is returned for an empty or missing response, for a body that is not a JSON
            // object, or when "General" is absent. The opt* getters used below do not throw, so
            // the JSONException can only come from the constructor.
            EodKeyStats rowKeyStats =null;
            if (jsonStr != null && jsonStr.length()>0) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    rowKeyStats = new EodKeyStats();
                    rowKeyStats.setSymbol(params[0]);

                    JSONObject general = jsonObj.optJSONObject("General");
                    if (general == null) return null;
                    String name = general.optString("Name");
                    if (!name.isEmpty()){
                        rowKeyStats.setCompanyName(name);
                    }
                    String sector = general.optString("Sector");
                    if (!sector.isEmpty()){
                        rowKeyStats.setSector(sector);
                    }

                    JSONObject highlights = jsonObj.optJSONObject("Highlights");
                    if (highlights != null) {
                        // optDouble yields NaN when a key is missing or not numeric. Each field is
                        // set only when a number is present and otherwise keeps the EodKeyStats
                        // default.
                        Double PERatio = highlights.optDouble("PERatio");
                        if(!PERatio.isNaN()){
                            rowKeyStats.setPERatio(PERatio);
                        }
                        Double PEGRatio = highlights.optDouble("PEGRatio");
                        if(!PEGRatio.isNaN()){
                            rowKeyStats.setPEGRatio(PEGRatio);
                        }
                        Double DividendYield = highlights.optDouble("DividendYield");
                        if(!DividendYield.isNaN()){
                            rowKeyStats.setDividendYield(DividendYield);
                        }
                        Double EarningsShare = highlights.optDouble("EarningsShare");
                        if(!EarningsShare.isNaN()){
                            rowKeyStats.setEarningsShare(EarningsShare);
                        }
                        Double EPSEstimateCurrentYear = highlights.optDouble("EPSEstimateCurrentYear");
                        if(!EPSEstimateCurrentYear.isNaN()){
                            rowKeyStats.setEPSEstimateCurrentYear(EPSEstimateCurrentYear);
                        }
                        Double EPSEstimateNextYear = highlights.optDouble("EPSEstimateNextYear");
                        if(!EPSEstimateNextYear.isNaN()){
                            rowKeyStats.setEPSEstimateNextYear(EPSEstimateNextYear);
                        }
                        Double ProfitMargin = highlights.optDouble("ProfitMargin");
                        if(!ProfitMargin.isNaN()){
                            rowKeyStats.setProfitMargin(ProfitMargin);
                        }
                        Double OperatingMarginTTM = highlights.optDouble("OperatingMarginTTM");
                        if(!OperatingMarginTTM.isNaN()){
                            rowKeyStats.setOperatingMarginTTM(OperatingMarginTTM);
                        }
                        Double ReturnOnAssetsTTM = highlights.optDouble("ReturnOnAssetsTTM");
                        if(!ReturnOnAssetsTTM.isNaN()){
                            rowKeyStats.setReturnOnAssetsTTM(ReturnOnAssetsTTM);
                        }
                        Double ReturnOnEquityTTM = highlights.optDouble("ReturnOnEquityTTM");
                        if(!ReturnOnEquityTTM.isNaN()){
                            rowKeyStats.setReturnOnEquityTTM(ReturnOnEquityTTM);
                        }
                        Double RevenuePerShareTTM = highlights.optDouble("RevenuePerShareTTM");
                        if(!RevenuePerShareTTM.isNaN()){
                            rowKeyStats.setRevenuePerShareTTM(RevenuePerShareTTM);
                        }
                        Double QuarterlyRevenueGrowthYOY = highlights.optDouble("QuarterlyRevenueGrowthYOY");
                        if(!QuarterlyRevenueGrowthYOY.isNaN()){
                            rowKeyStats.setQuarterlyRevenueGrowthYOY(QuarterlyRevenueGrowthYOY);
                        }
                        Double QuarterlyEarningsGrowthYOY = highlights.optDouble("QuarterlyEarningsGrowthYOY");
                        if(!QuarterlyEarningsGrowthYOY.isNaN()){
                            rowKeyStats.setQuarterlyEarningsGrowthYOY(QuarterlyEarningsGrowthYOY);
                        }
                    }

                    JSONObject valuation = jsonObj.optJSONObject("Valuation");
                    if (valuation != null) {
                        Double ForwardPE = valuation.optDouble("ForwardPE");
                        if(!ForwardPE.isNaN()){
                            rowKeyStats.setForwardPE(ForwardPE);
                        }
                        Double PriceBookMRQ = valuation.optDouble("PriceBookMRQ");
                        if(!PriceBookMRQ.isNaN()){
                            rowKeyStats.setPriceBookMRQ(PriceBookMRQ);
                        }
                        Double EnterpriseValueRevenue = valuation.optDouble("EnterpriseValueRevenue");
                        if(!EnterpriseValueRevenue.isNaN()){
                            rowKeyStats.setEnterpriseValueRevenue(EnterpriseValueRevenue);
                        }
                        Double EnterpriseValueEbitda = valuation.optDouble("EnterpriseValueEbitda");
                        if(!EnterpriseValueEbitda.isNaN()){
                            rowKeyStats.setEnterpriseValueEbitda(EnterpriseValueEbitda);
                        }
                    }

                    JSONObject technicals = jsonObj.optJSONObject("Technicals");
                    if (technicals != null) {
                        Double Beta = technicals.optDouble("Beta");
                        if(!Beta.isNaN()){
                            rowKeyStats.setBeta(Beta);
                        }
                        Double ShortRatio = technicals.optDouble("ShortRatio");
                        if(!ShortRatio.isNaN()){
                            rowKeyStats.setShortRatio(ShortRatio);
                        }
                        Double ShortPercent = technicals.optDouble("ShortPercent");
                        if(!ShortPercent.isNaN()){
                            rowKeyStats.setShortPercent(ShortPercent);
                        }
                    }
                } catch (JSONException e) {
                }
            }
			return rowKeyStats;
		}

		@Override
		protected void onPostExecute(EodKeyStats rowKeyStats) {
			if(rowKeyStats!=null){
				// The selection changes only when the local insert reports a positive result;
				// otherwise the previously loaded stock stays current.
				if(datasource.insertEodKeyStats(rowKeyStats)>0){
					currentsk = rowKeyStats;
					// The adapter gets the new stock so its rows can compare it with the sector
					// statistics.
					listAdapter.setcurrentsk(currentsk);
					resetlistview();
				}
			}
		}
	}
}
