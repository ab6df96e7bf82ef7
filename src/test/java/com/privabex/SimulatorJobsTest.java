/*
 * Drives the simulator screens in Robolectric as a user would, then checks the cash, holdings,
 * prices and profit-and-loss figures they show against values worked out from each day's stored
 * last close. Spinner choices, dialogs, stored bars and tracked tickers come from QuizJobsTest's
 * static helpers. Each screen action is followed by idle() so posted work runs before anything is
 * read. After every move to another day, a test calls loaded() before it reads the day's figures.
 */
package com.privabex;

import static com.privabex.QuizJobsTest.bars;
import static com.privabex.QuizJobsTest.dialog;
import static com.privabex.QuizJobsTest.position;
import static com.privabex.QuizJobsTest.trackAndRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.privabex.domain.Practice;

/**
 * The simulator jobs (J26-J28) run from Main's simulator tab, and the cash, share and profit and
 * loss rules they rest on.
 */
public class SimulatorJobsTest extends AppTestBase {

	/**
	 * With the same executor override as the quiz tests, a task's background work has finished
	 * when it is started, and its result is delivered by idle().
	 */
	@Before
	public void runTasksInPlace() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// The page's part: index.html calls android.getData() on each load, then the load ends.
	static void loaded(SimulatorActivity sim) throws Exception {
		// Asks the page interface for its data, as the page's own script would.
		QuizJobsTest.page(sim);
		WebView webView = sim.findViewById(R.id.webView);
		// Hands the registered WebViewClient the finished-load callback for the asset page; idle()
		// then runs whatever that callback posts.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
		idle();
	}

	// Chooses the action, types the shares and taps Next.
	static void trade(SimulatorActivity sim, int action, String shares) throws Exception {
		// The action is a spinner position: the tests use 0 to buy, 1 to sell and 2 to hold, with
		// an empty share count for hold.
		select(sim, R.id.spinneraction, action);
		((EditText) sim.findViewById(R.id.editShare)).setText(shares);
		sim.findViewById(R.id.next).performClick();
		idle();
	}

	/**
	 * The close of a day as stored, as a float and unrounded.
	 */
	static float last(int day) {
		return PrivaBexApplication.getPracticeByIndex(day).getLastcloseprice();
	}

	static double close(int day) {
		// The close rounded to cents, widened to double before scaling: 3.33333f gives 333.333,
		// which rounds to 333 and so to 3.33.
		return Math.round((double) last(day) * 100) / 100.0;
	}

	@Test
	public void simulatorSettingsAreKeptCheckedAndReset() {
		Main main = main("simulator");
		ActivityController<SimulatorSettingActivity> controller = open(main, "settings", SimulatorSettingActivity.class);
		SimulatorSettingActivity settings = controller.get();
		select(settings, R.id.spinnercash, 2);
		select(settings, R.id.spinnerdaynum, 3);
		select(settings, R.id.spinnerto, 2);
		select(settings, R.id.spinnerfrom, 5);
		// A to-year at position 2 with a from-year at position 5 is refused, and confirming the
		// alert puts the to spinner back to its first entry.
		assertEquals(settings.getString(R.string.yearAlert), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, position(settings, R.id.spinnerto));
		controller.pause().stop().destroy();
		// The saved preferences are read only after pause, stop and destroy have run.
		assertEquals("100000", prefs().getString("SimSelectCash", null));

		settings = open(main("simulator"), "settings", SimulatorSettingActivity.class).get();
		assertEquals(2, position(settings, R.id.spinnercash));
		assertEquals(3, position(settings, R.id.spinnerdaynum));
		assertEquals(5, position(settings, R.id.spinnerfrom));
		shadowOf(settings).clickMenuItem(0);
		idle();
		for (int spinner : new int[] { R.id.spinnercash, R.id.spinnerdaynum, R.id.spinnerfrom, R.id.spinnerto, R.id.spinnerstock })
			assertEquals(0, position(settings, spinner));
		// Reset puts every other spinner at 0, but the points spinner at 1.
		assertEquals(1, position(settings, R.id.spinnerpoints));
	}

	@Test
	public void simulationTradesWithinCashAndShares() throws Exception {
		trackAndRefresh("JNJ", "KO");
		ActivityController<SimulatorActivity> screen = open(main("simulator"), "start", SimulatorActivity.class);
		SimulatorActivity sim = screen.get();
		// With no saved settings, a game has five days and starts with 10000 in cash.
		assertEquals("Day 1 of 5", sim.getTitle());
		loaded(sim);
		assertEquals(5, PrivaBexApplication.getPracticelist().size());
		assertEquals(String.valueOf(close(0)), text(sim, R.id.textViewPrice));
		assertEquals("10000.0", text(sim, R.id.txtcash));

		trade(sim, 0, "50");
		assertEquals("Day 2 of 5", sim.getTitle());
		loaded(sim);
		// Cash after buying 50 shares at day 0's close, rounded to cents: at a close of 45.67 this
		// is 10000 − 2283.5 = 7716.5.
		double cash = Math.round((10000 - 50 * close(0)) * 100) / 100.0;
		assertEquals(String.valueOf(cash), text(sim, R.id.txtcash));
		assertEquals(String.valueOf(Math.round(50 * close(1) * 100) / 100.0), text(sim, R.id.txtcurvalue));

		// More than the cash buys, or more than the held shares sells, is refused: on the keyboard's
		// Done, or on Next, which stays on the day.
		EditText share = sim.findViewById(R.id.editShare);
		share.setText("9999");
		share.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("You don't have enough cash to buy this amount of shares. Please change your input.",
				dialog(DialogInterface.BUTTON_POSITIVE));
		// The refused amount is cleared, and the cash shown is left unchanged.
		assertEquals("", share.getText().toString());
		assertEquals(String.valueOf(cash), text(sim, R.id.txtcash));
		trade(sim, 0, "9999");
		dialog(DialogInterface.BUTTON_POSITIVE);
		// Only the 50 shares bought can be sold, so 51 is refused and the screen stays on day 2.
		trade(sim, 1, "51");
		assertEquals("You only have 50 shares available for sell. Please change your input.", dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Day 2 of 5", sim.getTitle());

		trade(sim, 1, "20");
		loaded(sim);
		cash = Math.round((cash + 20 * close(1)) * 100) / 100.0;
		assertEquals(String.valueOf(cash), text(sim, R.id.txtcash));
		// A hold needs no share count and moves the game on to day 4.
		trade(sim, 2, "");
		loaded(sim);
		assertEquals("Day 4 of 5", sim.getTitle());
		// Recreated (as on rotation), the screen goes on with the cash the saved trades left.
		sim = screen.recreate().get();
		loaded(sim);
		assertEquals("Day 4 of 5", sim.getTitle());
		assertEquals(String.valueOf(cash), text(sim, R.id.txtcash));

		// A saved day shows its trade and cannot be changed.
		sim.findViewById(R.id.previous).performClick();
		loaded(sim);
		assertEquals("Day 3 of 5", sim.getTitle());
		assertEquals("Hold", ((android.widget.Spinner) sim.findViewById(R.id.spinneraction)).getSelectedItem().toString());
		assertFalse(sim.findViewById(R.id.spinneraction).isEnabled());
		sim.findViewById(R.id.previous).performClick();
		loaded(sim);
		// Two days back is the day of the sale of 20.
		assertEquals("20", text(sim, R.id.editShare));

		shadowOf(sim).clickMenuItem(R.id.quizsubmit);
		assertEquals(sim.getString(R.string.dialog_gamesubmit), dialog(DialogInterface.BUTTON_POSITIVE));
		// Submitting marks the game as completed and starts the profit-and-loss screen; the
		// reloaded page then names the stock of the first day.
		assertTrue(PrivaBexApplication.isQuizCompleted());
		assertEquals(ProfitlossActivity.class.getName(), QuizJobsTest.started(sim));
		loaded(sim);
		assertEquals(QuizJobsTest.symbol(PrivaBexApplication.getPracticeByIndex(0)), text(sim, R.id.stockvalue));
	}

	@Test
	public void profitAndLossShowsTheValueOfEachSavedDay() throws Exception {
		trackAndRefresh("KO");
		SimulatorActivity sim = open(main("simulator"), "start", SimulatorActivity.class).get();
		loaded(sim);
		trade(sim, 0, "50");
		loaded(sim);
		trade(sim, 2, "");
		loaded(sim);
		trade(sim, 1, "20");
		loaded(sim);
		shadowOf(sim).clickMenuItem(R.id.quizsubmit);
		dialog(DialogInterface.BUTTON_POSITIVE);
		ProfitlossActivity pandl = next(sim, ProfitlossActivity.class).get();
		WebView webView = pandl.findViewById(R.id.webview);
		assertEquals("file:///android_asset/pandl.html", shadowOf(webView).getLastLoadedUrl());

		// Cash (trades at the close shown, rounded to cents) plus the shares held at each day's close;
		// the fifth day was never saved.
		double cash1 = 10000 - 50 * close(0), cash3 = cash1 + 20 * close(2);
		// Cash moves at the cent-rounded close, while the held shares are valued at the raw close.
		// At a day-0 close of 50.00, cash1 is 7500 and day 0 is worth 7500 + 50 × last(0).
		double[] values = { cash1 + 50 * last(0), cash1 + 50 * last(1), cash3 + 30 * last(2), cash3 + 30 * last(3) };
		JSONArray days = new JSONArray(((WebAppInterface) shadowOf(webView).getJavascriptInterface("android")).getpandl());
		// Four entries, one for each day from index 0 to index 3.
		assertEquals(4, days.length());
		for (int i = 0; i < 4; i++) {
			assertEquals(PrivaBexApplication.getPracticeByIndex(i).getQueDate(), days.getJSONObject(i).getString("date"));
			assertEquals(String.valueOf(Math.round(values[i] * 100) / 100.0), days.getJSONObject(i).getString("value"));
		}
	}

	@Test
	public void tradesAreCheckedToTheLastCentAndShareAndPricedUnderTenToFourPlaces() throws Exception {
		bars("PFE", 60);
		PrivaBexApplication.setConsecutiveQuiz(true);
		PrivaBexApplication.setNumQuestions(3);
		PrivaBexApplication.setCashamount("1000");
		for (int i = 0; i < 3; i++) {
			Practice day = new Practice();
			// The third price fits under ten only with four decimal places.
			day.setLastcloseprice(new float[] { 2.5f, 3.33333f, 4f }[i]);
			day.setQueDate("2020-01-0" + (i + 1));
			PrivaBexApplication.addPracticeByIndex(i, day);
		}
		SimulatorActivity sim = Robolectric.buildActivity(SimulatorActivity.class).setup().get();
		loaded(sim);
		assertEquals("2.5", text(sim, R.id.textViewPrice));
		trade(sim, 0, "400");
		loaded(sim);
		// 400 shares at 2.5 cost exactly the 1000 in cash, leaving 0.0.
		assertEquals("0.0", text(sim, R.id.txtcash));
		assertEquals("3.3333", text(sim, R.id.textViewPrice));
		trade(sim, 0, "1");
		// With no cash left, even one share is refused.
		assertEquals("You don't have enough cash to buy this amount of shares. Please change your input.",
				dialog(DialogInterface.BUTTON_POSITIVE));
		trade(sim, 1, "401");
		assertEquals("You only have 400 shares available for sell. Please change your input.", dialog(DialogInterface.BUTTON_POSITIVE));
		trade(sim, 1, "400");
		loaded(sim);
		assertEquals("Day 3 of 3", sim.getTitle());
		// All shares are sold, so the holding is worth 0.0.
		assertEquals("0.0", text(sim, R.id.txtcurvalue));

		WebView webView = sim.findViewById(R.id.webView);
		// Day 1 is 400 × 2.5 = 1000.0. On day 2 the 400 shares were sold at the shown 3.3333,
		// giving 1333.32 in cash and no shares. Day 3 was never saved, so it does not appear.
		assertEquals("[{\"date\":\"2020-01-01\",\"value\":\"1000.0\"},{\"date\":\"2020-01-02\",\"value\":\"1333.32\"}]",
				((WebAppInterface) shadowOf(webView).getJavascriptInterface("android")).getpandl());
	}
}
