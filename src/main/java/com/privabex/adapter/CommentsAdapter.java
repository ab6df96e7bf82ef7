/*
 * Binds a list of user recommendations to rows of the comments layout and lets each row's like
 * button post a like to the server. getView fills a row, new or recycled, from the item at its
 * position and sets the button to start a postlikedTask. That task runs postliked off the main
 * thread and then calls the CommentsAdapterListener on the main thread so the screen can refresh.
 * postliked reads the stored auth token from the preferences held in a field and sends the
 * comment's date and user id as a one-element JSON array.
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
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class CommentsAdapter extends ArrayAdapter<UserRecommend>  {
	private final Activity context;
	private final List<UserRecommend> mitemdata;
	private CommentsAdapterListener mRowButtonListener;
	/**
	 * Preferences come from the application context, not the activity passed to the constructor;
	 * the token is looked up under the encrypted form of its key name.
	 */
	private SharedPreferences sharedpreference = PrivaBexApplication.getContext().getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);

	/**
	 * Called after each like post finishes, whatever its outcome, so the host can reload the list.
	 */
	public interface CommentsAdapterListener {
        void onCustomRowButtonClick();
    }

	private class ViewHolder {
		public TextView textrating;
		public TextView commentlabel;
		public TextView numliked;
		public TextView postdate;
		public TextView textsymbol;
		public Button buttonlike;
	}

	public CommentsAdapter(Activity context, List<UserRecommend> mitemdata, CommentsAdapterListener mRowButtonListener) {
		super(context, R.layout.comments, mitemdata);
		this.context = context;
		this.mitemdata = mitemdata;
		this.mRowButtonListener = mRowButtonListener;
	}

	@Override
	public int getCount() {
		return mitemdata.size();
	}

	/**
	 * Inflates the layout and caches its views in a ViewHolder tag only when no row is recycled;
	 * otherwise it reuses the holder. A null item or a position past the list end leaves a
	 * recycled row's old text and button listener in place.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		
		if (rowView == null) {
			holder=new ViewHolder();
 			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.comments, null);
			holder.textrating = (TextView) rowView.findViewById(R.id.textrating);
			holder.commentlabel = (TextView) rowView.findViewById(R.id.commentlabel);
			holder.numliked = (TextView) rowView.findViewById(R.id.numliked);
			holder.postdate= (TextView) rowView.findViewById(R.id.postdate);
			holder.textsymbol= (TextView) rowView.findViewById(R.id.textsymbol);
			holder.buttonlike= (Button) rowView.findViewById(R.id.buttonlike);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		if (mitemdata != null && mitemdata.size() > position){
			final UserRecommend objectItem = mitemdata.get(position);

			if (objectItem != null) {
				// getRating and getRatingperiod index the application's label arrays directly, so
				// each must lie within its array's bounds.
				String trating = PrivaBexApplication.rating_array[objectItem.getRating()] + " " + PrivaBexApplication.period_array[objectItem.getRatingperiod()];
				holder.textrating.setText(trating);
				String symbol = objectItem.getUserid() + " @ " + objectItem.getStocksymbol();
				holder.textsymbol.setText(symbol);
				
				String commentdate = PrivaBexApplication.timeAgoSinceDate(objectItem.getCommentdate());
				holder.postdate.setText(commentdate);
				
				// A zero or negative like count shows an empty label rather than a number.
				if (objectItem.getNumliked() > 0)
			        holder.numliked.setText(String.valueOf(objectItem.getNumliked()));
				else
					holder.numliked.setText("");			
				
				holder.commentlabel.setText(objectItem.getComments());
	 			// A new listener is set on every bind so a recycled button posts for the item now
	 			// shown, not the one it showed before.
	 			holder.buttonlike.setOnClickListener(new View.OnClickListener() {
	 		        @Override
	 		        public void onClick(View v) {
	 		        	if (objectItem != null)
	 		        		new postlikedTask().execute(objectItem);
	 		        }
	 		    });
			}
		}
		return rowView;
	}
	
	/**
	 * Makes a blocking REST call, so it must run off the main thread. Returns null when no token
	 * is stored or the status is not OK, the status's string form on OK, and a fixed message for
	 * each kind of failure.
	 */
	public String postliked(UserRecommend objectItem) {
		String result = null;
		
		// Without a stored token nothing is sent and null is returned.
		boolean contain = sharedpreference.contains(PrivaBexApplication.encrypt("token"));
		if (!contain){
			return null;
		}
		
		try {
			JSONArray jsonarray = new JSONArray();
			JSONObject hero1 = new JSONObject();
			hero1.put("commentDate", objectItem.getCommentdate());
			hero1.put("userid", objectItem.getUserid());
			jsonarray.put(hero1);
			
			// Both the stored token and the fallback default are in encrypted form, so decrypt is
			// given an encrypted value either way.
			final String decryptedtoken = PrivaBexApplication.decrypt(sharedpreference.getString(PrivaBexApplication.encrypt("token"), PrivaBexApplication.encrypt("default")));
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
		    headers.set("X-Auth-Token", decryptedtoken);
			final HttpEntity<String> entity = new HttpEntity<String>(jsonarray.toString(), headers);
			final String url = "https://www.api-host.example/api/userrecommend/updateliked";
			// Error statuses surface as HttpStatusCodeException, caught below; other success
			// statuses fall through and leave result null.
			HttpStatus status = PrivaBexApplication.restTemplate.exchange(url, HttpMethod.POST, entity, String.class).getStatusCode();

			if (status == HttpStatus.OK){
				result = status.toString();
			}
		} catch (HttpStatusCodeException e){
			result = "HttpStatusCodeException";
		} catch (RestClientException re){
			result = "Unable to connect to server. Please try again later.";
		} catch (Exception e){
			result = "Connect failed. Please try again later.";
		}
		
		return result;
	}	
	
	/**
	 * doInBackground posts only the first item passed and returns null, so onPostExecute receives
	 * null and just signals the listener on the main thread.
	 */
	public class postlikedTask extends	AsyncTask<UserRecommend, Void, String> {

		@Override
		protected String doInBackground(UserRecommend... arg0) {
			postliked(arg0[0]);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mRowButtonListener.onCustomRowButtonClick();
		}
	}			
}
