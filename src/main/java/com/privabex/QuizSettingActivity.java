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
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.privabex.adapter.StocktickerAdapter;
import com.privabex.domain.StockTicker;
import com.privabex.util.CommonUtil;

/**
 * Lets the user choose quiz settings (question count, year range, data points, stock and answer
 * format). Positions and selected strings are kept in the "PrivaBexPrefs" preferences across
 * pauses.
 */
public class QuizSettingActivity extends Activity {

	private PrivaBexDatabaseSource datasource;
	public static final int DEFAULT_POSITION = 0;
	/**
	 * Spinner positions that are restored in onResume; each has a matching mSelection string taken
	 * from the adapter item.
	 */
	protected int mPosQnums, mPosfrom,mPosto,mPosPoints, mPosStock;
	protected String mSelectionQnums, mSelectionfrom,mSelectionto,mSelectionPoints,mSelectionStock;
	private RadioGroup radioGroup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_quiz_setting);
		
		datasource = new PrivaBexDatabaseSource(this);
		datasource.openRead();

		//radio group
		radioGroup = (RadioGroup) findViewById(R.id.answerformat);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{ 
			@Override 
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{   
				// find which radio button is selected
				if(checkedId == R.id.radioSimple) {
					// Choose simple answer type
					PrivaBexApplication.setIsStandard(false);
				} else if(checkedId == R.id.radioStandard) {
					// Choose standard answer type
					PrivaBexApplication.setIsStandard(true);
				}
			}
				});
		
		//--- Question number setting ---
		Spinner spinner = (Spinner) findViewById(R.id.spinnerquestionnum);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.questionnum_array, android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// Set the callback
		spinner.setOnItemSelectedListener(new QnumOnItemSelectedListener());

		//--- From Year number setting ---
		spinner = (Spinner) findViewById(R.id.spinnerfrom);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this,	R.array.years_array, android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// Set the callback
		spinner.setOnItemSelectedListener(new fromOnItemSelectedListener());

		// --- To Year number setting ---
		spinner = (Spinner) findViewById(R.id.spinnerto);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this,	R.array.years_array, android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// Set the callback
		spinner.setOnItemSelectedListener(new toOnItemSelectedListener());
		
		//--- Data points setting ---
		spinner = (Spinner) findViewById(R.id.spinnerpoints);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this, R.array.datapoints_array, android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// Set the callback
		spinner.setOnItemSelectedListener(new pointsOnItemSelectedListener());
		
		String strPrompt= String.format(getResources().getString(R.string.selectstock_prompt), getResources().getString(R.string.questions));
		WebView wv = (WebView) findViewById(R.id.webViewstockprompt);
		// A WebView is used so the prompt text can be justified through inline CSS.
		wv.loadData(String.format("<html><body style=\"text-align:justify\"> %s </body></html>", strPrompt), "text/html",  null);
		// Fully transparent, so the layout background shows through the WebView.
		wv.setBackgroundColor(Color.TRANSPARENT);

		strPrompt= String.format(getResources().getString(R.string.selectyear_prompt), getResources().getString(R.string.questions));
		wv = (WebView) findViewById(R.id.webViewyearprompt);
		wv.loadData(String.format("<html><body style=\"text-align:justify\"> %s </body></html>", strPrompt), "text/html",  null);
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		//--- Stock setting ---
		spinner = (Spinner) findViewById(R.id.spinnerstock);
		// "ANY" is inserted at index 0, so stock position 0 (DEFAULT_POSITION) always means all
		// stocks, and later list positions are shifted by one.
		StocktickerAdapter myAdapter = new StocktickerAdapter(this, datasource.getStockList());
		
		//add "ANY"
		StockTicker any = new StockTicker();
		// The stock listener stores getSymbol(), so choosing this row saves STRING_ANY as the
		// stock selection.
		any.setSymbol(PrivaBexApplication.STRING_ANY);
		any.setName(null);
		any.setExchange(null);
		any.setIndustry(null);
		myAdapter.insert(any, 0);
		
		// Apply the adapter to the spinner
		spinner.setAdapter(myAdapter);
		// Set the callback
		spinner.setOnItemSelectedListener(new stockOnItemSelectedListener());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		if (item.getItemId() != android.R.id.home) {
			resetdefault();
			return super.onOptionsItemSelected(item);
		}
		onBackPressed();
		return true;
	}

	
	/**
	 * Write must come before onResume, which re-reads the preferences and would otherwise restore
	 * the old positions over the defaults.
	 */
	public void resetdefault() {
		
		setInitialState();
		// Update prefences
		if (writeInstanceState(this) == false) CommonUtil.showToast("Failed to write state!");
		// Update UI
		this.onResume();
		
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clear and populate menu items
		return onDrawMenu (menu);
	}
	
	public boolean onDrawMenu (Menu menu) {
		menu.clear();
		
		MenuItem menuItem = menu.add(R.string.menuitem_reset);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	
	
	@Override
	public void onBackPressed() {
		// Order to go back to Quiz tab in Main
		finish();
		// CLEAR_TOP brings back an existing Main instead of stacking a new one, and the "tab"
		// extra selects the quiz tab.
		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra( "tab", "quiz" ); 
		this.startActivity(intent);
	}

	public class QnumOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mPosQnums = pos;
			mSelectionQnums = parent.getItemAtPosition(pos).toString();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class fromOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mPosfrom = pos;
			mSelectionfrom = parent.getItemAtPosition(pos).toString();
			compareYear();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class toOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mPosto = pos;
			mSelectionto = parent.getItemAtPosition(pos).toString();
			compareYear();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class pointsOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mPosPoints = pos;
			mSelectionPoints = parent.getItemAtPosition(pos).toString();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class stockOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mPosStock = pos;
			StockTicker sticker = (StockTicker) parent.getItemAtPosition(pos);
    		mSelectionStock = sticker.getSymbol();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public void compareYear() {
		   
		// Year range is compared only when neither end is STRING_ANY. Both strings must then parse
		// as integers.
		if (	(	mSelectionto.equals(PrivaBexApplication.STRING_ANY)
				|| 	mSelectionfrom.equals(PrivaBexApplication.STRING_ANY))
				==false
				){
			   
			   if (Integer.parseInt(mSelectionto) < Integer.parseInt(mSelectionfrom)) {
				   // A "to" year earlier than "from" is pushed back to item 0. That selection
				   // fires toOnItemSelectedListener, which calls compareYear again with the new
				   // value.
				   Spinner spinner = (Spinner) findViewById(R.id.spinnerto);
				   spinner.setSelection(0);
   				   PrivaBexApplication.messageOkDialog
					   (this, getResources().getString(R.string.yearAlert));
			   }
		}   
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Read user prefences
		if (readInstanceState(this) == false) setInitialState();

		// Update spinner settings
		Spinner spinner = (Spinner) findViewById(R.id.spinnerfrom);
		spinner.setSelection(getSpinnerfromPosition());

		spinner = (Spinner) findViewById(R.id.spinnerto);
		spinner.setSelection(getSpinnertoPosition());

		spinner = (Spinner) findViewById(R.id.spinnerquestionnum);
		spinner.setSelection(getSpinnerQumsPosition());

		spinner = (Spinner) findViewById(R.id.spinnerpoints);
		spinner.setSelection(getSpinnerPointsPosition());

		spinner = (Spinner) findViewById(R.id.spinnerstock);
		spinner.setSelection(getSpinnerStockPosition());

		// check() fires onCheckedChanged, which sets the same flag again, keeping the radio
		// buttons and the application flag in step.
		if (PrivaBexApplication.isStandard()) {
			radioGroup.check(R.id.radioStandard);
		} else {
			radioGroup.check(R.id.radioSimple);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves user prefences for current activity
		if (writeInstanceState(this) == false) CommonUtil.showToast("Failed to write state!");
	}

	/**
	 * Restores spinner positions only. The mSelection strings keep whatever readInstanceState
	 * loaded until the spinner listeners overwrite them. Checking radioSimple fires the radio
	 * listener, which sets the standard flag to false.
	 */
	public void setInitialState() {

		mPosto			=	DEFAULT_POSITION;
		mPosQnums			= 	DEFAULT_POSITION;
		mPosfrom			= 	DEFAULT_POSITION;
		mPosPoints		= 	DEFAULT_POSITION+1;
		mPosStock		= 	DEFAULT_POSITION;	// all stocks

		radioGroup.check(R.id.radioSimple);
		
		return;
	}
	
	public boolean readInstanceState(Context context) {

		SharedPreferences settings = context.getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
		mPosfrom = settings.getInt("PositionFrom", DEFAULT_POSITION);
		mSelectionfrom = settings.getString("SelectionFrom", "");
		mPosQnums = settings.getInt("PositionQnums", DEFAULT_POSITION);
		mSelectionQnums = settings.getString("SelectionQnums", "");

		mPosto = settings.getInt("PositionTo", DEFAULT_POSITION);
		mSelectionto = settings.getString("SelectionTo", "");
		mPosPoints = settings.getInt("PositionPoints", DEFAULT_POSITION+2);
		mSelectionPoints = settings.getString("SelectionPoints", "");

		mPosStock = settings.getInt("PositionStock", DEFAULT_POSITION);
		mSelectionStock = settings.getString("SelectionStock", "");

		// Get the question format setting
		PrivaBexApplication.setIsStandard(settings.getBoolean("IsStandard", false));

		// True only when a reset or pause has saved before. On first run onResume falls back to
		// setInitialState, so the +2 points default below applies only when PositionQnums exists
		// but PositionPoints does not.
		return settings.contains("PositionQnums");
	}

	public boolean writeInstanceState(Context context) {
		SharedPreferences state = context.getSharedPreferences("PrivaBexPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = state.edit();

		editor.putInt("PositionTo", mPosto);
		editor.putString ("SelectionTo", mSelectionto);
		editor.putInt("PositionQnums", mPosQnums);
		editor.putString ("SelectionQnums", mSelectionQnums);
		editor.putInt("PositionFrom", mPosfrom);
		editor.putString ("SelectionFrom", mSelectionfrom);
		editor.putInt("PositionPoints", mPosPoints);
		editor.putString ("SelectionPoints", mSelectionPoints);
		editor.putInt("PositionStock", mPosStock);
		editor.putString ("SelectionStock", mSelectionStock);
		
		editor.putBoolean("IsStandard", PrivaBexApplication.isStandard() );

		return editor.commit();
	}

	// Getters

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

}
