/*
 * Shows an evaluation chart for one stock symbol in a WebView that loads the bundled
 * evaluation.html page. When the page finishes loading, refreshview reads the symbol's stored key
 * statistics, the market-wide "All" statistics and, where available, its sector statistics from
 * the database. loadwebview turns these into a JSON array with one object per enabled key field
 * and pushes it into the page through javascript: URLs that call passsymbol and loadchart.
 * Per-field weights come from the "PrivaBexPrefs" shared preferences, and a weight of "off" hides
 * that field. The menu can refresh the chart, save a JPEG screenshot and open it through a
 * FileProvider URI, or close the screen.
 */
package com.privabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.privabex.domain.EodKeyStats;
import com.privabex.domain.KeyStats;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvalActivity extends Activity {
	
	/**
	 * Set to null in onDestroy, which is why the menu and lifecycle methods check it before use.
	 */
	private WebView webView;
	/**
	 * Taken from the launching intent; it may be null, and then the title is left unchanged and
	 * refreshview loads nothing.
	 */
	private String evluSymbol;
	/**
	 * Maps each key field name to its chart weight as a string, read in loadwebview.
	 */
	private SharedPreferences sharedpreference;
	/**
	 * Opened for writing in onCreate, before the page can finish loading and trigger the first
	 * query from refreshview.
	 */
	private PrivaBexDatabaseSource datasource;
	
	/**
	 * The lint warning is suppressed because the page's chart functions can only be reached with
	 * JavaScript enabled.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        this.setContentView(R.layout.activity_web);
        // The up arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        datasource = new PrivaBexDatabaseSource(this);
		datasource.openWrite();
        
        sharedpreference = this.getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
        
        webView = (WebView)findViewById(R.id.webview);
        
        evluSymbol = getIntent().getStringExtra(PrivaBexApplication.TITLE);
        
        if (evluSymbol != null) {
        	getActionBar().setTitle(evluSymbol);
        }
        
        // With a WebViewClient set, navigation stays inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
		
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, because all data reaches the page through javascript: URLs
        // calling passsymbol and loadchart.
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/evaluation.html");
        // This client replaces the one set above. Page-load callbacks arrive on the main thread
        // only after onCreate returns, so this one still receives onPageFinished.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The data push waits for this callback, so passsymbol and loadchart already exist
                // when the javascript: URLs run.
                refreshview();
            }
        });
    }
	
	/**
	 * Does a linear search and returns the first entry whose key field matches, ignoring case. It
	 * returns null when the list is null or has no match, and callers then leave out the matching
	 * mean and deviation keys.
	 */
	public KeyStats findKeyStats(String keyfield, ArrayList<KeyStats> arraystats) {
		
		if (arraystats != null) {
			for (KeyStats keystat : arraystats) {
	   			 if (keystat.getKeyfield().equalsIgnoreCase(keyfield)) {
	   				 return keystat;
	   			 }
	   		 }
		}
		
		return null;
	}
	
	/**
	 * Builds one JSON object per field in PrivaBexApplication.keystats_array and sends the array
	 * to the page. A field is added only when its weight is not "off", its stored value is
	 * non-zero and it matches one of the handled names below. A null sectorstats sends only the
	 * symbol to passsymbol and leaves out every sect key.
	 */
	private void loadwebview(EodKeyStats eodkeystats, ArrayList<KeyStats> arraystats, ArrayList<KeyStats> sectorstats) {
		
		JSONArray eodarray = null;
		eodarray = new JSONArray();
		
		// A JSONException stops the loop, and the catch ignores it. Only the objects added before
		// the failure are sent; if none were added, the no-data dialog is shown.
		try {			
			 for (String keyfield : PrivaBexApplication.keystats_array) {
				 
				 // Inserts a space wherever a lowercase letter is followed by an uppercase one.
				 // For example, "DividendYield" becomes "Dividend Yield", "EPSEstimateCurrentYear"
				 // becomes "EPSEstimate Current Year", and "PERatio" stays unchanged.
				 String printfield = keyfield.replaceAll("([a-z])([A-Z])", "$1 $2");

				 // A field with no stored preference gets weight "1". "off" is matched in any
				 // letter case, and any other value is passed to the page as the weight string.
				 String fieldweight = sharedpreference.getString(keyfield, "1");
				 if (!fieldweight.equalsIgnoreCase("off")) {
					 // Stays empty when no branch below fills it, and the length check after the
					 // branches then drops it.
					 JSONObject jsonchart = new JSONObject();
					
					// Each branch treats a value of exactly zero as missing. Values are shown in
					// one of three ways: as stored, as a percent (multiplied by 100 with " %"
					// added to the label), or inverted (1 divided by the value, with "1/" before
					// the label).
					if (keyfield.equals("Beta")) {
						 if (eodkeystats.getBeta() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 // Beta is put as a raw double rather than a two-decimal string, so
							 // the page receives it unrounded and as a JSON number.
							 jsonchart.put("keyvalue", eodkeystats.getBeta());
							 
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 // Market statistics go under stdmean and stddeviation and sector
								 // statistics under sectmean and sectdeviation. Each pair is
								 // omitted when no entry with this key field exists.
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
					 } else if (keyfield.equals("DividendYield")) {
							 
						 // Percent field: a stored 0.0345 becomes keyvalue "3.45" and the label
						 // "Dividend Yield %".
						 if (eodkeystats.getDividendYield() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getDividendYield() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("EarningsShare")) {
							 
						 if (eodkeystats.getEarningsShare() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", eodkeystats.getEarningsShare()));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("EnterpriseValueEbitda")) {
							 
						 // Inverted field: the value is shown as 1 divided by the stored ratio
						 // under a "1/" label. The non-zero check above keeps this division away
						 // from zero.
						 if (eodkeystats.getEnterpriseValueEbitda() != 0.00) {
							 jsonchart.put("keyfield", "1/" + printfield);
							 jsonchart.put("keyweight", fieldweight);
							 // For a stored ratio of 12.5, 1.00 / 12.5 = 0.08, so keyvalue is
							 // "0.08".
							 jsonchart.put("keyvalue", String.format("%.2f", (1.00 / eodkeystats.getEnterpriseValueEbitda())));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("EnterpriseValueRevenue")) {
							 
						 if (eodkeystats.getEnterpriseValueRevenue() != 0.00) {
							 jsonchart.put("keyfield", "1/" + printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (1.00 / eodkeystats.getEnterpriseValueRevenue())));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("EPSEstimateCurrentYear")) {
							 
						 // Shown as stored, rounded to two decimals, like the other plain
						 // per-share fields.
						 if (eodkeystats.getEPSEstimateCurrentYear() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", eodkeystats.getEPSEstimateCurrentYear()));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("EPSEstimateNextYear")) {
							 
						 if (eodkeystats.getEPSEstimateNextYear() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", eodkeystats.getEPSEstimateNextYear()));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("ForwardPE")) {
							 
						 // Inverted like the other valuation ratios. The market and sector
						 // statistics are formatted as stored, without inversion.
						 if (eodkeystats.getForwardPE() != 0.00) {
							 jsonchart.put("keyfield", "1/" + printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (1.00 / eodkeystats.getForwardPE())));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("OperatingMarginTTM")) {
							 
						 if (eodkeystats.getOperatingMarginTTM() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 // The market and sector statistics below are also multiplied by 100,
							 // so all three numbers are in percent.
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getOperatingMarginTTM() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", (marketstats.getStdmean() * 100.00)));
								 jsonchart.put("stddeviation", String.format("%.2f", (marketstats.getStddeviation() * 100.00)));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", (sectorstat.getStdmean() * 100.00)));
								jsonchart.put("sectdeviation", String.format("%.2f", (sectorstat.getStddeviation() * 100.00)));
							 }
						 }
							 
					} else if (keyfield.equals("PERatio")) {
							 
						 if (eodkeystats.getPERatio() != 0.00) {
							 jsonchart.put("keyfield", "1/" + printfield);
							 jsonchart.put("keyweight", fieldweight);
							 // A stored PERatio of 20 gives keyvalue "0.05" under the label
							 // "1/PERatio", because the regex above adds no space to this name.
							 jsonchart.put("keyvalue", String.format("%.2f", (1.00 / eodkeystats.getPERatio())));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("PEGRatio")) {
							 
						 if (eodkeystats.getPEGRatio() != 0.00) {
							 jsonchart.put("keyfield", "1/" + printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (1.00 / eodkeystats.getPEGRatio())));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("ProfitMargin")) {
							 
						 if (eodkeystats.getProfitMargin() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getProfitMargin() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("PriceBookMRQ")) {
							 
						 if (eodkeystats.getPriceBookMRQ() != 0.00) {
							 jsonchart.put("keyfield", "1/" + printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (1.00 / eodkeystats.getPriceBookMRQ())));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("QuarterlyEarningsGrowthYOY")) {
							 
						 // Percent growth field: 0.125 becomes "12.50", and the market and sector
						 // statistics are scaled the same way.
						 if (eodkeystats.getQuarterlyEarningsGrowthYOY() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getQuarterlyEarningsGrowthYOY() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", (marketstats.getStdmean() * 100.00)));
								 jsonchart.put("stddeviation", String.format("%.2f", (marketstats.getStddeviation() * 100.00)));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", (sectorstat.getStdmean() * 100.00)));
								jsonchart.put("sectdeviation", String.format("%.2f", (sectorstat.getStddeviation() * 100.00)));
							 }
						 }
							 
					} else if (keyfield.equals("QuarterlyRevenueGrowthYOY")) {
							 
						 if (eodkeystats.getQuarterlyRevenueGrowthYOY() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getQuarterlyRevenueGrowthYOY() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", (marketstats.getStdmean() * 100.00)));
								 jsonchart.put("stddeviation", String.format("%.2f", (marketstats.getStddeviation() * 100.00)));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", (sectorstat.getStdmean() * 100.00)));
								jsonchart.put("sectdeviation", String.format("%.2f", (sectorstat.getStddeviation() * 100.00)));
							 }
						 }
							 
					} else if (keyfield.equals("ReturnOnAssetsTTM")) {
							 
						 if (eodkeystats.getReturnOnAssetsTTM() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getReturnOnAssetsTTM() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", (marketstats.getStdmean() * 100.00)));
								 jsonchart.put("stddeviation", String.format("%.2f", (marketstats.getStddeviation() * 100.00)));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", (sectorstat.getStdmean() * 100.00)));
								jsonchart.put("sectdeviation", String.format("%.2f", (sectorstat.getStddeviation() * 100.00)));
							 }
						 }
							 
					} else if (keyfield.equals("ReturnOnEquityTTM")) {
							 
						 if (eodkeystats.getReturnOnEquityTTM() != 0.00) {
							 jsonchart.put("keyfield", printfield + " %");
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", (eodkeystats.getReturnOnEquityTTM() * 100.00)));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", (marketstats.getStdmean() * 100.00)));
								 jsonchart.put("stddeviation", String.format("%.2f", (marketstats.getStddeviation() * 100.00)));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", (sectorstat.getStdmean() * 100.00)));
								jsonchart.put("sectdeviation", String.format("%.2f", (sectorstat.getStddeviation() * 100.00)));
							 }
						 }
							 
					} else if (keyfield.equals("RevenuePerShareTTM")) {
							 
						 if (eodkeystats.getRevenuePerShareTTM() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", eodkeystats.getRevenuePerShareTTM()));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("ShortPercent")) {
							 
						 // Sent as stored, without the 100 multiplier used by the fields labelled
						 // with " %".
						 if (eodkeystats.getShortPercent() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", eodkeystats.getShortPercent()));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					} else if (keyfield.equals("ShortRatio")) {
							 
						 if (eodkeystats.getShortRatio() != 0.00) {
							 jsonchart.put("keyfield", printfield);
							 jsonchart.put("keyweight", fieldweight);
							 jsonchart.put("keyvalue", String.format("%.2f", eodkeystats.getShortRatio()));
							
							 KeyStats marketstats = findKeyStats(keyfield, arraystats);
							 
							 if (marketstats != null) {
								 jsonchart.put("stdmean", String.format("%.2f", marketstats.getStdmean()));
								 jsonchart.put("stddeviation", String.format("%.2f", marketstats.getStddeviation()));
							 }
							 
							 KeyStats sectorstat = findKeyStats(keyfield, sectorstats);
							 
							 if (sectorstat != null) {
								 jsonchart.put("sectmean", String.format("%.2f", sectorstat.getStdmean()));
								jsonchart.put("sectdeviation", String.format("%.2f", sectorstat.getStddeviation()));
							 }
						 }
							 
					}
					
					// Objects left empty, because the value was zero or the field name is not
					// handled above, are skipped, so the page only gets entries that have a
					// keyvalue.
					if (jsonchart.length() > 0) {
						eodarray.put(jsonchart);
					}
				 }
			}
		} catch (JSONException e) {
		}
			
		// An empty array means nothing to chart, so a dialog with the symbol is shown and no
		// script is run on the page.
		if (eodarray.length() > 0) {
			
			// sectorstats is non-null only when refreshview found a non-empty sector with rows.
			// For example, passsymbol receives ["ABC","Energy"] in that case and just ["ABC"]
			// otherwise.
			if (sectorstats != null) {
				String eodsymbol = jsString(evluSymbol) + ","  + jsString(eodkeystats.getSector());
				webView.loadUrl("javascript:passsymbol([" + eodsymbol + "])"); 
			} else {
				String eodsymbol = jsString(evluSymbol);
				webView.loadUrl("javascript:passsymbol([" + eodsymbol + "])"); 
			}
			
			// The whole array is serialized and then quoted, so loadchart receives it as a
			// JavaScript string rather than as an object literal.
			String alleodchart = eodarray.toString();
			webView.loadUrl("javascript:loadchart(" + jsString(alleodchart) + ")");
		} else {
			PrivaBexApplication.messageOkDialog(EvalActivity.this, 
					String.format(getResources().getString(R.string.nokeyalert), evluSymbol));
		}
				
	}
	
	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	
	/**
	 * "All" holds the market-wide statistics. Sector statistics are passed only when the stock has
	 * a non-empty sector and that sector has at least one row; otherwise null is passed and the
	 * chart shows only the market comparison. A missing or empty symbol loads nothing.
	 */
	private void refreshview() {
		 if (evluSymbol != null && evluSymbol.length() > 0) {
				// A symbol with no stored row ends here quietly, with no dialog, unlike the
				// empty-chart case in loadwebview.
				EodKeyStats eodkeystats = datasource.eodkeystatsbysymbol(evluSymbol);
				
				if (eodkeystats != null) {
					 
					 
					 ArrayList<KeyStats> marketstats = datasource.keystatbysector("All");
					 if (eodkeystats.getSector() != null && eodkeystats.getSector().length() > 0) {
						 // Queried only for a non-empty sector name. An empty result is replaced
						 // by null before the call, so the chart falls back to the market
						 // comparison.
						 ArrayList<KeyStats> sectorstats = datasource.keystatbysector(eodkeystats.getSector());
						 
						 if (sectorstats.size() > 0) {
							 loadwebview(eodkeystats, marketstats, sectorstats);
						 } else {
							 loadwebview(eodkeystats, marketstats, null);
						 }
					 } else {
						loadwebview(eodkeystats, marketstats, null);
					 }
				}
				
			} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		
		// Runs the queries again and calls the page functions on the already loaded page, without
		// reloading evaluation.html.
		case R.id.menuRefresh:
			if (webView != null) {
				refreshview();
			}
			return true;
		case R.id.menuShare:
			// Writing the screenshot needs the storage permission checked here; without it only a
			// dialog asking to enable storage is shown.
			if (PrivaBexApplication.checkpermission()) {
				takeScreenshot();
			} else {
				PrivaBexApplication.messageOkDialog(EvalActivity.this, getResources().getString(R.string.enablestorage));
			}
			return true;
		case android.R.id.home:
			// Up navigation just closes this screen rather than starting a parent activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	public void onPause() {
		// The WebView is paused before the activity, and resumed after it in onResume.
		if (webView != null) {
			webView.onPause();
		}
	    super.onPause();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (webView != null) {
	    	webView.onResume();
	    }
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the reference after destroy makes the guards in onPause, onResume and the
		// refresh item skip the destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		
	}
	
	/* Share Functions */
	private void takeScreenshot() {
        // The file name is the Date.toString() text plus ".jpg", so it contains spaces and colons
        // and has one-second resolution. A second share within the same second overwrites the
        // first file.
        Date now = new Date();

        try {
            // Makes sure the DataMelon folder exists before the output stream is opened inside it.
            PrivaBexApplication.checkdirectory("DataMelon");
            String filename = Environment.getExternalStorageDirectory() + "/DataMelon/" +now + ".jpg";

            // Captures the WebView's current rendering, chart included, as a bitmap.
            Bitmap bitmap = PrivaBexApplication.screenShot(webView);
            File imageFile = new File(filename);
            FileOutputStream fOut = new FileOutputStream(imageFile);

            // Quality 100 is the highest JPEG setting. The stream is flushed and closed before
            // openScreenshot so the viewer reads a complete file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            openScreenshot(imageFile);
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }
	
	/**
	 * Hands the saved image to another app to display. Any exception thrown here propagates to the
	 * catch in takeScreenshot.
	 */
	private void openScreenshot(File imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must match a provider declared by the app, and the file must lie under a
        // path that provider exposes. Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "com.privabex.provider", imageFile);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    } 
}
