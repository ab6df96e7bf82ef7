/*
 * Shows a license dialog until the user accepts it. A boolean in the "PrivaBexPrefs" shared
 * preferences records acceptance. While it is unset, show() opens a full-screen dialog displaying
 * the bundled EULA.html in a WebView.
 */
package com.privabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

public class EULA {

	private String EULA_KAY = "eulaKey";
	private Activity mActivity;

	public EULA(Activity context) {
		mActivity = context;
	}

	public void show() {
		final SharedPreferences prefs = PrivaBexApplication.getContext()
				.getSharedPreferences("PrivaBexPrefs",
						Context.MODE_PRIVATE);
		// Defaults to false, so the dialog appears on first run.
		if (!prefs.getBoolean(EULA_KAY, false)) {
			String title = mActivity.getString(R.string.app_name);
			WebView wv = new WebView(mActivity);
			wv.loadUrl("file:///android_asset/EULA.html");
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(title)
					.setView(wv)
					.setPositiveButton(R.string.accept,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor edit = prefs
											.edit();
									edit.putBoolean(EULA_KAY, true);
									// commit() writes synchronously, so the flag is stored before
									// the dialog closes.
									edit.commit();
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.decline,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Declining stores nothing, so the dialog is shown again on
									// the next call.
									mActivity.finish();
								}
							});
			AlertDialog dialog = builder.show();
			// The size is set after show(), once the dialog window exists.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

}
