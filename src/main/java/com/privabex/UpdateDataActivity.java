/*
 * Shows the user's stored stock tickers, lets the user add one through the search interface, and
 * refreshes their prices. onCreate opens the database, fills the list from it and, when online,
 * starts two background tasks per ticker: one fetches end-of-day history from the last stored
 * trade date, the other fetches a real-time quote. Each task writes to the database on its worker
 * thread and reloads the list in onPostExecute when it stored something. Search intents resolve to
 * a symbol and name through a content provider, and the stock is added only if it is new and fewer
 * than 50 are stored, after which StockActivity opens. At most once per calendar day, tracked in
 * shared preferences, the activity asks the server for the ticker-list version and downloads the
 * ticker file when that version is higher than the one saved in a local version file.
 */
package com.privabex;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.privabex.adapter.StockUpdateAdapter;
import com.privabex.domain.MarketData;
import com.privabex.domain.StockQuotes;
import com.privabex.domain.StockTicker;
import com.privabex.util.HttpHandler;
import com.privabex.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class UpdateDataActivity extends Activity implements StockUpdateAdapter.StockUpdateAdapterListener {

    /**
     * Opened for writing in onCreate and shared by the UI thread and every background task below.
     */
    private PrivaBexDatabaseSource datasource;
	private StockUpdateAdapter listAdapter;
	/**
	 * Holds "UpdateTicker", the yyyy-MM-dd date on which the last ticker version check was
	 * started.
	 */
	private SharedPreferences sharedpreference;

	ListView listView;
	/**
	 * Assigned only in onCreateOptionsMenu, so it stays null until the options menu has been
	 * created.
	 */
	SearchView searchView;
	WebView mWebView;
	TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_data);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		//Restore preferences
		sharedpreference = getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);

		datasource = new PrivaBexDatabaseSource(this);
		// Must be open before the count and list reads further down in onCreate.
		datasource.openWrite();

		mWebView = (WebView) findViewById(R.id.webviewInstruction);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultFontSize(14);
		String summary = "<html><body><p align=\"justify\" >" + getString(R.string.search_instructions) + "</p> </body></html>";
		mWebView.loadData(summary, "text/html", null);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// The instructions start hidden and are shown or hidden only by the touch listener below.
		mWebView.setVisibility(View.GONE);
		textView= (TextView)findViewById(R.id.textInstruction);

		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggle the instructions when the right-hand drawable is touched
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A touch counts as a toggle only when its x position is at or beyond the
					// point where the text view's right padding, including a right-hand drawable,
					// begins.
					if (event.getRawX() >= (textView.getRight() - textView.getTotalPaddingRight())) {
						if (mWebView.getVisibility() == View.VISIBLE) {
							mWebView.setVisibility(View.GONE);
						} else if (mWebView.getVisibility() == View.GONE) {
							mWebView.setVisibility(View.VISIBLE);
						}
						return true;
					}
				}
				// Every touch is consumed, whether or not it lands on the drawable.
				return true;
			}
		});

		textView.setText(getString(R.string.num_stock, datasource.getStockListSize()));

		listAdapter = new StockUpdateAdapter(this, datasource.getStockList(), this);
		listView = (ListView) findViewById(R.id.stocklist);  // Find the list
		listView.setAdapter(listAdapter);

		// When offline, no refresh or version check runs and the list shows only stored data.
		if (NetworkUtils.isInternetAvailable()) {
			refreshportfolio();
			String currentDateStr = PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
			//Check the ticker version at most once a day
			String latestDate = sharedpreference.getString("UpdateTicker", "UpdateTicker");
			if (!latestDate.equals(currentDateStr)) {
				//get server version
				new gettickerversion().execute();
			}

		}
	}

	/**
	 * onCreate never calls handleIntent, so only intents delivered after creation are handled
	 * here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Make sure search field is cleared
		if (searchView != null) searchView.clearFocus();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The database may change while the activity is stopped, for example when a stock is added
		// just before StockActivity opens, so the count and list are re-read.
		textView.setText(getString(R.string.num_stock, datasource.getStockListSize()));
		resetlistview();
	}


	@Override
	public void onBackPressed() {
		finish();
		Intent intent = new Intent(this, Main.class);
		// CLEAR_TOP removes activities above Main, and the "tab" extra asks Main to show its
		// portfolio tab.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tab", "portfolio");
		startActivity(intent);
	}

	/**
	 * A VIEW intent carries a suggestion URI, while a SEARCH intent carries typed text that is
	 * matched through StocktickerProvider with the text as the selection argument. In both cases
	 * the first row supplies the symbol (TEXT_1) and the name (TEXT_2). Query or column errors are
	 * swallowed, which leaves the symbol null so that nothing is added.
	 */
	private void handleIntent(Intent intent) {
		String symbolname = null;
		String stockname = null;
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, null, null, null, null);
			} catch (Exception e) {
			}
			try {
				if (cursor == null) {
					// A suggestion URI that yields no cursor closes the activity.
					finish();
				} else if (cursor.moveToFirst()) {
					symbolname = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
					stockname = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2));
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(StocktickerProvider.CONTENT_URI, null, null, new String[]{query}, null);
			} catch (Exception e) {
			}
			try {
				if (cursor == null) {
					// With no cursor, a no-results message is shown and the symbol stays null.
					textView.setText(getString(R.string.no_results, query));
				} else if (cursor.moveToFirst()) {
					symbolname = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
					stockname = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2));
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Example: "ABC.XX" with 12 stored tickers and a connection shows the adding message and
		// starts StockActivityTask. With 50 stored it shows the limit dialog instead. An id above
		// 0 means the ticker already exists. Offline, nothing happens.
		if (symbolname != null) {
			// Relies on searchView having been set by onCreateOptionsMenu.
			searchView.setQuery("", false);
			int symbolid = datasource.getsymbolID(symbolname, "stock_ticker");
			if (symbolid > 0) {
				textView.setText(getString(R.string.stockexist, symbolname));
			} else if (datasource.getStockListSize() < 50) {
				if (NetworkUtils.isInternetAvailable()) {
					textView.setText(getString(R.string.addingstock, symbolname));
					new StockActivityTask().execute(symbolname, stockname);
				}
			} else {
				messageAlertDialog(getString(R.string.reach_limit));
			}
		}
	}

	private void messageAlertDialog(String msg) {
		PrivaBexApplication.messageOkDialog(this, msg);
	}

	/**
	 * Reloads the adapter from the database. It touches views, so callers run it on the UI thread,
	 * as the tasks' onPostExecute methods do.
	 */
	protected void resetlistview() {
		listAdapter.clear();

		listAdapter.addAll(datasource.getStockList());

		listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            onBackPressed();
            return true;
		case R.id.menuRefresh:			
			// Without a connection, the refresh item does nothing but is still reported as
			// handled.
			if (NetworkUtils.isInternetAvailable()) {
				//Retrieve end-of-day prices and stock quotes
				refreshportfolio();
				
			}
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
		//Update view number of stock
		
		textView.setText(getString(R.string.num_stock, datasource.getStockListSize()));
		resetlistview();
	}
	
	/**
	 * Each stored ticker starts two AsyncTasks. With 10 tickers that is 20 tasks, and each one
	 * that stores data reloads the list when it finishes.
	 */
	public void refreshportfolio(){
		if (datasource.getStockListSize()>0){
			List<StockTicker> tickers = datasource.getStockList();
			for (StockTicker item : tickers) {
				//Get end-of-day prices
				parseeoddata(item.getSymbol());
				//get stock real time quote
				getrealtimeQuotes(item.getSymbol(), item.getExchangecode());
			}	
		}
	}

	/**
	 * The start date comes from the newest stored trade date, with dateDiff as whole days
	 * truncated toward zero. Example: a last trade 3 days ago gives dateDiff 3, so the download
	 * starts at that date. 36 hours ago gives dateDiff 1, which downloads only if
	 * iscurrenttimeready() is true. Less than a day returns with no request.
	 */
	public void parseeoddata(String symbol) {
		String EODPricesURL = null;
		Date currentDate;
		// Used when the ticker has no market data yet, because maxDate is null.
		String startdate = "2015-01-02";
		int sId = datasource.getsymbolID(symbol, "stock_ticker");
		// An unknown symbol (id 0 or below) leaves the URL null, so no task starts.
		if (sId > 0 ) {
			Date maxDate = datasource.getMaxTradeDate(sId, "market_data", "stockticker_id");
			if (maxDate != null) {
				currentDate = new Date();  // today
				int dateDiff = (int) ((currentDate.getTime() - maxDate.getTime()) / PrivaBexDatabaseSource.MILLISECS_PER_DAY);
				//only download if nextday is not equal current day.
				//if nextday is today - check if it is a trading day and pass the trade hour of the day
				if (dateDiff > 1) {
					startdate = PrivaBexApplication.getDateFormat(maxDate, "yyyy-MM-dd");

				} else if (dateDiff == 1 && PrivaBexApplication.iscurrenttimeready()) {
					// pass through import market data next day, as the trade completation is trade day
					startdate = PrivaBexApplication.getDateFormat(maxDate, "yyyy-MM-dd");

				} else {
					return;
				}
			}

			// A dotted symbol already names its exchange, while a symbol without a dot gets
			// analysisExchange appended.
			if (symbol.contains(".")) {
				EODPricesURL = "https://eodhistoricaldata.com/api/eod/" + symbol + "?api_token=YOUR_API_TOKEN&from=" + startdate + "&fmt=json";

			} else {
				//append default analysis Exchange to process importmarketdata
				EODPricesURL = "https://eodhistoricaldata.com/api/eod/" + symbol + "." + PrivaBexApplication.analysisExchange + "?api_token=YOUR_API_TOKEN&from=" + startdate + "&fmt=json";
			}
		}
		
		if (EODPricesURL != null ) {
			// The ticker id travels as text and is parsed back into an int inside marketDataTask.
			new marketDataTask().execute(EODPricesURL,String.valueOf(sId));
		}
	}

	public void getrealtimeQuotes(String symbol, String exchange) {
		String realtimeQuoteURL = null;
		// Same suffix rule as the end-of-day request, but it appends the ticker's own exchange
		// code, or analysisExchange when the ticker has none.
		if (symbol.contains(".")) {
			realtimeQuoteURL = "https://eodhistoricaldata.com/api/real-time/" + symbol + "?api_token=YOUR_API_TOKEN&fmt=json";
		}else {
			//append exchange code to process stock quotes
			if (exchange == null) exchange = PrivaBexApplication.analysisExchange;
			realtimeQuoteURL = "https://eodhistoricaldata.com/api/real-time/" + symbol + "." + exchange + "?api_token=YOUR_API_TOKEN&fmt=json";
		}

		// The exchange passed on may be the ticker's own code, analysisExchange, or, for dotted
		// symbols, the unchanged argument. The task uses it with the symbol to look up any stored
		// quote.
		new stockquoteDataTask().execute(realtimeQuoteURL, symbol,exchange);
	}
	
	
	
	/**
	 * The parameters are symbol and name. The exchange code is the text after the first dot, so
	 * "ABC.XX" gives "XX". The symbol is recorded in PrivaBexApplication.analysisStock before
	 * StockActivity starts. doInBackground returns null, so onPostExecute ignores its argument.
	 */
	private class StockActivityTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... symbol) {
			String symbolname = null;
			StockQuotes quotes = new StockQuotes();
			quotes.setSymbol(symbol[0]);
			quotes.setName(symbol[1]);
			if (symbol[0].contains(".")) {
				int seperator = symbol[0].indexOf('.');
				quotes.setExchangecode(symbol[0].substring(seperator + 1));
			}
			datasource.addStock(quotes);
			symbolname = symbol[0];
            PrivaBexApplication.analysisStock = symbolname;
			return null;
		}

		@Override
		protected void onPostExecute(String symbol) {
			Intent subactivity = new Intent(UpdateDataActivity.this, StockActivity.class);
			startActivity(subactivity);
		}
	}

	/**
	 * The parameters are the URL and the ticker id. The task parses a JSON array of daily rows and
	 * stores them in one batch, returning 1 only if at least one row was saved.
	 */
	private class marketDataTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			Integer result=0;
			
			HttpHandler sh = new HttpHandler();
			
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(params[0]);
			int stocktickerId = Integer.parseInt(params[1]);

			if (jsonStr != null && jsonStr.length()>0) {
				ArrayList<MarketData> importMarketDataList = new ArrayList<MarketData>();
				try {
					JSONArray jsonarray = new JSONArray(jsonStr);
					// looping historicaldata
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject p = jsonarray.getJSONObject(i);
						String tempString = p.optString("date");
						// Rows with a missing or unparsable date are skipped.
						if (!tempString.isEmpty() && PrivaBexApplication.parseDateFormat(tempString.trim()) != null) {
							double closePrice = p.optDouble("close");
							double adjustedClose = p.optDouble("adjusted_close");
							// optDouble returns NaN for a missing field and NaN > 0 is false, so
							// rows lacking either price are dropped, as are zero or negative
							// prices.
							if (closePrice > 0 && adjustedClose > 0) {
								// Example: close 100 and adjusted_close 50 give refactor 0.5, so
								// an open of 98 is stored as 49 and the close as 50, which keeps
								// OHLC on the adjusted scale.
								double refactor = adjustedClose / closePrice;
								MarketData tempMarketData = new MarketData();
								tempMarketData.setTradeDate(PrivaBexApplication.parseDateFormat(tempString.trim()));
								//Adjust close to actual close - adjusted price
								//Adjust OHLC price based on adjusted close price.
								if (refactor != 1.0) {
									tempMarketData.setClosePrice((float) adjustedClose);
									tempMarketData.setOpenPrice((float) (p.optDouble("open") * refactor));
									tempMarketData.setHighPrice((float) (p.optDouble("high") * refactor));
									tempMarketData.setLowPrice((float) (p.optDouble("low") * refactor));
								} else {
									tempMarketData.setClosePrice((float) closePrice);
									tempMarketData.setOpenPrice((float) p.optDouble("open"));
									tempMarketData.setHighPrice((float) p.optDouble("high"));
									tempMarketData.setLowPrice((float) p.optDouble("low"));
								}

								// optLong gives 0 when volume is missing.
								tempMarketData.setVolume(p.optLong("volume"));
								tempMarketData.setStocktickerid(stocktickerId);
								importMarketDataList.add(tempMarketData);
							}
						}

					}
					// Rows are written only after the whole array has parsed, so a JSONException
					// part-way through saves nothing.
					if (importMarketDataList.size() > 0) {
						datasource.addMarketDataList(importMarketDataList);
						result = 1;
					}
					
				} catch (JSONException e) {

				}
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result > 0) {
				resetlistview();
			}
		}
	}

	/**
	 * The parameters are URL, symbol and exchange. A stored quote for that symbol and exchange is
	 * reused, or a new one is built. jsonstockquotes fills it from the response, and a null result
	 * means nothing is saved.
	 */
	private class stockquoteDataTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = 0;

			HttpHandler sh = new HttpHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(params[0]);

			if (jsonStr != null && jsonStr.length()>0) {
				StockQuotes quote = datasource.getStockQuotesBySymbolExchange(params[1], params[2]);
                if (quote == null) {
                    quote = new StockQuotes();
                    quote.setSymbol(params[1]);
					quote.setExchangecode(params[2]);
                }
				quote = datasource.jsonstockquotes(jsonStr, quote);
				if (quote != null) {
					//insert or update latest record
                    datasource.insertStockQuote(quote);
                    int symbolid = datasource.getsymbolID(quote.getSymbol(), "stock_ticker");
                    if (symbolid > 0) {
                        // Passes the latest update, price, change percent and change, in that
                        // order, so the stored ticker's newest trade row matches the quote.
                        String[] params2 = new String[] {String.valueOf(quote.getLatestupdate()), String.valueOf(quote.getLatestprice()),
                                String.valueOf(quote.getChangepercent()), String.valueOf(quote.getChange())};
                        datasource.updateMaxTradeDateClosePrice(symbolid, params2);
                    }

					// A result of 1 makes onPostExecute reload the list.
					result = 1;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result > 0) {
				resetlistview();
			}
		}
	}

	//Get stock ticker version from server
	public String getServerVersion() {
		// Posts an empty JSON-typed request and reads a JSON array. It returns null on a non-OK
		// status, an empty body, an empty array or any exception, including network errors.
		String stockTickerVersion = null;
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<String> entity = new HttpEntity<String>(headers);
			ResponseEntity<String> response =
					PrivaBexApplication.restTemplate.exchange("https://www.host.example/api/ticker/gettickerversion", HttpMethod.POST, entity, String.class);

			if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
				String json = response.getBody();
				JSONArray jsonarray = new JSONArray(json);
				if (jsonarray.length() > 0) {
					// Each element overwrites the value, so the version comes from the last
					// element, and a missing field gives an empty string.
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonObject = jsonarray.getJSONObject(i);
						stockTickerVersion = jsonObject.optString(PrivaBexApplication.STOCKTICKERVERSION);
					}
				}
			}
		} catch (Exception e) {
			return stockTickerVersion; //server version
		}
		return stockTickerVersion; //serverversion
	}

	//download ticker file and overwrite existing file
	private String downloadFile() {
		// Streams the ticker file into stockticker.txt in the app files directory and returns
		// "ok". It returns null if opening or copying fails, or if closing either stream fails.
		String result = null;
		BufferedInputStream in = null;
		FileOutputStream out =null;
		try {
			URL url = new URL("https://www.host.example/api/ticker/gettickerfile");
			in = new BufferedInputStream(url.openStream());

			// append is false, so any previous ticker file is replaced.
			out = new FileOutputStream(new File(getFilesDir(), "stockticker.txt") ,false);

			PrivaBexApplication.copyFile(in, out);
			result = "ok";
		}  catch (Exception e) {
			return result;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					result = null;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					result = null;
				}
			}
		}
		return result;
	}

	//download new stock ticker file
	public class downloadtickerfile extends AsyncTask<String,  Void, String> {
		/**
		 * Passes the requested version through only after a successful download. The version file
		 * therefore advances only when the ticker file has really been replaced, and the next
		 * check compares against it.
		 */
		@Override
		protected String doInBackground(String... versions) {
			String result = downloadFile();
			return (result != null && result.equals("ok") ? versions[0] : null);
		}

		@Override
		protected void onPostExecute(String version) {
			if (version != null) {
				File versionstockticker;
				//write version to a file
				FileOutputStream fos = null;
				versionstockticker = new File(getFilesDir() , PrivaBexApplication.STOCKTICKERVERSION + ".txt");
				try {
					fos = new FileOutputStream(versionstockticker, false);
					fos.write(version.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null){
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}

	public class gettickerversion extends AsyncTask<Void, Void, String> {

		/**
		 * The date is saved before the request, so a failed check is not retried until the next
		 * calendar day.
		 */
		@Override
		protected String doInBackground(Void... params) {
			//save the last updatetickerversion date to sharepreferences
			SharedPreferences.Editor editor = sharedpreference.edit();
			editor.putString("UpdateTicker", PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd"));
			editor.commit();
			return getServerVersion();
		}

		@Override
		protected void onPostExecute(String serverVersionStr) {
			if (serverVersionStr != null ) {
				// The server version must be integer text. Example: server 7 against a stored 5
				// downloads the file, while a stored 7 does nothing.
				int serverversion = Integer.parseInt(serverVersionStr);
				File versionstockticker = new File(getFilesDir(), PrivaBexApplication.STOCKTICKERVERSION + ".txt");
				if (versionstockticker.exists()) {
					BufferedReader br = null;
					try {
						br = new BufferedReader(new FileReader(versionstockticker));
						String line;

						// An empty version file triggers no download.
						if ((line = br.readLine()) != null) {
							int filestockticker = Integer.parseInt(line);
							br.close();
							//download latest version text file
							if (serverversion > filestockticker) {
								new downloadtickerfile().execute(serverVersionStr);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException ex) {

							}
						}
					}
				} else {
					//download latest version text file
					new downloadtickerfile().execute(serverVersionStr);
				}
			}
		}
	}
}
