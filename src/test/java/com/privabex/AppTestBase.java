package com.privabex;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		idle();
	}

	private static Object get(String name) throws Exception {
		Field f = PrivaBexApplication.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
