/*
 * Shows each StockTicker of a list as a row with its symbol, name, trade date, price change, close
 * price and a delete button. Tapping any of the five text views puts the row's symbol in the
 * static PrivaBexApplication.analysisStock and opens StockActivity. The delete button starts
 * deleteStockTask, which removes the symbol through a database source opened for writing in the
 * constructor. When the task finishes, it calls the listener on the UI thread so the owner can
 * rebuild the list.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.privabex.PrivaBexApplication;
import com.privabex.PrivaBexDatabaseSource;
import com.privabex.R;
import com.privabex.StockActivity;
import com.privabex.domain.StockTicker;

import java.util.Date;
import java.util.List;

public class StockUpdateAdapter extends ArrayAdapter<StockTicker> {
	private final Activity context;
	/**
	 * The same list reference is passed to the ArrayAdapter superclass, and getCount, getItem and
	 * getView all index it directly.
	 */
	private List<StockTicker> mitemdata;
	/**
	 * Opened for writing once, in the constructor, and then shared by every deleteStockTask run
	 * from this adapter.
	 */
	private PrivaBexDatabaseSource datasource;
	
	/**
	 * Called once after each delete finishes; it must be non-null, because onPostExecute calls it
	 * without a check.
	 */
	private StockUpdateAdapterListener mRowButtonListener;

	
	// interface for button row click
	public interface StockUpdateAdapterListener {
		/**
		 * Takes no argument, so the implementer must re-read its own data to learn which row went
		 * away.
		 */
		public void onCustomRowButtonClick();
	}
	
	public StockUpdateAdapter(Activity context, List<StockTicker> itemdata, StockUpdateAdapterListener listener) {
		super(context, R.layout.stockupdate, itemdata);
		
		this.context = context;
		this.mitemdata = itemdata;
		this.datasource = new PrivaBexDatabaseSource(context);
		// The source is opened here, before any row can exist, so it is already writable when the
		// first delete button is pressed.
		this.datasource.openWrite();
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
			convertView = inflater.inflate(R.layout.stockupdate, null);

			viewHolder.tsymbol = (TextView) convertView.findViewById(R.id.textViewSymbol);
			viewHolder.tname = (TextView) convertView.findViewById(R.id.textViewName); 
			viewHolder.tdate = (TextView) convertView.findViewById(R.id.textViewDate); 
			viewHolder.tprice = (TextView) convertView.findViewById(R.id.textViewPrice); 
			viewHolder.tchange = (TextView) convertView.findViewById(R.id.textViewChange); 
			viewHolder.deletebutton = (Button) convertView.findViewById(R.id.buttonDelete);

			convertView.setTag(viewHolder);
		} else {
			// A recycled row brings its holder back from the tag, so all of the listeners below
			// are set again on every bind. Otherwise a reused row would still act on the item it
			// showed before.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// object item based on the position
		final StockTicker objectItem = mitemdata.get(position);
		
		// Each new listener replaces the old one and captures the current objectItem, so a delete
		// always targets the row on screen. A null symbol starts no task.
		viewHolder.deletebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (objectItem.getSymbol() != null) {
					deleteStockTask task = new deleteStockTask();
	            	task.execute(objectItem.getSymbol());
				}
			}
		});	
		
		// Only ACTION_UP opens the screen, so one tap starts one activity. Returning true consumes
		// the whole gesture. The symbol travels in a static field of PrivaBexApplication,
		// not an Intent extra, so it must be set before startActivity.
		viewHolder.tsymbol.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent e) {
	        	if (e.getAction() == MotionEvent.ACTION_UP) {
					if (objectItem.getSymbol() != null) {
						PrivaBexApplication.analysisStock = objectItem.getSymbol();
						Intent intent = new Intent(context, StockActivity.class);
						context.startActivity(intent);
					}
				}
	        	
	            return true;
	        }
	    });
		// The date, change, price and name views repeat the symbol view's handler, so a tap
		// anywhere on the row's text opens the same analysis screen.
		viewHolder.tdate.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent e) {
	        	if (e.getAction() == MotionEvent.ACTION_UP) {
					if (objectItem.getSymbol() != null) {
						PrivaBexApplication.analysisStock = objectItem.getSymbol();
						Intent intent = new Intent(context, StockActivity.class);
						context.startActivity(intent);
					}
				}
	        	
	            return true;
	        }
	    });
		viewHolder.tchange.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent e) {
	        	if (e.getAction() == MotionEvent.ACTION_UP) {
					if (objectItem.getSymbol() != null) {
						PrivaBexApplication.analysisStock = objectItem.getSymbol();
						Intent intent = new Intent(context, StockActivity.class);
						context.startActivity(intent);
					}
				}
	        	
	            return true;
	        }
	    });
		viewHolder.tprice.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent e) {
	        	if (e.getAction() == MotionEvent.ACTION_UP) {
					if (objectItem.getSymbol() != null) {
						PrivaBexApplication.analysisStock = objectItem.getSymbol();
						Intent intent = new Intent(context, StockActivity.class);
						context.startActivity(intent);
					}
				}
	        	
	            return true;
	        }
	    });
		viewHolder.tname.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent e) {
	        	if (e.getAction() == MotionEvent.ACTION_UP) {
					if (objectItem.getSymbol() != null) {
						PrivaBexApplication.analysisStock = objectItem.getSymbol();
						Intent intent = new Intent(context, StockActivity.class);
						context.startActivity(intent);
					}
				}
	        	
	            return true;
	        }
	    });
		
		// Every absent field is set to empty text so that a recycled row never shows a value left
		// over from another item.
		if (objectItem != null) {
			if (objectItem.getSymbol() != null) {
				viewHolder.tsymbol.setText(objectItem.getSymbol());
			}
			else viewHolder.tsymbol.setText("");
			
			if (objectItem.getName() != null) {
				viewHolder.tname.setText(objectItem.getName());
			}
			else viewHolder.tname.setText("");
			
			if (objectItem.getTradeDate() != null) {
				String date = objectItem.getTradeDate();
				
				// The trade date is read as seconds since the epoch and multiplied by 1000L in
				// long arithmetic to get milliseconds, so "1500" becomes 1 500 000 ms before it is
				// formatted as "yyyy-MM-dd HH:mm". Text that does not parse, such as "N/A", is
				// shown unchanged because the catch leaves date as it was.
				try {
					long lsd = Long.parseLong(objectItem.getTradeDate());
		            Date smallestdate = new Date(lsd*1000L);
		            date =  PrivaBexApplication.getDateFormat(smallestdate, "yyyy-MM-dd HH:mm");
				} catch (Exception e) {}
				
				viewHolder.tdate.setText(date);
			}
			else viewHolder.tdate.setText("");
			
			// Only a negative price change gives red text and a down arrow, for example percent
			// -2.1 and change -1.5 give "⇩ -2.1%(-1.5)". A zero or positive change gives green
			// text and an up arrow.
			if (objectItem.getPriceChange() < 0) {
				viewHolder.tprice.setTextColor(Color.parseColor("#FF0000"));
				viewHolder.tchange.setTextColor(Color.parseColor("#FF0000"));
				viewHolder.tprice.setText("\u21E9 " + objectItem.getPercentChange()+ "%" + "(" + objectItem.getPriceChange() + ")");
			}
			else {
				viewHolder.tprice.setTextColor(Color.parseColor("#00AA00"));
				viewHolder.tchange.setTextColor(Color.parseColor("#00AA00"));
				viewHolder.tprice.setText("\u21E7 " + objectItem.getPercentChange()+ "%" + "(" + objectItem.getPriceChange() + ")");
			}
			
			// Despite its name, tchange holds the close price, formatted to two decimals in the
			// default locale. For example, 12.3 gives "12.30", and some locales use a comma as the
			// separator.
			viewHolder.tchange.setText(String.format("%.2f", objectItem.getClosePrice()));
		}		
		return convertView;
	}
	
	@Override
	public StockTicker getItem(int position) {
		return mitemdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when a row above is deleted.
		return position;
	}
		
	/**
	 * Caches the child views found once at inflation, so later binds skip findViewById.
	 */
	private class ViewHolder {
		TextView tsymbol;
		TextView tname;
		TextView tdate;
		TextView tprice;
		TextView tchange;
		Button deletebutton;
	}
	
	private class deleteStockTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Runs on a worker thread. The null result is unused, and onPostExecute only signals that
		 * the delete finished.
		 */
		@Override
	    protected String doInBackground(String... params) {
	        // delete the stock from the local database
	    	datasource.deleteStock(params[0]);
		    return null;
	    }
	         
	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread once the database delete has returned.
	    	mRowButtonListener.onCustomRowButtonClick();
	    }
		
	}
}
