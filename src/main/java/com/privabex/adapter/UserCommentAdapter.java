/*
 * Lists a user's stock comments, showing a rating label, the stock symbol, how long ago the
 * comment was posted, its like count, its text and a delete button. The delete button starts
 * postdeleteTask, which calls postdelete on a worker thread to send an authenticated JSON POST.
 * The task then notifies the listener on the UI thread. postdelete reads the auth token from a
 * private preferences file that the constructor opens through the application context.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.privabex.PrivaBexApplication;
import com.privabex.R;
import com.privabex.domain.UserRecommend;

import java.util.List;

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

public class UserCommentAdapter extends ArrayAdapter<UserRecommend> {
	private final Activity context;
	private final List<UserRecommend> mitemdata;
	/**
	 * Called after every delete attempt, successful or not; it must be non-null.
	 */
	private UserCommentAdapterListener mRowButtonListener;
	/**
	 * Holds the stored auth token that postdelete reads.
	 */
	private SharedPreferences sharedpreference;
	
	// interface for button row click
	public interface UserCommentAdapterListener {
		public void onCustomRowButtonClick();
	}
	
	public UserCommentAdapter(Activity context, List<UserRecommend> itemdata, UserCommentAdapterListener listener) {
		super(context, R.layout.usercomment, itemdata);
		
		this.sharedpreference = PrivaBexApplication.getContext().getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
		this.context = context;
		this.mitemdata = itemdata;
		this.mRowButtonListener = listener;
	}
		
	@Override
	public int getCount() {
		return this.mitemdata.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.usercomment, null);

			viewHolder.textrating = (TextView) convertView.findViewById(R.id.textrating);
			viewHolder.commentlabel = (TextView) convertView.findViewById(R.id.commentlabel); 
			viewHolder.numliked = (TextView) convertView.findViewById(R.id.numliked);
			viewHolder.postdate = (TextView) convertView.findViewById(R.id.postdate);
			viewHolder.textsymbol = (TextView) convertView.findViewById(R.id.textsymbol); 
			viewHolder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete); 

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// object item based on the position
		final UserRecommend objectItem = mitemdata.get(position);
		
		if (objectItem != null && viewHolder != null) {
			// Rating and rating period are used as indexes into the two application arrays. For
			// example, rating 2 with period 1 gives rating_array[2] + " " + period_array[1]. A
			// value outside an array's range throws ArrayIndexOutOfBoundsException.
			String rating = PrivaBexApplication.rating_array[objectItem.getRating()] + " " + PrivaBexApplication.period_array[objectItem.getRatingperiod()];
			viewHolder.textrating.setText(rating);
			viewHolder.textsymbol.setText(" @ " + objectItem.getStocksymbol());
			viewHolder.postdate.setText(PrivaBexApplication.timeAgoSinceDate(objectItem.getCommentdate()));
			
			// A like count of zero or less shows blank text rather than "0".
			if (objectItem.getNumliked() > 0) {
				viewHolder.numliked.setText(String.valueOf(objectItem.getNumliked()));
			}
			else viewHolder.numliked.setText("");
			
			viewHolder.commentlabel.setText(objectItem.getComments());
			
			// The layout may lack a delete button, so the listener is attached only when the view
			// was found. It is set again on each bind so that a recycled row deletes its current
			// comment.
			if (viewHolder.buttonDelete != null) {
				viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (objectItem != null) {
							postdeleteTask task = new postdeleteTask();
					    	task.execute(objectItem);
						}
					}
				});
			}

		}
		
		return convertView;
	}
	
	/**
	 * Runs a network request, so it must be called off the UI thread, as postdeleteTask does. It
	 * returns the status's toString for HTTP 200, null when no token is stored or the request
	 * completes with another status, or a fixed message when it fails.
	 */
	public String postdelete(UserRecommend recommend) {
    	String returncode = null; 
    
    	// With no token stored, no request is made.
    	if (!sharedpreference.contains(PrivaBexApplication.encrypt("token")))
    		return null;
		
    	try {
    		// The request body is a one-element JSON array, [{"commentDate": ...}], so the comment
    		// is named only by its commentDate.
    		JSONArray jsonarray = new JSONArray();
		    JSONObject json = new JSONObject();
		    json.put("commentDate", recommend.getCommentdate());
		    jsonarray.put(json);
		    
		    // The key is passed through encrypt, and the stored value through decrypt. When the
		    // key is missing, the default is the encrypted form of "default", which is then
		    // decrypted.
		    String authtoken = PrivaBexApplication.decrypt(sharedpreference.getString(PrivaBexApplication.encrypt("token"), 
		    		PrivaBexApplication.encrypt("default")));
		    HttpHeaders requestHeaders = new HttpHeaders();
		    requestHeaders.setContentType(MediaType.APPLICATION_JSON);
	    	requestHeaders.set("X-Auth-Token", authtoken);
		    
		    // post the request and get the response entity
	    	HttpEntity<String> entity = new HttpEntity<String>(jsonarray.toString(), requestHeaders);
	    	ResponseEntity<String> response = PrivaBexApplication.restTemplate.exchange("https://www.stocksim.example/api/userrecommend/deletecomment", 
		    		HttpMethod.POST, entity, String.class);
	    	
			HttpStatus resposneCode = response.getStatusCode();
			// The default RestTemplate error handler throws for 4xx and 5xx responses, so a
			// non-200 status that reaches this line is a success code other than 200, and it
			// leaves the result null.
			if (resposneCode == HttpStatus.OK)
				returncode = resposneCode.toString();
			
		} catch (HttpStatusCodeException e) {
			// HttpStatusCodeException is a subclass of RestClientException, so it has to be caught
			// first to get its own message.
			returncode = "HttpStatusCodeException";
		} catch (RestClientException e) {
			returncode = "Unable to connect to server. Please try again later.";
		} catch (Exception e) {
			returncode = "Connect failed. Please try again later.";
		}
    	
    	return returncode;
    }
	
	private class ViewHolder {
		TextView textrating;
		TextView commentlabel;
		TextView numliked;
		TextView postdate;
		TextView textsymbol;
		Button buttonDelete;
	}
	
	/**
	 * Takes the comment to delete as its first parameter and ignores any others.
	 */
	public class postdeleteTask extends AsyncTask<UserRecommend, Void, String> {
		
		@Override
	    protected String doInBackground(UserRecommend... params) {
	        // call API method to delete the comment
	    	UserRecommend recommend = params[0];
	    	postdelete(recommend);
		    
		    return null;
	    }
	         
	    @Override
	    protected void onPostExecute(String responseCode) {
      	  	// Called on the UI thread after postdelete returns, whatever its outcome, so the owner
      	  	// reloads the list even when the deletion did not take place.
      	  	mRowButtonListener.onCustomRowButtonClick();
	    }
		
	}

}
