/*
 * Shows rating rows fetched from a remote evaluation endpoint and lets the user re-sort them by
 * tapping column headers. Each resume and each tap on the refresh menu item runs getratingTask.
 * Its background step calls getrating, which POSTs the request and parses the JSON array into
 * newratinglist. onPostExecute then replaces the contents of ratinglist, the list handed to
 * RatingAdapter, and notifies the adapter. The four header touch listeners sort ratinglist in
 * place and call resetlistview, and Back or Up finishes the activity and returns to Main with a
 * portfolio tab extra.
 */
package com.privabex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privabex.adapter.RatingAdapter;
import com.privabex.domain.DataMelonRating;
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
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class RatingActivity extends Activity {

	TextView 						symbol;
	TextView 						vsall;
	TextView 						sector;
	TextView 						vssector;
	
	private RatingAdapter					listAdapter;
	private ListView 						listView;
	/**
	 * Backing list passed to the adapter in onCreate; it is only cleared, refilled or sorted in
	 * place, never reassigned, so the adapter keeps seeing the same object.
	 */
	ArrayList<DataMelonRating> 			ratinglist  = new ArrayList<DataMelonRating>();
	// Filled by getrating off the UI thread; onPostExecute copies it into ratinglist.
	ArrayList<DataMelonRating> 			newratinglist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datamelonrating);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView)findViewById(R.id.ratinglist);		  
		listAdapter = new RatingAdapter(this, ratinglist);
		listView .setAdapter(listAdapter);
		
		symbol 					= (TextView) findViewById(R.id.symbol);
		// Sorts by symbol A to Z on touch-down only, and does nothing while the list is empty;
		// returning true consumes every event sent to this header.
		symbol.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (ratinglist.size() > 0) {
							Collections.sort(ratinglist, new Comparator<DataMelonRating>() {
								@Override
								public int compare(DataMelonRating lhs , DataMelonRating rhs) {
									if (lhs.getSymbol().compareTo(rhs.getSymbol()) != 0)
										return lhs.getSymbol().compareTo(rhs.getSymbol());
									else
										return rhs.getSymbol().compareTo(lhs.getSymbol());
								}
							});
							resetlistview();
						}
					}
					return true;
				}		
			});
		
		
		vsall 						= (TextView) findViewById(R.id.vsall);
		vsall.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (ratinglist.size() > 0) {
							Collections.sort(ratinglist, new Comparator<DataMelonRating>() {
								@Override
								public int compare(DataMelonRating lhs , DataMelonRating rhs) {
									// Higher vsall comes first: for 0.8 against 0.5, lhs < rhs is
									// false, so the result is -1 and 0.8 sorts ahead. Equal scores
									// fall back to reverse symbol order.
									if (lhs.getVsall() != rhs.getVsall()) {
										return lhs.getVsall() < rhs.getVsall() ? 1: -1;
									} else {
										return rhs.getSymbol().compareTo(lhs.getSymbol());
									}
								}
							});
							resetlistview();
						}
					}
					return true;
				}		
			});	
		
		sector 						= (TextView) findViewById(R.id.sector);
		sector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (ratinglist.size() > 0) {
						Collections.sort(ratinglist, new Comparator<DataMelonRating>() {
							@Override
							public int compare(DataMelonRating lhs , DataMelonRating rhs) {
								// Groups rows by sector A to Z, then puts the higher vssector
								// first within a sector, then uses reverse symbol order.
								if (lhs.getSector().compareTo(rhs.getSector()) != 0) {
									return lhs.getSector().compareTo(rhs.getSector());
								} else {
									if (lhs.getVssector() != rhs.getVssector()) {
										return lhs.getVssector() < rhs.getVssector() ? 1: -1;
									} else {
										return rhs.getSymbol().compareTo(lhs.getSymbol());
									}
								}
							}
						});
						resetlistview();
					}
				}
				return true;
			}		
		});	
		
		vssector 					= (TextView) findViewById(R.id.vssector);
		vssector.setOnTouchListener(new View.OnTouchListener() {	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (ratinglist.size() > 0) {
							Collections.sort(ratinglist, new Comparator<DataMelonRating>() {
								@Override
								public int compare(DataMelonRating lhs , DataMelonRating rhs) {
									// Same descending rule as the vsall header, applied to
									// vssector across all sectors.
									if (lhs.getVssector() != rhs.getVssector()) {
										return lhs.getVssector() < rhs.getVssector() ? 1: -1;
									} else {
										return rhs.getSymbol().compareTo(lhs.getSymbol());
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
		// The inflated menu supplies the menuRefresh item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    // The Up arrow enabled in onCreate arrives as android.R.id.home and goes through the same
	    // back handling.
	    if (id == android.R.id.home) {
	    	onBackPressed();
	        return true;
	    } else if (id == R.id.menuRefresh) {
	    	updaterating(); 
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings an existing Main back to the top of the stack instead of adding a new
		// one, and the extra passes tab=portfolio.
		finish();
		Intent myIntent = new Intent(this, Main.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("tab", "portfolio");
		startActivity(myIntent);
	}
	
	private void updaterating() {
		// Without a connection no task starts, and the list keeps its current rows.
		if (!NetworkUtils.isInternetAvailable()) 
			return;	
					
		new getratingTask().execute();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume means that returning to this screen always reloads the ratings.
		updaterating();	
	}
	
	protected void resetlistview() {
		listAdapter.notifyDataSetChanged();
	}
		

	public class getratingTask extends AsyncTask<Void, Void, String> {
	
		@Override
		protected String doInBackground(Void... strings) {	
	
			return getrating();
		}
	
		@Override
		protected void onPostExecute(final String response) {
	
			ratinglist.clear();
			ratinglist.addAll(newratinglist);
			resetlistview();
			// A null response means a non-OK status without an exception, and nothing is shown.
			// The OK status text also shows nothing. Any other string, such as a catch-block
			// message, becomes a toast.
			if (response != null && response.compareTo(HttpStatus.OK.toString()) != 0) {
				CommonUtil.showToast(response);
			}
		
		}
	
		@Override
		protected void onCancelled() {
	
			// Only redraws; ratinglist keeps its current rows.
			resetlistview();
		}
	}

	/**
	 * Runs on the background thread from doInBackground. It fills newratinglist and returns the
	 * status text, null, or a user-facing message that onPostExecute interprets.
	 */
	public String getrating() {	
			
		try {
			// The new list starts empty before the request, so any failure leaves the shown list
			// empty rather than holding the previous rows.
			newratinglist = new ArrayList<DataMelonRating>();
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);
			// POSTs with no body and a JSON content type through the shared RestTemplate held by
			// PrivaBexApplication; error statuses arrive as exceptions and are caught below.
			ResponseEntity<String> rest = PrivaBexApplication.restTemplate.exchange("http://api.host.example/evaluation/evalapi", HttpMethod.POST, requestEntity, String.class);
	
		    HttpStatus status = rest.getStatusCode();
		    if (status != HttpStatus.OK) {
		    	return null;
		    } 
			// An empty body still counts as success, and newratinglist stays empty.
			if (rest.getBody() == null) return status.toString();
		
			try {
	
				JSONArray root = new JSONArray(rest.getBody());				
				if (root.length() > 0) {					
					for (int i = 0; i < root.length(); i++) {
						DataMelonRating evalrating 	= new DataMelonRating();
						JSONObject 	jsonObject  = root.getJSONObject(i);
						
						// optString yields an empty string for a missing key, so an entry without
						// a symbol is skipped entirely.
						String str = jsonObject.optString(PrivaBexApplication.SYMBOL);
						if (!str.isEmpty()) {
							evalrating.setSymbol(str);
							
							str = jsonObject.optString("sector");
							evalrating.setSector(str);
							
							// optDouble gives NaN for a missing or non-numeric value, and then the
							// setter is not called. A present value is narrowed to float before it
							// is stored.
							double db = jsonObject.optDouble("evalAll");
							if (!Double.isNaN(db)) {
								evalrating.setVsall((float)jsonObject.optDouble("evalAll"));
							}
							db = jsonObject.optDouble("evalSector");
							if (!Double.isNaN(db)) {
								evalrating.setVssector((float)jsonObject.optDouble("evalSector"));
							}
							db = jsonObject.optDouble(PrivaBexApplication.PRICE);
							if (!Double.isNaN(db)) {
								evalrating.setPrice((float)jsonObject.optDouble(PrivaBexApplication.PRICE));
							}
							str = jsonObject.optString("name");
							evalrating.setName(str);
							
							newratinglist.add(evalrating);
						}					
					}//for
					
					// Initial order is symbol A to Z. The sort runs only when the whole array
					// parsed; if an entry throws first, the rows added so far stay in server
					// order.
					Collections.sort(newratinglist, new Comparator<DataMelonRating>() {
						@Override
						public int compare(DataMelonRating lhs , DataMelonRating rhs) {
							return lhs.getSymbol().compareTo(rhs.getSymbol());
						}
					});	
				}
			 } catch (Exception jsonError) {
				 // malformed JSON: keep whatever was parsed
			 }
	
			return status.toString();
			
		} catch (HttpStatusCodeException e) {
	
			// Any HTTP error status thrown by the RestTemplate returns this marker text, which
			// onPostExecute shows as a toast because it is not the OK text.
			return "HttpStatusCodeException";
		} catch (RestClientException e) {
	
			// Other RestTemplate failures, such as I/O errors, get a connection message.
			return "Unable to connect to server. Please try again later.";
		} catch (Exception e) {
	
			return "Connect failed. Please try again later.";
		}
	}
}
