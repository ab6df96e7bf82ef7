/*
 * Drives the account and comment screens end to end under Robolectric. Each test opens activities
 * from Main's portfolio tab or builds them directly, types into fields and taps buttons. It then
 * checks field errors, toasts, dialogs, started intents and the encrypted SharedPreferences.
 * Helpers call the backend through the app's shared RestTemplate to create the users, tokens,
 * comments and likes that the screens then show. AsyncTasks run their background step inline,
 * which the @Before method sets up.
 */
package com.privabex;

import static com.privabex.PrivaBexApplication.decrypt;
import static com.privabex.PrivaBexApplication.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.MeProfileActivity;
import com.privabex.authentication.SignUpActivity;

/**
 * Accounts (J19 sign up, J20 log in, J21 log out) and comments (J17 community, J18 mine), from
 * Main's portfolio tab with the stand-ins serving. The stand-in keeps its users and comments for
 * the whole run, so each test makes its own users.
 */
public class AccountJobsTest extends AppTestBase {

	/**
	 * The login screen and the refused-token dialog both show this exact message, so any change in
	 * its wording breaks j20 and j21.
	 */
	private static final String UNAUTHORIZED = "Unauthorized User. Please verify your username and password.";
	/**
	 * Base of the comment endpoints; suffixes such as getuserComments and updatecomment are
	 * appended to it.
	 */
	private static final String COMMENTS = "https://www.appserver.example/api/userrecommend/";

	/**
	 * Runs before each test, so tasks that an activity starts during setup already use the inline
	 * executor.
	 */
	@Before
	public void runTasksInPlace() {
		// doInBackground runs when the task starts; onPostExecute comes with the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Walks from profile to login to sign-up. The first submit has a bad email, no username and a
	 * 5-character password, so all three fields get errors. The second, valid submit must finish,
	 * open Main on the portfolio tab and store the account.
	 */
	@Test
	public void j19SignUpChecksTheFieldsStoresTheAccountEncryptedAndOpensMain() throws Exception {
		String name = unique("ann");
		Activity profile = open(main("portfolio"), "profile", MeProfileActivity.class).get();
		assertEquals("Sign in", text(profile, R.id.buttonlog));
		tap(profile, R.id.buttonlog);
		Activity login = next(profile, LoginActivity.class).get();
		tap(login, R.id.regAccount);
		Activity signup = next(login, SignUpActivity.class).get();

		type(signup, R.id.email, "ann.mail.example");
		type(signup, R.id.password, "short");
		tap(signup, R.id.submit);
		assertEquals("This email address is invalid", error(signup, R.id.email));
		assertEquals("This field is required", error(signup, R.id.username));
		assertEquals("The password must have at least 8 characters", error(signup, R.id.password));
		// A null next activity shows the field checks stopped the flow before Main could open.
		assertNull(shadowOf(signup).getNextStartedActivity());

		type(signup, R.id.email, name + "@mail.example");
		type(signup, R.id.username, name);
		type(signup, R.id.password, "secret123");
		tap(signup, R.id.submit);
		assertTrue(signup.isFinishing());
		Intent main = shadowOf(signup).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("portfolio", main.getStringExtra("tab"));
		assertEquals(name, pref("username"));
		assertEquals(name + "@mail.example", pref("email"));
		assertEquals("secret123", pref("password"));
		// Neither keys nor values are kept in the clear, and the token is one the server takes.
		String stored = prefs().getAll().toString();
		for (String clear : new String[] { name, "secret123", "username", "token" })
			assertFalse(stored.contains(clear));
		// An empty JSON array for a user with no comments shows the backend accepts the stored
		// token.
		assertEquals("[]", post(COMMENTS + "getuserComments", pref("token"), ""));
	}

	/**
	 * Both screens are built directly, without Main. A 7-character password is one short of the 8
	 * minimum.
	 */
	@Test
	public void fieldChecksStopTheRequestAndTheServersFieldErrorsShowOnTheFields() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.password, "1234567");
		tap(login, R.id.sign_in_button);
		assertEquals("This field is required", error(login, R.id.email));
		assertEquals("The password must have at least 8 characters", error(login, R.id.password));

		Activity signup = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		tap(signup, R.id.submit);
		for (int field : new int[] { R.id.email, R.id.username, R.id.password })
			assertEquals("This field is required", error(signup, field));
		assertNull(shadowOf(signup).getNextStartedActivity());

		String name = unique("bob");
		// Registering the same name and email first makes the backend refuse this sign-up, and the
		// screen puts its messages on the username and email fields.
		account(name);
		type(signup, R.id.email, name + "@mail.example");
		type(signup, R.id.username, name);
		type(signup, R.id.password, "secret123");
		tap(signup, R.id.submit);
		assertEquals("Username " + name + " is already taken", error(signup, R.id.username));
		// The expected text joins two sentences with only a space between them, and it must match
		// exactly.
		assertEquals("Email " + name + "@mail.example is already registered The email address may already be used.",
				error(signup, R.id.email));
		// When the backend refuses, the screen stays open and no username is stored.
		assertFalse(signup.isFinishing());
		assertNull(pref("username"));
	}

	@Test
	public void j20LogInRefusesAWrongPasswordStoresTheTokenAndOpensForgotPassword() throws Exception {
		String name = unique("cid");
		account(name);
		// Storing the encrypted username beforehand lets the login screen prefill its email field,
		// which the next assertion checks.
		prefs().edit().putString(encrypt("username"), encrypt(name)).commit();
		Activity profile = open(main("portfolio"), "profile", MeProfileActivity.class).get();
		tap(profile, R.id.buttonlog);
		Activity login = next(profile, LoginActivity.class).get();
		assertEquals(name, text(login, R.id.email));

		// secret124 is one character off the account's secret123. The refusal appears on the email
		// field, and no token is saved.
		type(login, R.id.password, "secret124");
		tap(login, R.id.sign_in_button);
		assertEquals(UNAUTHORIZED, error(login, R.id.email));
		assertNull(pref("token"));

		// The forgot-password link opens WebActivity. The test reads its title from the action bar
		// and the URL last loaded into the WebView.
		tap(login, R.id.forgotPassword);
		Activity web = next(login, WebActivity.class).get();
		assertEquals("Forgot Password", web.getActionBar().getTitle());
		assertEquals("https://www.sample-host.example/register/forgotPassword",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		// The same login activity is reused. With the right password the saved token is accepted,
		// Main opens on the portfolio tab and the login screen finishes.
		type(login, R.id.password, "secret123");
		tap(login, R.id.sign_in_button);
		assertEquals("[]", post(COMMENTS + "getuserComments", pref("token"), ""));
		assertEquals("portfolio", shadowOf(login).getNextStartedActivity().getStringExtra("tab"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void j21LogOutRemovesTheTokenWhichTheServerThenRefusesLeadingToLogin() throws Exception {
		String name = unique("dee");
		String token = account(name);
		// Writes the encrypted username and token as a login would.
		signedIn(name, token);
		Activity profile = open(main("portfolio"), "profile", MeProfileActivity.class).get();
		assertEquals("Log out", text(profile, R.id.buttonlog));
		tap(profile, R.id.buttonlog);
		assertTrue(profile.isFinishing());
		assertEquals("You have successfully logged out.", ShadowToast.getTextOfLatestToast());
		// Logging out drops the token but keeps the username for the next login.
		assertNull(pref("token"));
		assertEquals(name, pref("username"));

		profile = open(main("portfolio"), "profile", MeProfileActivity.class).get();
		assertEquals("Sign in", text(profile, R.id.buttonlog));
		tap(profile, R.id.buttonlog);
		next(profile, LoginActivity.class);

		// A screen still holding the old token is refused and offers the login.
		signedIn(name, token);
		// Putting the logged-out token back makes the comments screen's request fail. The screen
		// shows UNAUTHORIZED in a dialog whose positive button leads to login.
		Activity comments = open(main("portfolio"), "comments", RecommendationActivity.class).get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(UNAUTHORIZED, shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the dialog's handler start LoginActivity before next looks
		// for it.
		idle();
		next(comments, LoginActivity.class);
	}

	/**
	 * Two users post through the backend, and the first user's screen lists both. ago(5) shows as
	 * "5 minutes ago" and 3*24*60 = 4320 minutes as "3 days ago". Rating 1 with period 4 reads
	 * "Buy 1 Year", and rating 2 with period 1 reads "Hold 1 Month".
	 */
	@Test
	public void j17CommunityCommentsListEveryUsersCommentsAndLikeAddsOne() throws Exception {
		String ann = unique("ann"), bob = unique("bob");
		String annToken = account(ann);
		comment(annToken, ago(5), "MSFT", "Cloud keeps growing", 1, 4);
		comment(account(bob), ago(3 * 24 * 60), "KO", "Steady dividend", 2, 1);
		signedIn(ann, annToken);
		Activity comments = open(main("portfolio"), "comments", RecommendationActivity.class).get();
		List<String> rows = rows(comments);
		assertTrue(rows.contains(ann + " @ MSFT | Buy 1 Year | Cloud keeps growing | 5 minutes ago | "));
		String bobs = bob + " @ KO | Hold 1 Month | Steady dividend | 3 days ago | ";
		// A like on the second user's row raises its count from blank to 1, so the same row text
		// with "1" appended must appear.
		tapRow(comments, rows.indexOf(bobs), R.id.buttonlike);
		assertTrue(rows(comments).contains(bobs + "1"));
	}

	/**
	 * Comment 1 is the newest, with rating 1 and no likes. Comment 2 is the oldest, on AAPL, with
	 * rating 2 and two likes. Comment 3 is in between, on KO, with rating 4 and one like. Newest
	 * first gives 132, symbol gives 213 (AAPL first, ties 1 then 3), rating gives 123 and liked
	 * gives 231.
	 */
	@Test
	public void eachHeaderSortsTheCommentsAsItsCodeSays() throws Exception {
		String ann = unique("ann"), bob = unique("bob");
		String annToken = account(ann), bobToken = account(bob);
		comment(annToken, "2024-01-03 10:00:00", "KO", ann + "1", 1, 0);
		comment(bobToken, "2024-01-01 10:00:00", "AAPL", ann + "2", 2, 0);
		comment(bobToken, "2024-01-02 10:00:00", "KO", ann + "3", 4, 0);
		// Each updateliked call adds one like to the second user's comment of that date: two for
		// the oldest, one for the middle one.
		for (String date : new String[] { "2024-01-01", "2024-01-01", "2024-01-02" })
			post("https://www.api-host.example/api/userrecommend/updateliked", annToken,
					"[{\"commentDate\":\"" + date + " 10:00:00\",\"userid\":\"" + bob + "\"}]");
		signedIn(ann, annToken);
		Activity comments = open(main("portfolio"), "comments", RecommendationActivity.class).get();
		assertEquals("132", order(comments, ann));
		String[][] sorts = { { "symbol", "213" }, { "rating", "123" }, { "liked", "231" }, { "postdate", "132" } };
		for (String[] sort : sorts) {
			// Each header is found by the resource name in sort[0] and pressed with an ACTION_DOWN
			// touch, not a click.
			comments.findViewById(comments.getResources().getIdentifier(sort[0], "id", "com.privabex"))
					.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// sort[0] is the assertion message, naming the header whose order differed.
			assertEquals(sort[0], sort[1], order(comments, ann));
		}
	}

	@Test
	public void j18MyCommentsTakeAStockFromTheSearchPostListAndDelete() throws Exception {
		String eve = unique("eve");
		signedIn(eve, account(eve));
		Activity comments = open(main("portfolio"), "comments", RecommendationActivity.class).get();
		tap(comments, R.id.userrecom);
		ActivityController<UserRecommendActivity> screen = next(comments, UserRecommendActivity.class);
		UserRecommendActivity mine = screen.get();
		// A count of zero shows as blank, not as "0 comments".
		assertEquals("", text(mine, R.id.totalcomment));
		tap(mine, R.id.userpost);
		assertEquals("Please select a stock first.", ShadowToast.getTextOfLatestToast());

		// Typed "ms" and submitted: Android hands the search to the screen, which looks it up in the
		// ticker list (loaded in the background at start).
		mine.searchView.setQuery("ms", true);
		// Polls up to 100 times at 50 ms, about 5 seconds, until the provider returns a ticker for
		// "ms".
		for (int i = 0; i < 100 && !hasTicker(mine, "ms"); i++)
			Thread.sleep(50);
		// Delivering ACTION_SEARCH as a new intent runs the lookup, which replaces the query with
		// the matching symbol.
		screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ms"));
		assertEquals("MSFT", mine.searchView.getQuery().toString());
		tap(mine, R.id.userpost);
		assertEquals("Please write a comment first.", ShadowToast.getTextOfLatestToast());

		type(mine, R.id.commenttext, "Azure keeps growing");
		// Rating index 0 with period index 2 shows as "Strong Buy 3 Months" in the row checked
		// below.
		mine.rating.setSelection(0);
		mine.ratingperiod.setSelection(2);
		tap(mine, R.id.userpost);
		assertEquals("Your comment was posted.", ShadowToast.getTextOfLatestToast());
		assertEquals("1 comments", text(mine, R.id.totalcomment));
		// Rows on this screen have nothing before " @ ", unlike the community list, which starts
		// with the user name.
		assertEquals(Arrays.asList(" @ MSFT | Strong Buy 3 Months | Azure keeps growing | just now | "), rows(mine));

		// Deleting the only comment returns the count to blank and empties the list.
		tapRow(mine, 0, R.id.buttonDelete);
		assertEquals("", text(mine, R.id.totalcomment));
		assertTrue(rows(mine).isEmpty());
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * getError returns null when no error is set, so a missing error fails the equality check with
	 * a clear null.
	 */
	private static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	// The comment rows as shown: user @ symbol | rating period | comment | time ago | likes.
	private static List<String> rows(Activity a) {
		ListView list = a.findViewById(R.id.commentlist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from getView with no convertView. An empty field still
			// leaves its separator, as in "... ago | " when there are no likes.
			View row = list.getAdapter().getView(i, null, list);
			String text = text(row, R.id.textsymbol);
			for (int id : new int[] { R.id.textrating, R.id.commentlabel, R.id.postdate, R.id.numliked })
				text += " | " + text(row, id);
			rows.add(text);
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// The refresh that follows changes the rows only as it shows them: the list is laid out between
	// its tasks.
	private static void tapRow(Activity a, int position, int button) {
		ListView list = a.findViewById(R.id.commentlist);
		// The button is clicked on a freshly built row view, which carries the adapter's listener
		// for that position.
		list.getAdapter().getView(position, null, list).findViewById(button).performClick();
		idleLayingOut(list);
	}

	// The order of the comments whose text is tag plus a digit, as those digits.
	private static String order(Activity a, String tag) {
		String order = "";
		for (String row : rows(a)) {
			// Index 2 of the " | " split is the comment text. Only text equal to tag plus one
			// digit adds that digit, e.g. tag+"3" adds "3".
			String comment = row.split(" \\| ")[2];
			if (comment.matches(tag + "\\d"))
				order += comment.substring(tag.length());
		}
		return order;
	}

	private static boolean hasTicker(Activity a, String prefix) {
		// The prefix goes in as a selection argument. Any row returned means the ticker list has
		// loaded.
		try (Cursor c = a.getContentResolver().query(StocktickerProvider.CONTENT_URI, null, null, new String[] { prefix }, null)) {
			return c != null && c.getCount() > 0;
		} catch (IllegalStateException e) {
			return false; // the loader closes the database as it ends
		}
	}

	// A stored account entry, decrypted; null when none is stored.
	private static String pref(String key) {
		// Both key and value are stored encrypted, so the lookup uses encrypt(key) and the result
		// is decrypted.
		String value = prefs().getString(encrypt(key), null);
		return value == null ? null : decrypt(value);
	}

	private static void signedIn(String name, String token) {
		prefs().edit().putString(encrypt("username"), encrypt(name)).putString(encrypt("token"), encrypt(token)).commit();
	}

	// A name the stand-in has not seen in this run.
	private static String unique(String prefix) {
		// nanoTime modulo 10^9 appends up to nine digits to the prefix.
		return prefix + System.nanoTime() % 1000000000L;
	}

	private static String ago(int minutes) {
		// minutes * 60000L is computed in long; 4320 minutes moves the time back 259200000 ms.
		return PrivaBexApplication.getDateFormat(new Date(System.currentTimeMillis() - minutes * 60000L), "yyyy-MM-dd HH:mm:ss");
	}

	// The backend called directly, to set up what other users did.
	private static String post(String url, String token, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Register and login pass null, so they send no X-Auth-Token header.
		if (token != null)
			headers.set("X-Auth-Token", token);
		return PrivaBexApplication.restTemplate.exchange(url, HttpMethod.POST,
				new HttpEntity<String>(body, headers), String.class).getBody();
	}

	// Registers the user (password secret123) and logs in: the token.
	private static String account(String name) throws Exception {
		// One body with username, email and password serves both calls; the login reply's
		// access_token field is the returned token.
		String user = "{\"username\":\"" + name + "\",\"email\":\"" + name + "@mail.example\",\"password\":\"secret123\"}";
		post("https://www.tradeapp.example/api/register/register", null, user);
		return new JSONObject(post("https://www.tradeapp.example/api/login", null, user)).getString("access_token");
	}

	private static void comment(String token, String date, String symbol, String text, int rating, int period) {
		// Each comment is sent as a one-element JSON array built by String.format. The values are
		// inserted as given, so the test texts contain no quotes.
		post(COMMENTS + "updatecomment", token, String.format("[{\"commentDate\":\"%s\",\"symbol\":\"%s\","
				+ "\"comments\":\"%s\",\"rating\":%d,\"ratingperiod\":%d}]", date, symbol, text, rating, period));
	}
}
