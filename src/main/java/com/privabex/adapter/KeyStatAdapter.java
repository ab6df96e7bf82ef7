/*
 * Shows one row per key statistic name in the application's keystats array, each with an on/off
 * toggle and a seek bar that sets the stat's weight from -1.0 to 1.0 in steps of 0.1. Weights live
 * in the shared preferences under the stat name as a decimal string, or "off" when the toggle is
 * off, and missing entries are seeded with a per-stat default on first bind. The toggle and
 * seek-bar listeners write changes back through one shared editor and commit at once. Once
 * setcurrentsk has supplied a stats object, each row title also shows that stat's current value.
 */
package com.privabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privabex.PrivaBexApplication;
import com.privabex.R;
import com.privabex.domain.EodKeyStats;

import java.util.Locale;

public class KeyStatAdapter extends ArrayAdapter<String> {
	private final Activity context;
	/**
	 * The stat names serve as preference keys and as the items getItem returns; the count comes
	 * from this array, since the superclass was given no item list.
	 */
	private final String[] mitemdata;
	private SharedPreferences sharedpreference;
	private SharedPreferences.Editor editor;
	/**
	 * Null until setcurrentsk is called; while it is null the titles show only the spaced stat
	 * names.
	 */
	private EodKeyStats currentsk;
	
	private class ViewHolder {
		public TextView fieldkey;
		public TextView weightvalue;
		public SeekBar keyweight;
		public ToggleButton keyswitch;
	}

	public KeyStatAdapter(Activity context) {
		super(context, R.layout.keystatweight);
		this.context = context;
		mitemdata = PrivaBexApplication.keystats_array;
		// One editor is kept for the whole adapter and shared by every row's listeners.
		sharedpreference = context.getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
		editor=sharedpreference.edit();
	}

	@Override
	public int getCount() {
		return mitemdata.length;
	}
	
 	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		
		if (rowView == null) {
			holder=new ViewHolder();
			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.keystatweight, null);

			holder.fieldkey=(TextView) rowView.findViewById(R.id.fieldkey);
			holder.weightvalue=(TextView) rowView.findViewById(R.id.weightvalue);
			holder.keyweight=(SeekBar) rowView.findViewById(R.id.keyweight);
			holder.keyswitch=(ToggleButton) rowView.findViewById(R.id.keyswitch);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Example: a stored "0.5" gives progress 0.5*10+10 = 15, label 0.5 and an enabled bar; a
		// stored "off" parks the bar mid-scale at 10 and disables it.
		final String fieldkey = getItem(position);
		if (sharedpreference.contains(fieldkey)){
			String weight = sharedpreference.getString(fieldkey, "1");
			if (weight.equalsIgnoreCase("off")){
				holder.keyweight.setProgress(10);
				holder.weightvalue.setText(" ");
				holder.keyswitch.setChecked(false);
				holder.keyweight.setEnabled(false);
			}else{
				// weight -1.0..1.0 maps to seek bar progress 0..20
				int weightprogress = (int) (((Double.parseDouble(weight)*10.0))+10);
				holder.keyweight.setProgress(weightprogress);
				holder.weightvalue.setText(weight);	
				holder.keyswitch.setChecked(true);
				holder.keyweight.setEnabled(true);
			}
		}else{
			// Defaults for a stat with no stored value: Beta, PriceBookMRQ, EarningsShare and
			// RevenuePerShareTTM get 0 (progress 10); ShortRatio and ShortPercent get -1 (progress 0);
			// all others get 1 (progress 20), as Refresh resets them. They are written at once, so the
			// next bind takes the stored branch.
			if (fieldkey.equalsIgnoreCase("Beta")||
				fieldkey.equalsIgnoreCase("PriceBookMRQ")||
				fieldkey.equalsIgnoreCase("EarningsShare")||
				fieldkey.equalsIgnoreCase("RevenuePerShareTTM")){
				holder.keyweight.setProgress(10);
				holder.weightvalue.setText("0.0");
    			editor.putString(fieldkey, "0");
			} else if (fieldkey.equalsIgnoreCase("ShortRatio")||
				fieldkey.equalsIgnoreCase("ShortPercent")){
				holder.keyweight.setProgress(0);				
				holder.weightvalue.setText("-1.0");
    			editor.putString(fieldkey, "-1");
			} else{
				holder.keyweight.setProgress(20);				
				holder.weightvalue.setText("1.0");
    			editor.putString(fieldkey, "1");
			}
			// commit writes synchronously, so the seeded default is stored before the row is
			// returned.
			editor.commit();
 			holder.keyswitch.setChecked(true);
 			holder.keyweight.setEnabled(true);
		}
   		// The toggle colour follows the checked state set above, so a recycled row does not keep
   		// the colour of the stat it showed before.
   		if (holder.keyswitch.isChecked()){
   			holder.keyswitch.setTextColor(Color.parseColor("#00bcd4"));
   		}else{
   			holder.keyswitch.setTextColor(Color.GRAY);
   		}
		// Final copy for the anonymous listeners; both listeners are replaced on each bind so they
		// capture this row's fieldkey.
		final ViewHolder viewHolder = holder;
 		holder.keyswitch.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		// isChecked already holds the new state when onClick runs. Turning on resets the
	    		// weight to the same per-stat default used for missing entries; turning off stores
	    		// "off".
	    		if (viewHolder.keyswitch.isChecked()){
	    			viewHolder.keyweight.setEnabled(true);
	    			if (fieldkey.equalsIgnoreCase("Beta")||
	    				fieldkey.equalsIgnoreCase("PriceBookMRQ")||
	    				fieldkey.equalsIgnoreCase("EarningsShare")||
	    				fieldkey.equalsIgnoreCase("RevenuePerShareTTM")){
		    			editor.putString(fieldkey, "0");
		    			viewHolder.keyweight.setProgress(10);
		    			viewHolder.weightvalue.setText("0.0");
	    			} else if (fieldkey.equalsIgnoreCase("ShortRatio")||
	    			fieldkey.equalsIgnoreCase("ShortPercent")){
		    			editor.putString(fieldkey, "-1");
		    			viewHolder.keyweight.setProgress(0);				
		    			viewHolder.weightvalue.setText("-1.0");
	    			} else{
		    			editor.putString(fieldkey, "1");
		    			viewHolder.keyweight.setProgress(20);				
		    			viewHolder.weightvalue.setText("1.0");
	    			}
	    			viewHolder.keyswitch.setTextColor(Color.parseColor("#00bcd4"));
	    		}else{
	    			editor.putString(fieldkey, "off");
	    			viewHolder.keyweight.setProgress(10);
	    			viewHolder.keyweight.setEnabled(false);
	    			viewHolder.weightvalue.setText("");
	    			viewHolder.keyswitch.setTextColor(Color.GRAY);
	    		}
	 			editor.commit();
 	        }
	    });	
		
		holder.keyweight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags write, so the setProgress calls made while binding or
					// toggling store nothing, even when they reach a listener still holding an
					// earlier row's fieldkey.
					if (fromUser){
						// Progress 13 gives (13-10)/10 = 0.3, stored as "0.3"; Locale.US keeps the
						// dot separator that Double.parseDouble expects when the row is bound
						// again.
						String wvalue = String.format(Locale.US, "%.1f", ((progress-10.0)/10.0));
						
						viewHolder.weightvalue.setText(wvalue);
		    			editor.putString(fieldkey, wvalue);
			 			editor.commit();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		
		
		// Splits camel case at each lower-to-upper change: EnterpriseValueEbitda becomes
		// Enterprise Value Ebitda, PriceBookMRQ becomes Price Book MRQ, and PERatio stays as it
		// is.
		String header = fieldkey.replaceAll("([a-z])([A-Z])", "$1 $2");

		// A zero value shows N/A. Ratio stats such as PERatio and ForwardPE show as reciprocals
		// with a 1/ prefix on name and value, so an EnterpriseValueEbitda of 12.5 gives
		// 1/Enterprise Value Ebitda 1/12.5. Fractions such as ProfitMargin are scaled to percent,
		// 0.0345 giving 3.45%, formatted in the default locale. A name matching no branch gets no
		// value.
		if (currentsk != null){
		if (fieldkey.equalsIgnoreCase("Beta")){
			if (currentsk.getBeta() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.valueOf(currentsk.getBeta());
		} else if (fieldkey.equalsIgnoreCase("DividendYield")){
			if (currentsk.getDividendYield() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getDividendYield()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("EarningsShare")){
			if (currentsk.getEarningsShare() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.valueOf(currentsk.getEarningsShare());
		} else if (fieldkey.equalsIgnoreCase("EnterpriseValueEbitda")){
			if (currentsk.getEnterpriseValueEbitda() == 0)
				header = header + " N/A";
			else
				header = "1/" + header + " 1/" + String.valueOf(currentsk.getEnterpriseValueEbitda());
		} else if (fieldkey.equalsIgnoreCase("EnterpriseValueRevenue")){
			if (currentsk.getEnterpriseValueRevenue() == 0)
				header = header + " N/A";
			else
				header = "1/" + header + " 1/" + String.valueOf(currentsk.getEnterpriseValueRevenue());
		} else if (fieldkey.equalsIgnoreCase("EPSEstimateCurrentYear")){
			if (currentsk.getEPSEstimateCurrentYear() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.valueOf(currentsk.getEPSEstimateCurrentYear());
		} else if (fieldkey.equalsIgnoreCase("EPSEstimateNextYear")){
			if (currentsk.getEPSEstimateNextYear() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.valueOf(currentsk.getEPSEstimateNextYear());
		} else if (fieldkey.equalsIgnoreCase("ForwardPE")){
			if (currentsk.getForwardPE() == 0)
				header = header + " N/A";
			else
				header = "1/" + header + " 1/" + String.valueOf(currentsk.getForwardPE());
		} else if (fieldkey.equalsIgnoreCase("OperatingMarginTTM")){
			if (currentsk.getOperatingMarginTTM() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getOperatingMarginTTM()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("PERatio")){
			if (currentsk.getPERatio() == 0)
				header = header + " N/A";
			else
				header = "1/" + header + " 1/" + String.valueOf(currentsk.getPERatio());
		} else if (fieldkey.equalsIgnoreCase("PEGRatio")){
			if (currentsk.getPEGRatio() == 0)
				header = header + " N/A";
			else
				header = "1/" + header + " 1/" + String.valueOf(currentsk.getPEGRatio());
		} else if (fieldkey.equalsIgnoreCase("ProfitMargin")){
			if (currentsk.getProfitMargin() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getProfitMargin()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("PriceBookMRQ")){
			if (currentsk.getPriceBookMRQ() == 0)
				header = header + " N/A";
			else
				header = "1/" + header + " 1/" + String.valueOf(currentsk.getPriceBookMRQ());
		} else if (fieldkey.equalsIgnoreCase("QuarterlyEarningsGrowthYOY")){
			if (currentsk.getQuarterlyEarningsGrowthYOY() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getQuarterlyEarningsGrowthYOY()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("QuarterlyRevenueGrowthYOY")){
			if (currentsk.getQuarterlyRevenueGrowthYOY() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getQuarterlyRevenueGrowthYOY()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("ReturnOnAssetsTTM")){
			if (currentsk.getReturnOnAssetsTTM() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getReturnOnAssetsTTM()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("ReturnOnEquityTTM")){
			if (currentsk.getReturnOnEquityTTM() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getReturnOnEquityTTM()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("RevenuePerShareTTM")){
			if (currentsk.getRevenuePerShareTTM() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.valueOf(currentsk.getRevenuePerShareTTM());
		} else if (fieldkey.equalsIgnoreCase("ShortPercent")){
			if (currentsk.getShortPercent() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.format("%.2f", currentsk.getShortPercent()*100.0) + "%";
		} else if (fieldkey.equalsIgnoreCase("ShortRatio")){
			if (currentsk.getShortRatio() == 0)
				header = header + " N/A";
			else
				header = header + " " + String.valueOf(currentsk.getShortRatio());
		} 
		}

		holder.fieldkey.setText(header);
		return rowView;
	}
 	
    /**
     * Does not refresh the list itself; rows show the new stats the next time they are bound.
     */
    public void setcurrentsk(EodKeyStats currentsk) {
        this.currentsk = currentsk;
    }	
	
    /**
     * Reads the stat array directly because the superclass holds no items.
     */
    @Override
    public String getItem(int pos) {
        return mitemdata[pos];
    }

	/**
	 * Ids are positions, which match the fixed order of the stat array.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
