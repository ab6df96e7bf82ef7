/*
 * Lets the user pick six simulation settings from spinners: cash, number of questions, start and
 * end year, data points and a stock. Item listeners keep each choice's adapter position and item
 * text in fields. onCreate fills the adapters, onResume restores the saved fields (or defaults)
 * and applies the positions, and onPause writes them back, so stored positions only make sense
 * while the adapters keep the same order. Choosing either year runs compareYear, which rejects an
 * end year before the start year. The reset menu item restores defaults, saves them and reapplies
 * them by calling onResume directly.
 */
package com.privabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.privabex.adapter.StocktickerAdapter;
import com.privabex.domain.StockTicker;
import com.privabex.util.CommonUtil;

/**
 * Settings screen for simulations. Each of the six spinners keeps its adapter position and item
 * text in fields; they are saved to the "PrivaBexPrefs" preferences in onPause and restored
 * in onResume.
 */
public class SimulatorSettingActivity extends Activity {

	// The default adapter position.
	public static final int DEFAULT_POSITION = 0;
	/**
	 * Adapter positions of each spinner's current choice, applied back to the spinners by
	 * onResume; what an index means depends on the matching string-array resource or, for
	 * mPosStock, on the ticker adapter's order.
	 */
	protected int mPosPoints;
	protected int mPosCash;
	protected int mPosStock;
	protected int mPosQnums;
	protected int mPosfrom;
	protected int mPosto;
	/**
	 * Text of each current choice as read from its adapter; for the stock spinner this is the
	 * ticker symbol, so position 0 gives PrivaBexApplication.STRING_ANY.
	 */
	protected String mSelectionCash, mSelectionPoints, mSelectionStock,
			mSelectionfrom, mSelectionto, mSelectionQnums;
	/**
	 * Opened for reading in onCreate and used there to supply the ticker list for the stock
	 * spinner.
	 */
	private PrivaBexDatabaseSource datasource;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Up navigation is handled in onOptionsItemSelected, where android.R.id.home leads to
		// onBackPressed.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_simulator_setting);

		datasource = new PrivaBexDatabaseSource(this);
		datasource.openRead();

		Spinner spinner2 = (Spinner) findViewById(R.id.spinnercash);
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.cash_array,
				android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);
		spinner2.setOnItemSelectedListener(new cashOnItemSelectedListener());

		// This spinner is backed by the question-number array and its listener feeds mPosQnums and
		// mSelectionQnums.
		Spinner spinner = (Spinner) findViewById(R.id.spinnerdaynum);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.questionnum_array,
				android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new QnumOnItemSelectedListener());

		// Both year spinners use years_array, so their item texts are comparable and compareYear
		// can parse either one as a year.
		Spinner spinner3 = (Spinner) findViewById(R.id.spinnerfrom);
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
				this, R.array.years_array,
				android.R.layout.simple_spinner_dropdown_item);
		spinner3.setAdapter(adapter3);
		spinner3.setOnItemSelectedListener(new fromOnItemSelectedListener());

		Spinner spinner4 = (Spinner) findViewById(R.id.spinnerto);
		ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(
				this, R.array.years_array,
				android.R.layout.simple_spinner_dropdown_item);
		spinner4.setAdapter(adapter4);
		spinner4.setOnItemSelectedListener(new toOnItemSelectedListener());

		Spinner spinner5 = (Spinner) findViewById(R.id.spinnerpoints);
		ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(
				this, R.array.datapoints_array,
				android.R.layout.simple_spinner_dropdown_item);
		spinner5.setAdapter(adapter5);
		spinner5.setOnItemSelectedListener(new pointsOnItemSelectedListener());

		// The prompt resource is a format string with the simulations string substituted into it,
		// and the result is wrapped in an HTML body with justified text.
		String myData = String.format(getResources()
				.getString(R.string.selectstock_prompt), getResources()
				.getString(R.string.simulations));
		WebView stockprompt = (WebView) findViewById(R.id.webViewstockprompt);
		stockprompt.loadData(String.format(
				"<html><body style=\"text-align:justify\"> %s </body></html>",
				myData), "text/html", null);

		// Transparent so the layout behind the WebView shows through.
		stockprompt.setBackgroundColor(Color.TRANSPARENT);

		String myData1 = String.format(getResources().getString(
				R.string.selectyear_prompt), getResources().getString(
				R.string.simulations));
		WebView yearprompt = (WebView) findViewById(R.id.webViewyearprompt);
		yearprompt.loadData(String.format(
				"<html><body style=\"text-align:justify\"> %s </body></html>",
				myData1), "text/html", null);
		yearprompt.setBackgroundColor(Color.TRANSPARENT);

		Spinner spinner6 = (Spinner) findViewById(R.id.spinnerstock);
		StocktickerAdapter adapter6 = new StocktickerAdapter(this,
				datasource.getStockList());
		// A placeholder ticker with symbol STRING_ANY and no other data is inserted at position 0,
		// so stock position 0 means no particular stock and database tickers start at position 1.
		StockTicker s = new StockTicker();
		s.setSymbol(PrivaBexApplication.STRING_ANY);
		s.setName(null);
		s.setExchange(null);
		s.setIndustry(null);
		adapter6.insert(s, 0);
		spinner6.setAdapter(adapter6);

		spinner6.setOnItemSelectedListener(new stockOnItemSelectedListener());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The only other item is the reset entry added in onDrawMenu, so any id except home is
		// treated as a reset.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			resetdefault();
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Saves the defaults before calling onResume, because onResume re-reads the preferences and
	 * would otherwise put back the old positions. setInitialState leaves the selection texts
	 * alone, so the texts written here are still the previous choices until the listeners report
	 * the new positions.
	 */
	public void resetdefault() {
		setInitialState();

		if (!writeInstanceState(this)) {
			CommonUtil.showToast("Failed to write state!");

		}
		this.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		onDrawMenu(menu);
		return true;
	}

	/*
	 * Drawing menu
	 */
	public boolean onDrawMenu(Menu menu) {
		// Empty current menu.
		menu.clear();

		// The reset item is shown in the action bar with its text when there is room.
		menu.add(R.string.menuitem_reset).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public void onBackPressed() {
		// This screen finishes first; Main is then started with CLEAR_TOP, which reuses an
		// existing Main in the back stack and drops activities above it, and carries the extra
		// tab=simulator.
		finish();

		Intent returnIntent = new Intent(this, Main.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		returnIntent.putExtra("tab", "simulator");
		startActivity(returnIntent);

	}

	/**
	 * Only compares when neither year text equals STRING_ANY. For example, from 2010 and to 2005
	 * gives 2005 < 2010, so the end-year spinner goes back to position 0 and an alert is shown;
	 * equal years pass.
	 */
	public void compareYear() {

		// compare years
		if (!(mSelectionto.equals(PrivaBexApplication.STRING_ANY))
				&& !(mSelectionfrom.equals(PrivaBexApplication.STRING_ANY))) {
			if (Integer.parseInt(mSelectionto) < Integer
					.parseInt(mSelectionfrom)) {
				// reset to to minyear
				Spinner spinner = (Spinner) findViewById(R.id.spinnerto);

				// Changing the selection makes toOnItemSelectedListener fire again, which records
				// the new text and re-runs this check.
				spinner.setSelection(0);
				PrivaBexApplication.messageOkDialog(this, getResources()
						.getString(R.string.yearAlert));
			}

		}

	}

	/**
	 * Each listener only stores the position and item text in the activity's fields; nothing is
	 * saved until onPause or a reset.
	 */
	public class cashOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mPosCash = pos;
			mSelectionCash = parent.getItemAtPosition(pos).toString();

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class QnumOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mPosQnums = pos;
			mSelectionQnums = parent.getItemAtPosition(pos).toString();

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class pointsOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mPosPoints = pos;
			mSelectionPoints = parent.getItemAtPosition(pos).toString();

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Items here are StockTicker objects, so the symbol is stored rather than the item's toString.
	 */
	public class stockOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mPosStock = pos;
			StockTicker s = (StockTicker) parent.getItemAtPosition(pos);
			mSelectionStock = s.getSymbol();

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Both year listeners record their choice before calling compareYear, so the check sees the
	 * new value.
	 */
	public class fromOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mPosfrom = pos;
			mSelectionfrom = parent.getItemAtPosition(pos).toString();
			compareYear();

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class toOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mPosto = pos;
			mSelectionto = parent.getItemAtPosition(pos).toString();
			compareYear();

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// readInstanceState fills every field first; when no saved state exists, only the
		// positions are replaced by setInitialState, and the texts keep the "" read for missing
		// keys.
		if (!readInstanceState(this)) {
			setInitialState();

		}

		// Runs after onCreate has attached the adapters, so each stored position indexes a filled
		// adapter; the listeners then record the text for the chosen items.
		Spinner spinner = (Spinner) findViewById(R.id.spinnercash);
		spinner.setSelection(getSpinnerCashPosition());

		Spinner spinner1 = (Spinner) findViewById(R.id.spinnerfrom);
		spinner1.setSelection(getSpinnerfromPosition());

		Spinner spinner2 = (Spinner) findViewById(R.id.spinnerto);
		spinner2.setSelection(getSpinnertoPosition());

		Spinner spinner3 = (Spinner) findViewById(R.id.spinnerdaynum);
		spinner3.setSelection(getSpinnerQumsPosition());

		Spinner spinner4 = (Spinner) findViewById(R.id.spinnerpoints);
		spinner4.setSelection(getSpinnerPointsPosition());

		Spinner spinner5 = (Spinner) findViewById(R.id.spinnerstock);
		spinner5.setSelection(getSpinnerStockPosition());

	}

	@Override
	public void onPause() {
		super.onPause();

		// commit returns false when the write fails, which is reported with a toast.
		if (!writeInstanceState(this)) {
			CommonUtil.showToast("Failed to write state!");

		}
	}

	public int getSpinnerfromPosition() {
		return mPosfrom;
	}

	public int getSpinnerQumsPosition() {
		return mPosQnums;
	}

	public int getSpinnertoPosition() {
		return mPosto;
	}

	public int getSpinnerPointsPosition() {
		return mPosPoints;
	}

	public int getSpinnerStockPosition() {
		return mPosStock;
	}

	public int getSpinnerCashPosition() {
		return mPosCash;
	}

	/**
	 * Resets the spinner positions to their defaults.
	 */
	public void setInitialState() {
		mPosto = DEFAULT_POSITION;
		mPosQnums = DEFAULT_POSITION;
		mPosfrom = DEFAULT_POSITION;
		// Points start at position 1 rather than at the first item.
		mPosPoints = 1;
		mPosStock = DEFAULT_POSITION;
		mPosCash = DEFAULT_POSITION;
	}

	/**
	 * When a key is missing, positions default to 0 (points to 2) and
	 * texts to "". Only "SimQnums" is tested, because writeInstanceState always writes all keys
	 * together.
	 */
	public boolean readInstanceState(Context context) {
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(
				"PrivaBexPrefs", Context.MODE_PRIVATE);

		mPosCash = settings.getInt("SimCash", DEFAULT_POSITION);
		mSelectionCash = settings.getString("SimSelectCash",
			"");

		mPosfrom = settings.getInt("SimFrom", DEFAULT_POSITION);
		mSelectionfrom = settings.getString("SimSelectFrom",
			"");

		mPosQnums = settings.getInt("SimQnums", DEFAULT_POSITION);
		mSelectionQnums = settings.getString("SimSelectQnums",
			"");

		mPosto = settings.getInt("SimTo", DEFAULT_POSITION);
		mSelectionto = settings.getString("SimSelectTo",
			"");

		mPosPoints = settings.getInt("SimPoints", 2);
		mSelectionPoints = settings.getString("SimSelectPoints",
			"");

		mPosStock = settings.getInt("SimStock", DEFAULT_POSITION);
		mSelectionStock = settings.getString("SimSelectStock",
			"");

		return settings.contains("SimQnums");

	}

	/**
	 * Writes every position and text through one editor and commits synchronously, returning
	 * commit's result so callers can report a failed write; the keys match those read in
	 * readInstanceState.
	 */
	public boolean writeInstanceState(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"PrivaBexPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("SimCash", mPosCash);
		editor.putString("SimSelectCash", mSelectionCash);

		editor.putInt("SimTo", mPosto);
		editor.putString("SimSelectTo", mSelectionto);

		editor.putInt("SimQnums", mPosQnums);
		editor.putString("SimSelectQnums", mSelectionQnums);

		editor.putInt("SimFrom", mPosfrom);
		editor.putString("SimSelectFrom", mSelectionfrom);

		editor.putInt("SimPoints", mPosPoints);
		editor.putString("SimSelectPoints", mSelectionPoints);

		editor.putInt("SimStock", mPosStock);
		editor.putString("SimSelectStock", mSelectionStock);

		// Commit the edits!
		return editor.commit();

	}

}
