/*
 * Lists user recommendation comments fetched from an authenticated endpoint and lets the user
 * re-sort them by tapping column headers. updatecomment chooses the path. With a stored token it
 * starts getcommentsTask, whose background step decrypts the token and calls getcomments to POST
 * it and parse the JSON array into newcommentlist. onPostExecute then refills commentlist and
 * notifies the CommentsAdapter. Without a token the user is sent to login or shown a sign-up
 * prompt instead, and mAuthTask stops resume, refresh and row-button callbacks from starting a
 * second fetch while one runs.
 */
package com.privabex;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privabex.adapter.CommentsAdapter;
import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.SignUpActivity;
import com.privabex.domain.UserRecommend;
import com.privabex.util.CommonUtil;
import com.privabex.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class RecommendationActivity extends Activity implements CommentsAdapter.CommentsAdapterListener {
	
	Button 							userrecom;
	TextView 						symbol;
	TextView 						rating;
	TextView 						postdate;
	TextView 						liked;
	/**
	 * Non-null only while a fetch is running; updatecomment returns early while it is set, and
	 * both onPostExecute and onCancelled reset it to null.
	 */
	private getcommentsTask 		mAuthTask = null;
	private CommentsAdapter			listAdapter;
	private ListView 				listView;
	/**
	 * Preference keys are looked up through PrivaBexApplication.encrypt, so reads must apply
	 * the same transform that was used when the values were written.
	 */
	private SharedPreferences 		sharedpreference  	= PrivaBexApplication.getContext().getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);	
	
	/**
	 * Backing list handed to the adapter; it is only cleared, refilled or sorted in place, never
	 * reassigned.
	 */
	ArrayList<UserRecommend> 	commentlist  = new ArrayList<UserRecommend>();
	// Filled by getcomments off the UI thread; onPostExecute copies it into commentlist.
	ArrayList<UserRecommend> 	newcommentlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommendation);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView)findViewById(R.id.commentlist);		  
		// The activity is passed as the adapter's listener, so row buttons call back into
		// onCustomRowButtonClick.
		listAdapter = new CommentsAdapter(this, commentlist, this);
		listView .setAdapter(listAdapter);
		
		userrecom 					= (Button) findViewById(R.id.userrecom);
		userrecom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the screen for entering a new recommendation; when the user comes back,
				// onResume reloads the comments.
				Intent myIntent = new Intent(RecommendationActivity.this, UserRecommendActivity.class);
				RecommendationActivity.this.startActivity(myIntent);
			}
		});
		
		symbol 						= (TextView) findViewById(R.id.symbol);
		symbol.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (commentlist.size() > 0) {
							Collections.sort(commentlist, new Comparator<UserRecommend>() {
								@Override
								public int compare(UserRecommend lhs , UserRecommend rhs) {
									// Groups by stock symbol A to Z, then takes the highest
									// commentdate string first within a symbol.
									if (lhs.getStocksymbol().compareTo(rhs.getStocksymbol()) != 0) 
										return lhs.getStocksymbol().compareTo(rhs.getStocksymbol());
									else 
										return rhs.getCommentdate().compareTo(lhs.getCommentdate());
								}
							});
							resetlistview();
						}
					}
					return true;
				}		
			});
		
		
		rating 						= (TextView) findViewById(R.id.rating);
		rating.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (commentlist.size() > 0) {
							Collections.sort(commentlist, new Comparator<UserRecommend>() {
								@Override
								public int compare(UserRecommend lhs , UserRecommend rhs) {
									// Lower rating comes first: for ratings 2 and 5, lhs > rhs is
									// false, so -1 puts 2 ahead. Ties fall back to reverse
									// commentdate order.
									if (lhs.getRating() != rhs.getRating()) {
										return lhs.getRating() > rhs.getRating() ? 1: -1;
									} else {
										return rhs.getCommentdate().compareTo(lhs.getCommentdate());
									}
								}
							});
							resetlistview();
						}
					}
					return true;
				}		
			});	
		
		
		postdate 					= (TextView) findViewById(R.id.postdate);
		postdate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (commentlist.size() > 0) {
						Collections.sort(commentlist, new Comparator<UserRecommend>() {
							@Override
							public int compare(UserRecommend lhs , UserRecommend rhs) {
								// Reverse string order of commentdate, the same order that
								// getcomments produces.
								return rhs.getCommentdate().compareTo(lhs.getCommentdate());
							}
						});
						resetlistview();
					}
				}
				return true;
			}		
		});	
		
		liked 					= (TextView) findViewById(R.id.liked);
		liked.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (commentlist.size() > 0) {
							Collections.sort(commentlist, new Comparator<UserRecommend>() {
								@Override
								public int compare(UserRecommend lhs , UserRecommend rhs) {
									// Most-liked first; ties fall back to reverse commentdate
									// order.
									if (lhs.getNumliked() != rhs.getNumliked()) {
										return lhs.getNumliked() < rhs.getNumliked() ? 1: -1;
									} else {
										return rhs.getCommentdate().compareTo(lhs.getCommentdate());
									}
								}
							});
							resetlistview();
						}
					}
					return true;
				}		
			});	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    // Up and back both finish this screen and return to Main with the portfolio tab extra.
	    if (id == android.R.id.home) {
	    	onBackPressed();
	        return true;
	    } else if (id == R.id.menuRefresh) {
	    	updatecomment(); 
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onBackPressed() {
		// CLEAR_TOP reuses an existing Main at the top of the stack, and the extra passes
		// tab=portfolio.
		finish();
		Intent myIntent = new Intent(this, Main.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("tab", "portfolio");
		startActivity(myIntent);
	}
	
	private void updatecomment() {
		// Without a connection, or while a fetch is already running, nothing happens.
		if (!NetworkUtils.isInternetAvailable()) 
			return;	
				
		if (mAuthTask != null) 
			return;
			
		// A stored token starts the fetch. A saved username without a token sends the user to log
		// in. With neither, the sign-up dialog appears.
		if (sharedpreference.contains(PrivaBexApplication.encrypt("token")) == true) {
			mAuthTask = new getcommentsTask();		
			mAuthTask.execute();
		} else {
			if (sharedpreference.contains(PrivaBexApplication.encrypt("username")) == true) {
				Intent mydIntent = new Intent(this, LoginActivity.class);			
				startActivity(mydIntent);
			} else {
				messageAlertDialog("Unauthorized_MSG");
			}	
		}
	}
	
	@Override
    public void onCustomRowButtonClick() {		
		// A row button in the adapter triggers a full reload, subject to the same guards.
		updatecomment();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means that after login or sign-up, coming back here fetches
		// with the newly stored token.
		updatecomment();	
	}
	
	protected void resetlistview() {
		listAdapter.notifyDataSetChanged();
	}
	
	private void messageAlertDialog(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(RecommendationActivity.this);
		// Only the two marker strings set a message and an OK action, and the match uses contains,
		// so any text holding a marker qualifies.
		if (message.contains("Unauthorized_MSG")) {
			dialog.setMessage(getString(R.string.need_create_account));
		} else if (message.contains("HttpStatusCodeException")) {
			dialog.setMessage("Unauthorized User. Please verify your username and password.");
		}

		// Cancel only dismisses. OK goes to sign-up for a missing account, or to login when the
		// server rejected the token.
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();                                    
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (message.contains("Unauthorized_MSG")) {
						Intent myIntent = new Intent(RecommendationActivity.this, SignUpActivity.class);
						startActivity(myIntent);
					} else if (message.contains("HttpStatusCodeException")) {
						Intent myIntent = new Intent(RecommendationActivity.this, LoginActivity.class);
			            startActivity(myIntent);
					}
				}
		});
		dialog.create().show();
	}

	public class getcommentsTask extends AsyncTask<Void, Void, String> {
	
		@Override
		protected String doInBackground(Void... strings) {		
	
			// Reads the stored token, or the transformed "default" when it is absent, and passes
			// the result through PrivaBexApplication.decrypt before sending it.
			String token = PrivaBexApplication.decrypt(sharedpreference.getString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("default")));				
			// The network call runs here, off the UI thread.
			return getcomments(token);
		}
	
		@Override
		protected void onPostExecute(final String response) {
     
			// Cleared first, so a new fetch can still start even if the code below throws.
			mAuthTask = null;	 
			commentlist.clear();
			// getcomments always assigns newcommentlist at its start, so it holds either the fresh
			// rows or an empty list after a failure.
			commentlist.addAll(newcommentlist);
			resetlistview();	
			if (response != null) {
				// A client error status from the server is treated as needing sign-in, and the
				// user is offered the login screen. Any other message but the OK status is shown.
				if (response.equals("HttpStatusCodeException")) {
					  // need sign in
					messageAlertDialog("HttpStatusCodeException");
				} else if (!response.equals(HttpStatus.OK.toString())) {
					CommonUtil.showToast(response);
				}
			}
		}
	
		@Override
		protected void onCancelled() {
			// Without this reset, updatecomment would refuse every later fetch.
			mAuthTask = null;
	
			resetlistview();
		}
	}

	/**
	 * Returns null for a non-OK status without an exception, the OK status text on success, or a
	 * message or marker string that onPostExecute turns into a toast or a dialog.
	 */
	public String getcomments(String token) {	
			
		try {
			// The new list starts empty, so any failure leaves the shown list empty.
			newcommentlist = new ArrayList<UserRecommend>();
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_JSON);
			// The decrypted token travels in the X-Auth-Token header; the request has no body.
			requestHeaders.set("X-Auth-Token", token);
			
			HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
			
			ResponseEntity<String> rest = PrivaBexApplication.restTemplate.exchange("https://api.host.example/api/userrecommend/getallComments", HttpMethod.POST, requestEntity, String.class);
	
		    HttpStatus status = rest.getStatusCode();
		    if (status != HttpStatus.OK) {
		    	return null;
		    } 
			// An empty body still counts as success with no rows.
			if (rest.getBody() == null) return status.toString();
		
			try {
	
				JSONArray root = new JSONArray(rest.getBody());				
				if (root.length() > 0) {					
					for (int i = 0; i < root.length(); i++) {
						UserRecommend evalrecom 	= new UserRecommend();
						JSONObject 	jsonObject  = root.getJSONObject(i);
						
						// optString returns an empty string for a missing key, so a row is kept
						// only when it has both a commentDate and a symbol.
						String str = jsonObject.optString("commentDate");
						if (!str.isEmpty()) {
							evalrecom.setCommentdate(str);
							str = jsonObject.optString(PrivaBexApplication.SYMBOL);
							if (!str.isEmpty()) {
								evalrecom.setStocksymbol(str);
							
								str = jsonObject.optString("comments");
								evalrecom.setComments(str);
							
								// optInt gives 0 when a key is missing or not numeric, so liked,
								// rating and ratingperiod default to 0.
								int num = jsonObject.optInt("liked");
								evalrecom.setNumliked(num);
							
								str = jsonObject.optString("userid");
								evalrecom.setUserid(str);
							
								num = jsonObject.optInt("rating");
								evalrecom.setRating(num);
							
								num = jsonObject.optInt("ratingperiod");
								evalrecom.setRatingperiod(num);
								newcommentlist.add(evalrecom);
							}
						}					
					}//for
					
					// Newest first by string order of commentdate. The sort is skipped if parsing
					// throws, which leaves the earlier rows in server order.
					Collections.sort(newcommentlist, new Comparator<UserRecommend>() {
						@Override
						public int compare(UserRecommend lhs , UserRecommend rhs) {
							return rhs.getCommentdate().compareTo(lhs.getCommentdate());
						}
					});	
				}
			 } catch (Exception jsonError) {
				 // malformed JSON: keep whatever was parsed
			 }
	
			return status.toString();
			
		} catch (HttpServerErrorException e) {
	
			// HttpServerErrorException is a subclass of HttpStatusCodeException. It must be caught
			// first so that server-side errors get the connection message rather than the sign-in
			// dialog.
			return "Unable to connect to server. Please try again later.";
		} catch (HttpStatusCodeException e) {
	
			// The remaining status errors, mainly 4xx responses, return the marker that opens the
			// login dialog in onPostExecute.
			return "HttpStatusCodeException";
		} catch (RestClientException e) {
	
			// Other RestTemplate failures, such as I/O errors, get the same connection message as
			// server errors.
			return "Unable to connect to server. Please try again later.";
		} catch (Exception e) {
	
			return "Connect failed. Please try again later.";
		}
	}
}
