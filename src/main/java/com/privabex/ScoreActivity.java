/*
 * Scores a finished practice quiz and shows the result. onCreate opens the score database, hides
 * the answer header and calls calculateresult, which compares the user's answers with the correct
 * ones in PrivaBexApplication's practice list. If enough questions count, the first visit stores a
 * Score row, marks the quiz completed and starts SynchronizeTask to post the score and flag the
 * row uploaded. Later visits only redisplay the result. The buttons return to the quiz or restart
 * it through Main, and touching the score text's right edge toggles a hidden score definition.
 */
package com.privabex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privabex.adapter.QuizAnswerAdapter;
import com.privabex.domain.Practice;
import com.privabex.domain.Score;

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

public class ScoreActivity extends Activity {
	private ScoreDBSource datasource;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);
		
		datasource = new ScoreDBSource(this);
		datasource.open();
		
		LinearLayout quizhead = (LinearLayout) this.findViewById(R.id.textViewHeader); 
		quizhead.setVisibility(View.GONE);
		calculateresult();
		

		Button backtoquiz = (Button) this.findViewById(R.id.backtoquiz);
		backtoquiz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		
		Button newquiz = (Button) this.findViewById(R.id.newquiz);
		newquiz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes this screen and brings Main back with FLAG_ACTIVITY_CLEAR_TOP, asking
				// it through the "tab" extra to open the quiz tab.
				finish();
				Intent quiznew = new Intent(ScoreActivity.this, Main.class);
				quiznew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        quiznew.putExtra("tab", "quiz"); // pass new arguments to quiz tab
		        startActivity(quiznew);
			}			
		});
		
		WebView webview = (WebView) this.findViewById(R.id.webviewScoreDefination);
		webview.getSettings().setDefaultFontSize(14);
        // The definition is wrapped in a justified paragraph. The view starts GONE and is shown
        // only by the touch listener on the score text.
        webview.loadData("<html><body><p align=\"justify\">"+ getString(R.string.scoredefinition)+"</p> </body></html>", "text/html", null);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing when the practice list is null or empty, so the layout keeps its default texts.
	 */
	private void calculateresult() {
		List<Practice> practicelist = PrivaBexApplication.getPracticelist();
		if (practicelist != null && practicelist.size() > 0) {
			int quiznum = PrivaBexApplication.getNumQuestions();
			
			float answerslopexy = 0f;
			float correctanswerslopesquare = 0f;
			float answerslopesquare = 0f;
			int numanswer = 0;
			for (int i=0; i<practicelist.size();i++) {
				Practice practice = practicelist.get(i);
				if (practice != null) {
					// Each non-null entry is switched to show its correct answer for the review
					// list, and numanswer counts every non-null entry.
					practice.setShowCorrectAnswer(true);
					answerslopexy += (practice.getUserAnswer() * practice.getCorrectAnswer());
					correctanswerslopesquare += (practice.getCorrectAnswer() * practice.getCorrectAnswer()); 
					answerslopesquare += (practice.getUserAnswer() * practice.getUserAnswer());
					numanswer += 1;
				}
				
			}
			
			// cosine similarity of answers, weighted by the share of questions answered
			double similarity = 0;
			// Both sums of squares must be positive, or the cosine would divide by zero; otherwise
			// similarity stays 0. Example: user answers 1 and 2, correct answers 1 and 2, and
			// quiznum 4 give a cosine of 5/√5/√5 = 1, times √(2/4) ≈ 0.7071. That is multiplied by
			// 1000, rounded to 707 and divided back to 0.707.
			if ( answerslopesquare>0 && correctanswerslopesquare>0 )
				similarity = Math.round(Math.sqrt((float)numanswer/quiznum)*(answerslopexy/Math.sqrt(correctanswerslopesquare)/Math.sqrt(answerslopesquare))*1000)/1000.0;
            
			final TextView textViewScore = (TextView) this.findViewById(R.id.textViewScore);
			textViewScore.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            if(event.getAction() == MotionEvent.ACTION_DOWN) {
		                // A down press whose raw X reaches the view's right edge minus its right
		                // padding toggles the definition WebView and consumes the event. Other
		                // down presses return false.
		                if(event.getRawX() >= (textViewScore.getRight() - textViewScore.getTotalPaddingRight())) {
		                	WebView webview = (WebView) ScoreActivity.this.findViewById(R.id.webviewScoreDefination);
		                	if (webview.getVisibility() == View.VISIBLE) 
		                		webview.setVisibility(View.GONE);
		                	else if (webview.getVisibility() == View.GONE)
		                		webview.setVisibility(View.VISIBLE);

		                    return true;
		                }
		                return false;
		            }
		            
		            return true; 
		        }
		    });
			
			// quiznum/2 is integer division. With 5 questions the bar is 2, so 1 counted entry
			// shows the "answer more" text and relabels the back button to continue.
			if (numanswer < quiznum/2) {
				textViewScore.setText(getString(R.string.answermore, String.valueOf(quiznum/2)));
			    Button backtoquiz = (Button) this.findViewById(R.id.backtoquiz);
				backtoquiz.setText(getString(R.string.continuequiz));
			    
			} else {
	
				// The completed flag stops a second insert and upload when this activity is
				// created again for a quiz already scored.
				if (!PrivaBexApplication.isQuizCompleted()) {
					Score score = new Score();
					score.setQuizScore((float)similarity);
					score.setQuizDate(PrivaBexApplication.getDateTime());
					// Rows start with isUploaded 0, so getScoresNotUploaded can still find them if
					// the upload below fails.
					score.setIsUploaded(0);
					score.setNumQues(numanswer);
					
				    datasource.insertScore(score);
									
					PrivaBexApplication.setQuizCompleted(true);
					PrivaBexApplication.setNumQuestions(practicelist.size());
					
					// publish result to server
					new SynchronizeTask().execute(score);
				}


		        // A similarity of 0, which includes the zero-sum case above, or below 0 uses the
		        // fail text.
		        if (similarity > 0)
				    textViewScore.setText(getString(R.string.congscore, String.valueOf(similarity)));
				else
					textViewScore.setText(getString(R.string.failscore, String.valueOf(similarity)));
				
				Button backtoquiz = (Button) this.findViewById(R.id.backtoquiz);
				backtoquiz.setText(getString(R.string.reviewquiz));
				
				LinearLayout quizhead = (LinearLayout) this.findViewById(R.id.textViewHeader); 
				quizhead.setVisibility(View.VISIBLE);
				
				QuizAnswerAdapter listAdapter = new QuizAnswerAdapter(this, practicelist);
				ListView quizlist = (ListView) this.findViewById(R.id.quizanswerlist);
				quizlist.setAdapter(listAdapter);				
			}
		}
		
	}
	
	/**
	 * Posts one stored score off the UI thread. Nothing happens unless the preferences hold the
	 * token entry. On a 200 response it sets isUploaded on rows with the score's quizDate. It
	 * returns null on success or when there is no token, and an error text on failure, which
	 * onPostExecute ignores.
	 */
	public class SynchronizeTask extends AsyncTask<Score, Void, String> {
		@Override
		protected String doInBackground(Score... score) {
			
			SharedPreferences preferences = getSharedPreferences("PrivaBexPrefs", MODE_PRIVATE);
            // The preference key is itself passed through PrivaBexApplication.encrypt, so lookups
            // must use the same call. The stored value is decrypted before use.
            if (preferences.contains(PrivaBexApplication.encrypt("token"))) {
           
			    try {
					String token = PrivaBexApplication.decrypt(preferences.getString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("default")));
					JSONArray json = new JSONArray();
					JSONObject jsonObj = new JSONObject();
					
					jsonObj.put("quizDate", score[0].getQuizDate());
					// Locale.US keeps a dot as the decimal separator whatever the device locale,
					// and %.3f matches the three-place rounding in calculateresult, so 0.707f is
					// sent as "0.707".
					jsonObj.put("quizScore", String.format(Locale.US, "%.3f", score[0].getQuizScore()));
					jsonObj.put("numQues", score[0].getNumQues());
					json.put(jsonObj);
					
					//set the Authorization and Content-Type header field
					HttpHeaders requestHeaders = new HttpHeaders();
					requestHeaders.setContentType(MediaType.APPLICATION_JSON);
					
			        requestHeaders.set("X-Auth-Token", token);
			        HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(), requestHeaders); 
					
			        ResponseEntity<Object> response = PrivaBexApplication.restTemplate.exchange("https://www.api-server.example/api/updatescore/update", 
			        	        HttpMethod.POST, requestEntity, Object.class);
	
				    HttpStatus status = response.getStatusCode(); 
				    
				    // mark the score as uploaded
				    if (status == HttpStatus.OK)
				    	datasource.scoreIsUploaded(score[0].getQuizDate());
				    
				} catch (HttpStatusCodeException ex) {
					// Handle http specific exceptions
					return ex.getStatusCode().getReasonPhrase();
		        } catch (RestClientException ex2) {
		        	// catch and handle rest specific exceptions
		            return "Unable to connect to server. Please try again later.";   
		        } catch (Exception e) {
					// Handle generic errors
					return "Connect failed. Please try again later.";
				}
            }
			return null;
		}


		@Override 
		protected void onPostExecute(String msg) {
		}
		
	}
	
}
