/*
 * Lists news items, showing each item's title and publication date in rows of the rssnews layout.
 * The list passed to the constructor supplies getCount, getItem and getView, and each item's id is
 * just its position. Rows are reused through a holder kept in the view tag.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privabex.R;
import com.privabex.domain.RSSNewsItem;

import java.util.List;

public class RSSNewsAdapter extends ArrayAdapter<RSSNewsItem> {
	private final Activity context;
	private final List<RSSNewsItem> mitemdata;
	
	/**
	 * Holds the row's text views so a recycled row needs no new lookups; only the title and the
	 * date are filled in.
	 */
	private class ViewHolder {
		public TextView newstitle;
		public TextView newspubDate;
		public TextView newsdescription;
	}
	
	public RSSNewsAdapter(Activity context, List<RSSNewsItem> itemdata) {
		super(context, R.layout.rssnews,itemdata);
		this.context = context;
		this.mitemdata = itemdata;      
	}
	
	@Override
	public int getCount() {
		return mitemdata.size();
	}
	
	@Override
	public RSSNewsItem getItem(int i) {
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
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			rowView= inflater.inflate(R.layout.rssnews, null);
			holder.newstitle = (TextView) rowView.findViewById(R.id.newstitle);
			holder.newspubDate=  (TextView) rowView.findViewById(R.id.newspubDate);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Entries are read with no null check, so the list must hold no null items.
		final RSSNewsItem objectItem = this.mitemdata.get(position);
		
		holder.newstitle.setText(objectItem.gettitle());
		holder.newspubDate.setText(objectItem.getpubDate());

		return rowView;
	}
}
