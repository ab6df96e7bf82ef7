package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.privabex.domain.MarketData;
import com.privabex.domain.Practice;
import com.privabex.domain.Score;
import com.privabex.domain.StockQuotes;

/**
 * The quiz jobs (J22-J25, J12 on the quiz) run from Main's quiz tab, and the rules they rest on.
 * Helpers are shared with SimulatorJobsTest.
 */
public class QuizJobsTest extends AppTestBase {

	static Main main(String tab) {
		prefs().edit().putBoolean("eulaKey", true).commit();
		return Robolectric.buildActivity(Main.class, new Intent().putExtra("tab", tab)).setup().get();
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
	}

	// Taps the entry of Main's current tab and builds the screen it starts.
	static <T extends Activity> ActivityController<T> open(Main main, String label, Class<T> screen) {
		idle();
		ListView list = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + main.mViewPager.getCurrentItem())
				.getView().findViewById(R.id.marketlist);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(label))
				list.performItemClick(null, i, 0);
		return next(main, screen);
	}

	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		idle();
	}

	static int position(Activity a, int spinner) {
		return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// The message of the dialog shown last; tapping its button when one is given.
	static String dialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		if (button != 0)
			dialog.getButton(button).performClick();
		idle();
		ShadowDialog.reset();
		return message;
	}

	// The page's part: index.html calls android.getData() on each load.
	static JSONArray page(Activity a) throws Exception {
		WebView webView = a.findViewById(R.id.webView);
		return new JSONArray(((WebAppInterface) shadowOf(webView).getJavascriptInterface("android")).getData());
	}

	// Stores a stock and a bar a day from 2016-01-01; closes run start-3 .. start+3 in turn.
	static void bars(String symbol, int days, float start) {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(RuntimeEnvironment.getApplication());
		source.openWrite();
		StockQuotes quote = new StockQuotes();
		quote.setSymbol(symbol);
		source.addStock(quote);
		int id = source.getsymbolID(symbol, "stock_ticker");
		ArrayList<MarketData> bars = new ArrayList<MarketData>();
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2016, Calendar.JANUARY, 1);
		for (int i = 0; i < days; i++) {
			MarketData bar = new MarketData();
			bar.setStocktickerid(id);
			bar.setTradeDate(day.getTime());
			bar.setClosePrice(start + i % 7 - 3);
			bar.setOpenPrice(start);
			bar.setHighPrice(start + 4);
			bar.setLowPrice(start - 4);
			bar.setVolume(1000);
			bars.add(bar);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		source.addMarketDataList(bars);
	}

	// An account on the backend, logged in as the app stores it; returns the token.
	static String login(String user) throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		String body = "{\"username\":\"" + user + "\",\"email\":\"" + user + "@mail.example\",\"password\":\"secret123\"}";
		PrivaBexApplication.restTemplate.exchange("https://www.tradeapp.example/api/register/register",
				HttpMethod.POST, new HttpEntity<String>(body, headers), String.class);
		String token = new org.json.JSONObject(PrivaBexApplication.restTemplate.exchange("https://www.tradeapp.example/api/login",
				HttpMethod.POST, new HttpEntity<String>(body, headers), String.class).getBody()).getString("access_token");
		prefs().edit().putString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt(token)).commit();
		return token;
	}

	static String serverScores(String token, String upload) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("X-Auth-Token", token);
		return PrivaBexApplication.restTemplate.exchange("https://www.scoresync.example/api/updatescore/"
				+ (upload == null ? "getallscore" : "update"), HttpMethod.POST,
				new HttpEntity<String>(upload, headers), String.class).getBody();
	}

	// Waits for the AsyncTasks of a screen and runs their results.
	static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	static String symbol(Practice practice) {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(RuntimeEnvironment.getApplication());
		source.openRead();
		return source.getStocksymbol(practice.getStocktickerid());
	}

	static void store(String date, float value, int questions) {
		ScoreDBSource source = new ScoreDBSource(RuntimeEnvironment.getApplication());
		source.open();
		Score score = new Score();
		score.setQuizDate(date);
		score.setQuizScore(value);
		score.setNumQues(questions);
		source.insertScore(score);
	}

	static List<Score> scores() {
		ScoreDBSource source = new ScoreDBSource(RuntimeEnvironment.getApplication());
		source.open();
		return source.getAllScores();
	}

	@Test
	public void quizSettingsAreKeptCheckedAndReset() {
		Main main = main("quiz");
		ActivityController<QuizSettingActivity> controller = open(main, "settings", QuizSettingActivity.class);
		QuizSettingActivity settings = controller.get();
		select(settings, R.id.spinnerquestionnum, 1);
		select(settings, R.id.spinnerfrom, 3);
		select(settings, R.id.spinnerto, 1);
		assertEquals(settings.getString(R.string.yearAlert), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, position(settings, R.id.spinnerto));
		select(settings, R.id.spinnerto, 4);
		select(settings, R.id.spinnerpoints, 3);
		((RadioGroup) settings.findViewById(R.id.answerformat)).check(R.id.radioStandard);
		controller.pause().stop().destroy();
		assertEquals("2018", prefs().getString("SelectionTo", null));

		// Opened again, the screen shows what was chosen; the menu's reset sets it back.
		settings = open(main("quiz"), "settings", QuizSettingActivity.class).get();
		assertEquals(1, position(settings, R.id.spinnerquestionnum));
		assertEquals(3, position(settings, R.id.spinnerfrom));
		assertEquals(4, position(settings, R.id.spinnerto));
		assertEquals(3, position(settings, R.id.spinnerpoints));
		assertEquals(R.id.radioStandard, ((RadioGroup) settings.findViewById(R.id.answerformat)).getCheckedRadioButtonId());
		shadowOf(settings).clickMenuItem(0);
		idle();
		for (int spinner : new int[] { R.id.spinnerquestionnum, R.id.spinnerfrom, R.id.spinnerto, R.id.spinnerstock })
			assertEquals(0, position(settings, spinner));
		assertEquals(1, position(settings, R.id.spinnerpoints));
		assertEquals(R.id.radioSimple, ((RadioGroup) settings.findViewById(R.id.answerformat)).getCheckedRadioButtonId());
		assertFalse(prefs().getBoolean("IsStandard", true));
	}

	@Test
	public void quizFollowsTheSavedSettings() throws Exception {
		bars("JNJ", 1100, 80);
		bars("KO", 1100, 50);
		Main main = main("quiz");
		ActivityController<QuizSettingActivity> settings = open(main, "settings", QuizSettingActivity.class);
		select(settings.get(), R.id.spinnerquestionnum, 1);
		select(settings.get(), R.id.spinnerstock, 2);
		select(settings.get(), R.id.spinnerfrom, 3);
		select(settings.get(), R.id.spinnerto, 3);
		select(settings.get(), R.id.spinnerpoints, 0);
		settings.pause().stop().destroy();

		// 10 questions on KO in 2017, 100 points each, of which the 6 after the question day hidden.
		QuizActivity quiz = open(main, "start", QuizActivity.class).get();
		assertEquals("Question 1 of 10", quiz.getTitle());
		JSONArray rows = page(quiz);
		Practice first = PrivaBexApplication.getPracticeByIndex(0);
		assertEquals("KO", symbol(first));
		assertTrue(first.getStartTradeDate().startsWith("2017"));
		assertEquals(94, rows.length());
		assertEquals(first.getQueDate(), rows.getJSONObject(0).getString("date"));
		float last = first.getLastcloseprice();
		assertEquals(last, Float.parseFloat(rows.getJSONObject(0).getString("close")), 0.001);

		// A price fills its return, a return its price.
		EditText price = quiz.findViewById(R.id.editPrice), ret = quiz.findViewById(R.id.editReturn);
		price.requestFocus();
		price.setText(String.valueOf(last * 1.1f));
		quiz.findViewById(R.id.convertbutton).performClick();
		assertEquals("10.0", ret.getText().toString());
		ret.requestFocus();
		ret.setText("-4");
		quiz.findViewById(R.id.convertbutton).performClick();
		assertEquals(String.valueOf(Math.round(last * 96) / 100.0), price.getText().toString());

		quiz.findViewById(R.id.next).performClick();
		idle();
		assertEquals("Question 2 of 10", quiz.getTitle());
		assertEquals(94, page(quiz).length());
		assertEquals(-4, first.getUserAnswer(), 0.001);
		quiz.findViewById(R.id.back).performClick();
		idle();
		assertEquals("Question 1 of 10", quiz.getTitle());
		assertEquals("-4.0", ret.getText().toString());

		// The reveal shows the stock and runs the chart on to the answer days.
		quiz.findViewById(R.id.correctanswer).performClick();
		assertEquals(quiz.getString(R.string.dialog_showcorrectanswer), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals("KO", text(quiz, R.id.textSymbol));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.textSymbol).getVisibility());
		assertFalse(ret.isEnabled());
		assertEquals(100, page(quiz).length());
	}

	@Test
	public void quizWithoutStocksOrWithTooFewBarsSaysSo() throws Exception {
		Main main = main("quiz");
		QuizActivity quiz = open(main, "start", QuizActivity.class).get();
		assertEquals(quiz.getString(R.string.portfolionodataalert), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(UpdateDataActivity.class.getName(), started(quiz));
		assertTrue(quiz.isFinishing());

		bars("PFE", 30, 20);
		ActivityController<QuizSettingActivity> settings = open(main, "settings", QuizSettingActivity.class);
		select(settings.get(), R.id.spinnerstock, 1);
		settings.pause().stop().destroy();
		quiz = open(main, "start", QuizActivity.class).get();
		assertEquals(0, page(quiz).length());
		idle();
		assertEquals(quiz.getString(R.string.nodataalert, "PFE"), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(QuizSettingActivity.class.getName(), started(quiz));
	}

	@Test
	public void submittedQuizIsScoredStoredAndUploaded() throws Exception {
		bars("KO", 1100, 50);
		String token = login("quizzer");
		QuizActivity quiz = open(main("quiz"), "start", QuizActivity.class).get();
		EditText ret = quiz.findViewById(R.id.editReturn);
		for (int i = 0; i < 3; i++) {
			page(quiz);
			ret.requestFocus();
			ret.setText(String.valueOf(PrivaBexApplication.getPracticeByIndex(i).getCorrectAnswer()));
			quiz.findViewById(R.id.next).performClick();
			idle();
		}
		shadowOf(quiz).clickMenuItem(R.id.quizsubmit);
		assertEquals(quiz.getString(R.string.dialog_showsubmit), dialog(DialogInterface.BUTTON_POSITIVE));
		ScoreActivity score = next(quiz, ScoreActivity.class).get();
		settle();
		// Three of the five questions, each answered exactly: sqrt(3/5) x 1.
		assertEquals(score.getString(R.string.congscore, "0.775"), text(score, R.id.textViewScore));
		Score stored = scores().get(0);
		assertEquals(0.775f, stored.getQuizScore(), 0.0001);
		assertEquals(3, stored.getNumQues());
		assertEquals(1, stored.getIsUploaded());
		assertTrue(serverScores(token, null).contains("\"" + stored.getQuizDate() + "\",\"quizScore\":\"0.775\""));
	}

	@Test
	public void scoreHistoryListsAndSyncsScores() throws Exception {
		Main main = main("quiz");
		QuizScoreActivity history = open(main, "scores", QuizScoreActivity.class).get();
		assertEquals(history.getString(R.string.noscore), text(history, R.id.textViewNoScore));
		shadowOf(history).clickMenuItem(R.id.menuRefresh);
		assertEquals(history.getString(R.string.need_create_account), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(com.privabex.authentication.SignUpActivity.class.getName(), started(history));

		// The server holds one score of another device and one of a date stored here too.
		String token = login("historian");
		serverScores(token, "[{\"quizDate\":\"2026-01-05 09:00:00\",\"quizScore\":\"0.5\",\"numQues\":10},"
				+ "{\"quizDate\":\"2026-02-01 10:00:00\",\"quizScore\":\"0.9\",\"numQues\":5}]");
		store("2026-02-01 10:00:00", 0.8f, 5);
		store("2026-03-01 08:00:00", 0.2f, 5);
		history = open(main, "scores", QuizScoreActivity.class).get();
		settle();
		// (0.5 x 10 + 0.8 x 5 + 0.2 x 5) / 20
		assertEquals(history.getString(R.string.totalscore, 3, "0.500"), text(history, R.id.textViewNoScore));
		assertEquals(3, ((ListView) history.findViewById(R.id.quizscorelist)).getCount());
		shadowOf(history).clickMenuItem(R.id.menuRefresh);
		settle();
		assertEquals(history.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		for (Score score : scores())
			assertEquals(1, score.getIsUploaded());
		String server = serverScores(token, null);
		assertTrue(server.contains("\"2026-02-01 10:00:00\",\"quizScore\":\"0.800\""));
		assertTrue(server.contains("\"2026-03-01 08:00:00\",\"quizScore\":\"0.200\""));

		// A token the server refuses leads to the login.
		prefs().edit().putString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("expired")).commit();
		shadowOf(history).clickMenuItem(R.id.menuRefresh);
		settle();
		assertEquals("Unauthorized User. Please verify your username and password.", dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(com.privabex.authentication.LoginActivity.class.getName(), started(history));
	}

	@Test
	public void shareWritesTheChartAsJpegOrAsksForStorage() throws Exception {
		bars("KO", 1100, 50);
		QuizActivity quiz = open(main("quiz"), "start", QuizActivity.class).get();
		page(quiz);
		shadowOf(quiz).clickMenuItem(R.id.menuShare);
		assertEquals(quiz.getString(R.string.enablestorage), dialog(0));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SimulatorActivity sim = open(main("simulator"), "start", SimulatorActivity.class).get();
		for (Activity screen : new Activity[] { quiz, sim }) {
			// A WebView leaves its frame to Chromium, which Robolectric lacks: give it its layout size.
			View webView = screen.findViewById(R.id.webView);
			webView.setRight(320);
			webView.setBottom(300);
			shadowOf(screen).clickMenuItem(R.id.menuShare);
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("image/*", view.getType());
			assertEquals("com.privabex.provider", view.getData().getAuthority());
			java.io.File jpeg = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
					"DataMelon/" + new java.io.File(view.getData().getPath()).getName());
			assertTrue(jpeg.getName().endsWith(".jpg"));
			android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(jpeg.getPath());
			assertEquals(320, image.getWidth());
			assertEquals(300, image.getHeight());
		}
	}

	@Test
	public void answersConvertAgainstTheLastCloseAndTheFieldLastTouchedCounts() throws Exception {
		bars("KO", 60, 50);
		Practice question = new Practice();
		question.setLastcloseprice(80);
		PrivaBexApplication.addPracticeByIndex(0, question);
		PrivaBexApplication.setNumQuestions(2);
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
		EditText price = quiz.findViewById(R.id.editPrice), ret = quiz.findViewById(R.id.editReturn);

		// The keyboard's Done converts; the return is rounded to two places. (Robolectric's Activity
		// keeps its own getCurrentFocus(), which the keyboard's hiding reads.)
		price.requestFocus();
		shadowOf(quiz).setCurrentFocus(price);
		price.setText("83.333");
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("4.17", ret.getText().toString());
		// Leaving a field converts it too; a lone sign is not a number and is left alone.
		ret.requestFocus();
		ret.setText("-2.5");
		price.requestFocus();
		assertEquals("78.0", price.getText().toString());
		ret.setText("-");
		ret.requestFocus();
		price.requestFocus();
		assertEquals("78.0", price.getText().toString());

		// Saved is the field typed in last: the price here, though the return field holds another value.
		ret.requestFocus();
		ret.setText("3");
		price.requestFocus();
		assertEquals("82.4", price.getText().toString());
		price.setText("88");
		quiz.findViewById(R.id.next).performClick();
		assertEquals(10, question.getUserAnswer(), 0.0001);
		quiz.findViewById(R.id.back).performClick();
		idle();
		assertEquals("10.0", ret.getText().toString());
		assertEquals("88.0", price.getText().toString());
	}

	@Test
	public void scoreIsTheShareWeightedCosineAndNeedsHalfTheQuestions() throws Exception {
		// Two of four questions: answers in proportion to the right ones give sqrt(2/4), opposite ones its negative.
		float[][] quizzes = { { 2, 4, -1, -2 }, { -2, 4, 1, -2 } };
		String[] shown = { "Well done! Your score is 0.707.", "Your score is -0.707. Keep practising!" };
		for (int q = 0; q < 2; q++) {
			PrivaBexApplication.getPracticelist().clear();
			PrivaBexApplication.setQuizCompleted(false);
			PrivaBexApplication.setNumQuestions(4);
			for (int i = 0; i < 2; i++) {
				Practice practice = new Practice();
				practice.setUserAnswer(quizzes[q][2 * i]);
				practice.setCorrectAnswer(quizzes[q][2 * i + 1]);
				PrivaBexApplication.addPracticeByIndex(2 * i, practice);
			}
			ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class).setup().get();
			assertEquals(shown[q], text(score, R.id.textViewScore));
			assertEquals(score.getString(R.string.reviewquiz), text(score, R.id.backtoquiz));
			assertEquals(q + 1, scores().size());
		}
		// Seen again for review, the score is not stored twice.
		Robolectric.buildActivity(ScoreActivity.class).setup();
		assertEquals(2, scores().size());
		assertEquals(2, scores().get(0).getNumQues());

		// One of four is less than half: no score.
		PrivaBexApplication.getPracticelist().set(0, null);
		PrivaBexApplication.setQuizCompleted(false);
		PrivaBexApplication.setNumQuestions(4);
		ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class).setup().get();
		assertEquals(score.getString(R.string.answermore, "2"), text(score, R.id.textViewScore));
		assertEquals(score.getString(R.string.continuequiz), text(score, R.id.backtoquiz));
		assertEquals(2, scores().size());
	}
}
