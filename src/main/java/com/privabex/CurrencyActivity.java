/*
 * Shows a market screen with three tabs (Currencies, Crypto, Commodities), each backed by a
 * fragment class and paged through a ViewPager. Main.TabsAdapter is given both the TabHost and the
 * ViewPager and registers each tab. The current tab tag is saved on recreation, can be overridden
 * by a "tab" intent extra on resume, and back navigation returns to Main on its market tab.
 */
package com.privabex;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

public class CurrencyActivity extends FragmentActivity {
    
    TabHost mTabHost;
    ViewPager  mViewPager;
    Main.TabsAdapter mTabsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_market);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup() called before any tab is added.
        mTabHost.setup();

        mViewPager = (ViewPager)findViewById(R.id.pager);

        mTabsAdapter = new Main.TabsAdapter(this, mTabHost, mViewPager);

        mTabsAdapter.addTab(mTabHost.newTabSpec("Currencies").setIndicator("Currencies"),
                FragmentCurrency.MarketFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("Crypto").setIndicator("Crypto"),
                FragmentCrypto.MarketFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("Commodities").setIndicator("Commodities"),
                FragmentComm.MarketFragment.class, null);

        // Tags passed to newTabSpec ("Currencies", "Crypto", "Commodities") are the values saved
        // under "tab" in onSaveInstanceState.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putString("tab", mTabHost.getCurrentTabTag());
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, so an intent extra takes precedence over the tab restored in
		// onCreate.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString("tab") != null) {
			mTabHost.setCurrentTabByTag(getIntent().getExtras().getString(
					"tab"));
		}
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        this.finish();
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing Main instance in the task is brought forward
        // and activities above it are cleared.
        Intent intent = new Intent(this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab", "market");
        this.startActivity(intent);
    }
}
