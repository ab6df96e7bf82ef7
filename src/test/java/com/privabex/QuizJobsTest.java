package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.SignUpActivity;
import com.privabex.domain.Practice;
import com.privabex.domain.Score;

/**
 * The quiz jobs (J22-J25, J12 on the quiz) run from Main's quiz tab, and the rules they rest on.
 * Helpers are shared with SimulatorJobsTest.
 */
public class QuizJobsTest extends AppTestBase {

	@Before
	public void runTasksInPlace() {
		// doInBackground runs when the task starts; onPostExecute comes with the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static int position(Activity a, int spinner) {
		return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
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

	// Stores a stock with a bar a day, through the data layer.
	static void bars(String symbol, int days) {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(RuntimeEnvironment.getApplication());
		source.openWrite();
		DataLayerTest.storeBars(source, symbol, days);
	}

	// Main > portfolio > my stocks: each symbol searched for and added, then Refresh downloads the bars.
	static void trackAndRefresh(String... symbols) throws Exception {
		for (int i = 0; i < 100 && !listed(symbols[0]); i++)
			Thread.sleep(30);
		ActivityController<UpdateDataActivity> myStocks = open(main("portfolio"), "my stocks", UpdateDataActivity.class);
		for (String symbol : symbols)
			myStocks.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, symbol));
		idle();
		shadowOf(myStocks.get()).clickMenuItem(R.id.menuRefresh);
		idle();
	}

	// Whether the ticker list, loaded in the background on the first start, has the symbol yet.
	static boolean listed(String symbol) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(StocktickerProvider.CONTENT_URI,
				null, null, new String[] { symbol }, null)) {
			return c != null && c.getCount() > 0;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	// Signs up on the sign-up screen as a user does; returns the token the app stored.
	static String signUp(Activity signup) {
		String name = "quiz" + System.nanoTime() % 1000000000L;
		((EditText) signup.findViewById(R.id.email)).setText(name + "@mail.example");
		((EditText) signup.findViewById(R.id.username)).setText(name);
		((EditText) signup.findViewById(R.id.password)).setText("secret123");
		signup.findViewById(R.id.submit).performClick();
		idle();
		return PrivaBexApplication.decrypt(prefs().getString(PrivaBexApplication.encrypt("token"), null));
	}

	static String serverScores(String token, String upload) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("X-Auth-Token", token);
		return PrivaBexApplication.restTemplate.exchange("https://www.scoresync.example/api/updatescore/"
				+ (upload == null ? "getallscore" : "update"), HttpMethod.POST,
				new HttpEntity<String>(upload, headers), String.class).getBody();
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
		trackAndRefresh("JNJ", "KO");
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
		assertEquals(last, Float.parseFloat(rows.getJSONObject(0).getString("close")), 0.005);

		// A price fills its return, a return its price.
		EditText price = quiz.findViewById(R.id.editPrice), ret = quiz.findViewById(R.id.editReturn);
		price.requestFocus();
		price.setText(String.valueOf(last * 1.1f));
		quiz.findViewById(R.id.convertbutton).performClick();
		assertEquals("10.0", ret.getText().toString());
		ret.requestFocus();
		ret.setText("-4");
		quiz.findViewById(R.id.convertbutton).performClick();
		String fourDown = String.valueOf(Math.round((-4f / 100 + 1) * last * 100.0) / 100.0);
		assertEquals(fourDown, price.getText().toString());

		quiz.findViewById(R.id.next).performClick();
		idle();
		assertEquals("Question 2 of 10", quiz.getTitle());
		assertEquals(94, page(quiz).length());
		assertEquals(-4, first.getUserAnswer(), 0.001);
		quiz.findViewById(R.id.back).performClick();
		idle();
		assertEquals("Question 1 of 10", quiz.getTitle());
		assertEquals("-4.0", ret.getText().toString());
		assertEquals(fourDown, price.getText().toString());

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

		bars("PFE", 30);
		ActivityController<QuizSettingActivity> settings = open(main, "settings", QuizSettingActivity.class);
		select(settings.get(), R.id.spinnerstock, 1);
		settings.pause().stop().destroy();
		quiz = open(main, "start", QuizActivity.class).get();
		assertEquals(0, page(quiz).length());
		idle();
		assertEquals(quiz.getString(R.string.nodataalert, "PFE"), dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(QuizSettingActivity.class.getName(), started(quiz));

		// Any stock, while none has enough bars: the same, for the stock picked.
		settings = open(main, "settings", QuizSettingActivity.class);
		select(settings.get(), R.id.spinnerstock, 0);
		settings.pause().stop().destroy();
		quiz = open(main, "start", QuizActivity.class).get();
		assertEquals(0, page(quiz).length());
		idle();
		assertEquals(quiz.getString(R.string.nodataalert, "PFE"), dialog(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void submittedQuizIsScoredStoredAndUploaded() throws Exception {
		trackAndRefresh("KO");
		String token = signUp(Robolectric.buildActivity(SignUpActivity.class).setup().get());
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
		idle();
		// No settings saved: the first-run five questions. Three answered, each exactly: sqrt(3/5) x 1.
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
		String token = signUp(next(history, SignUpActivity.class).get());

		// The server holds one score of another device and one of a date stored here too.
		serverScores(token, "[{\"quizDate\":\"2026-01-05 09:00:00\",\"quizScore\":\"0.5\",\"numQues\":10},"
				+ "{\"quizDate\":\"2026-02-01 10:00:00\",\"quizScore\":\"0.9\",\"numQues\":5}]");
		store("2026-02-01 10:00:00", 0.8f, 5);
		store("2026-03-01 08:00:00", 0.2f, 5);
		history = open(main, "scores", QuizScoreActivity.class).get();
		idle();
		// (0.5 x 10 + 0.8 x 5 + 0.2 x 5) / 20
		assertEquals(history.getString(R.string.totalscore, 3, "0.500"), text(history, R.id.textViewNoScore));
		assertEquals(3, ((ListView) history.findViewById(R.id.quizscorelist)).getCount());
		// A device writing decimal commas still sends the scores with a point.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			shadowOf(history).clickMenuItem(R.id.menuRefresh);
			idle();
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(history.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		for (Score score : scores())
			assertEquals(1, score.getIsUploaded());
		String server = serverScores(token, null);
		assertTrue(server.contains("\"2026-02-01 10:00:00\",\"quizScore\":\"0.800\""));
		assertTrue(server.contains("\"2026-03-01 08:00:00\",\"quizScore\":\"0.200\""));

		// A token the server refuses leads to the login.
		prefs().edit().putString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("expired")).commit();
		shadowOf(history).clickMenuItem(R.id.menuRefresh);
		idle();
		assertEquals("Unauthorized User. Please verify your username and password.", dialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(LoginActivity.class.getName(), started(history));
	}

	@Test
	public void shareWritesTheChartAsJpegOrAsksForStorage() throws Exception {
		bars("KO", 1100);
		QuizActivity quiz = open(main("quiz"), "start", QuizActivity.class).get();
		page(quiz);
		shadowOf(quiz).clickMenuItem(R.id.menuShare);
		assertEquals(quiz.getString(R.string.enablestorage), dialog(0));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// FileProvider keeps the storage root of the first run in a static; each Robolectric test has its own.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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
		bars("KO", 60);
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

		// An answer typed as a return stays when the question is left again from the price field,
		// whose redisplayed value was rounded.
		ret.requestFocus();
		ret.setText("1.234");
		quiz.findViewById(R.id.next).performClick();
		quiz.findViewById(R.id.back).performClick();
		idle();
		price.requestFocus();
		quiz.findViewById(R.id.next).performClick();
		assertEquals(1.234, question.getUserAnswer(), 0.0001);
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
