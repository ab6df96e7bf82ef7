package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.privabex.domain.StockQuotes;

// Tall enough for the 26 commodity rows to be laid out at once.
@Config(qualifiers = "h4000dp")
public class MarketTest extends AppTestBase {

	private final PausedExecutorService tasks = new PausedExecutorService();

	@Before
	public void acceptEulaAndHoldTasks() {
		prefs().edit().putBoolean("eulaKey", true).commit();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	// Runs the quote requests against the stand-in, then their onPostExecute and the redraw.
	private void settle() {
		tasks.runAll();
		idle();
	}

	// Starts the activity the last tap asked for.
	private <T extends FragmentActivity> T follow(FragmentActivity from, Class<T> expected) {
		T next = next(from, expected).get();
		settle();
		return next;
	}

	// Taps the tab (Robolectric's TabHost draws no tab views) and returns the list of its page.
	private ListView tab(FragmentActivity activity, int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		settle();
		return (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView()
				.findViewById(R.id.marketlist);
	}

	private static View view(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	// An item row's shown text: symbol|name|date|change text|price.
	private static String row(ListView list, int position) {
		return row(view(list, position));
	}

	private static String row(View row) {
		String text = "";
		for (int id : new int[] { R.id.textViewSymbol, R.id.textViewName, R.id.textViewDate, R.id.textViewPrice,
				R.id.textViewChange })
			text += ((TextView) row.findViewById(id)).getText() + "|";
		return text;
	}

	// Each row from first to last shows its stored quote: a date, the change and the price.
	private static void assertShown(ListView list, int first, int last) {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(list.getContext());
		source.openRead();
		for (int i = first; i <= last; i++) {
			String[] key = ((String) list.getItemAtPosition(i)).split(",");
			StockQuotes q = source.getStockQuotesBySymbolExchange(key[0], key[1]);
			assertNotNull(key[0], q);
			String[] shown = row(list, i).split("\\|");
			assertEquals(key[0], PrivaBexApplication.getDateFormat(new java.util.Date(q.getLatestupdate() * 1000),
					"yyyy-MM-dd HH:mm"), shown[2]);
			assertEquals(key[0], (q.getChange() < 0 ? "\u21E9 " : "\u21E7 ") + q.getChangepercent() + "%("
					+ q.getChange() + ")", shown[3]);
			assertEquals(key[0], String.format("%.2f", q.getLatestprice()), shown[4]);
		}
	}

	// Every tab fills all its rows from the stand-in's answer; with the stored quotes wiped,
	// Refresh on that tab stores and shows them again.
	private void assertTabsFillAndRefresh(FragmentActivity activity, int... rows) {
		for (int t = 0; t < rows.length; t++) {
			ListView list = tab(activity, t);
			assertEquals(rows[t], list.getCount());
			assertShown(list, 0, rows[t] - 1);
		}
		for (int t = 0; t < rows.length; t++) {
			ListView list = tab(activity, t);
			PrivaBexDatabaseHelper.getInstance().getWritableDatabase().delete("StockQuotes", null, null);
			shadowOf(activity).clickMenuItem(R.id.menuRefresh);
			settle();
			assertShown(list, 0, rows[t] - 1);
		}
	}

	// Back from a quote screen: Main comes again on its market tab.
	private Main back(FragmentActivity from) {
		shadowOf(from).clickMenuItem(android.R.id.home);
		Main main = follow(from, Main.class);
		assertEquals("market", main.mTabHost.getCurrentTabTag());
		return main;
	}

	@Test
	public void marketTabOpensTheQuoteScreensAndShowsWhatTheyStored() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = tab(main, 1);
		assertEquals("Indices", ((TextView) view(list, 0)).getText());
		assertEquals("|||||", row(list, 1)); // nothing stored yet

		view(list, 1).performClick(); // DJI
		main = back(follow(main, MarketActivity.class));
		list = tab(main, 1);
		assertShown(list, 1, 4); // DJI GSPC IXIC (Americas) and N225 (Asia, the page beside it)

		view(list, 7).performClick(); // EUR
		assertShown(tab(back(follow(main, CurrencyActivity.class)), 1), 7, 9);
	}

	@Test
	public void indexTabsShowTheBulkQuotesAndRefresh() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		view(tab(main, 1), 0).performClick(); // the "Indices" header
		assertTabsFillAndRefresh(follow(main, MarketActivity.class), 9, 8, 11);
	}

	// Crypto and commodities go out as two requests each: every one of their rows must be filled.
	@Test
	public void currencyCryptoAndCommodityTabsShowTheBulkQuotesAndRefresh() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		view(tab(main, 1), 6).performClick(); // the "Currencies" header
		assertTabsFillAndRefresh(follow(main, CurrencyActivity.class), 17, 21, 26);
	}

	@Test
	public void headersAndRowsOpenTheirScreensButTabRowsDoNot() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = tab(main, 1);
		assertEquals(16, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			view(list, i).performClick();
			// Indices (header and rows 0-5) open MarketActivity; Currencies, Crypto, Commodities
			// (headers starting with "C") and their rows open CurrencyActivity.
			assertEquals(String.valueOf(list.getItemAtPosition(i)),
					(i <= 5 ? MarketActivity.class : CurrencyActivity.class).getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The quote screens' rows carry no header, so a tap opens nothing.
		view(list, 13).performClick();
		CurrencyActivity currencies = follow(main, CurrencyActivity.class);
		view(tab(currencies, 2), 0).performClick();
		assertNull(shadowOf(currencies).getNextStartedActivity());
	}

	// The vendor answers "NA" for what it has no quote of: an all-"NA" entry is skipped (its row
	// stays blank, or keeps what was stored), an "NA" field keeps the stored value.
	@Test
	public void naValuesInTheBulkAnswerLeaveTheStoredQuotes() {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(RuntimeEnvironment.getApplication());
		source.openWrite();
		source.jsonarraystockquotes("[{\"code\":\"DJI.INDX\",\"timestamp\":1700000000,\"close\":35000.5,"
				+ "\"change\":-70,\"change_p\":-0.2}]");
		String na = "\"timestamp\":\"NA\",\"close\":\"NA\",\"change\":\"NA\",\"change_p\":\"NA\"}";
		source.jsonarraystockquotes("[{\"code\":\"DJI.INDX\"," + na + ",{\"code\":\"GSPC.INDX\"," + na
				+ ",{\"code\":\"IXIC.INDX\",\"timestamp\":1700000000,\"close\":14000,\"change\":\"NA\","
				+ "\"change_p\":\"NA\"}]");
		ListView list = tab(Robolectric.buildActivity(Main.class).setup().get(), 1);
		assertShown(list, 1, 1);
		assertShown(list, 3, 3);
		assertEquals("\u21E9 -0.2%(-70.0)|35000.50|", row(list, 1).split("\\|", 4)[3]);
		assertEquals("|||||", row(list, 2));
		assertEquals("\u21E7 0.0%(0.0)|14000.00|", row(list, 3).split("\\|", 4)[3]);
		// DJI's row recycled for GSPC, which has no stored quote, keeps nothing of DJI's.
		assertEquals("|||||", row(list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list)));
	}

	// Each market screen recreated (as on rotation) holds just the fragment it restored.
	@Test
	public void recreatedMarketScreensKeepOneFragment() {
		for (Class<? extends FragmentActivity> screen : Arrays.asList(FragmentAmericas.class, FragmentAsia.class,
				FragmentEurope.class, FragmentCurrency.class, FragmentCrypto.class, FragmentComm.class)) {
			FragmentActivity recreated = Robolectric.buildActivity(screen).setup().recreate().get();
			settle();
			assertEquals(screen.getName(), 1, recreated.getSupportFragmentManager().getFragments().size());
		}
	}
}
