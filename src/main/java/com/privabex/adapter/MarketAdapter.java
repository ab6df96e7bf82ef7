/*
 * Feeds a list view with a mix of section-header rows and quote rows, where each quote row is a
 * "symbol,exchange" string looked up in the local database. Headers and quotes share one list in
 * the order they were added, and a sorted set of header positions lets getItemViewType choose
 * between the two row layouts. getView reuses rows through a holder kept in the view tag, then
 * fills in name, date, change and price, colouring the change red or green. Tapping a row opens
 * one of two activities, chosen by the exchange or by the header text.
 */
package com.privabex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privabex.CurrencyActivity;
import com.privabex.MarketActivity;
import com.privabex.PrivaBexApplication;
import com.privabex.PrivaBexDatabaseSource;
import com.privabex.R;
import com.privabex.domain.StockQuotes;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

/**
 * Market Adapter
 *
 */
public class MarketAdapter extends BaseAdapter {
	/**
	 * The two type values must stay 0 and 1 to match the count of 2 from getViewTypeCount, because
	 * the list view keeps its recycled rows by type.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * Holds headers and items together in adding order; item strings need at least one comma,
	 * because getView reads the second part of the split as the exchange.
	 */
	private ArrayList<String> mData = new ArrayList<String>();
	private LayoutInflater mInflater;
    private PrivaBexDatabaseSource datasource = null;
	private final Context context;
	/**
	 * Holds the positions in mData that are headers; entries are only ever appended, so an index
	 * recorded when it is added stays valid.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	/**
	 * Becomes true once any header is added; only after that do item rows get click listeners.
	 */
	private boolean hasheader = false;
	
	public MarketAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		datasource = new PrivaBexDatabaseSource(context);
		datasource.openWrite();
		
	}

	public void addItem(final String item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final String item) {
		hasheader = true;
		mData.add(item);
		// The new header's position is the last index; for example, the third entry added is
		// recorded as 2.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		// A row is inflated only when none is passed in to reuse; the list view hands back rows of
		// the same type, so the holder in the tag matches the layout it was built for.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.marketupdate, null);
				holder.tsymbol = (TextView) convertView.findViewById(R.id.textViewSymbol);
				holder.tname = (TextView) convertView.findViewById(R.id.textViewName);
				holder.tdate = (TextView) convertView.findViewById(R.id.textViewDate);			
				holder.tprice= (TextView) convertView.findViewById(R.id.textViewPrice);
				holder.tchange= (TextView) convertView.findViewById(R.id.textViewChange);
				convertView.setTag(holder);
				break;
			case TYPE_SEPARATOR:
				// Header rows fill only tsymbol, and the other holder fields stay null because
				// this type never reads them.
				convertView = mInflater.inflate(R.layout.sectionheader, null);
				holder.tsymbol = (TextView) convertView.findViewById(R.id.textSeparator);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        
        if (type == TYPE_ITEM) {
			String item = mData.get(position);
        	// For "ABC,XYZ", stock[0] is the symbol "ABC" and stock[1] is the exchange "XYZ".
        	String stock[] = item.split(",");
        	// When this returns null, the row's texts are cleared, so a recycled row does not keep
        	// its earlier values.
        	StockQuotes sq = datasource.getStockQuotesBySymbolExchange(stock[0], stock[1]);
        	if (hasheader){
                // An exchange equal to "INDX" opens the market screen, and any other exchange
                // opens the currency screen.
                if (stock[1].equals("INDX")) {
                    convertView.setOnClickListener(new OnClickListener() {
                    	 
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(context, MarketActivity.class);
                            context.startActivity(myIntent);
                        }
                    });
                } else
        		convertView.setOnClickListener(new OnClickListener() {		                        
	                @Override
	                public void onClick(View v) {
	                	Intent myIntent = new Intent(context, CurrencyActivity.class);
	                    context.startActivity(myIntent);	                    
	                }
                });        		
        	}

        	if (sq != null) {
        		String sdate = "";
        		// For exchanges starting with "C" the two fields swap, so the stored name shows in
        		// the symbol view and the symbol in the name view.
        		if (stock[1].startsWith("C")) {
        			if (sq.getSymbol() != null) holder.tname.setText(sq.getSymbol()); else holder.tname.setText("");
        			if (sq.getName() != null) holder.tsymbol.setText(sq.getName()); else holder.tsymbol.setText("");
        		}
        		else {
        			if (sq.getSymbol() != null) holder.tsymbol.setText(sq.getSymbol()); else holder.tsymbol.setText("");
        			if (sq.getName() != null) holder.tname.setText(sq.getName()); else holder.tname.setText("");
        		}
        		
        		// A non-positive update time blanks the date, and a formatting failure leaves
        		// sdate empty, so the date also shows blank.
        		if (sq.getLatestupdate() > 0) {
	                try {
		        	      // The update time is in seconds, so 1,700,000,000 s becomes
		        	      // 1,700,000,000,000 ms.
		        	      Date date = new Date(sq.getLatestupdate()*1000);
		        	      sdate = PrivaBexApplication.getDateFormat(date, "yyyy-MM-dd HH:mm");
	                } catch (Exception e) {
	             	   
	                }
	                holder.tdate.setText(sdate);
        		} 
        		else holder.tdate.setText("");
        		
        		// Either a negative change or a negative percent counts as falling; for example, a
        		// change of -0.5 with a percent of -1.2 shows a down arrow and "-1.2%(-0.5)" in
        		// red.
        		if(sq.getChange() < 0 || sq.getChangepercent() < 0) {
        			holder.tprice.setTextColor(Color.parseColor("#FF0000"));
        			holder.tchange.setTextColor(Color.parseColor("#FF0000"));
        			// sdate is reused here for the change text, which goes into tprice, while
        			// tchange gets the latest price.
        			sdate = "\u21E9 " + sq.getChangepercent() + "%(" + sq.getChange() + ")";
        		}
        		else {
        			holder.tprice.setTextColor(Color.parseColor("#00AA00"));
        			holder.tchange.setTextColor(Color.parseColor("#00AA00"));
        			sdate = "\u21E7 " + sq.getChangepercent() + "%(" + sq.getChange() + ")";
        		}
        		holder.tprice.setText(sdate);
        		
	        	// Formats to two decimals in the default locale, so 12.5 becomes "12.50".
	        	holder.tchange.setText(String.format("%.2f", sq.getLatestprice()));  
        	} else {
        		holder.tsymbol.setText("");
        		holder.tname.setText("");
        		holder.tdate.setText("");
        		holder.tprice.setText("");
        		holder.tchange.setText("");
        	}
        } else {
        	// The header text picks the target: text starting with "C" opens the currency screen,
        	// and any other text opens the market screen.
        	String item = mData.get(position);
        	holder.tsymbol.setText(item);
        	final String stock = item;
        	if (stock.startsWith("C")) {
        		convertView.setOnClickListener(new OnClickListener() {		                        
	                @Override
	                public void onClick(View v) {
	                	Intent myIntent = new Intent(context, CurrencyActivity.class);
	                    context.startActivity(myIntent);	                    
	                }
                });	
        	} else {
        		convertView.setOnClickListener(new OnClickListener() {
		 
                @Override
                public void onClick(View v) {
                	Intent myIntent = new Intent(context, MarketActivity.class);
                    context.startActivity(myIntent);
                }
        		});
        	}
        }
     
		return convertView;
	}


   /**
    * Keeps the row's text views in the view tag so a recycled row needs no new findViewById calls.
    */
   private class ViewHolder {
	   	TextView tsymbol;
	   	TextView tname;
	   	TextView tdate;
	   	TextView tprice;
	   	TextView tchange;
   }
}
