/*
 * Binds a list of StockTicker items to a two-field row layout that shows the symbol and name.
 * getView and getDropDownView build and fill the same layout in the same way, so a Spinner shows
 * the same row closed and in its open list. A ViewHolder stored in each view's tag keeps recycled
 * rows from being looked up again.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.R;
import com.privabex.domain.StockTicker;

import java.util.List;

public class StocktickerAdapter extends ArrayAdapter<StockTicker> {
	private final Activity context;
	/**
	 * The same list reference is handed to the superclass, and getCount and getItem read this
	 * field directly.
	 */
	private final List<StockTicker> mitemdata;
	
	public StocktickerAdapter(Activity context, List<StockTicker> itemdata) {
		super(context, R.layout.stockticker, itemdata);
		
		this.context = context;
		this.mitemdata = itemdata;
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
			// Only a freshly inflated row gets a new holder; recycled rows reuse the one kept in
			// their tag.
			convertView = inflater.inflate(R.layout.stockticker, null);

			viewHolder.tsymbol = (TextView) convertView.findViewById(R.id.textViewSymbol);
			viewHolder.tname = (TextView) convertView.findViewById(R.id.textViewName); 

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// object item based on the position
		final StockTicker objectItem = mitemdata.get(position);

		// A null symbol or name becomes empty text, so a recycled row does not keep the previous
		// item's values. For a null item, the view is returned with whatever it held before.
		if (objectItem != null) {
			if (objectItem.getSymbol() != null) {
				viewHolder.tsymbol.setText(objectItem.getSymbol());
			}
			else viewHolder.tsymbol.setText("");
			
			if (objectItem.getName() != null) {
				viewHolder.tname.setText(objectItem.getName());
			}
			else viewHolder.tname.setText("");
			
		}		
		return convertView;
	}
	
	/**
	 * Used for the rows of an opened drop-down. The body matches getView, so a change to one
	 * usually needs the same change in the other.
	 */
	@Override
	public View getDropDownView(int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.stockticker, null);

			viewHolder.tsymbol = (TextView) convertView.findViewById(R.id.textViewSymbol);
			viewHolder.tname = (TextView) convertView.findViewById(R.id.textViewName); 

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// object item based on the position
		final StockTicker objectItem = mitemdata.get(position);

		if (objectItem != null) {
			if (objectItem.getSymbol() != null) {
				viewHolder.tsymbol.setText(objectItem.getSymbol());
			}
			else viewHolder.tsymbol.setText("");
			
			if (objectItem.getName() != null) {
				viewHolder.tname.setText(objectItem.getName());
			}
			else viewHolder.tname.setText("");		
		}		
		return convertView;
	}
	
	@Override
	public StockTicker getItem(int position) {
		return mitemdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}
		
	private class ViewHolder {
		TextView tsymbol;
		TextView tname;
	}


}
