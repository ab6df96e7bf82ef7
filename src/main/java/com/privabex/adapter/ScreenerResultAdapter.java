/*
 * Lists stock screener results and lets a tap on any of a row's four text fields open the stock
 * analysis screen for that symbol. getView fills in the symbol, key statistic, last price and
 * sector as given, then attaches the same listener to each of the four fields. addstockticker
 * opens the screen directly for a symbol already in the stock_ticker table. Otherwise, while fewer
 * than 50 stocks are stored and a connection is reported, a background task stores the symbol
 * first and opens the screen afterwards. PrivaBexApplication.analysisStock carries the chosen
 * symbol.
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
import com.privabex.domain.ScreenerResult;
import com.privabex.domain.StockQuotes;
import com.privabex.util.NetworkUtils;

import java.util.List;

public class ScreenerResultAdapter extends ArrayAdapter<ScreenerResult> {
	private final Activity context;
	private final List<ScreenerResult> mitemdata;
	/**
	 * Opened for writing in the constructor and shared by the lookups, the count check and the
	 * background insert.
	 */
	private PrivaBexDatabaseSource datasource = null;
	
	private class ViewHolder {
		TextView textsymbol;
		TextView textstat;
		TextView textprice;
		TextView textsector;
	}
	
	public ScreenerResultAdapter(Activity context, List<ScreenerResult> itemdata) {
		super(context, R.layout.screenerresult,itemdata);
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
			rowView= inflater.inflate(R.layout.screenerresult, null);
			holder.textsymbol = (TextView) rowView.findViewById(R.id.textsymbol);
			holder.textstat = (TextView) rowView.findViewById(R.id.textstat);
			holder.textprice= (TextView) rowView.findViewById(R.id.textprice);
			holder.textsector= (TextView) rowView.findViewById(R.id.textsector);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// A position past the list's current size leaves the row's views untouched.
		if (mitemdata != null && mitemdata.size() > position){
			final ScreenerResult objectItem = this.mitemdata.get(position);
		
			if (objectItem != null) {
				holder.textsymbol.setText(objectItem.getSymbol());
				holder.textstat.setText(objectItem.getKeystat());
				holder.textprice.setText(objectItem.getLastprice());
				holder.textsector.setText(objectItem.getSector());
			}
				
			// Listeners go on the text views rather than on the row, so a tap on any of the four
			// fields reaches addstockticker; a tap with a null symbol does nothing.
			holder.textsymbol.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View view) {
					if(objectItem.getSymbol() != null)
						addstockticker(objectItem.getSymbol());
				}
			});
			
			holder.textstat.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View view) {
					if(objectItem.getSymbol() != null)
						addstockticker(objectItem.getSymbol());
				}
			});
			
			holder.textprice.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View view) {
					if(objectItem.getSymbol() != null)
						addstockticker(objectItem.getSymbol());
				}
			});
			
			holder.textsector.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View view) {
					if(objectItem.getSymbol() != null)
						addstockticker(objectItem.getSymbol());
				}
			});
		}
		
		return rowView;
	}

    /**
     * Add symbol to stock_ticker table if not exists
     * @param symbol Stock ticker
     */
    public void addstockticker(String symbol) {
 	   // A stored symbol has an ID above zero and opens the analysis screen with no insert.
 	   if(datasource.getsymbolID(symbol, "stock_ticker") > 0) {
 			PrivaBexApplication.analysisStock = symbol;
 			Intent myIntent = new Intent(context, StockActivity.class);
 			context.startActivity(myIntent);
 		} else {
 			// At 50 or more stored stocks the limit message is shown instead; below that, nothing
 			// starts unless a connection is reported.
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
			// Checks again off the main thread before inserting; for "ABC.XY" the exchange code
			// becomes "XY", and a symbol with no dot gets no exchange code.
			if (datasource.getsymbolID(params[0], "stock_ticker") < 0) {
				StockQuotes stock = new StockQuotes();
				stock.setSymbol(params[0]);
				if (params[0].contains("."))
					stock.setExchangecode(params[0].substring(params[0].indexOf('.')+1));
				datasource.addStock(stock);
			}
			PrivaBexApplication.analysisStock = params[0];
			return null;
	    }
		
        @Override
        protected void onPostExecute(String result) {
 			// Runs on the main thread after the insert, so the stock row and analysisStock are
 			// both set by the time the screen starts.
 			Intent myIntent = new Intent(context, StockActivity.class);
			context.startActivity(myIntent);  			 			
        }
	}
    
}
