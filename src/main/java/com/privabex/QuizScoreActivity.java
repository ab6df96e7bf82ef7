/*
 * Shows the quiz scores stored on the device with a weighted average, and syncs them with a remote
 * server. onCreate opens the score store, draws the summary, binds the list and, if a token is
 * saved, starts a silent download that merges server scores into the store. The refresh menu item
 * runs a download with a progress spinner. If that download succeeds, it starts an upload of
 * scores not yet marked uploaded, and they are marked once the server answers OK. Both download
 * tasks rebuild the list and summary when they finish, and mAuthTask and mTask stop a second run
 * of each task from starting while one is still running.
 */
package com.privabex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privabex.adapter.QuizScoreAdapter;
import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.SignUpActivity;
import com.privabex.domain.Score;
import com.privabex.util.CommonUtil;
import com.privabex.util.NetworkUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class QuizScoreActivity extends Activity {

	/**
	 * Local score store; it must be opened in onCreate before redrawscreen, the adapter or any
	 * network method queries or writes it.
	 */
	private ScoreDBSource datasource;

	private ListView listView;
	private QuizScoreAdapter listAdapter;
	/**
	 * Non-null while a refresh download runs; uploadscore returns early while it is set, and
	 * onPostExecute or onCancelled clears it.
	 */
	private getScoresTask mAuthTask = null;
	/**
	 * Non-null while the startup download runs; its onPostExecute clears it.
	 */
	private getScoresOnly mTask = null;
	private LinearLayout layouttextViewHeader;
	private TextView textView;
	private View mStatusView;
	private View mFormView;
	private TextView mStatusMessageView;
	/**
	 * Keys in this file are stored under encrypted names, so every lookup passes
	 * PrivaBexApplication.encrypt of the plain key.
	 */
	private SharedPreferences sharedpreference = PrivaBexApplication.getContext()
			.getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quizscore);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		datasource = new ScoreDBSource(this);
		// The store must be open before redrawscreen and the adapter below query it.
		datasource.open();
		layouttextViewHeader = (LinearLayout) findViewById(R.id.textViewHeader);
		textView = (TextView) findViewById(R.id.textViewNoScore);

		redrawscreen();

		// Find the ListView resource.
		listView = (ListView) findViewById(R.id.quizscorelist);
		listAdapter = new QuizScoreAdapter(this, datasource.getAllScores());
		listView.setAdapter(listAdapter);

		mFormView = findViewById(R.id.quizscoreview);
		mStatusView = findViewById(R.id.synchronizing_status);
		mStatusMessageView = (TextView) findViewById(R.id.status_message);
		
		
		//Get scores from the server
		if (sharedpreference.contains(PrivaBexApplication.encrypt("token")) && mTask == null){
			mTask = new getScoresOnly();
			mTask.execute();
		}
	}

	/**
	 * Shows either the no-score message with the header hidden, or the number of scores and their
	 * average weighted by question count.
	 */
	protected void redrawscreen() {
		if (datasource.getAllScores().size() == 0) {
			textView.setText(getString(R.string.noscore));
			layouttextViewHeader.setVisibility(LinearLayout.GONE);
		} else {
			layouttextViewHeader.setVisibility(LinearLayout.VISIBLE);
			List<Score> scores = datasource.getAllScores();
			float tmpscore = 0;
			int totalnumques = 0;
			float score;
			for (int i = 0; i < scores.size(); i++) {
				Score s = scores.get(i);
				// Weights each score by its question count, e.g. 0.5 over 10 questions and 1.0
				// over 2 give (5 + 2) / 12 = 0.583.
				tmpscore += s.getQuizScore() * s.getNumQues();
				totalnumques += s.getNumQues();
			}
			// Guards against division by zero when every stored score has zero questions.
			if (totalnumques!=0) score = tmpscore/ totalnumques;
			else score = 0;
			// Formatted with the device's default locale, so the decimal separator follows the
			// user's settings.
			textView.setText(this.getString(R.string.totalscore,
					datasource.getAllScores().size(),String.format( "%.3f", score ) ));
		}
	}

	// Display refresh menu on action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.refresh_menu, menu);

		return true;

	}

	// Handler for the menu click event
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menuRefresh:
				// Without a connection the click does nothing but is still reported as handled.
				if (NetworkUtils.isInternetAvailable()) {
					uploadscore();
				}
			return true;
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		redrawscreen();
		super.onResume();
	}
	
	/**
	 * Also runs for the action bar home button; it reopens Main with CLEAR_TOP and passes "quiz"
	 * under the "tab" extra.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tab", "quiz");
		startActivity(intent);
	}
	
	/**
	 * A stored token starts a sync, a stored username without a token opens login, and neither
	 * shows the create-account dialog.
	 */
	private void uploadscore() {
		if (mAuthTask != null) {
			return;
		}
		if (sharedpreference.contains(PrivaBexApplication.encrypt("token"))){
			mStatusMessageView.setText(R.string.progress_synchronizing);
			showProgress(true);
			mAuthTask = new getScoresTask();
			mAuthTask.execute();
		} else if (sharedpreference.contains(PrivaBexApplication.encrypt("username"))){
			startActivity(new Intent(this, LoginActivity.class));
		} else
			messageAlertDialog("Unauthorized_MSG");
	}

	/**
	 * Replaces the adapter contents with a fresh query, so scores merged from the server appear in
	 * the list.
	 */
	protected void resetlistview() {
		listAdapter.clear();
		listAdapter.addAll(datasource.getAllScores());
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on a background thread. It POSTs the token as X-Auth-Token and, on OK, merges the
	 * returned JSON array into the local store. It returns the status string, a marker string for
	 * HTTP error statuses, a message string for connection failures, or null for other statuses.
	 */
	public String getscores(final String token){
	
		String res = null;
		ResponseEntity<String> response=null;
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.set("X-Auth-Token", token);
			HttpEntity<Object> requestEntity = new HttpEntity<Object>(headers);
			
			response = PrivaBexApplication.restTemplate.exchange(
					"https://www.scoresync.example/api/updatescore/getallscore", HttpMethod.POST, requestEntity,
					String.class);
			HttpStatus status = response.getStatusCode();
			
			// A non-OK status that raised no exception leaves res null, and callers then show
			// nothing.
			if (status == HttpStatus.OK) {
				res = status.toString();
				if (response.getBody() != null) {
					// parse errors are ignored; the status is still returned
					try{
					JSONArray jsonres = new JSONArray(response.getBody());

					if (jsonres.length() > 0) {
						for (int i = 0; i < jsonres.length(); i++) {
							JSONObject jsonobj = jsonres.getJSONObject(i);
							// quizDate is the key that decides whether a score already exists
							// locally, so a score seen twice is inserted only once.
							if (!datasource.getScoreByDate(jsonobj
									.getString("quizDate"))) {
								Score quizscore = new Score();
								quizscore.setQuizDate(jsonobj
										.getString("quizDate"));
								quizscore.setQuizScore(Float
										.parseFloat(jsonobj
												.getString("quizScore")));
								quizscore.setNumQues(Integer
										.parseInt(jsonobj.getString("numQues")));
								// Marked uploaded so that Synchronizescore does not send it back
								// to the server.
								quizscore.setIsUploaded(1);
								datasource.insertScore(quizscore);
							}
						}
					}}catch (Exception e1){}
				}
			}

		}
		
 catch (HttpStatusCodeException ex) {

			
			// getScoresTask.onPostExecute matches this exact string to show the login dialog.
			return "HttpStatusCodeException";

		} catch (RestClientException ex) {
			res = "Unable to connect to server. Please try again later.";

		} catch (Exception ex) {
			res = "Connect failed. Please try again later.";
		}
		return res;


	}
	
	 /**
	  * Runs on a background thread. It sends every score not yet uploaded as one JSON array and
	  * returns the reason phrase of the response, a message string for connection failures, or
	  * null when there is nothing to send.
	  */
	 public String Synchronizescore(String token) {
		 
			String res = null;
			List<Score> scores;
		
			try {
				scores = datasource.getScoresNotUploaded();
				
				if (scores.size() > 0) {
					JSONArray items = new JSONArray();
		
					for (int i = 0; i < scores.size(); i++) {
						JSONObject one = new JSONObject();
						one.put("quizDate", scores.get(i).getQuizDate());
						// Locale.US keeps a period as the decimal separator, and getscores reads
						// this field back as a string with parseFloat.
						one.put("quizScore", String.format(Locale.US, "%.3f", scores.get(i).getQuizScore() ));
						one.put("numQues", scores.get(i).getNumQues());
						items.put(one);
					}

					HttpHeaders headers = new HttpHeaders();
					headers.setContentType(MediaType.APPLICATION_JSON);
					headers.set("X-Auth-Token", token);
					HttpEntity<Object> requestEntity = new HttpEntity<Object>(
							items.toString(), headers);
					ResponseEntity<Object> response = PrivaBexApplication.restTemplate
							.exchange("https://www.scoresync.example/api/updatescore/update",
									HttpMethod.POST, requestEntity,
									Object.class);
					HttpStatus status = response.getStatusCode();

					if (status == HttpStatus.OK) {
						res = status.getReasonPhrase();
						// Scores are marked only after an OK answer, so after a failure they stay
						// pending for the next sync.
						for (int i = 0; i < scores.size(); i++) {
							datasource.scoreIsUploaded(scores.get(i)
									.getQuizDate());
						}
					}

				}
			}  
					 catch (HttpStatusCodeException ex) {
	                // For HTTP error statuses the reason phrase becomes the result, but
	                // SynchronizeTask does nothing with it.
	                res = ex.getStatusCode().getReasonPhrase();
	      
				} catch (RestClientException ex) {
					res = "Unable to connect to server. Please try again later.";
				}catch (Exception ex) {
					res = "Connect failed. Please try again later.";
			}


			return res;

	 }
	 
	 /**
	  * Uploads pending scores in the background, and its result is never shown.
	  */
	 public class SynchronizeTask extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {	
					
				// The saved token is decrypted before use; if it is missing, the encrypted
				// "default" string is decrypted instead.
				return Synchronizescore(PrivaBexApplication.decrypt(sharedpreference.getString(
						PrivaBexApplication
								.encrypt("token"),
						PrivaBexApplication
								.encrypt("default"))));

			}

			@Override
			protected void onPostExecute(final String res) {

			}


		}
	 /**
	  * Refresh download that runs while the spinner is shown and, if it succeeds, chains an
	  * upload.
	  */
	 public class getScoresTask extends AsyncTask<Void, Void, String> {


			@Override
			protected String doInBackground(Void... params) {	
				return getscores(PrivaBexApplication.decrypt(sharedpreference.getString(
						PrivaBexApplication
								.encrypt("token"),
						PrivaBexApplication
								.encrypt("default"))));

			}

			@Override
			protected void onPostExecute(final String res) {
				// Clearing the guard lets the next refresh click start a new download.
				mAuthTask = null;
				showProgress(false);
				resetlistview();
				redrawscreen();
				
				if (res != null) {
					if (res.equals("HttpStatusCodeException")) {
						messageAlertDialog("HttpStatusCodeException");
					} else {
						String result=res;
						// The upload starts only after a successful download, so it runs after the
						// server's scores have been merged.
						if (res.equals("200")) {
							result = getString(R.string.success);
							SynchronizeTask mTask = new SynchronizeTask();
							mTask.execute();
						}
						// Shows either the success text or the error message returned by
						// getscores.
						CommonUtil.showToast(result);
					}
				}

			}

			/**
			 * Hides the spinner and clears the guard so refresh still works after cancellation.
			 */
			@Override
			protected void onCancelled() {
				mAuthTask = null;
				showProgress(false);
			}
		}
	 
	 /**
	  * Silent startup variant with no spinner, no upload and no result message.
	  */
	 public class getScoresOnly extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {	
				return getscores(PrivaBexApplication.decrypt(sharedpreference.getString(
						PrivaBexApplication
								.encrypt("token"),
						PrivaBexApplication
								.encrypt("default"))));

			}

			@Override
			protected void onPostExecute(final String res) {
				mTask = null;
				resetlistview();
				redrawscreen();
			}

		}
	 
	 /**
	  * Cross-fades the status view and the form. Both are made visible first so the fade can be
	  * seen, and their final visibility is set when each animation ends.
	  */
	 private void showProgress(final boolean show) {
				// Fade the progress spinner in or out using ViewPropertyAnimator.
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);

				mStatusView.setVisibility(View.VISIBLE);
				mStatusView.animate().setDuration(shortAnimTime)
						.alpha(show ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mStatusView
										.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						});

				mFormView.setVisibility(View.VISIBLE);
				mFormView.animate().setDuration(shortAnimTime)
						.alpha(show ? 0 : 1)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mFormView
										.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
		}
		/**
		 * Chooses the message text and the OK button's target by looking for a marker substring.
		 * OK opens sign-up for Unauthorized_MSG and login for HttpStatusCodeException, while any
		 * other input gives a dialog with no message whose OK button does nothing.
		 */
		private void messageAlertDialog(final String message) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			
			if (message.contains("Unauthorized_MSG")){
				alertDialog
				.setMessage(getString(R.string.need_create_account));
			} else if (message.contains("HttpStatusCodeException")){
				alertDialog
				.setMessage("Unauthorized User. Please verify your username and password.");
			}
			
			// Setting Negative "Cancel" Button
			alertDialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Setting Positive "OK" Button
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (message.contains("Unauthorized_MSG")){
								Intent signup = new Intent(QuizScoreActivity.this, SignUpActivity.class);
								startActivity(signup);
							}else if (message.contains("HttpStatusCodeException")){
								Intent login = new Intent(QuizScoreActivity.this, LoginActivity.class);
								startActivity(login);
							}
						}
					});

			// Showing Alert Message
			alertDialog.create().show();
		}

		
}
