/*
 * Collects a username, email and password, checks them on the device, then in a background task
 * registers the account and, if that returns the success marker, logs in with the same
 * credentials. userSignUp and userLogIn each return either the string SUCCESS_MSG or an error
 * text. UserSignUpTask chains the two calls and hands the final string to onPostExecute on the UI
 * thread. On success the credentials and the token go into a private preferences file, with keys
 * and values passed through PrivaBexApplication.encrypt, and Main opens on the portfolio tab; on
 * failure server field errors are set on the matching inputs, or the text is toasted. mAuthTask is
 * non-null from the start of a task until onPostExecute or onCancelled, which keeps a second
 * attempt from starting.
 */
package com.privabex.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.privabex.Main;
import com.privabex.PrivaBexApplication;
import com.privabex.R;
import com.privabex.domain.RegisterCommand;
import com.privabex.util.CommonUtil;
import com.privabex.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;

public class SignUpActivity extends FragmentActivity {

	private EditText mUserView;
	private EditText mEmailView;
	private EditText mPasswordView;
	private View mSignUpFormView;
	private View mSignUpStatusView;
	private TextView mSignUpStatusMessageView;

	/**
	 * Snapshot of the inputs taken in attemptSignUp; the background task reads these rather than
	 * the views, so it uses the values as they were at submit time.
	 */
	private String mUser;
	private String mEmail;
	private String mPassword;
	/**
	 * attemptSignUp returns early while this is set; onPostExecute and onCancelled reset it to
	 * null.
	 */
	private UserSignUpTask mAuthTask = null;

	// Preferences
	private SharedPreferences sharedpreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.act_register);

		// Shows the up arrow; selecting it arrives in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// get Preference
		sharedpreference = getSharedPreferences(
				"PrivaBexPrefs", Context.MODE_PRIVATE);

		// Set up the sign up form.
		mEmailView = (EditText) findViewById(R.id.email);

		mUserView = (EditText) findViewById(R.id.username);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// The keyboard action on the password field submits the form, but unlike
						// the submit button it skips the connectivity check.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptSignUp();
							return true;
						}
						return false;
					}
				});

		mSignUpFormView = findViewById(R.id.signup_form);
		mSignUpStatusView = findViewById(R.id.signup_status);
		mSignUpStatusMessageView = (TextView) findViewById(R.id.signup_status_message);

		findViewById(R.id.alreadyMember).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Opens the login screen on top of this one; this activity is not
						// finished, so back returns here.
						Intent signIn = new Intent(SignUpActivity.this,
								LoginActivity.class);
						startActivity(signIn);
					}
				});

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Check Internet
				if (!NetworkUtils.isInternetAvailable()) {
					return;
				}

				attemptSignUp();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes this screen and explicitly starts Main on the portfolio tab rather than
		// relying on the back stack.
		case android.R.id.home:
			finish();
			Intent i = new Intent(SignUpActivity.this, Main.class);
			i.putExtra("tab", "portfolio");
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void attemptSignUp() {

		// A running task means an earlier submit is still in progress; this click is dropped, not
		// queued.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEmailView.setError(null);
		mUserView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the sign up attempt.
		mEmail = mEmailView.getText().toString();
		mUser = mUserView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;

		} else if (mPassword.length() < 8) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid username.
		if (TextUtils.isEmpty(mUser)) {
			mUserView.setError(getString(R.string.error_field_required));
			focusView = mUserView;
			cancel = true;
		}

		// Check for a valid email.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			mSignUpStatusMessageView.setText(R.string.login_progress_sign_up);
			showProgress(true);
			// The task is stored before execute so a repeated click during the request hits the
			// guard at the top.
			mAuthTask = new UserSignUpTask();
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Cross-fades between the form and the progress view over the platform short animation time.
	 */
	private void showProgress(final boolean show) {

		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		// shown
		mSignUpStatusView.setVisibility(View.VISIBLE);
		mSignUpStatusView.animate().setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mSignUpStatusView.setVisibility(show ? View.VISIBLE
								: View.GONE);
					}
				});

		mSignUpFormView.setVisibility(View.VISIBLE);
		mSignUpFormView.animate().setDuration(shortAnimTime)
				.alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mSignUpFormView.setVisibility(show ? View.GONE
								: View.VISIBLE);
					}
				});
	}

	/**
	 * Posts a RegisterCommand through the shared RestTemplate and blocks on the network, so it is
	 * only called from the background task.
	 */
	protected String userSignUp(String username, String email, String password) {

		// Kept when the last catch swallows a non-HTTP exception, so connection and parsing
		// failures show this text.
		String reason = "Unable to connect to server. Please try again later.";

		try {
			// set the POST body for creating an account
			RegisterCommand registerCommand = new RegisterCommand();
			registerCommand.setEmail(email);
			registerCommand.setPassword(password);
			registerCommand.setUsername(username);

			HttpHeaders requestHeaders = new HttpHeaders();
			HttpEntity<RegisterCommand> requestEntity = new HttpEntity<RegisterCommand>(
					registerCommand, requestHeaders);

			// submit request
			ResponseEntity<Object> response = PrivaBexApplication.restTemplate
					.exchange("https://www.tradeapp.example/api/register/register",
							HttpMethod.POST, requestEntity, Object.class);

			HttpStatus statusCode = response.getStatusCode();
			// Only 200 counts as success; any other status that does not throw returns the body
			// text as the error.
			if (statusCode == HttpStatus.OK) {
				// Key names and values both go through encrypt, so a reader must encrypt the key
				// the same way to find an entry.
				SharedPreferences.Editor editor = sharedpreference.edit();
				editor.putString(PrivaBexApplication.encrypt("username"),
						PrivaBexApplication.encrypt(username));
				editor.putString(PrivaBexApplication.encrypt("email"),
						PrivaBexApplication.encrypt(email));
				editor.putString(PrivaBexApplication.encrypt("password"),
						PrivaBexApplication.encrypt(password));
				editor.apply();
				reason = "SUCCESS_MSG";
			} else {
				String val = response.getBody().toString();
				reason = val;
			}
		} catch (HttpServerErrorException e) {
			// something went wrong
			reason = e.getStatusText();
		} catch (HttpStatusCodeException e) {

			// invalid request response
			reason = e.getResponseBodyAsString();
		} // catch all exceptions...and fail :(
		catch (Exception e) {
		}

		// Client errors return the raw response body, which onPostExecute may parse for an errors
		// array; server errors return only the status text.
		return reason;
	}

	/**
	 * Sends only username and password; on a 200 whose JSON body has access_token, stores the
	 * encrypted token and returns SUCCESS_MSG.
	 */
	public String userLogIn(String username, String password) {

		// default message
		String reason = "Unable to connect to server. Please try again later.";

		try {
			HttpHeaders requestHeaders = new HttpHeaders();
			RegisterCommand registerCommand = new RegisterCommand();

			registerCommand.setUsername(username);
			registerCommand.setPassword(password);

			HttpEntity<RegisterCommand> requestEntity = new HttpEntity<RegisterCommand>(
					registerCommand, requestHeaders);

			// make login request
			ResponseEntity<Object> response = PrivaBexApplication.restTemplate
					.exchange("https://www.tradeapp.example/api/login",
							HttpMethod.POST, requestEntity, Object.class);

			HttpStatus code = response.getStatusCode();

			// read the access token from the response
			JSONObject jobject = new JSONObject(response.getBody().toString());
			// getString throws when the key is absent; that lands in the last catch and leaves the
			// default message as the result.
			String token = jobject.getString("access_token");

			if (code == HttpStatus.OK && token != null) {
				// STORE TOKEN
				SharedPreferences.Editor editor = sharedpreference.edit();
				editor.putString(PrivaBexApplication.encrypt("token"),
						PrivaBexApplication.encrypt(token));
				editor.apply();
				// UPDATE REASON
				reason = "SUCCESS_MSG";
			} else {
				String val = response.getBody().toString();
				reason = val;
			}

		}
		// catch unhandled http response errors
		catch (HttpServerErrorException e) {
			reason = e.getStatusText();
		}
		// caught invalid login
		catch (HttpStatusCodeException e) {
			// Unlike userSignUp, a client error yields the status text, not the body.
			reason = e.getStatusText();
		}
		// exception
		catch (Exception e) {
		}

		return reason;
	}

	/**
	 * Runs the network calls off the UI thread and applies the result back on it.
	 */
	private class UserSignUpTask extends AsyncTask<Void, Void, String> {
		/**
		 * Login runs only when sign-up returned the success marker, and its result replaces the
		 * sign-up result.
		 */
		@Override
		protected String doInBackground(Void... params) {
			// SIGN USER UP
			String reason = userSignUp(mUser, mEmail, mPassword);
			// SUCCESS - PROCEED WITH LOGIN
			if (reason.contains("SUCCESS_MSG")) {
				// ...and log the user in
				reason = userLogIn(mUser, mPassword);

			}

			return reason;
		}

		@Override
		protected void onPostExecute(final String reason) {
			// Cleared first so a new attempt is possible whatever the outcome.
			mAuthTask = null;
			showProgress(false);
			if (reason.contains("SUCCESS_MSG")) {
				// The form is finished before Main starts, so back from Main does not return to
				// it.
				finish();

				Intent in = new Intent(getApplicationContext(), Main.class);
				in.putExtra("tab", "portfolio");
				startActivity(in);
			}

			// / error
			else {
				// Text mentioning "errors" is read as an object with an errors array of field and
				// message entries; each username, password or email entry sets that input's error
				// and takes focus, so the last matched entry stays focused, and other fields are
				// ignored.
				if (reason.contains("errors")) {
					try {
						JSONObject obj = new JSONObject(reason);
						JSONArray jsonArray = obj.getJSONArray("errors");
						for (int i = 0; i < jsonArray.length(); ++i) {

							if (jsonArray.getJSONObject(i)
									.getString("field")
									.equals("username")) {

								mUserView.setError(jsonArray.getJSONObject(i)
										.getString("message"));
								mUserView.requestFocus();

							} else if (jsonArray.getJSONObject(i)
									.getString("field").equals("password")) {

								mPasswordView.setError(jsonArray.getJSONObject(
										i).getString("message"));
								mPasswordView.requestFocus();

							} else if (jsonArray.getJSONObject(i)
									.getString("field").equals("email")) {

								mEmailView.setError(jsonArray.getJSONObject(i)
										.getString("message") + " The email address may already be used.");
								mEmailView.requestFocus();

							}
						}
					} catch (Exception e) {

						// A parse failure, including plain text that merely contains "errors",
						// falls back to toasting the raw text.
						CommonUtil.showToast(reason);
					}

				} else {
					CommonUtil.showToast(reason);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Same reset as onPostExecute, so a cancelled task does not block later attempts.
			mAuthTask = null;
			showProgress(false);
		}
	}

}
