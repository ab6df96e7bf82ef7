/*
 * Drives the evaluation, ratings and screener screens end to end, opened from Main's portfolio tab
 * or built directly, after signing up an account where a screen asks for one. Background work is
 * awaited with waitFor, which sleeps and idles the main looper until a condition holds.
 * RecordingWebView keeps every URL given to a WebView in pageCalls, so evaluate and chart can read
 * the JavaScript calls EvalActivity sends its page. Key-stat weights are read and written through
 * the shared preferences prefs() returns.
 */
package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.privabex.adapter.RatingAdapter;
import com.privabex.adapter.ScreenerResultAdapter;
import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.SignUpActivity;
import com.privabex.domain.DataMelonRating;
import com.privabex.domain.EodKeyStats;
import com.privabex.domain.KeyStats;
import com.privabex.domain.ScreenerResult;
import com.privabex.domain.StockQuotes;

/**
 * Every WebView in these tests gets RecordingWebView as its shadow.
 */
@Config(shadows = EvaluationJobsTest.RecordingWebView.class)
public class EvaluationJobsTest extends AppTestBase {

	/**
	 * Static and shared by all tests; only evaluate clears it, and chart reads its last entry.
	 */
	static final List<String> pageCalls = new ArrayList<String>();

	// Keeps every URL a WebView is given, so the page calls can be read in their order.
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			pageCalls.add(url);
			// super keeps ShadowWebView's record of the last loaded URL, which printing and other
			// reads use.
			super.loadUrl(url);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 20 ms sleep and a main-looper idle, about ten seconds; results
		// posted back to the main thread run only when the looper is idled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Checked once more so a timeout fails here with the condition still false.
		assertTrue(done.getAsBoolean());
	}

	static long keyStatRows() {
		return DatabaseUtils.queryNumEntries(
				PrivaBexDatabaseHelper.getInstance().getReadableDatabase(), "key_stats");
	}

	// Fills in and submits the app's sign-up form; done when it has stored the login's token and gone back to Main.
	static void signUp(SignUpActivity signUp) throws InterruptedException {
		// nanoTime gives each call its own username.
		String user = "ev" + System.nanoTime();
		((EditText) signUp.findViewById(R.id.username)).setText(user);
		((EditText) signUp.findViewById(R.id.email)).setText(user + "@mail.example");
		((EditText) signUp.findViewById(R.id.password)).setText("secret123");
		signUp.findViewById(R.id.submit).performClick();
		waitFor(signUp::isFinishing);
		// The token is stored under the encrypted key name, so the check encrypts the name too.
		assertTrue(prefs().contains(PrivaBexApplication.encrypt("token")));
		assertEquals(Main.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static PrivaBexDatabaseSource source() {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(RuntimeEnvironment.getApplication());
		source.openWrite();
		return source;
	}

	/**
	 * The deviation is always 1, so a charted deviation reads "1.00" unless the key's values are
	 * scaled.
	 */
	static void keyStat(PrivaBexDatabaseSource source, String key, String sector, double mean) {
		KeyStats stat = new KeyStats();
		stat.setKeyfield(key);
		stat.setSector(sector);
		stat.setStdmean(mean);
		stat.setStddeviation(1);
		source.insertKeyStats(stat);
	}

	static DataMelonRating rating(String symbol, String sector, float vsall, float vssector) {
		DataMelonRating rating = new DataMelonRating();
		rating.setSymbol(symbol);
		rating.setSector(sector);
		rating.setVsall(vsall);
		rating.setVssector(vssector);
		return rating;
	}

	// Each shown value is at least (order 1) or at most (order -1) the one before it.
	static void assertSorted(List<String> shown, int order) {
		for (int i = 1; i < shown.size(); i++) {
			String a = shown.get(i - 1), b = shown.get(i);
			// Values ending in % compare as numbers: "5%" comes before "10%" ascending, where
			// string order would put "10%" first; other values compare as strings.
			int cmp = a.endsWith("%") ? Float.compare(Float.parseFloat(a.replace("%", "")), Float.parseFloat(b.replace("%", "")))
					: a.compareTo(b);
			// cmp * order <= 0 means a <= b for order 1 and a >= b for order -1.
			assertTrue(shown.toString(), cmp * order <= 0);
		}
	}

	static double pe(String stat) {
		// Takes the number after "PERatio: ": "ReturnOnEquityTTM: 12.5    PERatio: 30.1    " gives
		// 30.1.
		return Double.parseDouble(stat.replaceAll(".*PERatio: ([0-9.]+).*", "$1"));
	}

	static AlertDialog dialog() {
		// After ShadowDialog.reset this is null until a dialog is shown again, which the tests use
		// to tell a new dialog from an old one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static String today() {
		return PrivaBexApplication.getDateFormat(new Date(), "yyyy-MM-dd");
	}

	static void touch(View header) {
		// A lone ACTION_DOWN at the origin is the whole touch; the header sorts below rely on it
		// alone.
		header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Each row is built fresh with getView(i, null, list), so every adapter item is read, not
		// only rows laid out on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	// The array EvalActivity handed to the page's loadchart, read back from the JS string literal.
	static JSONArray chart() throws Exception {
		String call = pageCalls.get(pageCalls.size() - 1);
		assertTrue(call.startsWith("javascript:loadchart("));
		// substring(21) drops the 21 characters of "javascript:loadchart(" and the last character
		// its closing parenthesis; the rest is a quoted string literal, which JSONTokener reads as
		// a string whose content is then parsed as the array.
		return new JSONArray((String) new JSONTokener(call.substring(21, call.length() - 1)).nextValue());
	}

	static EvalActivity evaluate(Intent intent) {
		pageCalls.clear();
		EvalActivity eval = Robolectric.buildActivity(EvalActivity.class, intent).setup().get();
		WebView web = eval.findViewById(R.id.webview);
		// Robolectric loads no page, so onPageFinished is fired by hand; pageCalls then holds the
		// page URL first and the calls the client makes after it.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/evaluation.html");
		return eval;
	}

	@Test
	public void j13WeightsAndDailyKeyStats() throws Exception {
		EvaluationActivity evaluation = open(main("portfolio"), "evaluation", EvaluationActivity.class).get();
		// With no account stored, opening the screen first asks to create one.
		assertEquals(evaluation.getString(R.string.needcreateaccount), message());
		press(DialogInterface.BUTTON_POSITIVE);
		signUp(next(evaluation, SignUpActivity.class).get());

		ShadowToast.reset();
		evaluation = open(main("portfolio"), "evaluation", EvaluationActivity.class).get();
		// The download ends with a toast; by then today is recorded under UpdateKeyStat and
		// key_stats holds 120 rows.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(evaluation.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertEquals(today(), prefs().getString("UpdateKeyStat", ""));
		assertEquals(120, keyStatRows());

		ListView list = evaluation.findViewById(R.id.statslist);
		SeekBar seek = list.getChildAt(0).findViewById(R.id.keyweight);
		// The stored weight is (progress − 10) / 10: the first row's default 10 is 0, and progress
		// 13 stores 0.3.
		assertEquals(10, seek.getProgress());
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 13, true);
		assertEquals("0.3", prefs().getString("Beta", null));
		// The second row's switch stores "off" in place of a weight.
		list.getChildAt(1).findViewById(R.id.keyswitch).performClick();
		assertEquals("off", prefs().getString("DividendYield", null));

		// Once a day: opened again today, nothing is downloaded; Refresh downloads and replaces.
		PrivaBexDatabaseHelper.getInstance().getWritableDatabase().delete("key_stats", null, null);
		evaluation = open(main("portfolio"), "evaluation", EvaluationActivity.class).get();
		// Opened again the same day: after half a second the emptied table is still empty, so no
		// download started.
		Thread.sleep(500);
		idle();
		assertEquals(0, keyStatRows());
		// Refreshing twice gives 120 rows each time, so a refresh replaces the rows rather than
		// adding to them.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			shadowOf(evaluation).clickMenuItem(R.id.menuRefresh);
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(120, keyStatRows());
		}
		// Refresh also sets weights back to defaults: Beta's progress 10 gives "0",
		// DividendYield's 20 gives "1".
		assertEquals("0", prefs().getString("Beta", null));
		assertEquals("1", prefs().getString("DividendYield", null));
	}

	@Test
	public void j14EvaluateAStock() throws Exception {
		signUp(Robolectric.buildActivity(SignUpActivity.class).setup().get());
		ActivityController<EvaluationActivity> controller = open(main("portfolio"), "evaluation", EvaluationActivity.class);
		EvaluationActivity evaluation = controller.get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		ListView list = evaluation.findViewById(R.id.statslist);
		// The third row, ProfitMargin, is switched off; the chart below must leave it out.
		list.getChildAt(2).findViewById(R.id.keyswitch).performClick();

		// The ticker list is loaded on a background thread: the user searches once it is there.
		waitFor(() -> {
			// A cursor closed underneath by the screen's loader throws IllegalStateException; that
			// round counts as not yet loaded.
			try (Cursor c = evaluation.getContentResolver().query(StocktickerProvider.CONTENT_URI, null, null, new String[] { "KO" }, null)) {
				return c != null && c.getCount() > 0;
			} catch (IllegalStateException closedByTheLoader) {
				return false;
			}
		});
		// newIntent delivers the query to the running screen as a search would.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "KO"));
		// Headers become name plus value once the searched symbol's key stats are loaded.
		waitFor(() -> column(list, R.id.fieldkey).get(0).startsWith("Beta "));
		EodKeyStats ko = source().eodkeystatsbysymbol("KO");
		assertEquals("Consumer Defensive", ko.getSector());
		List<String> headers = column(list, R.id.fieldkey);
		assertEquals("Beta " + ko.getBeta(), headers.get(0));
		assertEquals(String.format("Dividend Yield %.2f%%", ko.getDividendYield() * 100), headers.get(1));
		// The eleventh row, PERatio, shows its inverse as "1/" plus the ratio.
		assertEquals("1/PERatio 1/" + ko.getPERatio(), headers.get(10));

		evaluation.findViewById(R.id.starteval).performClick();
		Intent intent = shadowOf(evaluation).getNextStartedActivity();
		assertEquals(EvalActivity.class.getName(), intent.getComponent().getClassName());
		// The symbol travels to EvalActivity in the TITLE extra.
		assertEquals("KO", intent.getStringExtra(PrivaBexApplication.TITLE));
		evaluate(intent);
		// pageCalls[0] is the page URL; the symbol and its sector are passed next.
		assertEquals("javascript:passsymbol([\"KO\",\"Consumer Defensive\"])", pageCalls.get(1));
		JSONArray chart = chart();
		// 20 key stats less the switched-off ProfitMargin give 19 entries, and PERatio moves from
		// row index 10 to chart index 9.
		assertEquals(19, chart.length());
		JSONObject pe = chart.getJSONObject(9);
		assertEquals("1/PERatio", pe.getString("keyfield"));
		assertEquals(String.format("%.2f", 1 / ko.getPERatio()), pe.getString("keyvalue"));
		assertTrue(pe.has("stdmean") && pe.has("sectmean"));
		assertFalse(chart.toString().contains("Profit Margin"));

		// With every key switched off nothing is left to chart, so the screen shows nokeyalert
		// with the symbol.
		for (String key : PrivaBexApplication.keystats_array)
			prefs().edit().putString(key, "off").commit();
		EvalActivity eval = evaluate(intent);
		assertEquals(eval.getString(R.string.nokeyalert, "KO"), message());
	}

	@Test
	public void j15Ratings() throws Exception {
		RatingActivity ratings = open(main("portfolio"), "ratings", RatingActivity.class).get();
		ListView list = ratings.findViewById(R.id.ratinglist);
		// Seven ratings arrive in the background and are first listed by symbol.
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals(Arrays.asList("AAPL", "JNJ", "JPM", "KO", "MSFT", "PFE", "XOM"), column(list, R.id.symbol));
		assertEquals("The Coca-Cola Company", column(list, R.id.name).get(3));
		assertTrue(column(list, R.id.price).get(3).startsWith("$"));
		// The vsall and vssector headers sort descending, the sector and symbol headers ascending.
		touch(ratings.findViewById(R.id.vsall));
		assertSorted(column(list, R.id.vsall), -1);
		touch(ratings.findViewById(R.id.vssector));
		assertSorted(column(list, R.id.vssector), -1);
		touch(ratings.findViewById(R.id.sector));
		assertSorted(column(list, R.id.sector), 1);
		touch(ratings.findViewById(R.id.symbol));
		assertSorted(column(list, R.id.symbol), 1);

		assertEquals(-1, source().getsymbolID("KO", "stock_ticker"));
		// The last sort, by symbol, restores the first order, so row 3 is the row checked at index
		// 3 above; tapping it stores the ticker, sets analysisStock and opens StockActivity.
		list.getAdapter().getView(3, null, list).performClick();
		waitFor(() -> shadowOf(ratings).peekNextStartedActivity() != null);
		assertEquals(StockActivity.class.getName(), shadowOf(ratings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("KO", PrivaBexApplication.analysisStock);
		UpdateDataActivity mine = open(main("portfolio"), "my stocks", UpdateDataActivity.class).get();
		assertEquals(Arrays.asList("KO"), column((ListView) mine.findViewById(R.id.stocklist), R.id.textViewSymbol));
	}

	@Test
	public void j16Screener() throws Exception {
		signUp(Robolectric.buildActivity(SignUpActivity.class).setup().get());
		ScreenerActivity screener = open(main("portfolio"), "screener", ScreenerActivity.class).get();
		// toggle_contents shows the second criterion; choosing the same key for both raises the
		// duplicate-key dialog, and screening repeats it instead of sending.
		screener.toggle_contents(null);
		select(screener, R.id.spinnerkey, 16);
		select(screener, R.id.spinnerkey1, 16);
		String twice = "You already select ReturnOnEquityTTM. Please select different key statistics.";
		assertEquals(twice, message());
		ShadowDialog.reset();
		screener.findViewById(R.id.screening).performClick();
		assertEquals(twice, message());

		// A different second key, its order, a cap and a sector make a valid request.
		select(screener, R.id.spinnerkey1, 10);
		select(screener, R.id.spinnerorder1, 1);
		select(screener, R.id.spinnercap, 1);
		select(screener, R.id.spinnersector, 1);
		screener.findViewById(R.id.screening).performClick();
		ListView list = screener.findViewById(R.id.resultlist);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Technology mega caps with the 5 highest ROE, then by lowest PE: AAPL and MSFT.
		assertEquals(new HashSet<String>(Arrays.asList("AAPL", "MSFT")), new HashSet<String>(column(list, R.id.textsymbol)));
		assertEquals(Arrays.asList("Technology", "Technology"), column(list, R.id.textsector));
		List<String> stats = column(list, R.id.textstat);
		assertTrue(stats.get(0), stats.get(0).matches("ReturnOnEquityTTM: [0-9.]+    PERatio: [0-9.]+    "));
		// Rows are ordered by the second key as chosen, so the first row's PE is no higher than
		// the second's.
		assertTrue(stats.toString(), pe(stats.get(0)) <= pe(stats.get(1)));
		assertTrue(column(list, R.id.textprice).get(0).startsWith("$"));

		View row = list.getAdapter().getView(0, null, list);
		String symbol = ((TextView) row.findViewById(R.id.textsymbol)).getText().toString();
		// Tapping twice opens StockActivity each time but stores the ticker once, as the count of
		// one below shows.
		for (int tap = 0; tap < 2; tap++) {
			row.findViewById(R.id.textstat).performClick();
			waitFor(() -> shadowOf(screener).peekNextStartedActivity() != null);
			assertEquals(StockActivity.class.getName(), shadowOf(screener).getNextStartedActivity().getComponent().getClassName());
			assertEquals(symbol, PrivaBexApplication.analysisStock);
		}
		assertEquals(1, source().getStockListSize());

		// No nano cap matches: the hint row replaces the earlier rows as it is shown, the list being
		// laid out between the request and its answer.
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTask work now waits in tasks until runAll, so the request and its answer run as
		// separate steps.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		select(screener, R.id.spinnercap, 6);
		screener.findViewById(R.id.screening).performClick();
		tasks.runAll();
		// Lays out the list before each main-looper task; the list throws if the adapter's count
		// changed without a notify, so the hint row must be announced to it.
		idleLayingOut(list);
		assertEquals(Arrays.asList("No matching result. Please change screening criteria."), column(list, R.id.textstat));
	}

	@Test
	public void screenerSendsTheSecondCriterionOnlyWhileShown() throws Exception {
		signUp(Robolectric.buildActivity(SignUpActivity.class).setup().get());
		ScreenerActivity screener = Robolectric.buildActivity(ScreenerActivity.class).setup().get();
		// Two toggles show and then hide the second criterion.
		screener.toggle_contents(null);
		screener.toggle_contents(null);
		// Set while hidden, the second spinner raises no dialog and adds nothing to the request.
		select(screener, R.id.spinnerkey1, 0);
		ShadowDialog.reset();
		screener.findViewById(R.id.screening).performClick();
		ListView list = screener.findViewById(R.id.resultlist);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertNull(dialog());
		// Highest 5 Beta, any cap and sector: one stat a row.
		List<String> stats = column(list, R.id.textstat);
		// Five rows, each carrying only the first key's stat.
		assertEquals(5, stats.size());
		for (String stat : stats)
			assertTrue(stat, stat.matches("Beta: [0-9.]+    "));
	}

	@Test
	public void weightDefaultsMatchRefreshAndTheSeekBarMapsTheWeight() {
		// Today's date under UpdateKeyStat stops the screen downloading on open.
		prefs().edit().putString("UpdateKeyStat", today()).commit();
		EvaluationActivity evaluation = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
		ListView list = evaluation.findViewById(R.id.statslist);
		List<Integer> progress = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			progress.add(((SeekBar) list.getAdapter().getView(i, null, list).findViewById(R.id.keyweight)).getProgress());
		// Beta, DividendYield, ProfitMargin, EnterpriseValueEbitda, EnterpriseValueRevenue, EarningsShare, ...
		assertEquals(Arrays.asList(10, 20, 20, 20, 20, 10, 20, 20, 20, 20, 20, 20, 10, 20, 20, 20, 20, 10, 0, 0), progress);
		Map<String, ?> shown = new HashMap<String, Object>(prefs().getAll());
		// The defaults shown match what Refresh writes, so Refresh leaves the preferences
		// unchanged.
		shadowOf(evaluation).clickMenuItem(R.id.menuRefresh);
		assertEquals(shown, prefs().getAll());

		prefs().edit().putString("PERatio", "-0.7").putString("Beta", "off").commit();
		View pe = list.getAdapter().getView(10, null, list);
		SeekBar seek = pe.findViewById(R.id.keyweight);
		// Weight -0.7 maps back to progress -0.7 × 10 + 10 = 3, and progress 16 to (16 − 10) / 10
		// = 0.6.
		assertEquals(3, seek.getProgress());
		assertEquals("-0.7", ((TextView) pe.findViewById(R.id.weightvalue)).getText().toString());
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 16, true);
		assertEquals("0.6", prefs().getString("PERatio", null));
		View beta = list.getAdapter().getView(0, null, list);
		ToggleButton on = beta.findViewById(R.id.keyswitch);
		// Beta "off" leaves its switch unchecked and its seek bar disabled; switching it on stores
		// weight 0.
		assertFalse(on.isChecked() || beta.findViewById(R.id.keyweight).isEnabled());
		on.performClick();
		assertEquals("0", prefs().getString("Beta", null));
		// A switched-off row recycled for a stat with no stored weight yet can set the weight.
		prefs().edit().putString("Beta", "off").remove("DividendYield").commit();
		// The off row's view is passed as convertView for DividendYield, which has no stored
		// weight.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertTrue(recycled.findViewById(R.id.keyweight).isEnabled());
	}

	@Test
	public void chartInvertsRatiosAndScalesPercentKeyStats() throws Exception {
		PrivaBexDatabaseSource source = source();
		EodKeyStats tst = new EodKeyStats();
		tst.setSymbol("TST");
		tst.setSector("Tech");
		tst.setBeta(1.5);
		tst.setPERatio(20);
		tst.setProfitMargin(0.25);
		tst.setOperatingMarginTTM(0.3);
		tst.setShortRatio(2);
		source.insertEodKeyStats(tst);
		keyStat(source, "PERatio", "All", 15);
		keyStat(source, "ProfitMargin", "All", 10);
		keyStat(source, "OperatingMarginTTM", "All", 0.2);
		keyStat(source, "PERatio", "Tech", 25);
		prefs().edit().putString("ShortRatio", "off").putString("PERatio", "0.5").commit();

		// Beta has no key_stats row, so it carries only its raw value; ShortRatio is off and left
		// out; keys with no stored weight get "1", PERatio its stored 0.5.
		evaluate(new Intent().putExtra(PrivaBexApplication.TITLE, "TST"));
		assertEquals("javascript:passsymbol([\"TST\",\"Tech\"])", pageCalls.get(1));
		// Percent keys are multiplied by 100 (0.25 gives "25.00"); ProfitMargin's mean and
		// deviation stay as stored while OperatingMarginTTM's are multiplied too (0.2 gives
		// "20.00", 1 gives "100.00"); 1/PERatio is 1/20 = 0.05, and only it has a Tech row, giving
		// sectmean 25. The replace turns JSONArray's escaped slashes back into plain ones.
		assertEquals("[{\"keyfield\":\"Beta\",\"keyweight\":\"1\",\"keyvalue\":1.5},"
				+ "{\"keyfield\":\"Profit Margin %\",\"keyweight\":\"1\",\"keyvalue\":\"25.00\",\"stdmean\":\"10.00\",\"stddeviation\":\"1.00\"},"
				+ "{\"keyfield\":\"Operating Margin TTM %\",\"keyweight\":\"1\",\"keyvalue\":\"30.00\",\"stdmean\":\"20.00\",\"stddeviation\":\"100.00\"},"
				+ "{\"keyfield\":\"1/PERatio\",\"keyweight\":\"0.5\",\"keyvalue\":\"0.05\",\"stdmean\":\"15.00\",\"stddeviation\":\"1.00\",\"sectmean\":\"25.00\",\"sectdeviation\":\"1.00\"}]",
				chart().toString().replace("\\/", "/"));

		EodKeyStats zero = new EodKeyStats();
		zero.setSymbol("ZERO");
		source.insertEodKeyStats(zero);
		// A stored symbol with no stat values set has nothing to chart and gets nokeyalert.
		EvalActivity eval = evaluate(new Intent().putExtra(PrivaBexApplication.TITLE, "ZERO"));
		assertEquals(eval.getString(R.string.nokeyalert, "ZERO"), message());
		// Started without a symbol, the screen loads only the page.
		evaluate(new Intent());
		assertEquals(1, pageCalls.size());
	}

	@Test
	public void ratingSortsBreakTiesAsTheCodeSays() throws Exception {
		RatingActivity ratings = Robolectric.buildActivity(RatingActivity.class).setup().get();
		ListView list = ratings.findViewById(R.id.ratinglist);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The loaded ratings are replaced by four rows in which B and A tie on both scores, B
		// entered first.
		ratings.ratinglist.clear();
		ratings.ratinglist.add(rating("B", "Tech", 50, 60));
		ratings.ratinglist.add(rating("A", "Tech", 50, 60));
		ratings.ratinglist.add(rating("C", "Energy", 70, 10));
		ratings.ratinglist.add(rating("D", "Tech", 20, 90));
		// vsall descending: C 70, B 50, A 50, D 20; sector ascending puts Energy before Tech, with
		// D first among Tech; vssector descending: D 90, B 60, A 60, C 10; symbol ascending: ABCD.
		// In every tie B stays before A.
		String[] orders = { "CBAD", "CDBA", "DBAC", "ABCD" };
		int[] headers = { R.id.vsall, R.id.sector, R.id.vssector, R.id.symbol };
		for (int i = 0; i < headers.length; i++) {
			touch(ratings.findViewById(headers[i]));
			assertEquals(orders[i], String.join("", column(list, R.id.symbol)));
		}
	}

	@Test
	public void keyStatsAndScreenerWantAnAccountTheServerKnows() throws Exception {
		EvaluationActivity evaluation = Robolectric.buildActivity(EvaluationActivity.class).setup().get();
		// Declining the account dialog still records today under UpdateKeyStat.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(today(), prefs().getString("UpdateKeyStat", ""));
		ScreenerActivity screener = Robolectric.buildActivity(ScreenerActivity.class).setup().get();
		screener.findViewById(R.id.screening).performClick();
		assertEquals(screener.getString(R.string.needaccount), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SignUpActivity.class.getName(), shadowOf(screener).getNextStartedActivity().getComponent().getClassName());

		// A username without a token: both go to LoginActivity.
		prefs().edit().putString(PrivaBexApplication.encrypt("username"), PrivaBexApplication.encrypt("someone")).commit();
		// The username key and value are both encrypted, like the token key; with no token,
		// Refresh and screening both open LoginActivity.
		shadowOf(evaluation).clickMenuItem(R.id.menuRefresh);
		screener.findViewById(R.id.screening).performClick();
		for (Activity screen : new Activity[] { evaluation, screener })
			assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// A token the server refuses: the "Unauthorized" dialog, whose OK opens LoginActivity.
		prefs().edit().putString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("refused")).commit();
		// The dialog must come from this refresh, not an earlier one, so the record is cleared
		// first.
		ShadowDialog.reset();
		shadowOf(evaluation).clickMenuItem(R.id.menuRefresh);
		waitFor(() -> dialog() != null);
		assertEquals("Unauthorized User. Please verify your username and password.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(evaluation).getNextStartedActivity().getComponent().getClassName());
		ShadowDialog.reset();
		screener.findViewById(R.id.screening).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("Unauthorized User. Please verify your username and password.", message());
	}

	@Test
	public void atTheStockLimitRatingsAndScreenerSayReachLimit() {
		PrivaBexDatabaseSource source = source();
		// Fifty stored tickers reach the limit: adding through either adapter shows reach_limit
		// and stores nothing.
		for (int i = 0; i < 50; i++) {
			StockQuotes quote = new StockQuotes();
			quote.setSymbol("S" + i);
			source.addStock(quote);
		}
		// A plain Activity is enough to host the adapters' dialogs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new RatingAdapter(activity, new ArrayList<DataMelonRating>()).addstockticker("KO");
		assertEquals(activity.getString(R.string.reach_limit), message());
		ShadowDialog.reset();
		new ScreenerResultAdapter(activity, new ArrayList<ScreenerResult>()).addstockticker("KO");
		assertEquals(activity.getString(R.string.reach_limit), message());
		assertEquals(-1, source.getsymbolID("KO", "stock_ticker"));
	}
}
