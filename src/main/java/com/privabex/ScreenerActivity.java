/*
 * Lets the user screen stocks by key statistics and shows the matches in a list. onCreate wires
 * spinners for order, count, key statistic, market cap and sector, plus an optional second
 * criterion inside criteria1. The Screen button turns the selections into JSON and starts
 * SynchronizeTask. Its background getscreen posts the JSON with the stored token, parses the reply
 * into newresultlist and returns a status or error text. onPostExecute then copies newresultlist
 * into resultlist, which backs the adapter, and messageAlertDialog turns the text into a dialog or
 * suppresses it for success.
 */
package com.privabex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.privabex.adapter.ScreenerResultAdapter;
import com.privabex.authentication.LoginActivity;
import com.privabex.authentication.SignUpActivity;
import com.privabex.domain.ScreenerResult;
import com.privabex.util.CommonUtil;
import com.privabex.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

public class ScreenerActivity extends Activity {
     Spinner spinnercap;
     Spinner spinnerorder;
     Spinner spinnerQnum;
     Spinner spinnerkey;
     Spinner spinnerorder1;
     Spinner spinnerQnum1;
     Spinner spinnerkey1;
     Spinner spinnersector;

     LinearLayout criteria1;
     /**
      * Holds the token and username entries, whose keys are passed through
      * PrivaBexApplication.encrypt before lookup.
      */
     SharedPreferences sharedpreference;
     
     /**
      * Handed to the adapter in onCreate and only changed in place, through clear and addAll in
      * onPostExecute.
      */
     List<ScreenerResult> resultlist = new ArrayList<ScreenerResult>();
     // Filled by getscreen off the UI thread; onPostExecute copies it into resultlist after a 200.
     List<ScreenerResult> newresultlist;
     ScreenerResultAdapter listAdapter;

     ListView listView; 
       
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_screen);
		
		sharedpreference = getSharedPreferences("PrivaBexPrefs", MODE_PRIVATE);

		criteria1 = (LinearLayout) findViewById(R.id.criteria1);
		
		Button screenership = (Button) this.findViewById(R.id.screening);
		screenership.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without network the click does nothing. With a token, the request is built.
				// Without one, a stored username opens LoginActivity; otherwise the
				// "Unauthorized_MSG" sentinel offers sign-up.
				if (NetworkUtils.isInternetAvailable()) {
                    if (sharedpreference.contains(PrivaBexApplication.encrypt("token"))) {
                    	try  {
                    		JSONObject json = new JSONObject();
						    json.put("order", spinnerorder.getSelectedItem().toString());
						    json.put("count", spinnerQnum.getSelectedItem().toString());
						    json.put("keystat", spinnerkey.getSelectedItem().toString());
						    // The second criterion is sent only while criteria1 is visible. A key
						    // statistic equal to the first one stops the request with a warning
						    // before any task starts.
						    if ( criteria1.isShown()) {
						    	json.put("order1", spinnerorder1.getSelectedItem().toString());
							    json.put("count1", spinnerQnum1.getSelectedItem().toString());
							    if (spinnerkey1.getSelectedItem().toString().equals(spinnerkey.getSelectedItem().toString())) {
									messageAlertDialog("You already select "+ spinnerkey1.getSelectedItem().toString() +". Please select different key statistics.");
									return;
								}
							    json.put("keystat1", spinnerkey1.getSelectedItem().toString());
						    }
						    json.put("marketCap", spinnercap.getSelectedItem().toString());	
						    json.put("sector", spinnersector.getSelectedItem().toString());
						    // A JSON failure lands in the empty catch below, so no request is sent
						    // and nothing is shown.
						    new SynchronizeTask().execute(json.toString());						    
						    
                    	} catch (Exception ex) {

                    	}
                        
                    } else { 
                   	    if (sharedpreference.contains(PrivaBexApplication.encrypt("username"))) {
                   		    Intent loginintent = new Intent(ScreenerActivity.this, LoginActivity.class);
		    		        startActivity(loginintent);
                   	    }
                   	    else
                   	    	messageAlertDialog("Unauthorized_MSG");
                   }
				}

			} 
		});
		
		
		  spinnerorder = (Spinner) findViewById(R.id.spinnerorder);
	      ArrayAdapter<CharSequence> adapterOrder = ArrayAdapter.createFromResource(this,
	              R.array.order_array, android.R.layout.simple_spinner_dropdown_item);
	      // The order, count and key adapters are shared with the second criterion's spinners
	      // below.
	      spinnerorder.setAdapter(adapterOrder);
	      
	      spinnerQnum = (Spinner) findViewById(R.id.spinnernumber);
	      ArrayAdapter<CharSequence> adapterCount = ArrayAdapter.createFromResource(this,
	              R.array.count_array, android.R.layout.simple_spinner_dropdown_item);
	      spinnerQnum.setAdapter(adapterCount);
	      
	      spinnerkey = (Spinner) findViewById(R.id.spinnerkey);
	      ArrayAdapter<CharSequence> adapterKey = ArrayAdapter.createFromResource(this,
	              R.array.keystat_array, android.R.layout.simple_spinner_dropdown_item);
	      spinnerkey.setAdapter(adapterKey);
	      // register the OnItemSelectedListener and pass in the current activity instance
	      spinnerkey.setOnItemSelectedListener(new keyOnItemSelectedListener());
	      
	      spinnerorder1 = (Spinner) findViewById(R.id.spinnerorder1);
	      spinnerorder1.setAdapter(adapterOrder);
	      
	      spinnerQnum1 = (Spinner) findViewById(R.id.spinnernumber1);
	      spinnerQnum1.setAdapter(adapterCount);
	      spinnerQnum1.setSelection(1);
	      
	      spinnerkey1 = (Spinner) findViewById(R.id.spinnerkey1);
	      spinnerkey1.setAdapter(adapterKey);
	      // spinnerkey starts at position 0, so starting this one at 3 keeps the initial
	      // onItemSelected callbacks from finding the two equal and raising the duplicate warning.
	      spinnerkey1.setSelection(3);
	      spinnerkey1.setOnItemSelectedListener(new key1OnItemSelectedListener());
	      
	      spinnercap = (Spinner) findViewById(R.id.spinnercap);
	      ArrayAdapter<CharSequence> adapterCap = ArrayAdapter.createFromResource(this,
	              R.array.cap_array, android.R.layout.simple_spinner_dropdown_item);
	      spinnercap.setAdapter(adapterCap);
	      
	      spinnersector = (Spinner) findViewById(R.id.spinnersector);
	      ArrayAdapter<CharSequence> adapterSector = ArrayAdapter.createFromResource(this,
	              R.array.sector_array, android.R.layout.simple_spinner_dropdown_item);
	      spinnersector.setAdapter(adapterSector);

	      listView = (ListView) findViewById(R.id.resultlist);
	      listAdapter = new ScreenerResultAdapter(this, resultlist);
	      listView.setAdapter(listAdapter);
	      
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Flips criteria1 between GONE and VISIBLE. That visibility decides whether the Screen button
	 * sends and checks the second criterion, and whether the first key spinner's listener checks
	 * for duplicates.
	 */
	public void toggle_contents(View v){
		if (criteria1.isShown())
			criteria1.setVisibility(View.GONE);
        else
        	criteria1.setVisibility(View.VISIBLE);
    }
	
    /**
     * Only warns, and only while criteria1 is shown: a duplicate choice stays selected, and the
     * Screen button repeats the check before sending.
     */
    public class keyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                long id) {
        	if ( criteria1.isShown()) {
	        	String keystat = parent.getItemAtPosition(pos).toString();
	        	if (keystat.equals(spinnerkey1.getSelectedItem().toString())) {
					messageAlertDialog("You already select "+ keystat +". Please select different key statistics.");
					return;
				}
	        }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }
    /**
     * Unlike the first listener, this one warns even while criteria1 is hidden.
     */
    public class key1OnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                long id) {
        	
        	String keystat = parent.getItemAtPosition(pos).toString();
        	if (keystat.equals(spinnerkey.getSelectedItem().toString())) {
				messageAlertDialog("You already select "+ keystat +". Please select different key statistics.");
				return;
			}

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }
	
	/**
	 * Redraws the list after resultlist has been changed in place.
	 */
	protected void resetlistview() {
		listAdapter.notifyDataSetChanged(); 
	}
	
	
	/**
	 * doInBackground runs getscreen off the UI thread. onPostExecute runs on the UI thread and is
	 * the only place where newresultlist is copied into resultlist.
	 */
	public class SynchronizeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
           return getscreen(params[0]);
		}
		
		@Override 
		protected void onPostExecute(String msg) {
			// The list refreshes and the dialog appears whenever a message came back. Only a 200
			// replaces the rows. A success status string is suppressed inside messageAlertDialog.
			if (msg != null) {
				if (msg.equals(HttpStatus.OK.toString())) {
					resultlist.clear();
					resultlist.addAll(newresultlist);
				}
				resetlistview();
				CommonUtil.setListViewHeightBasedOnChildren(listView);
				
				messageAlertDialog(msg);
			  }  
		}
	}
	

	/**
	 * Posts the screening JSON with the stored token as X-Auth-Token. It returns the status's
	 * toString() on success, null for a missing or non-200 status, and an error text when an
	 * exception is thrown. On success, newresultlist holds the parsed rows; on a null return it is
	 * left as it was.
	 */
	public String getscreen(String params) {
		String body = null;
		ResponseEntity<String> response = null;
		String statusStr = null;
		try {
			String token = PrivaBexApplication.decrypt(sharedpreference.getString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("default")));
			
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_JSON);
			requestHeaders.set("X-Auth-Token", token);
            
			HttpEntity<String> requestEntity = new HttpEntity<String>(params,requestHeaders);

			response = PrivaBexApplication.restTemplate.exchange("https://www.api-server.example/api/keystats/screenstats", 
		        	                              HttpMethod.POST, requestEntity, String.class);

			HttpStatus status = response.getStatusCode();
			// A null status or anything other than 200 returns null, which onPostExecute treats as
			// nothing to show.
			if (status == null) {
				 return null;
			}
			
			statusStr = status.toString();
			if (status != HttpStatus.OK ) {
				return null;
			} 
			
			// The new list is started only after a 200, so failed requests leave earlier results
			// in place.
			newresultlist = new ArrayList<ScreenerResult>();
      	    // load the result list from the response
			 body = response.getBody();
			// A 200 with no body yields a single placeholder row carrying the message in its
			// keystat field, so the list shows that text in place of results.
			if (body == null) { //no result returned
				ScreenerResult result = new ScreenerResult();
   	          	result.setKeystat("No matching result. Please change screening criteria.");
   	            newresultlist.add(result);
   	            return statusStr;
			}   

        } catch (HttpServerErrorException ex) {
        	return "Unable to connect to server. Please try again later.";
        } catch (HttpStatusCodeException ex) {
        	return "HttpStatusCodeException";
        } catch (RestClientException ex2) {
        	return "Unable to connect to server. Please try again later.";
        } catch (Exception e) {
			// Handle generic errors
			return "Connect failed. Please try again later.";
		}	
 
        try {	
			// disassemble data into screen result class
			  JSONArray data = new JSONArray(body);
			  
			  if (data.length()>0) {
				  for (int i = 0; i < data.length(); i++) {
					  JSONObject json = data.getJSONObject(i);

					  ScreenerResult result = new ScreenerResult();
					  Iterator<String> iter = json.keys();
					  String temp = "";
					  while(iter.hasNext()){
						  	String key = iter.next();
						  	
						  	// Keys are matched without regard to case against the SYMBOL and PRICE
						  	// constants and "sector". Every other key is appended as a number, so
						  	// an entry "PE": 12.5 adds "PE: 12.5    " to keystat, and a price of
						  	// 12.5 becomes "$12.5". A non-numeric value prints as NaN through
						  	// optDouble.
						  	if (key.equalsIgnoreCase(PrivaBexApplication.SYMBOL))
							  	result.setSymbol(json.optString(key));
						  	else if (key.equalsIgnoreCase(PrivaBexApplication.PRICE))
						  		  result.setLastprice("$"+String.valueOf(json.optDouble(key)));
						  	else if (key.equalsIgnoreCase("sector"))
						  		result.setSector(json.optString(key));
						  	else
						  	    temp += key + ": " + String.valueOf(json.optDouble(key)) + "    "; 
					  } 
					  result.setKeystat(temp);
					  newresultlist.add(result);
				  }
			  }
			
			} catch (Exception ex) {
			}
		// Also reached when parsing fails midway, so the rows added before the failure are shown
		// as a successful result.
		return statusStr;
		
	}
	
	/**
	 * The success status text produces no dialog. The "Unauthorized_MSG" sentinel shows the
	 * needaccount string with a Later button, and its OK opens SignUpActivity. The
	 * "HttpStatusCodeException" sentinel shows a fixed credentials message, and its OK opens
	 * LoginActivity. Any other text is shown as it is, and OK only dismisses. Matching uses
	 * contains, so a longer text that includes a sentinel is handled the same way.
	 */
	private void messageAlertDialog(final String message) {
	
		if ( message.equalsIgnoreCase(HttpStatus.OK.toString()))
			return;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		if (message.contains("Unauthorized_MSG")) {
			alertDialogBuilder.setMessage(getString(R.string.needaccount));
			alertDialogBuilder.setNegativeButton("Later" , new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,int which) {
        			dialog.dismiss();
        		}
        	});
		} else if (message.contains("HttpStatusCodeException")) {
			alertDialogBuilder.setMessage("Unauthorized User. Please verify your username and password.");
		} else
			alertDialogBuilder.setMessage(message);
        alertDialogBuilder
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					if (message.contains("Unauthorized_MSG")) {
        		        Intent signupintent = new Intent(ScreenerActivity.this, SignUpActivity.class);
        		        startActivity(signupintent);
        		   } else if (message.contains("HttpStatusCodeException")) {
        			   Intent loginintent = new Intent(ScreenerActivity.this, LoginActivity.class);
        		       startActivity(loginintent);
        		   }
						dialog.dismiss();
				}
			});

        AlertDialog mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
	   
	}


}
