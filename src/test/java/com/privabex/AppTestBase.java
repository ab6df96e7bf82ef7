package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a new application and new files, but static fields live on: the
 * database helpers and the app's quiz state are set back before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetAppState() throws Exception {
		for (Class<?> helper : new Class<?>[] { PrivaBexDatabaseHelper.class, PrivaBexUserDBHelper.class }) {
			Field f = helper.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		((List<?>) get("practicelist")).clear();
		PrivaBexApplication.setCurrentIndex(0);
		PrivaBexApplication.setQuizCompleted(false);
		PrivaBexApplication.setPageNum(0);
		PrivaBexApplication.analysisStock = "";
		PrivaBexApplication.STOCKTICKER_VERSION = 1;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Idles the main looper a task at a time and lets the list lay out its rows before each, as it
	// does on any scroll or layout: it throws when its adapter's count changed unnotified.
	static void idleLayingOut(ListView list) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
			if (looper.isIdle())
				return;
			looper.runOneTask();
		}
	}

	static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// Main with the EULA accepted, on the given tab.
	static Main main(String tab) {
		prefs().edit().putBoolean("eulaKey", true).commit();
		return Robolectric.buildActivity(Main.class, new Intent().putExtra("tab", tab)).setup().get();
	}

	// A tap on the entry labelled label of the tab Main shows.
	static void tapEntry(Main main, String label) {
		idle();
		ListView list = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + main.mViewPager.getCurrentItem())
				.getView().findViewById(R.id.marketlist);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(label))
				list.performItemClick(null, i, 0);
	}

	// The screen that the entry labelled label of Main's tab opens.
	static <T extends Activity> ActivityController<T> open(Main main, String label, Class<T> screen) {
		tapEntry(main, label);
		return next(main, screen);
	}

	// The screen the activity started, built from its intent as Android would.
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	private static Object get(String name) throws Exception {
		Field f = PrivaBexApplication.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
