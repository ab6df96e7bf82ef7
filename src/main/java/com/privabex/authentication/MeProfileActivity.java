/*
 * Shows the profile screen with one button whose role depends on whether the encrypted token key
 * exists in PrivaBexPrefs: with a token it logs out, without one it opens LoginActivity. Logout
 * runs in UserLogoutTask, which decrypts the stored token, sends it through userLogOut in an
 * X-Auth-Token header, removes the token and reports the outcome as a toast. The account
 * information string is rendered as justified HTML in a WebView.
 */
package com.privabex.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.privabex.PrivaBexApplication;
import com.privabex.R;
import com.privabex.util.CommonUtil;
import com.privabex.util.NetworkUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * My profile page
 */
public class MeProfileActivity extends FragmentActivity {

	private SharedPreferences sharedpreference;
	/**
	 * Non-null while a logout request runs; attemptLogout ignores taps until onPostExecute clears
	 * it.
	 */
	private UserLogoutTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_profile);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        sharedpreference = getSharedPreferences("PrivaBexPrefs",
				  Context.MODE_PRIVATE);
        drawscreen();
    }

	protected void drawscreen() {

		// Button text and handler are fixed when this runs; onCreate calls it once while building
		// the screen.
		final Button buttonlogout = (Button) findViewById(R.id.buttonlog);
		
    	// display logout option if user is logged in, otherwise login option
    		if(sharedpreference.contains(PrivaBexApplication.encrypt("token"))) {
    			// Set logout button text
    			buttonlogout.setText(R.string.logout);
				buttonlogout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogout();
					}
				});
    		} else {
    			// Set login button text
    			buttonlogout.setText(R.string.action_sign_in_short);
				buttonlogout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent login = new Intent(MeProfileActivity.this, LoginActivity.class);
	            		startActivity(login);
					}
				});
    		}
    	
    	String accountinfo = getResources().getString(R.string.accountinfo);
    	WebView view = (WebView) findViewById(R.id.accountinfo);
    	view.getSettings().setDefaultFontSize(14);
    	view.setBackgroundColor(Color.TRANSPARENT);
    	 
        // accountinfo is inserted into the HTML unescaped, so markup inside the string resource is
        // rendered.
        view.loadData("<html><body><p align=\"justify\" >" + accountinfo + "</p> </body></html>", "text/html; charset=UTF-8", null);
	}
	
	/**
	 * Attempts to logout a user from the app
	 */
	public void attemptLogout() {

		if (mAuthTask != null) {
			return;
		}
		
		// Without a connection the tap does nothing and the token stays stored.
		if(!NetworkUtils.isInternetAvailable()) {
			return;
		}
		
		if(sharedpreference.contains(PrivaBexApplication.encrypt("token"))){
			mAuthTask = new UserLogoutTask();
			mAuthTask.execute();
			// The screen finishes right away while the task keeps running; the outcome appears
			// later as a toast rather than on this screen.
			finish();	
		} 
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

	/**
	 * Represents an asynchronous logout task used to log out the user.
	 */
	public class UserLogoutTask extends AsyncTask<Void, Void, Intent> {

		@Override
		protected Intent doInBackground(Void... params) {
			Bundle resultData = new Bundle();
			try {
				// When no token is stored, the fallback is the encrypted form of default, which
				// then goes through decrypt like a real token.
				String authToken = PrivaBexApplication.decrypt(sharedpreference.getString(
											PrivaBexApplication.encrypt("token"), 
									        PrivaBexApplication.encrypt("default")));
				resultData = userLogOut(authToken);
				// Remove preference to avoid possibility of re-using expired token
				SharedPreferences.Editor editor = sharedpreference.edit();
				// The token is removed whatever the server answered, so a failed logout request
				// still logs the user out on the device.
				editor.remove(PrivaBexApplication.encrypt("token")); 
				editor.apply();
				// Turns the status key set by userLogOut into the single MSG extra that
				// onPostExecute shows; SUCCESS_MSG gets a fixed text, and the other keys pass
				// their message through.
				if(resultData.getString("SUCCESS_MSG") != null) {
					resultData.putString("MSG", "You have successfully logged out.");
				} else if(resultData.getString("UNSUCCESS_MSG") != null) {
					resultData.putString("MSG", resultData.getString("UNSUCCESS_MSG"));
				} else if(resultData.getString("ERR_MSG") != null) {
					resultData.putString("MSG", resultData.getString("ERR_MSG"));
				}
			} catch (Exception e1) {
			}
			
			Intent result = new Intent();
			result.putExtras(resultData);
			
			return result;
		}

		@Override
		protected void onPostExecute(final Intent result) {
			mAuthTask = null;
			String msg = result.getStringExtra("MSG");
			CommonUtil.showToast(msg);
		}
	}	
	
	public Bundle userLogOut(String authToken) throws Exception {
		Bundle resultBundle = new Bundle();

		try {

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			// The stored token authenticates the request through the X-Auth-Token header; the body
			// is just the fixed text Log out, sent with a JSON content type.
			headers.set("X-Auth-Token", authToken);

			HttpEntity<?> entity = new HttpEntity<Object>("Log out", headers);
			ResponseEntity<Object> response = PrivaBexApplication.restTemplate.exchange(
					"https://www.sample-host.example/api/logout", HttpMethod.POST, entity, Object.class);

			HttpStatus status = response.getStatusCode();
			if (status != HttpStatus.OK) {
				resultBundle.putString("ERR_MSG", response.getBody().toString());
			} else {

				resultBundle.putString("SUCCESS_MSG", status.toString());
			}

		} catch (HttpServerErrorException e) {
			// As in LoginActivity.userLogIn, the 5xx subclass is caught first; other status errors
			// here pass the server's response body through as the message instead of being
			// labelled unauthorized.
			resultBundle.putString("UNSUCCESS_MSG",
					"Unable to connect to server. Please try again later.");
		} catch (HttpStatusCodeException e) {
			resultBundle.putString("UNSUCCESS_MSG", 
					e.getResponseBodyAsString());
		} catch (RestClientException e) {
				resultBundle.putString("UNSUCCESS_MSG",
						"Unable to connect to server. Please try again later.");
		} catch (Exception e) {
			resultBundle.putString("ERR_MSG", e.getMessage());
		}

		return resultBundle;
	}	
}
