/*
 * Shows a list of Keyitem objects as rows of a key column and four value columns from the key_item
 * layout, reusing recycled rows through a ViewHolder kept in each row's tag.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.R;
import com.privabex.domain.Keyitem;

import java.util.List;

public class KeyitemAdapter extends ArrayAdapter<Keyitem> {
	private final Activity context;
	/**
	 * getCount, getItem and getView all read this reference rather than the superclass's copy.
	 */
	private final List<Keyitem> mitemdata;

	public KeyitemAdapter(Activity context, List<Keyitem> mitemdata) {
		super(context, R.layout.key_item, mitemdata);
		this.context = context;
		this.mitemdata = mitemdata;
	}

	@Override
	public int getCount() {
		return mitemdata.size();
	}

	@Override
	public Keyitem getItem(int position) {
		return mitemdata.get(position);
	}

	/**
	 * Ids are positions, so an id follows the row's place in the list, not the item itself.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
 		public TextView tkey ;
 		public TextView tv1 ;
 		public TextView tv2 ;
 		public TextView tv3 ;
 		public TextView tv4 ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		
		// The five TextViews are looked up only when a row is first inflated; a recycled row
		// brings its holder in the tag.
		if (rowView == null) {
			holder=new ViewHolder();
			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.key_item, null);
 			
			holder.tkey = (TextView) rowView.findViewById(R.id.keyfield);
			holder.tv1 = (TextView) rowView.findViewById(R.id.v1field);
			holder.tv2 = (TextView) rowView.findViewById(R.id.v2field);
			holder.tv3 = (TextView) rowView.findViewById(R.id.v3field);
			holder.tv4 = (TextView) rowView.findViewById(R.id.v4field);		
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// A null field clears its TextView, so a recycled row does not keep the text that column
		// last showed.
		Keyitem objectItem = mitemdata.get(position);
		// Each item must be non-null, since its getters are called without a check.
		if (objectItem.getKey() != null){
 	          holder.tkey.setText(objectItem.getKey());
	    } else holder.tkey.setText("");
		if (objectItem.getV1() != null){
 	          holder.tv1.setText(objectItem.getV1());
	    } else holder.tv1.setText("");
		if (objectItem.getV2() != null){
 	          holder.tv2.setText(objectItem.getV2());
	    } else holder.tv2.setText("");
		if (objectItem.getV3() != null){
 	          holder.tv3.setText(objectItem.getV3());
	    } else holder.tv3.setText("");
		if (objectItem.getV4() != null){
 	          holder.tv4.setText(objectItem.getV4());
	    } else holder.tv4.setText("");
		return rowView;
	}
}
