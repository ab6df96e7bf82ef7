/*
 * Robolectric tests of the Main activity's start-up: its four tabs and their order, the licence
 * dialog that must be accepted before use, the "tab" extra that picks a page both at creation and
 * on a later intent, and portfolio rows that keep opening UpdateDataActivity across stop and
 * restart. Whether the licence was accepted is kept in shared preferences, so a second Main built
 * in the same test shows whether the dialog comes back.
 */
package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTestBase {

	/**
	 * Taken as the licence dialog because each test reads it right after setup, before anything
	 * else can open a dialog.
	 */
	private AlertDialog eula() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startsWithFourTabsAndTheEulaUntilAccepted() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		assertEquals(4, main.mTabsAdapter.getCount());
		String[] tags = { "portfolio", "market", "quiz", "simulator" };
		// Tab index and tag must match in this order; theTabExtraPicksTheTab relies on it when it
		// expects "quiz" at pager item 2 and "simulator" at item 3.
		for (int i = 0; i < tags.length; i++) {
			tabs.setCurrentTab(i);
			assertEquals(tags[i], tabs.getCurrentTabTag());
		}
		assertTrue(eula().isShowing());
		// The dialog's content view is a WebView, and it must have loaded the licence page bundled
		// in the app's assets.
		assertEquals("file:///android_asset/EULA.html",
				shadowOf((android.webkit.WebView) shadowOf(eula()).getView()).getLastLoadedUrl());

		eula().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper work, so the click handler and its preference write finish
		// before the flag is read.
		idle();
		assertTrue(prefs().getBoolean("eulaKey", false));
		assertFalse(main.isFinishing());

		// Clears the recorded latest dialog, so the null below proves the second Main showed none
		// rather than finding the old one.
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void declineClosesMainAndTheEulaComesAgain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		eula().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());

		// Declining stores no flag, so a fresh Main must open the dialog again.
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(eula().isShowing());
	}

	@Test
	public void theTabExtraPicksTheTab() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
				new Intent().putExtra("tab", "quiz")).setup();
		TabHost tabs = controller.get().findViewById(android.R.id.tabhost);
		assertEquals("quiz", tabs.getCurrentTabTag());
		// The pager item follows the tab index, so "quiz" means item 2.
		assertEquals(2, controller.get().mViewPager.getCurrentItem());

		// A screen sending the user back brings the running Main forward on its tab.
		controller.pause().newIntent(new Intent().putExtra("tab", "simulator")).resume();
		assertEquals("simulator", tabs.getCurrentTabTag());
		assertEquals(3, controller.get().mViewPager.getCurrentItem());

		// The user opens "my stocks" over Main and comes back: Main is stopped and restarted,
		// and the entry still opens its screen.
		tabs.setCurrentTab(0);
		// Lets the ViewPager create the portfolio page before its fragment is looked up.
		idle();
		ListView list = null;
		// Pages are told apart by their "tab" argument; every fragment here is expected to carry
		// arguments with that key.
		for (Fragment tab : controller.get().getSupportFragmentManager().getFragments())
			if (tab.getArguments().getString("tab").equals("portfolio"))
				list = tab.getView().findViewById(R.id.marketlist);
		// Two rounds show that the item click still starts UpdateDataActivity after Main has been
		// stopped and restarted.
		for (int round = 0; round < 2; round++) {
			shadowOf(list).performItemClick(0);
			assertEquals(UpdateDataActivity.class.getName(),
					shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
			controller.pause().stop().restart().resume();
		}
		controller.pause().stop().destroy();
	}
}
