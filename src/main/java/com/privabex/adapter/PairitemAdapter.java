/*
 * Binds a list of key/value pairs to rows of the pair_item layout, writing each pair's key and
 * value into two text views. getCount, getItem and getView all read the list given to the
 * constructor, and that same list is also handed to ArrayAdapter, so both read the same entries.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.R;
import com.privabex.domain.Pairitem;

import java.util.List;

public class PairitemAdapter extends ArrayAdapter<Pairitem> {
   private final Activity context;
   private final List<Pairitem> mitemdata;
   
   /**
    * Keeps the two text views in the row's tag so a recycled row needs no new findViewById calls.
    */
   private class ViewHolder {
	   public TextView tkey;
	   public TextView tvalue;
   }
   
   public PairitemAdapter(Activity context, List<Pairitem> itemdata) {
		super(context, R.layout.pair_item,itemdata);
      this.context = context;
      this.mitemdata = itemdata;      
   }
   
	@Override
	public int getCount() {
		return mitemdata.size();
	}
	
	@Override
	public Pairitem getItem(int i) {
		return mitemdata.get(i);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
   
   @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View rowView= convertView;
		// Inflates a new row only when the list view has none to reuse.
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			rowView= inflater.inflate(R.layout.pair_item, null);
			holder.tkey = (TextView) rowView.findViewById(R.id.keyfield);
			holder.tvalue=  (TextView) rowView.findViewById(R.id.valuefield);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		final Pairitem objectItem = this.mitemdata.get(position);		
			
		holder.tkey.setText(objectItem.key);
		holder.tvalue.setText(objectItem.value);

		return rowView;
	}
}
