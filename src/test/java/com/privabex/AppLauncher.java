/*
 * Builds Main through Robolectric's lifecycle, gathers the activity's window and every dialog
 * still showing, and paints them in that order onto one white bitmap at their screen offsets,
 * saved as target/screenshots/main.png. It then prints each visible text and WebView URL found by
 * a depth-first walk of those windows. Last, it prints the tag of each tab by switching through
 * them.
 */
package com.privabex;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches Main as Android does (the Application first, then Main
 * through its lifecycle), prints the visible text of the screen and writes a PNG screenshot.
 * Run only by name: `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// visible() attaches the decor view so it is laid out with a size; the bitmap below takes
		// its width and height from it.
		Main activity = Robolectric.buildActivity(Main.class).setup().visible().get();
		List<View> windows = new ArrayList<View>();
		windows.add(activity.getWindow().getDecorView());
		// The shown-dialog list can keep dialogs dismissed since; only those still showing are
		// drawn and read.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing())
				windows.add(dialog.getWindow().getDecorView());
		}
		View root = windows.get(0);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View window : windows) {
			int[] at = new int[2];
			window.getLocationOnScreen(at);
			canvas.save();
			// save and restore undo each window's translation before the next is drawn, so offsets
			// never add up.
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
			canvas.restore();
		}
		File png = new File("target/screenshots/main.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== " + activity.getClass().getSimpleName() + ": visible text ===");
		for (View window : windows)
			printText(window);
		// Robolectric's TabHost draws no tab buttons: their labels, each tab in turn.
		StringBuilder tabs = new StringBuilder("[tabs:");
		for (int i = 0; i < activity.mTabsAdapter.getCount(); i++) {
			activity.mTabHost.setCurrentTab(i);
			tabs.append(' ').append(activity.mTabHost.getCurrentTabTag());
		}
		// Back to the first tab, so the activity ends as the screenshot shows it.
		activity.mTabHost.setCurrentTab(0);
		System.out.println(tabs.append(']'));
		System.out.println("=== screenshot: " + png + " ===");
	}

	/**
	 * A hidden or gone view is skipped with all its children; empty texts print nothing.
	 */
	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof WebView)
			System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printText(group.getChildAt(i));
		}
	}
}
