package com.privabex.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.privabex.PrivaBexApplication;

/**
 * Small UI and formatting helpers that need no Context argument.
 */
public class CommonUtil {

	private static final String[] UNITS = {"K", "M", "B", "T"};

	private CommonUtil() {
	}

	/**
	 * Short toast on the application context. Must run on the UI thread; a null or empty message
	 * shows nothing.
	 */
	public static void showToast(String msg) {
		if (msg == null || msg.isEmpty()) {
			return;
		}
		Toast.makeText(PrivaBexApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Short form of a large amount with one decimal, keeping the sign: 1234 gives 1.2K,
	 * -3400000 gives -3.4M, 5.6e9 gives 5.6B and 7.8e12 gives 7.8T. Below 1000 the number is
	 * shown as is, with two decimals (four below 1, so small ratios do not read as 0.00).
	 */
	public static String abbreviated(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		double abs = Math.abs(value);
		if (abs < 1000) {
			return String.format(abs < 1 ? "%.4f" : "%.2f", value);
		}
		int unit = 0;
		double scaled = abs / 1000;
		// 999.95 would print as 1000.0, so it moves up to the next unit instead.
		while (unit < UNITS.length - 1 && scaled >= 999.95) {
			scaled /= 1000;
			unit++;
		}
		return (value < 0 ? "-" : "") + String.format("%.1f", scaled) + UNITS[unit];
	}

	/**
	 * Sets a ListView's height to the sum of its rows and dividers, so the whole list shows
	 * inside a ScrollView. Call it after the adapter is set or its data has changed.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = listView.getWidth();
		int widthSpec = width > 0
				? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			// Rows inflated without a parent have no layout params, which some layouts need to
			// measure.
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
