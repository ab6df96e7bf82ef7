/*
 * Collects a username and password, checks them locally, then posts them from a background
 * UserLoginTask to the login endpoint through the shared PrivaBexApplication.restTemplate.
 * userLogIn turns the response or any exception into a Bundle keyed by ERR_MSG, Unauthorized_MSG,
 * UNSUCCESS_MSG or SUCCESS_MSG. On success it stores the username, password and token in the
 * PrivaBexPrefs preferences, with each key and value passed through PrivaBexApplication.encrypt.
 * onPostExecute reads those keys from the task's Intent to set field errors, show a toast, or open
 * Main on the portfolio tab. mAuthTask is set while a task runs and cleared when it ends, which
 * keeps a second attempt from starting.
 */
package com.privabex.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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
import com.privabex.WebActivity;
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
import org.springframework.web.client.RestClientException;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends FragmentActivity {

	/**
	 * Keep track of the login task so that only one runs at a time.
	 */
	private UserLoginTask mAuthTask = null;
	// Values for email and password at the time of the login attempt.
	private String mEmail = "";
	private String mPassword = "";
	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	/**
	 * Opened in onCreate; userLogIn writes to it from the background thread, so it must be set
	 * before any login task starts.
	 */
	private SharedPreferences sharedpreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Set up the login form.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mEmailView = (EditText) findViewById(R.id.email);

		sharedpreference = getSharedPreferences("PrivaBexPrefs",
				Context.MODE_PRIVATE);

		// Preference keys are stored encrypted, so the lookup key also goes through encrypt; a
		// username saved by an earlier successful login pre-fills the email field.
		if(sharedpreference.contains(PrivaBexApplication.encrypt("username"))) {
			mEmail = PrivaBexApplication.decrypt(sharedpreference.getString(
												  PrivaBexApplication.encrypt("username"), 
												  PrivaBexApplication.encrypt("default")));
			mEmailView.setText(mEmail);
		}

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
												  KeyEvent keyEvent) {
						// Fires for the IME action with the custom login id or for a plain Enter
						// key (IME_NULL); unlike the sign-in button, this path does not check
						// network availability first.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// When no connection is reported, the tap is ignored with no message to
						// the user.
						if (NetworkUtils.isInternetAvailable()) {
							attemptLogin();
						}
					}
				});

		findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view){
    			Intent webView = new Intent(PrivaBexApplication.getContext(), WebActivity.class);
    			webView.putExtra("url", "https://www.sample-host.example/register/forgotPassword");
    			webView.putExtra(PrivaBexApplication.TITLE,"Forgot Password");
    			startActivity(webView);
    		}
		});

		findViewById(R.id.regAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent regAccount = new Intent(LoginActivity.this, SignUpActivity.class);
				startActivity(regAccount);				
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation does not just return to the caller: it finishes this screen and opens
			// Main explicitly on the portfolio tab.
			finish();
			Intent intent = new Intent(this, Main.class);
			intent.putExtra("tab", "portfolio");
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields, short password), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {

		// A stored task means a login is in flight, so further taps are dropped until
		// onPostExecute or onCancelled clears mAuthTask.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 8) {
			// Passwords shorter than 8 characters are rejected here; for example, a 7-character
			// entry sets the invalid-password error without contacting the server.
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a non-empty username.
		if (TextUtils.isEmpty(mEmail)) {
			// Checked after the password so that, when both fields fail, focusView ends on the
			// email field and that field gets focus.
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			// Assigned before execute so that attemptLogin treats the task as running at once.
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */

	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		// Cross-fades the two views: both are made visible first so the fade can be seen, and each
		// listener sets the final GONE or VISIBLE state only after its animation ends; show=true
		// fades the status view to alpha 1 and the form to 0.
		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
							.setListener(new AnimatorListenerAdapter() {
												@Override
												public void onAnimationEnd(Animator animation) {
													mLoginStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
												}
												});


		mLoginFormView.setVisibility(View.VISIBLE);
		mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
								.setListener(new AnimatorListenerAdapter() {
												@Override
												public void onAnimationEnd(Animator animation) {
													mLoginFormView.setVisibility(show ? View.GONE: View.VISIBLE);
												}
												});
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Intent> {
		
		@Override
		protected Intent doInBackground(Void... params) {
			Bundle resultData = null;
			try {
				// userLogIn catches its own failures and reports them as bundle entries, so the
				// outcome travels to onPostExecute inside the Intent's extras.
				resultData = userLogIn(mEmail, mPassword);
			} catch (Exception e1) {
			}

			Intent result = new Intent();
			result.putExtras(resultData);
			
			return result;
		}

		@Override
		protected void onPostExecute(final Intent result) {
			// Cleared first so that a new attemptLogin is allowed whatever the outcome.
			mAuthTask = null;
			showProgress(false);

			JSONObject json;
			// The checks follow the order ERR_MSG, Unauthorized_MSG, UNSUCCESS_MSG; a bundle with
			// none of these keys (SUCCESS_MSG only) counts as a successful login.
			if (result.hasExtra("ERR_MSG")) {
				String parse = result.getStringExtra("ERR_MSG");
				try {
					// ERR_MSG is first read as a JSON object with an errors array of field and
					// message entries; entries for username or password become inline errors, and
					// the field of the last matching entry keeps focus.
					json = new JSONObject(parse);
					JSONArray errs = json.getJSONArray("errors");
					for(int i = 0; i < errs.length(); i++){
					    if(errs.getJSONObject(i).getString("field").equals("username")){
					         mEmailView.setError(errs.getJSONObject(i).getString("message"));
					         mEmailView.requestFocus();
					    }
						if(errs.getJSONObject(i).getString("field").equals("password")){
							mPasswordView.setError(errs.getJSONObject(i).getString("message"));
							mPasswordView.requestFocus();
						}
					}
				} catch (Exception e) {
					// Not a field error list: the message is shown as it is.
					CommonUtil.showToast(parse);
				}
			} else if(result.hasExtra("Unauthorized_MSG")) {
				mEmailView.setError("Unauthorized User. Please verify your username and password.");
				mEmailView.requestFocus();			
			} else if(result.hasExtra("UNSUCCESS_MSG")) {
				CommonUtil.showToast(result.getStringExtra("UNSUCCESS_MSG"));
			} else {
				// RESULT_OK with the bundle is set for any caller that started this screen for a
				// result; Main is then opened on the portfolio tab and this screen finishes.
				setResult(Activity.RESULT_OK, result);
				// Go to the portfolio if successfully authenticated
				Intent i = new Intent(getApplicationContext(), Main.class);
				i.putExtra("tab", "portfolio");
				startActivity(i);
				finish();
			}
		}

		@Override
		protected void onCancelled() {
			// Matches the reset in onPostExecute, so a cancelled task neither blocks later
			// attempts nor leaves the spinner showing.
			mAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Runs on the background thread: it wraps the credentials in a RegisterCommand, posts it as
	 * the request body, and returns a Bundle holding one status key instead of throwing.
	 */
	public Bundle userLogIn(String username, String password) throws Exception {
		Bundle resultBundle = new Bundle();

		try {

			final HttpHeaders headers = new HttpHeaders();
			RegisterCommand regisModel = new RegisterCommand();
			regisModel.setUsername(username);
			regisModel.setPassword(password);

			HttpEntity<?> entity = new HttpEntity<Object>(regisModel, headers);
			ResponseEntity<Object> response = PrivaBexApplication.restTemplate.exchange(
					"https://www.sample-host.example/api/login", HttpMethod.POST, entity, Object.class);

			HttpStatus status = response.getStatusCode();
			// The body is read as a JSON object; a missing access_token makes getString throw, and
			// the generic catch turns that into ERR_MSG with the exception message.
			JSONObject json = new JSONObject(response.getBody().toString());
			String authToken = json.getString("access_token");
			if (status != HttpStatus.OK || authToken == null) {
				resultBundle.putString("ERR_MSG", response.getBody().toString());
			} else {

				SharedPreferences.Editor editor = sharedpreference.edit();
				// Prefers the username the server returns over the one typed, so the stored name,
				// which onCreate later pre-fills, takes the server's form.
				if(json.optString("username", null) != null) {
					editor.putString(PrivaBexApplication.encrypt("username"), 
									 PrivaBexApplication.encrypt(json.getString("username")));
				} else
					editor.putString(PrivaBexApplication.encrypt("username"), 
									 PrivaBexApplication.encrypt(username));
				editor.putString(PrivaBexApplication.encrypt("password"), PrivaBexApplication.encrypt(password));
				editor.putString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt(authToken));
				// All three entries share one editor, so a single apply writes them together in
				// the background.
				editor.apply();
				resultBundle.putString("SUCCESS_MSG", status.toString());
			}

		} catch (HttpServerErrorException e) {
			// HttpServerErrorException (5xx) is caught before its parent HttpStatusCodeException,
			// so server errors become a generic toast while other status errors, such as 401,
			// become Unauthorized_MSG.
			resultBundle.putString("UNSUCCESS_MSG",
					"Unable to connect to server. Please try again later.");
		} catch (HttpStatusCodeException e) {
			resultBundle.putString("Unauthorized_MSG", e.getStatusText());
		} catch (RestClientException e) {
				// Remaining RestClientException cases, such as I/O failures, get the same generic
				// connection message.
				resultBundle.putString("UNSUCCESS_MSG",
						"Unable to connect to server. Please try again later.");
		} catch (Exception e) {
			// Anything else, including JSON parsing failures, goes to ERR_MSG with the exception
			// message; onPostExecute shows it as a toast when it does not parse as an error list.
			resultBundle.putString("ERR_MSG", e.getMessage());
		}

		return resultBundle;
	}
}
