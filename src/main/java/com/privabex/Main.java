/*
 * Tabs are added through TabsAdapter, and each one is a TabFragment that reads back its own "tab"
 * argument. Every tab but "market" asks entries for its labels and screens, and a click either
 * opens that screen or calls startQuiz, which loads the saved settings into PrivaBexApplication's
 * shared state before opening the quiz or simulator. The "market" tab fills a MarketAdapter from
 * MARKET instead. The shown tab comes from saved state in onCreate and from the intent extra in
 * onResume, and onNewIntent swaps in the newest intent.
 */
package com.privabex;

import java.util.ArrayList;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privabex.adapter.MarketAdapter;
import com.privabex.authentication.MeProfileActivity;

/**
 * The launcher: four tabs (portfolio, market, quiz, simulator), each a list of the screens it
 * opens. The "tab" extra that every screen sends back picks the tab.
 */
public class Main extends FragmentActivity {

	TabHost mTabHost;
	ViewPager mViewPager;
	TabsAdapter mTabsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_market);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		// The adapter registers itself as the pager's adapter and as the tab and page listener in
		// its constructor, so it must exist before any addTab.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		// Each tag is also the indicator text and the fragment's "tab" argument; the array order
		// fixes tab positions 0 to 3, which are also the pager positions.
		for (String tab : new String[] { "portfolio", "market", "quiz", "simulator" }) {
			Bundle args = new Bundle();
			args.putString("tab", tab);
			mTabsAdapter.addTab(mTabHost.newTabSpec(tab).setIndicator(tab), TabFragment.class, args);
		}

		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		new EULA(this).show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the launching intent and onResume
		// would read its old "tab" extra.
		setIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	@Override
	public void onResume() {
		// The extra stays on the intent, so every later resume selects that tab again until a new
		// intent replaces it; it also wins over the tab restored in onCreate.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString("tab") != null) {
			mTabHost.setCurrentTabByTag(getIntent().getExtras().getString("tab"));
		}
		super.onResume();
	}

	// The entries of a tab: the text shown and the screen it opens.
	static void entries(String tab, ArrayList<String> labels, ArrayList<Class<?>> screens) {
		// labels and screens grow in step, so index i of one matches index i of the other, which
		// onItemClick relies on; "market" and any other tag add nothing.
		if (tab.equals("portfolio")) {
			labels.add("my stocks");
			screens.add(UpdateDataActivity.class);
			labels.add("evaluation");
			screens.add(EvaluationActivity.class);
			labels.add("ratings");
			screens.add(RatingActivity.class);
			labels.add("screener");
			screens.add(ScreenerActivity.class);
			labels.add("profile");
			screens.add(MeProfileActivity.class);
			labels.add("comments");
			screens.add(RecommendationActivity.class);
		}
		// "start" has no screen of its own: startQuiz opens the quiz or the simulator.
		if (tab.equals("quiz") || tab.equals("simulator")) {
			labels.add("start");
			screens.add(null);
			labels.add("settings");
			screens.add(tab.equals("quiz") ? QuizSettingActivity.class : SimulatorSettingActivity.class);
		}
		// So the quiz tab lists start, settings and scores, and the simulator tab only start and
		// settings.
		if (tab.equals("quiz")) {
			labels.add("scores");
			screens.add(QuizScoreActivity.class);
		}
	}

	// Start: the saved settings (Selection* for the quiz, SimSelect* for the simulator; the
	// settings screens' first-run defaults when none are saved) become a new quiz state.
	void startQuiz(boolean simulator) {
		SharedPreferences prefs = getSharedPreferences("PrivaBexPrefs", MODE_PRIVATE);
		// The prefix picks the key family, e.g. the question count is read from "SelectionQnums"
		// for the quiz and from "SimSelectQnums" for the simulator.
		String key = simulator ? "SimSelect" : "Selection";
		// The list, index and completion flag are reset first so nothing from the previous run
		// carries into the new one.
		PrivaBexApplication.getPracticelist().clear();
		PrivaBexApplication.setCurrentIndex(0);
		PrivaBexApplication.setQuizCompleted(false);
		PrivaBexApplication.setConsecutiveQuiz(simulator);
		// Counts are stored as text; a stored value that is not an integer makes parseInt throw
		// NumberFormatException.
		PrivaBexApplication.setNumQuestions(Integer.parseInt(prefs.getString(key + "Qnums",
				getResources().getStringArray(R.array.questionnum_array)[0])));
		PrivaBexApplication.setMaxdatapoints(Integer.parseInt(prefs.getString(key + "Points",
				getResources().getStringArray(R.array.datapoints_array)[1])));
		PrivaBexApplication.setYearfrom(prefs.getString(key + "From", PrivaBexApplication.STRING_ANY));
		PrivaBexApplication.setYearto(prefs.getString(key + "To", PrivaBexApplication.STRING_ANY));
		PrivaBexApplication.setSelectedstock(prefs.getString(key + "Stock", PrivaBexApplication.STRING_ANY));
		// Only the simulator reads a cash amount; a quiz leaves the last cashamount in place.
		if (simulator)
			PrivaBexApplication.setCashamount(prefs.getString(key + "Cash",
					getResources().getStringArray(R.array.cash_array)[0]));
		startActivity(new Intent(this, simulator ? SimulatorActivity.class : QuizActivity.class));
	}

	/**
	 * One tab of Main: the list of the screens it opens.
	 */
	public static class TabFragment extends Fragment {

		/**
		 * Order matters: a name without a comma becomes a section header, and the "SYM,EXCH" rows
		 * after it are added below it in list order.
		 */
		static final String[] MARKET = { "Indices", "DJI,INDX", "GSPC,INDX", "IXIC,INDX", "N225,INDX",
				"FTSE,INDX", "Currencies", "EUR,FOREX", "GBP,FOREX", "JPY,FOREX", "Crypto", "BTC-USD,CC",
				"ETH-USD,CC", "Commodities", "GC,COMM", "CL,COMM" };

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_market, container, false);
			final ArrayList<String> labels = new ArrayList<String>();
			final ArrayList<Class<?>> screens = new ArrayList<Class<?>>();
			entries(getArguments().getString("tab"), labels, screens);
			ListView listView = (ListView) view.findViewById(R.id.marketlist);
			// This branch returns before any item click listener is set, so its rows are not
			// routed through entries or screens here.
			if (getArguments().getString("tab").equals("market")) {
				// The market overview: a header per market screen ("C..." opens CurrencyActivity,
				// the others MarketActivity) and rows "SYM,EXCH" showing the stored quotes.
				MarketAdapter market = new MarketAdapter(getActivity());
				for (String entry : MARKET) {
					if (entry.contains(","))
						market.addItem(entry);
					else
						market.addSectionHeaderItem(entry);
				}
				listView.setAdapter(market);
				return view;
			}
			listView.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, labels));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// getActivity is cast to Main, so TabFragment only works inside Main; the
					// simulator flag comes from this fragment's own tab tag.
					if (screens.get(position) == null)
						((Main) getActivity()).startQuiz(getArguments().getString("tab").equals("simulator"));
					else
						startActivity(new Intent(getActivity(), screens.get(position)));
				}
			});
			return view;
		}
	}

	/**
	 * Keeps a TabHost and a ViewPager in step: each tab shows the fragment of the same position.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter
			implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		/**
		 * A position in mTabs equals the TabHost tab index and the pager page index, because
		 * addTab appends to both.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		// Tabs show no content of their own: the pager shows it.
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.addOnPageChangeListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			mTabs.add(new TabInfo(clss, args));
			mTabHost.addTab(tabSpec);
			// Tells the pager its count changed, so a page added after setAdapter is shown.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// FragmentPagerAdapter calls this only for a page whose fragment is not already in the
			// fragment manager. Fragment.instantiate builds the class by reflection, so it must be
			// public with a public no-argument constructor, and it attaches args.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public void onTabChanged(String tabId) {
			mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the tab moves focus to the tab widget; keep it where it was.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// setCurrentTab calls back onTabChanged, which asks the pager for the page it already
			// shows, so the two listeners do not keep calling each other.
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
