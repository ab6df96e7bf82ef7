/*
 * Robolectric tests of the portfolio screen reached from Main's portfolio tab: listing, refreshing
 * and deleting tracked stocks, opening a stock, search suggestions and adding, the fifty-stock
 * cap, the daily ticker-version check and download, and the scaling of stored bars. Every
 * AsyncTask goes to a paused executor, so settle() decides when background work runs. Results are
 * read back from the list's child views and by SQL run straight on the shared helper's database.
 * myStocks() sets the controller field that search() and deliver() use, so it must run before
 * them.
 */
package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.privabex.domain.StockQuotes;
import com.privabex.util.HttpHandler;

/**
 * J5-J7 (my stocks, adding a stock, the ticker list update) run from Main's portfolio tab with the
 * stand-ins serving, and the rules they rest on.
 */
public class PortfolioJobsTest extends AppTestBase {

	/**
	 * Queues every AsyncTask started during a test until runAll is called.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private Context app;
	private PrivaBexDatabaseSource db;
	/**
	 * Set by myStocks(); deliver() hands new intents to it.
	 */
	private ActivityController<UpdateDataActivity> screen;

	@Before
	public void setUp() {
		// Set before anything starts a task, so no task runs on its own.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		app = RuntimeEnvironment.getApplication();
		db = new PrivaBexDatabaseSource(app);
		// Opened for writing so track() can insert stocks before any screen exists.
		db.openWrite();
	}

	/**
	 * Each stock is stored with the name "<symbol> Co", which is the name the row assertions
	 * expect, for example "KO|KO Co|".
	 */
	private void track(String... symbols) {
		for (String symbol : symbols) {
			StockQuotes quote = new StockQuotes();
			quote.setSymbol(symbol);
			quote.setName(symbol + " Co");
			db.addStock(quote);
		}
	}

	// Runs the background tasks and what their results start, until nothing is left.
	private void settle() {
		// Work on the main looper can start new tasks and a task's result can start more, so
		// passes repeat until runAll reports that no task ran.
		do {
			idle();
		} while (tasks.runAll() > 0);
	}

	// Main > portfolio > "my stocks", as a user taps it; the screen's first refresh is run.
	private UpdateDataActivity myStocks() throws Exception {
		screen = open(main("portfolio"), "my stocks", UpdateDataActivity.class);
		UpdateDataActivity activity = screen.get();
		// What Android does and Robolectric leaves out: the window is shown and the SearchView gets
		// the activity's searchable (res/xml/searchable.xml) from the SearchManager.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// The activity's meta-data holds the searchable reference that the SearchView needs.
		ActivityInfo info = app.getPackageManager().getActivityInfo(
				new ComponentName(app, UpdateDataActivity.class), PackageManager.GET_META_DATA);
		// getActivityMetaData is not public API, so it is called through reflection with the app
		// context, the activity info and a user id of 0.
		activity.searchView.setSearchableInfo(ReflectionHelpers.<SearchableInfo>callStaticMethod(SearchableInfo.class,
				"getActivityMetaData", ClassParameter.from(Context.class, app),
				ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0)));
		settle();
		return activity;
	}

	// The rows as shown: symbol|name|date|change|price.
	private List<String> rows(UpdateDataActivity activity) {
		ListView list = activity.findViewById(R.id.stocklist);
		// Lets the adapter's latest data be laid out before the children are read; only rows
		// currently laid out are returned.
		idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = "";
			// Fields are joined in the order of this id array, with "|" before every field except
			// the symbol.
			for (int id : new int[] { R.id.textViewSymbol, R.id.textViewName, R.id.textViewDate, R.id.textViewPrice, R.id.textViewChange })
				row += (id == R.id.textViewSymbol ? "" : "|") + ((TextView) list.getChildAt(i).findViewById(id)).getText();
			rows.add(row);
		}
		return rows;
	}

	private View row(UpdateDataActivity activity, int i, int id) {
		return ((ListView) activity.findViewById(R.id.stocklist)).getChildAt(i).findViewById(id);
	}

	private String message(UpdateDataActivity activity) {
		return ((TextView) activity.findViewById(R.id.textInstruction)).getText().toString();
	}

	// Types into the search field; submitted, the search intent comes back to the (singleTop) screen.
	private void search(UpdateDataActivity activity, String text) {
		// With submit set to true, the query starts a search intent, which Robolectric records as
		// the next started activity.
		activity.searchView.setQuery(text, true);
		deliver(activity);
	}

	private void deliver(UpdateDataActivity activity) {
		// The recorded intent goes back to the existing screen as a new intent, the way a
		// singleTop activity receives it.
		screen.newIntent(shadowOf(activity).getNextStartedActivity());
		settle();
	}

	// The suggestions the search field shows for a typed prefix (the ticker list loads in the background).
	private Cursor suggestions(UpdateDataActivity activity, String prefix) throws Exception {
		Cursor cursor = null;
		// Retries up to 100 times, 30 ms apart, until the cursor has rows. After that the last
		// cursor is returned anyway, even if it is empty or null.
		for (int i = 0; i < 100 && (cursor == null || cursor.getCount() == 0); i++) {
			// Setting the query again each round filters again, picking up a ticker list that has
			// loaded in the meantime.
			activity.searchView.setQuery(prefix, false);
			Thread.sleep(30);
			idle();
			cursor = activity.searchView.getSuggestionsAdapter().getCursor();
		}
		return cursor;
	}

	private void waitForTickerList() throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				// Asks the provider for tickers matching "A"; any row means the list has loaded.
				Cursor c = app.getContentResolver().query(StocktickerProvider.CONTENT_URI, null, null, new String[] { "A" }, null);
				if (c != null && c.getCount() > 0)
					return;
			} catch (IllegalStateException e) {
				// The loader closed the database under the cursor; asked again below.
			}
			// After 100 tries this returns without error, and later assertions are the ones that
			// fail.
			Thread.sleep(30);
		}
	}

	private SQLiteDatabase sql() {
		return PrivaBexDatabaseHelper.getInstance().getReadableDatabase();
	}

	/**
	 * rawQuery takes only strings, so every argument goes through String.valueOf. The method
	 * returns the first column of the first row, or null when there are no rows, and closes the
	 * cursor in every case.
	 */
	private String one(String query, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		Cursor c = sql().rawQuery(query, a);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void myStocksListsRefreshesDeletesAndOpens() throws Exception {
		track("KO", "AAPL");
		UpdateDataActivity activity = myStocks();

		assertEquals("2 stocks in your portfolio", message(activity));
		int aapl = db.getsymbolID("AAPL", "stock_ticker");
		// Used below as the newest trade date in [0] and that day's close in [1].
		String[] last = db.getMaxTradeDateClosePrice(aapl, "market_data", "stockticker_id");
		StockQuotes quote = db.getStockQuotesBySymbolExchange("AAPL", "US");
		List<String> rows = rows(activity);
		assertEquals(2, rows.size());
		// The stored quote's time, change and price (the newest bar's close).
		assertEquals("AAPL|AAPL Co|" + PrivaBexApplication.getDateFormat(new Date(quote.getLatestupdate() * 1000L), "yyyy-MM-dd HH:mm")
				+ "|" + (quote.getChange() < 0 ? "\u21E9 " : "\u21E7 ") + (float) quote.getChangepercent() + "%(" + (float) quote.getChange() + ")|" + last[1],
				rows.get(0));
		assertTrue(rows.get(1).startsWith("KO|KO Co|"));
		// The oldest bar stored for AAPL is on 2015-01-02.
		assertEquals("2015-01-02", one("SELECT min(trade_date) FROM market_data WHERE stockticker_id = ?", aapl));

		// Days later: Refresh asks from the newest stored day on and keeps the older rows.
		String count = one("SELECT count(*) FROM market_data WHERE stockticker_id = ?", aapl);
		String firstRow = one("SELECT _id FROM market_data WHERE stockticker_id = ? AND trade_date = '2015-01-02'", aapl);
		// Removes AAPL's bars dated after five days before the newest stored day, so Refresh has
		// recent days to fetch again.
		PrivaBexDatabaseHelper.getInstance().getWritableDatabase().execSQL("DELETE FROM market_data WHERE stockticker_id = ? AND trade_date > date(?, '-5 days')",
				new Object[] { aapl, last[0] });
		shadowOf(activity).clickMenuItem(R.id.menuRefresh);
		settle();
		// The same count and the same id for the oldest bar show that only the missing days came
		// back and the older rows were kept.
		assertEquals(count, one("SELECT count(*) FROM market_data WHERE stockticker_id = ?", aapl));
		assertEquals(firstRow, one("SELECT _id FROM market_data WHERE stockticker_id = ? AND trade_date = '2015-01-02'", aapl));

		// A tap on a row opens the stock.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			row(activity, 0, R.id.textViewName).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		assertEquals(StockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The tapped symbol is left in the static analysisStock for StockActivity.
		assertEquals("AAPL", PrivaBexApplication.analysisStock);

		// Delete removes KO and its bars.
		int ko = db.getsymbolID("KO", "stock_ticker");
		// The second row is KO, because the list shows AAPL first.
		row(activity, 1, R.id.buttonDelete).performClick();
		settle();
		assertEquals("1 stocks in your portfolio", message(activity));
		assertEquals(1, rows(activity).size());
		assertTrue(rows(activity).get(0).startsWith("AAPL|"));
		// Deleting a stock also removes its bars from market_data.
		assertEquals("0", one("SELECT count(*) FROM market_data WHERE stockticker_id = ?", ko));
	}

	@Test
	public void searchSuggestsAndAddsAStockAndTellsWhyNot() throws Exception {
		track("AAPL");
		// The provider must have loaded its ticker list first, or the suggestions stay empty.
		waitForTickerList();
		UpdateDataActivity activity = myStocks();

		Cursor suggested = suggestions(activity, "MS");
		assertEquals(1, suggested.getCount());
		assertTrue(suggested.moveToFirst());
		assertEquals("MSFT", suggested.getString(suggested.getColumnIndex("suggest_text_1")));
		assertEquals("Microsoft Corporation", suggested.getString(suggested.getColumnIndex("suggest_text_2")));
		// The user taps the suggestion: its VIEW intent comes back to the screen.
		AutoCompleteTextView field = activity.searchView.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null));
		// Called directly for position 0, the only suggestion; the listener gets no parent or
		// view.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		deliver(activity);
		assertEquals("Adding MSFT\u2026", message(activity));
		assertEquals(StockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("MSFT", PrivaBexApplication.analysisStock);
		// Back from the stock, the list shows it with its name.
		screen.pause().stop().restart().start().resume();
		assertTrue(rows(activity).get(1).startsWith("MSFT|Microsoft Corporation|"));

		search(activity, "ZZZ");
		assertEquals("No stock found for ZZZ", message(activity));
		search(activity, "AAPL");
		assertEquals("AAPL is already in your portfolio.", message(activity));
	}

	@Test
	public void aNewerTickerListIsDownloadedAndLoadedAtTheNextStart() throws Exception {
		waitForTickerList();
		// Version "1" on disk makes the local ticker list older than the one served.
		Files.write(new File(app.getFilesDir(), "stocktickerversion.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
		UpdateDataActivity activity = myStocks();
		search(activity, "PFE");
		assertEquals("No stock found for PFE", message(activity));
		// The newer list has been downloaded and its version stored, yet PFE is still not found,
		// because the provider keeps the list it loaded at creation.
		assertEquals("2", read("stocktickerversion.txt"));
		assertTrue(read("stockticker.txt").contains("PFE,Pfizer Inc"));

		// The next start creates the ticker provider again, which loads the new file.
		Robolectric.setupContentProvider(StocktickerProvider.class, StocktickerProvider.AUTHORITY);
		waitForTickerList();
		activity = myStocks();
		Cursor suggested = suggestions(activity, "PF");
		assertTrue(suggested.moveToFirst());
		assertEquals("Pfizer Inc", suggested.getString(suggested.getColumnIndex("suggest_text_2")));
	}

	/**
	 * A missing file reads as ""; otherwise its text is returned trimmed.
	 */
	private String read(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		if (!file.exists())
			return "";
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void fiftyStocksAtMost() throws Exception {
		// 49 tracked stocks plus XOM make 50, the most allowed.
		for (int i = 1; i <= 49; i++)
			track(String.format("S%02d", i));
		waitForTickerList();
		UpdateDataActivity activity = myStocks();
		search(activity, "XOM");
		assertEquals("Adding XOM\u2026", message(activity));
		assertEquals(50, db.getStockListSize());

		search(activity, "KO");
		// A 51st stock is refused with the reach_limit alert and is not stored, so its id lookup
		// gives -1.
		assertEquals(app.getString(R.string.reach_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(-1, db.getsymbolID("KO", "stock_ticker"));
	}

	@Test
	public void theTickerVersionIsAskedOnceADayAndTheListFetchedOnlyWhenNewer() throws Exception {
		// In the same yyyy-MM-dd form the screen stores in the "UpdateTicker" preference.
		String today = PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
		// The same version as the server's: asked, nothing fetched.
		Files.write(new File(app.getFilesDir(), "stocktickerversion.txt").toPath(), "2".getBytes(StandardCharsets.UTF_8));
		// The check is recorded for today, and with equal versions no list is downloaded.
		myStocks();
		assertEquals(today, prefs().getString("UpdateTicker", null));
		assertFalse(read("stockticker.txt").contains("PFE"));

		// An older version later the same day: not asked again.
		Files.write(new File(app.getFilesDir(), "stocktickerversion.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
		myStocks();
		// The version file still says "1", which shows no second check was made that day.
		assertEquals("1", read("stocktickerversion.txt"));
		assertFalse(read("stockticker.txt").contains("PFE"));
	}

	@Test
	public void barsAreScaledToTheAdjustedClose() throws Exception {
		track("KO");
		myStocks();
		int ko = db.getsymbolID("KO", "stock_ticker");
		// Fetches the raw bar for 2015-01-02 through the same HttpHandler, to compare with what
		// was stored.
		JSONObject raw = new org.json.JSONArray(new HttpHandler().makeServiceCall(
				"https://eodhistoricaldata.com/api/eod/KO.US?api_token=YOUR_API_TOKEN&from=2015-01-02&to=2015-01-02&fmt=json")).getJSONObject(0);
		// Open, high and low are stored multiplied by adjusted_close / close, the close is stored
		// as adjusted_close, and the volume is not scaled. For example, with close 40 and adjusted
		// 36 the ratio is 0.9, so an open of 40.5 is stored as 36.45.
		double ratio = raw.getDouble("adjusted_close") / raw.getDouble("close");
		// The ratio must differ from 1, or scaled and raw prices could not be told apart.
		assertNotEquals(1.0, ratio, 1e-6);
		Cursor bar = sql().rawQuery("SELECT open_price, high_price, low_price, close_price, volume FROM market_data WHERE stockticker_id = ? AND trade_date = '2015-01-02'",
				new String[] { String.valueOf(ko) });
		assertTrue(bar.moveToFirst());
		assertEquals(raw.getDouble("open") * ratio, bar.getDouble(0), 1e-3);
		assertEquals(raw.getDouble("high") * ratio, bar.getDouble(1), 1e-3);
		assertEquals(raw.getDouble("low") * ratio, bar.getDouble(2), 1e-3);
		assertEquals(raw.getDouble("adjusted_close"), bar.getDouble(3), 1e-3);
		assertEquals(raw.getLong("volume"), bar.getLong(4));
		bar.close();
	}
}
