/*
 * Steps through a series of practice trade questions held by PrivaBexApplication. For each one the
 * user picks an action from a spinner and a share count, sees the resulting cash and holding value
 * as a preview, and saves the choice into that question's Practice entry. The Next and Previous
 * buttons and onResume call setWebUrltitle, which refreshes the buttons and fields for the current
 * index and reloads a local HTML page. When that page finishes loading it shows the price and
 * calls back into resize through the "MyApp" JavaScript bridge. curCash is the running cash shared
 * by the preview listeners and saveUserAnswer, and after onCreate only saveUserAnswer changes it.
 */
package com.privabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.privabex.domain.Practice;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class SimulatorActivity extends Activity {

	private WebView webView;
	/**
	 * Holds the text of the spinner item last selected; it is set by actOnItemSelectedListener and
	 * compared against the buy, sell and hold strings.
	 */
	protected String selectAction;
	private TextView txtcurvalue, txtcash, editValue, textViewPrice;
	private Spinner spinneract;
	private EditText editShare;
	private Button buttonNext;
	private Button buttonPrevious;
	/**
	 * Running cash after every saved trade; the preview listeners only read it, and saveUserAnswer
	 * updates it when a buy or sell is saved.
	 */
	private double curCash;
	/**
	 * Local copy of the application's current question index; it stays 0 through onCreate and is
	 * refreshed from PrivaBexApplication in setWebUrltitle and the button listeners.
	 */
	private int currectIndex;
    private ArrayAdapter<CharSequence> mAdapteract;
	/**
	 * Format string that takes the 1-based question number and the total count, used for the
	 * activity title.
	 */
	private String strNumFormat;
	private PrivaBexDatabaseSource datasource;
    /**
     * Null until onCreateOptionsMenu runs, so onResume checks it before retitling the submit item.
     */
    private Menu mOptionsMenu;
    private TextView stockvalue;
	
	  @SuppressWarnings("deprecation")
@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(false);
	    
	    setContentView(R.layout.activity_simulator);
	    
	    datasource = new PrivaBexDatabaseSource(this);
	    // The database must be opened for reading before the stock list size and the later share
	    // and symbol lookups are queried.
	    datasource.openRead();
	    
	    int numStock = datasource.getStockListSize();
        // With no stocks the alert is shown but setup carries on; the dialog's OK button leaves
        // for UpdateDataActivity and finishes this screen.
        if (numStock == 0){
            nodataAlertDialog();
        } 
    
	    strNumFormat = getResources().getString(R.string.numday);
        
	    buttonNext = (Button) findViewById(R.id.next);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            
      @Override
      public void onClick(View v) {
          // The index moves forward only when saveUserAnswer returns true, which fails only for a
          // buy beyond curCash or a sell beyond held shares; for example a saved answer at index 2
          // moves to 3. The upper bound is kept by setWebUrltitle disabling this button on the
          // last question.
          if (saveUserAnswer()){
              currectIndex = PrivaBexApplication.getCurrentIndex() + 1;
              PrivaBexApplication.setCurrentIndex(currectIndex);
              setWebUrltitle();
          }
            
      }
        });
       
        
        buttonPrevious = (Button) findViewById(R.id.previous);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            
      @Override
      public void onClick(View v) {
                // Going back does not save the current input; setWebUrltitle then clears the share
                // fields for an unsaved question.
                currectIndex = PrivaBexApplication.getCurrentIndex() - 1;
                PrivaBexApplication.setCurrentIndex(currectIndex);
                setWebUrltitle();
            
      }
        });
       
        
        editShare = (EditText) findViewById(R.id.editShare);
        editValue = (TextView) findViewById(R.id.editValue);
        textViewPrice = (TextView) findViewById(R.id.textViewPrice);
        txtcash = (TextView) findViewById(R.id.txtcash);
        txtcurvalue = (TextView) findViewById(R.id.txtcurvalue);
        stockvalue =  (TextView) findViewById(R.id.stockvalue);
 
        
        spinneract = (Spinner) findViewById(R.id.spinneraction);
        // The entries come from R.array.action_array; their text is matched against R.string.buy,
        // sell and hold, and the adapter's getPosition restores a saved action.
        mAdapteract = ArrayAdapter.createFromResource(this, R.array.action_array, android.R.layout.simple_spinner_dropdown_item);
        spinneract.setAdapter(mAdapteract);
        spinneract.setOnItemSelectedListener(new actOnItemSelectedListener());

      try{
        // currectIndex has not been assigned yet in onCreate, so it is 0 and starting cash is
        // always read here; a recreated screen then takes the cash left by the last saved trade.
        // A value that does not parse throws into the catch below, which skips all remaining
        // setup, including the WebView and share listeners.
        if (currectIndex == 0){
            curCash = Double.parseDouble(PrivaBexApplication.getCashamount());
            // Walks the questions in index order, so the highest-index saved entry wins; for
            // example starting cash 1000, question 0 saved with 800 and question 3 saved with 650
            // gives curCash 650.
            for (int i = 0; i < PrivaBexApplication.getNumQuestions(); i++) {
                Practice saved = PrivaBexApplication.getPracticeByIndex(i);
                if (saved != null && saved.isSaved()) curCash = saved.getCurrentcash();
            }
            txtcash.setText(datasource.roundString(curCash));
        }
       
     
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
             // Runs after each load of index.html from setWebUrltitle, so the price and symbol
             // shown always belong to the current index at that moment.
             public void onPageFinished(WebView view, String url) {
                // The page is asked for its content height in CSS pixels, taking the smaller of
                // the two measurements, and passes it to resize through the MyApp bridge.
                webView.loadUrl("javascript:MyApp.resize(Math.min(document.body.scrollHeight, document.documentElement.scrollHeight))");
                 super.onPageFinished(view, url);
                 Practice curEntry = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
                 if (curEntry!=null){
                     textViewPrice.setText(datasource.roundString(curEntry.getLastcloseprice()));
                   //show the stock symbol once the quiz is completed
                   if (PrivaBexApplication.isQuizCompleted()) {
                       stockvalue.setText(
                               datasource.getStocksymbol(curEntry.getStocktickerid()));
                   }
                 }
             }
        });
        
        webView.setWebChromeClient(new WebChromeClient());

        // Get the web view settings instance
        WebSettings settings = webView.getSettings();

        // Enable java script in web view
        settings.setJavaScriptEnabled(true);

        // Enable DOM storage
        settings.setDomStorageEnabled(true);

        // Two bridges are exposed: "android" maps to a WebAppInterface, and "MyApp" maps to this
        // activity, where resize is the only method annotated with @JavascriptInterface.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        webView.addJavascriptInterface(this, "MyApp");
         
         
        // Pressing the keyboard action key recomputes the full preview; returning false lets the
        // default editor-action handling still run.
        editShare.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {

                        // preview cash and holding value for the entered share count
                        Practice curEntry = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
                        if (curEntry!=null){
                            int curShares = datasource.getshares(PrivaBexApplication.getCurrentIndex());
                            Double curPrice = roundDouble(curEntry.getLastcloseprice());
                   // Between one and seven characters keeps Integer.parseInt within int range,
                   // since seven digits reach at most 9,999,999.
                   if ((editShare.getText().length() > 0) && (editShare.getText().length() < 8)){

                       int  curAmount = Integer.parseInt(editShare.getText().toString());
                       // The price is rounded first; for example 50 shares at 12.3456, which
                       // rounds to 12.35, gives a total of 617.5.
                       Double totalValue = curAmount * curPrice;
                              editValue.setText(datasource.roundString(totalValue));
                            
                                // Buying only previews the result and leaves curCash untouched;
                                // with curCash 1000, 10 shares already held and 50 bought at
                                // 12.35, the cash shows 382.50 and the holding shows 60 × 12.35 =
                                // 741.00.
                                if (selectAction.equals(getString(R.string.buy))){
                                    //input the amount to buy
                                     //check the curCash
                                     if (curCash >= totalValue){
                                         txtcash.setText(datasource.roundString(curCash - totalValue));
                                         txtcurvalue.setText(datasource.roundString(
                                                 (curAmount + curShares) * curPrice));
                                     } else {
                                         editShare.setText("");
                                         editValue.setText("");
                                         messageAlertDialog("You don't have enough cash to buy this amount of shares. Please change your input.");
                                         txtcash.setText(datasource.roundString(curCash));
                                     }
                            } else if (selectAction.equals(getString(R.string.sell))) {
                                //SELL action
                                    if (curShares >= curAmount){
                                        txtcash.setText(datasource.roundString(curCash + totalValue));
                                                txtcurvalue.setText(datasource.roundString(
                                                        (curShares - curAmount) * curPrice));
                                      } else {
                                            editShare.setText("");
                                            editValue.setText("");
                                            messageAlertDialog("You only have " + curShares 
                                                    + " shares available for sell. Please change your input.");
                                        txtcash.setText(datasource.roundString(curCash));
                                      }
                            } 
                   } else {
                       // default value
                      editShare.setText("");
                      editValue.setText("");
                      txtcash.setText(datasource.roundString(curCash));
                      txtcurvalue.setText(datasource.roundString(curShares * curPrice));
                   }
                        }
                       return false;
                    }
            
        });
        //Add text change listener
        editShare.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                        // Typing only refreshes the trade value; the cash and holding previews
                        // wait for the editor action or the save.
                        if ((editShare.getText().length() > 0) && (editShare.getText().length() < 8)){
                            int  curAmount = Integer.parseInt(editShare.getText().toString());
                            Practice curEntry = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
                            if (curEntry!=null){
                                editValue.setText(datasource.roundString(curAmount * roundDouble(curEntry.getLastcloseprice())));
                              
                            }
                   }
                }
        });
       
      } catch (Exception e) {
      // do nothing
     }
}
	 /**
	  * WebView calls bridge methods on its own background thread, so the layout change is posted
	  * to the UI thread. The CSS height is multiplied by the screen density, so 600 at density 2.0
	  * becomes 1200 pixels, and the width is set to the full display width.
	  */
	 @JavascriptInterface
     public void resize(final float height) {
             runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density)));
                }
            });
     }
	  
	@Override
	    protected void onDestroy() {
	        // The view is detached from its parent before destroy, and the field is set to null so
	        // later null checks in onResume and setWebUrltitle skip it.
	        if (webView != null) {
	            webView.removeJavascriptInterface("android");
	            ViewGroup vg = (ViewGroup) webView.getParent();
	            if (vg!=null) vg.removeView(webView);
	            webView.removeAllViews();
	            webView.destroy();
	            webView = null;
	        }
	        super.onDestroy();
	    }

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.quiz_menu, menu);
	        // The menu is kept so onResume can retitle the submit item after returning from the
	        // profit and loss screen.
	        this.mOptionsMenu = menu;
	        onDrawMenu();
			return true;
		}
        @Override
    	public void onResume() {
    		super.onResume();
    		// Registering on resume and unregistering on pause means NoEnoughDataEvent reaches
    		// showNodataAlertDialog only while this screen is in the foreground.
    		BusProvider.getInstance().register(this);
            // webView is null if onCreate setup threw before assigning it, and in that case the
            // refresh is skipped.
            if (webView != null){
            setWebUrltitle();
            }
    		
            if (mOptionsMenu != null) {
                onDrawMenu();
            }
    	}
	  
        @Override
    	public void onPause() {
    		super.onPause();
    		
            BusProvider.getInstance().unregister(this);
    		
    	}
	     /**
	      * Requires mOptionsMenu to be set; the submit item reads "back to profit and loss" once
	      * the quiz is completed and "complete" before that.
	      */
	     public boolean onDrawMenu(){
	        MenuItem item = mOptionsMenu.findItem(R.id.quizsubmit);
	        if (PrivaBexApplication.isQuizCompleted()){
	            item.setTitle(getString(R.string.backtopnl)); 
	        } else {
	            item.setTitle(getString(R.string.complete)); 
	        }
	        return true;
	    }
	     
		    
		    /**
		     * Captures only the WebView as a bitmap and writes it as a JPEG at quality 100 into a
		     * folder under external storage, named from the current Date, then opens it. Any
		     * error, including running out of memory, is caught and printed, so a failed share has
		     * no visible effect.
		     */
		    private void takeScreenshot() {
		        Date now = new Date();
		        try {
		        	PrivaBexApplication.checkdirectory("DataMelon");
		            // image path on external storage, named after the current date
		            String mPath = Environment.getExternalStorageDirectory().toString() + "/DataMelon/" + now + ".jpg";
		            
		            // create bitmap screen capture
		            Bitmap bitmap = PrivaBexApplication.screenShot(webView);

		            File imageFile = new File(mPath);
		            // The try-with-resources closes the stream before openScreenshot hands the
		            // file to a viewer.
		            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
		                int quality = 100;
		                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
		                outputStream.flush();
		            }
		            openScreenshot(imageFile);
		        } catch (Throwable e) {
		            // Several error may come out with file handling or OOM
		            e.printStackTrace();
		        }
		    }
		    
		    
		    private void openScreenshot(File imageFile) {
		        Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);
		        // The authority must match a FileProvider declared for the app whose paths cover
		        // this folder; otherwise getUriForFile throws IllegalArgumentException, which the
		        // Throwable catch in takeScreenshot absorbs.
		        Uri uri = FileProvider.getUriForFile(SimulatorActivity.this, "com.privabex.provider", imageFile);
		        // The read grant lets the receiving viewer open the content URI without storage
		        // permission of its own.
		        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        intent.setDataAndType(uri, "image/*");
		        startActivity(intent);
		    }
		    
	   
          @Override
	      public boolean onOptionsItemSelected(MenuItem item) {
	             switch (item.getItemId()) {
	             // The current answer is saved first, and a failed save stops the flow. An already
	             // completed quiz goes straight to profit and loss; otherwise the confirmation
	             // dialog decides.
	             case R.id.quizsubmit:
	                //update the current status
	                  if (saveUserAnswer()){
	    	            if (PrivaBexApplication.isQuizCompleted()){
	    	                //game is completed, go to the profit and loss page
	    	            	Intent intent = new Intent(this, ProfitlossActivity.class);
	    	                startActivity(intent);
	    	            } else {
	    	                //ask for confirmation before submitting
	    	                showsubmitAlertDialog();
	    	            }
	                  }
	                return true;
	            case R.id.menuShare:
	                //share the screen
	            	if (PrivaBexApplication.checkpermission()){
	            		takeScreenshot();
	            	} else {
	            		PrivaBexApplication.messageOkDialog(this,getResources().getString(R.string.enablestorage));
	            	}
	                return true;

	            default:
	                return super.onOptionsItemSelected(item);
	            }
	      }
	        
	       //dialog box for game complete
		     private void showsubmitAlertDialog() {
			        
	            	// Confirmation before completing: OK marks the quiz completed and opens profit
	            	// and loss, and Cancel only closes the dialog.
	            	AlertDialog.Builder   alertDialogBuilder = new AlertDialog.Builder(this);
	    			// set dialog message
	    			alertDialogBuilder
	    				.setMessage(R.string.dialog_gamesubmit)
	    				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog,int id) {
	    				    // The flag is set before leaving, so on return the menu title switches
	    				    // and onPageFinished starts showing the stock symbol.
	    				    PrivaBexApplication.setQuizCompleted(true);
				            Intent intent = new Intent(SimulatorActivity.this, ProfitlossActivity.class);
				            startActivity(intent);
	    					}
	    				  })
	    				 .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		    				  public void onClick(DialogInterface dialog,int id) {
		    				    // if user select no, just close the dialog box
		    				  }
		    				});
	    			// create alert dialog
	    			AlertDialog alertDialog = alertDialogBuilder.create();
	    			// show it
	    			alertDialog.show();
			    }
		     
	              
        	 //nodata for stocks
		     public void nodataAlertDialog() {
		         // The only button sends the user to UpdateDataActivity and finishes this
		         // activity, so Back does not return to a simulator with no stocks.
		         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		         alertDialogBuilder.setMessage(getResources().getString(R.string.portfolionodataalert))
		             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                     Intent intent = new Intent(SimulatorActivity.this, UpdateDataActivity.class);
		                     startActivity(intent);
		                     SimulatorActivity.this.finish();
		                 }
		             });

		         alertDialogBuilder.create().show();
		     }
		     
		     /**
		      * Routes all validation messages through the shared PrivaBexApplication OK dialog.
		      */
		     private void messageAlertDialog (String messager){
		    	 PrivaBexApplication.messageOkDialog(this,messager);
		     }
	          

	        /**
	         * Records the chosen action. For a saved entry it only disables the share field.
	         * Choosing hold clears the input, restores the unchanged cash and shows the holding
	         * value, or a blank when no shares are held; choosing buy or sell enables the share
	         * field.
	         */
	        public class actOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	              public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	                  selectAction = parent.getItemAtPosition(pos).toString();
	                  Practice curEntry = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
                      
                         if (curEntry!=null && curEntry.isSaved()){
                             //disable editShare
                             editShare.setEnabled(false);

                         } else {
	                         //if it is hold or nodata, share an value should be empty
                             
                           if (selectAction.equals(getResources().getString(R.string.hold))) {
                              editShare.setText("");
                              editValue.setText("");
                              editShare.setEnabled(false);
                              //disable editShare
                              txtcash.setText(datasource.roundString(curCash)); 
                                  if (curEntry!=null ){
                                      // preShare is the count datasource.getshares reports for
                                      // this index; for example 20 shares at 4.56789, which rounds
                                      // to 4.5679, show about 91.358.
                                      int preShare = datasource.getshares(PrivaBexApplication.getCurrentIndex());
                                      if (preShare > 0){
                                          txtcurvalue.setText(datasource.roundString(preShare * roundDouble(curEntry.getLastcloseprice())));
                                      } else {
                                          txtcurvalue.setText("");
                                      }
                                   }
                             } else {
                             editShare.setEnabled(true);
                             //enable editShare
                           }
                         }
	              }
	            public void onNothingSelected(AdapterView<?> parent) {
	              // Do nothing.
	            }
	        }
	        
	    	  /**
	    	   * Otto calls this for each NoEnoughDataEvent posted while this screen is registered;
	    	   * the event's stockticker is formatted into the message, and OK opens
	    	   * SimulatorSettingActivity and finishes this one.
	    	   */
	    	  @Subscribe
	    	  public void showNodataAlertDialog(NoEnoughDataEvent event) {

	    	      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    	      alertDialogBuilder.setMessage(String.format(
	    	          getResources().getString(R.string.nodataalert), event.stockticker))
	    	          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    	              public void onClick(DialogInterface dialog, int id) {
	    	                  Intent intent = new Intent(SimulatorActivity.this, SimulatorSettingActivity.class);
	    	                  startActivity(intent);
	    	                  SimulatorActivity.this.finish();
	    	              }
	    	          });
	    	      alertDialogBuilder.create().show();

	    	  }
	          
 	          /**
 	           * The UI updates run through runOnUiThread, which executes immediately when already
 	           * on the UI thread; the page reload that follows triggers onPageFinished to fill in
 	           * the price.
 	           */
 	          public void setWebUrltitle() {
	                  runOnUiThread(new Runnable() {
	                      public void run() {
	                      currectIndex = PrivaBexApplication.getCurrentIndex();
	                      //check it is position of first or last
	                      if (currectIndex < 1){
	                          buttonPrevious.setEnabled(false);
	                      } else {
	                          buttonPrevious.setEnabled(true);
	                      }
	                      if (currectIndex >= PrivaBexApplication.getNumQuestions()-1){
	                          buttonNext.setEnabled(false);
	                      } else {
	                          buttonNext.setEnabled(true);
	                      }
	                       
	                      //check it is save in current index
	                      Practice curEntry = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
	                      if (curEntry!=null){
	                          Double curPrice = roundDouble(curEntry.getLastcloseprice());

	                          // A saved entry is shown read-only, with the spinner locked on the
	                          // saved action and the cash as stored after that trade.
	                          if (curEntry.isSaved()){
	                              //show the saved values
	                             //disable spinner of action
	                             editShare.setEnabled(false);
	                             txtcash.setText(datasource.roundString(curEntry.getCurrentcash()));
	                             int spinnerPosition = mAdapteract.getPosition(curEntry.getAction());
	                             spinneract.setSelection(spinnerPosition);
	                             spinneract.setEnabled(false);
	                             if (curEntry.getAction().equals(getString(R.string.hold))){
	                              editShare.setText("");
	                              editValue.setText("");
	                              } else {
	                                    editShare.setText(Integer.toString(curEntry.getShares()));
	                                    editValue.setText(datasource.roundString(curEntry.getShares() * curPrice));
	                              }
	                         } else {
	                             //enable spinner of action
	                             spinneract.setEnabled(true);
	                             //enable editShare unless the action is hold
	                             if (spinneract.getSelectedItem().equals(getString(R.string.hold))){
	                              editShare.setEnabled(false);
	                             } else {
	                              editShare.setEnabled(true);
	                             }
	                             //reset option to blank
	                             editShare.setText("");
	                             editValue.setText("");
	                             // An unsaved question shows the running curCash, since no trade
	                             // has been applied to it yet.
	                             txtcash.setText(Double.toString(curCash));
	                         }
	                         // The holding value uses the share count datasource.getshares reports
	                         // for this index, for both saved and unsaved entries.
	                         txtcurvalue.setText(datasource.roundString(
	                                 datasource.getshares(PrivaBexApplication.getCurrentIndex()) * curPrice));
	                     } else {
	                         //enable spinner of action
	                         spinneract.setEnabled(true);
	                         //enable editShare unless the action is hold
	                         if (spinneract.getSelectedItem().equals(getString(R.string.hold))){
	                              editShare.setEnabled(false);
	                         } else {
	                              editShare.setEnabled(true);
	                         }
	                     }
	                     
	                      // The title is 1-based, so index 2 of 10 questions passes 3 and 10 to
	                      // the format.
	                      String title = String.format(strNumFormat, currectIndex + 1, PrivaBexApplication.getNumQuestions());
	                  setTitle(title);
	      
	                      }
	                  });
	                 if (webView != null){
	                  webView.loadUrl("file:///android_asset/index.html");
	                 } 
	          }
	      
	             //save user input answer & check the cash amount
	              public boolean saveUserAnswer(){
	                  // Returns false only for a buy beyond curCash or a sell beyond held shares.
	                  // A null or already saved entry passes through with true and leaves curCash
	                  // unchanged, and any exception inside is caught so the method still returns
	                  // true.
	                  try {
	                      
	                      Practice curEntry = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
	                      //if no save , to proceed and save user input
	                      if (curEntry!=null && !curEntry.isSaved()){
	                                          // These defaults save a hold, or a buy or sell with
	                                          // blank input, as no trade: the cash is unchanged
	                                          // and the share count is 0.
	                                          curEntry.setCurrentcash(curCash);
	                                          curEntry.setShares(0);
	                                          if ((editShare.getText().length() > 0) && (editShare.getText().length() < 8)){
	                                               int  curAmount = Integer.parseInt(editShare.getText().toString());
	                                               Double totalValue = curAmount * roundDouble(curEntry.getLastcloseprice());
	                                               if (selectAction.equals(getString(R.string.buy))){
	                                           //input the amount to buy
	                                            //check the curCash
	                                              if (curCash >= totalValue){
	                                                  // With curCash 1000 and a total of 617.5, the stored
	                                                  // cash becomes 382.5; rounding keeps repeated
	                                                  // subtractions at 2 or 4 decimals.
	                                                  curCash = roundDouble(curCash - totalValue);
	                                                  curEntry.setCurrentcash(curCash);
	                                                  curEntry.setShares(curAmount);
	                                              } else {
	                                                  messageAlertDialog("You don't have enough cash to buy this amount of shares. Please change your input.");
	                                                  return false;
	                                              }
	                                          } else if (selectAction.equals(getString(R.string.sell))) {
	                                           //SELL action
	                                             if (datasource.getshares(PrivaBexApplication.getCurrentIndex())
	                                                     >= curAmount){
	                                                      curCash = roundDouble(curCash + totalValue);
	                                                      curEntry.setCurrentcash(curCash);
	                                                      // Sells also store the positive amount; the saved
	                                                      // action tells buys and sells apart.
	                                                      curEntry.setShares(curAmount);
	                                             } else {
	                                                 messageAlertDialog("You only have "  + datasource.getshares(PrivaBexApplication.getCurrentIndex()) 
	                                                         + " shares available for sell. Please change your input.");
	                                                 return false;
	                                             }
	                                      }
	                                 }
	                                          // Marking the entry saved locks it, so later saves
	                                          // skip it and setWebUrltitle shows it read-only.
	                                          curEntry.setAction(selectAction);
	                                          //update save status
	                                          curEntry.setSaved(true);
	                      }
	                  } catch (Exception e) {
	                          // do nothing
	                  }
	                  return true;
	              }
	             
	    	      @Override
				public void onBackPressed() {
	    	          // The positive button is "no" with no listener, so it just dismisses the
	    	          // dialog. The negative "yes" finishes this screen through
	    	          // super.onBackPressed, then brings Main forward with CLEAR_TOP and the
	    	          // "simulator" tab extra.
	    	          new AlertDialog.Builder(this)
	    	                  .setMessage(R.string.startnewgamequestion)
	    	                  .setPositiveButton(android.R.string.no, null)
	    	                  .setNegativeButton(android.R.string.yes,
                             new DialogInterface.OnClickListener() {

		    	                   public void onClick(DialogInterface dialog, int whichButton) {
				                        SimulatorActivity.super.onBackPressed();  
		    	                       Intent intent = new Intent(SimulatorActivity.this, Main.class);
		    	                       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	                       intent.putExtra("tab", "simulator");
		    	                       startActivity(intent);
			                       }
	    	                  }).create().show();
	              }
	    	      
	    	      //round to 4 decimals below 10, otherwise to 2
	    	      public  Double roundDouble(double roundVal){
	            	    // For example 3.141592 becomes 3.1416 and 123.456 becomes 123.46. Math.abs
	            	    // makes negatives use the same threshold, and Math.round rounds halves
	            	    // toward positive infinity.
	            	    double powerRound ;
	            	    if (Math.abs(roundVal) < 10){
	            	        powerRound = 10000;
	            	        return (Math.round(roundVal * powerRound)/powerRound);
	            	    } else {
	            	        powerRound = 100;
	            	        return (Math.round(roundVal * powerRound)/powerRound);
	            	    }
	            	}
	    	  

}
