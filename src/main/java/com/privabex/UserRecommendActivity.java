/*
 * Lets a signed-in user read stock comments from a server and post a new comment with a rating and
 * period for a ticker chosen in the action bar's SearchView. Ticker choices arrive through
 * onNewIntent, where handleIntent looks the term up in StocktickerProvider and writes the matched
 * text into the SearchView. updatecomments checks the network and stored credentials, then starts
 * an AsyncTask: getcomment or postcomment runs the HTTP POST off the UI thread and returns a
 * status string. onPostExecute then updates the list or shows a toast or dialog. A successful post
 * triggers a fresh fetch.
 */
package com.privabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privabex.adapter.UserCommentAdapter;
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

public class UserRecommendActivity extends Activity implements UserCommentAdapter.UserCommentAdapterListener {
	private UserCommentAdapter listAdapter;
	private ListView listView;
	Button buttoninfo, userpost;	
	/**
	 * Keys in this preference file are stored encrypted, so lookups below pass encrypt(name)
	 * rather than the plain key name.
	 */
	private SharedPreferences sharedpreference = PrivaBexApplication
			.getContext().getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
	/**
	 * listAdapter holds this list, so its contents are replaced in place and the reference itself
	 * is never swapped.
	 */
	ArrayList<UserRecommend> commentlist = new ArrayList<UserRecommend>();
	// Filled by getcomment off the UI thread; onPostExecute copies it into commentlist.
	ArrayList<UserRecommend> newcommentlist;
	TextView totalcomment;
	/**
	 * comment and selectedsymbol are set on the UI thread by the post button handler before
	 * postcommentTask starts. postcomment then reads them on the background thread.
	 */
	String comment;
	String selectedsymbol;
	EditText commenttext;
	WebView mWebView;
	Spinner rating, ratingperiod;
	SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userrecommend);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		totalcomment = (TextView) findViewById(R.id.totalcomment);
		commenttext = (EditText) findViewById(R.id.commenttext);
		listView = (ListView) findViewById(R.id.commentlist);

		// The activity is also the adapter's listener, so a row button tap calls
		// onCustomRowButtonClick and reloads the comments.
		listAdapter = new UserCommentAdapter(this, commentlist, UserRecommendActivity.this);
		listView.setAdapter(listAdapter);

		userpost = (Button) findViewById(R.id.userpost);
		userpost.setOnClickListener(new View.OnClickListener() 
		{		  
		  @Override 
		  public void onClick(View v) 
		  {
			  // searchView is assigned in onCreateOptionsMenu, so this handler depends on the
			  // options menu having been created before the tap.
			  if (searchView.getQuery().length() < 1)  {
				  CommonUtil.showToast(getResources().getString(R.string.nostockselect));
				  return;
			  }
			  if (commenttext.getText().length() < 1)  {
				  CommonUtil.showToast(getResources().getString(R.string.nocomment));
				  return;
			  }
			  selectedsymbol = searchView.getQuery().toString();   
			  comment = commenttext.getText().toString();
			  // Call type 2 posts the comment; type 1 fetches the list.
			  updatecomments(2);		    
		  }
		});
		buttoninfo = (Button) findViewById(R.id.buttoninfo);
		buttoninfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only VISIBLE and GONE are toggled; an INVISIBLE view would stay as it is.
				if (mWebView.getVisibility() == View.VISIBLE) {
					mWebView.setVisibility(View.GONE);
				} else if (mWebView.getVisibility() == View.GONE) {
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});
		buttoninfo.requestFocus();
		rating = (Spinner) findViewById(R.id.rating);
		ArrayAdapter<CharSequence> ratingAdapter = ArrayAdapter
				.createFromResource(this, R.array.rating_array,
						android.R.layout.simple_spinner_dropdown_item);
		rating.setAdapter(ratingAdapter);
		ratingperiod = (Spinner) findViewById(R.id.ratingperiod);
		ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter
				.createFromResource(this, R.array.period_array,
						android.R.layout.simple_spinner_dropdown_item);

		ratingperiod.setAdapter(periodAdapter);
		mWebView = (WebView) findViewById(R.id.webviewInstruction);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultFontSize(14);
		String instruction = "<html><body><p align=\"justify\" >"
				+ getString(R.string.commentinstruction) + "</p> </body></html>";
		mWebView.loadData(instruction, "text/html", null);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// The instructions start hidden and appear only when the info button is pressed.
		mWebView.setVisibility(View.GONE);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.search_menu, menu);
	    SearchManager searchManager = (SearchManager) getSystemService( Activity.SEARCH_SERVICE);
	    MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        // Gives the SearchView this activity's own searchable configuration.
        SearchableInfo searchable = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchable);
	    return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.search:
			 onSearchRequested();
			 return true;
		case R.id.menuRefresh:
			updatecomments(1);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		    // handleIntent is called only from here.
		    handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {

			String query = null;
			// A view action carries a data URI. Querying it returns a row, and that row's
			// SUGGEST_COLUMN_TEXT_1 becomes the symbol.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri data = intent.getData();
				Cursor c = null;
				try {
					c = getContentResolver().query(data, null, null, null, null);
					// A null cursor finishes the activity, but the method runs on with query still
					// null, so the SearchView is left untouched.
					if (c == null) {
						finish();
					}
					// An empty cursor leaves query null. Any exception is swallowed with the same
					// result.
					if (c != null && c.moveToFirst()) {
						query = c.getString(c
								.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));		
					}
				} catch (Exception e) {
				} finally {
					if (c != null) {
						c.close();
					}
				}
				
				
			} else {
				String action = intent.getAction();
				if (Intent.ACTION_SEARCH.equals(action)) {
					String searchQuery = intent.getStringExtra(SearchManager.QUERY);
					Cursor c = null;
					try {
						// The typed text goes to CONTENT_URI as selectionArgs[0], which the
						// provider routes to search. The SearchView then shows the first matching
						// row's text rather than what was typed.
						c = getContentResolver().query(
								StocktickerProvider.CONTENT_URI, null, null,
								new String[] { searchQuery }, null);
						if (c != null && c.moveToFirst()) {
							query = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
						       c.close();
						}
					} catch (Exception e) {
					} finally {
						if (c != null) {
							c.close();
						}
					}	
				}
			}
			if (query != null) {
				// Passing false sets the text without submitting, so no further search is fired.
				searchView.setQuery(query, false);
				searchView.clearFocus();
			}
		}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Comments reload on every resume, including returns from the login and sign-up screens.
		updatecomments(1);		
	}
	
	@Override
	public void onCustomRowButtonClick()
	{
		updatecomments(1);	
	}
	
	/**
	 * With no network nothing happens. With a stored token the task for calltype runs (1 fetches,
	 * 2 posts, any other value does nothing). With only a stored username the login screen opens,
	 * and with neither a dialog offers sign-up.
	 */
	private void updatecomments(int calltype) {
		if (NetworkUtils.isInternetAvailable()) {
			if (sharedpreference.contains(PrivaBexApplication
					.encrypt("token"))) {
				if (calltype == 1) {					
					new getusercommentTask().execute();
				}
				else if (calltype == 2) {
					new postcommentTask().execute();
				}
			} else if (sharedpreference.contains(PrivaBexApplication
					.encrypt("username"))) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				messageAlertDialog("Unauthorized_MSG");
			}
		}
	}

	protected void resetlistview() {
		listAdapter.notifyDataSetChanged();
		// The count label is cleared rather than showing zero when the list is empty.
		if (commentlist.size() > 0) {
			totalcomment.setText(
					getString(R.string.totalcomment, commentlist.size()));
		} else
			totalcomment.setText("");
	}

	/**
	 * On HttpStatus.OK this returns statusCode.toString(), which onPostExecute compares with
	 * "200". Any other status returns null, and failures return a message or marker string.
	 */
	public String postcomment() {
		String result = "Connect failed. Please try again later.";
		try {
			JSONArray jsonarray = new JSONArray();
			JSONObject jsonobject = new JSONObject();
			jsonobject.put("commentDate",
					PrivaBexApplication.getDateTime());
			jsonobject.put(PrivaBexApplication.SYMBOL, selectedsymbol);
			jsonobject.put("comments", comment);
			// Rating and period are sent as zero-based spinner positions, not the labels shown;
			// for example, the first rating entry is sent as 0.
			jsonobject.put("rating", rating.getSelectedItemPosition());
			jsonobject.put("ratingperiod", ratingperiod.getSelectedItemPosition());
			jsonarray.put(jsonobject);
			// A missing token falls back to the encrypted "default" value, which is then decrypted
			// like a real one.
			String token = PrivaBexApplication.decrypt(sharedpreference
					.getString(PrivaBexApplication.encrypt("token"),
							PrivaBexApplication.encrypt("default")));
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.set("X-Auth-Token", token);
			HttpEntity<String> request = new HttpEntity<String>(
					jsonarray.toString(), headers);
			ResponseEntity<String> response = PrivaBexApplication.restTemplate.exchange(
					"https://www.appserver.example/api/userrecommend/updatecomment",
					HttpMethod.POST, request, String.class);
			HttpStatus statusCode = response.getStatusCode();
			result = (statusCode == HttpStatus.OK) ? statusCode.toString()
					: null;						
		} catch (HttpServerErrorException e0) {
			// HttpServerErrorException extends HttpStatusCodeException, which extends
			// RestClientException, so this catch order matters. 5xx replies get the connect
			// message, other status errors get the marker that opens the login dialog, and
			// transport failures get the connect message.
			result = "Unable to connect to server. Please try again later.";
		} catch (HttpStatusCodeException e1) {
			result = "HttpStatusCodeException";
		} catch (RestClientException e2) {
			result = "Unable to connect to server. Please try again later.";
		} catch (Exception e) {
		}
		// Any other exception keeps the initial "Connect failed" message.
		return result;
	}

	public String getcomment() {
		String result = "Connect failed. Please try again later.";
		try {
			// The list is reset before any network call, so onPostExecute always has a list to
			// copy. On failure that list is empty and the screen is cleared.
			newcommentlist = new ArrayList<UserRecommend>();
			String token = PrivaBexApplication.decrypt(sharedpreference
					.getString(PrivaBexApplication.encrypt("token"),
							PrivaBexApplication.encrypt("default")));
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_JSON);
			requestHeaders.set("X-Auth-Token", token);
			HttpEntity<String> requestEntity = new HttpEntity<String>(
					requestHeaders);
			ResponseEntity<String> response = PrivaBexApplication.restTemplate.exchange(
					"https://www.appserver.example/api/userrecommend/getuserComments",
					HttpMethod.POST, requestEntity, String.class);
			HttpStatus statusCode = response.getStatusCode();
			// A non-OK status returns null, which onPostExecute ignores after showing the empty
			// list.
			if (statusCode == HttpStatus.OK)
				result = statusCode.toString();
			else
				return null;
			// A missing body counts as success with no comments.
			if (response.getBody() == null)
				return result;
			// A JSON error in this block is swallowed. Entries parsed so far stay in the list
			// unsorted, and the result still reports success.
			try {
				JSONArray array = new JSONArray(response.getBody());
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						UserRecommend urecommend = new UserRecommend();
						JSONObject jobject = array.getJSONObject(i);
						// optString returns an empty string for absent keys, so entries lacking a
						// date or symbol are skipped.
						String str = jobject.optString("commentDate");
						if (!str.isEmpty())
							urecommend.setCommentdate(str);
						else
							continue;
						str = jobject.optString(PrivaBexApplication.SYMBOL);
						if (!str.isEmpty())
							urecommend.setStocksymbol(str);
						else
							continue;
						urecommend.setComments(jobject.optString("comments"));
						// optInt yields 0 for absent or non-numeric values, and so does each
						// rating field below.
						urecommend.setNumliked(jobject.optInt("liked"));
						if (jobject.optString("userid") != null)
							urecommend.setUserid(jobject.optString("userid"));												
						urecommend.setRating(jobject.optInt("rating"));
						urecommend.setRatingperiod(jobject.optInt("ratingperiod"));
						newcommentlist.add(urecommend);
					}
					
					// newest comments first
					Collections.sort(newcommentlist, new Comparator<UserRecommend>() {
						@Override
						public int compare(UserRecommend p1, UserRecommend p2) {
							// Dates are compared as strings, so the order is newest first only
							// when the server's format sorts as text, such as a year-first format.
							return p2.getCommentdate().compareTo(p1.getCommentdate());
						}
					});
				}
			} catch (Exception ex) {
			}
		} catch (HttpServerErrorException e0) {
			result = "Unable to connect to server. Please try again later.";
		} catch (HttpStatusCodeException e1) {
			result = "HttpStatusCodeException";
		} catch (RestClientException e2) {
			result = "Unable to connect to server. Please try again later.";
		} catch (Exception e) {
		}
		return result;
	}
		
	public class getusercommentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			return getcomment();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// This runs even when the fetch failed, so an error also empties the displayed list.
			commentlist.clear();
			commentlist.addAll(newcommentlist);
			resetlistview();	
			// null means a non-OK status and shows nothing; "200" also shows nothing.
			if (result != null) {				
				if (result.equals("HttpStatusCodeException")) {
					 messageAlertDialog("HttpStatusCodeException");
				}
				else if (!result.equals("200")) {
					CommonUtil.showToast(result);
				}
			}
		}
	}
	
	public class postcommentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			return postcomment();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// On "200" a fetch starts before the success toast appears, so the new comment shows
			// up once that fetch returns.
			resetlistview();	
			if (result != null) {				
				if (result.equals("HttpStatusCodeException")) {
					 messageAlertDialog("HttpStatusCodeException");
				}
				else if (result.equals("200")) {
					String postsuccessful = getString(R.string.commentposted);
					updatecomments(1);
					CommonUtil.showToast(postsuccessful);
				}
				else {
					CommonUtil.showToast(result);
				}
			}
		}
	}

	/**
	 * msg picks both the dialog text and the OK action: Unauthorized_MSG offers sign-up, and
	 * HttpStatusCodeException offers login. Any other msg gives a dialog with no message and an OK
	 * that does nothing. Cancel only dismisses.
	 */
	private void messageAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UserRecommendActivity.this);
		if (msg.contains("Unauthorized_MSG")) {
			builder.setMessage(getString(R.string.need_create_account));
		} else if (msg.contains("HttpStatusCodeException")) {
			builder.setMessage("Unauthorized User. Please verify your username and password.");
		}

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (msg.contains("Unauthorized_MSG")) {
							Intent intent = new Intent(
									UserRecommendActivity.this, SignUpActivity.class);
							startActivity(intent);
						} else if (msg.contains("HttpStatusCodeException")) {
							Intent intent = new Intent(
									UserRecommendActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
