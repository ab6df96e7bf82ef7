/*
 * Three region tabs, each a market fragment, are wired through Main.TabsAdapter just as in Main;
 * the current tab tag is saved under "tab" and restored in onCreate.
 */
package com.privabex;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * The index quotes: tabs Americas, Asia and Europe, each a list of its region's indices.
 */
public class MarketActivity extends FragmentActivity {
    
    TabHost mTabHost;
    ViewPager  mViewPager;
    Main.TabsAdapter mTabsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_market);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mViewPager = (ViewPager)findViewById(R.id.pager);

        mTabsAdapter = new Main.TabsAdapter(this, mTabHost, mViewPager);

        // Passing null args means these fragments get no arguments; their positions 0 to 2 follow
        // the addTab order.
        mTabsAdapter.addTab(mTabHost.newTabSpec("Americas").setIndicator("Americas"),
                FragmentAmericas.MarketFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("Asia").setIndicator("Asia"),
                FragmentAsia.MarketFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("Europe").setIndicator("Europe"),
                FragmentEurope.MarketFragment.class, null);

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
    public void onBackPressed() {
        // Back returns to Main on its "market" tab.
        this.finish();
        Intent intent = new Intent(this, Main.class);
        // With CLEAR_TOP, activities above an existing Main are closed; whether Main gets the
        // intent through onNewIntent or through a fresh start, its onResume reads the "tab" extra
        // and selects the market tab.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab", "market");
        this.startActivity(intent);
    }
}
