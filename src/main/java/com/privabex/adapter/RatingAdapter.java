/*
 * Lists stock ratings and lets a tap on a row open the stock analysis screen for that symbol.
 * getView fills in the symbol, name, sector, the two relative ratings and the price, and blanks
 * any number that is not positive. The tap goes to addstockticker, which opens the screen at once
 * when the symbol is already stored. Otherwise, while fewer than 50 stocks are stored and a
 * connection is reported, a background task adds the symbol and opens the screen when it finishes.
 * The chosen symbol is handed over through PrivaBexApplication.analysisStock.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.PrivaBexApplication;
import com.privabex.PrivaBexDatabaseSource;
import com.privabex.R;
import com.privabex.StockActivity;
import com.privabex.domain.DataMelonRating;
import com.privabex.domain.StockQuotes;
import com.privabex.util.NetworkUtils;

import java.util.List;

/**
 * Rating Adapter
 * 
 */

public class RatingAdapter extends ArrayAdapter<DataMelonRating> {
	private final Activity context;
	private final List<DataMelonRating> mitemdata;
	/**
	 * Opened for writing in the constructor and used for the symbol lookups, the stock count and
	 * the insert.
	 */
	private PrivaBexDatabaseSource datasource = null;
	
	private class ViewHolder {
		TextView txtsymbol;
		TextView txtvsall;
		TextView txtsector;
		TextView txtvssector;
		TextView txtprice;	
		TextView txtname;
	}
	
	public RatingAdapter(Activity context, List<DataMelonRating> itemdata) {
		super(context, R.layout.datamelonrating,itemdata);
		this.context = context;
		this.mitemdata = itemdata;   
		datasource = new PrivaBexDatabaseSource(context);
		datasource.openWrite();
	}

	@Override
	public int getCount() {
		return mitemdata.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View rowView= convertView;
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			rowView= inflater.inflate(R.layout.datamelonrating, null);
			holder.txtsymbol = (TextView) rowView.findViewById(R.id.symbol);
			holder.txtvsall= (TextView) rowView.findViewById(R.id.vsall);
			holder.txtsector= (TextView) rowView.findViewById(R.id.sector);
			holder.txtvssector= (TextView) rowView.findViewById(R.id.vssector);
			holder.txtprice = (TextView) rowView.findViewById(R.id.price);
			holder.txtname = (TextView) rowView.findViewById(R.id.name);
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Checks the position against the list's current size, so an out-of-range position leaves
		// the row as it was inflated or recycled.
		if (mitemdata != null && mitemdata.size() > position){
			final DataMelonRating objectItem = this.mitemdata.get(position);
		
			if (objectItem != null && holder != null) {

				holder.txtsymbol.setText(objectItem.getSymbol());
				// Ratings and prices of zero or below show blank; for example, a price of 12.5
				// shows "$12.5", while 0 shows nothing.
				if(objectItem.getVsall() > 0)
					holder.txtvsall.setText(String.valueOf(objectItem.getVsall())+"%");
				else
					holder.txtvsall.setText("");
				holder.txtsector.setText(objectItem.getSector());
				if(objectItem.getVssector() > 0)
					holder.txtvssector.setText(String.valueOf(objectItem.getVssector())+"%");
				else
					holder.txtvssector.setText("");
				if(objectItem.getPrice() > 0)
					holder.txtprice.setText("$"+String.valueOf(objectItem.getPrice()));
				else
					holder.txtprice.setText("");
				
				holder.txtname.setText(objectItem.getName());
				
					rowView.setOnClickListener(new OnClickListener() { 
						@Override
						public void onClick(View v) {
							if(objectItem.getSymbol() != null)
								addstockticker(objectItem.getSymbol());
						}
					});
			}
		}
		
		return rowView;
	}

    /**
     * Add symbol to stock_ticker table if not exists
     * @param symbol Stock ticker
     */
    public void addstockticker(String symbol) {
 	   // An ID above zero means the symbol is already stored, so the screen opens with no database
 	   // write.
 	   if(datasource.getsymbolID(symbol, "stock_ticker") > 0) {
 			PrivaBexApplication.analysisStock = symbol;
 			Intent myIntent = new Intent(context, StockActivity.class);
 			context.startActivity(myIntent);
 		} else {
 			// New symbols are added only while fewer than 50 are stored; at 50 or more a limit
 			// message is shown, and when no connection is reported nothing is started.
 			if (datasource.getStockListSize() < 50) {
 				if (NetworkUtils.isInternetAvailable()) {
 					new StocktickerTask().execute(symbol);
 				}
 			} else {
 				PrivaBexApplication.messageOkDialog(context, context.getResources().getString(R.string.reach_limit));
 			}
 		}
    } 
    
    /**
     * Add Stock if not exists in database
     */
	private class StocktickerTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// Checks the table again in the background and inserts only when no ID is found; the
			// exchange code is the text after the first dot, so "ABC.XY" gives "XY".
			if (datasource.getsymbolID(params[0], "stock_ticker") < 0) {
				StockQuotes stock = new StockQuotes();
				stock.setSymbol(params[0]);
				if (params[0].contains("."))
					stock.setExchangecode(params[0].substring(params[0].indexOf('.')+1));
				datasource.addStock(stock);
			}
			// Set before onPostExecute runs, so the field already holds this symbol when the
			// screen is started on the main thread.
			PrivaBexApplication.analysisStock = params[0];
			return null;
	    }
		
        @Override
        protected void onPostExecute(String result) {
 			Intent myIntent = new Intent(context, StockActivity.class);
			context.startActivity(myIntent);  			 			
        }
	}
}
