/*
 * Runs one quiz screen where the user guesses a stock's price or percent return for the practice
 * question at the current index in PrivaBexApplication. The price and return fields mirror each
 * other through convertpricetoreturn and convertreturntoprice, both based on the practice's last
 * close price, and fromPrice records which field last changed focus. The next and back buttons
 * first call saveUserAnswer, which stores the guess as a return percentage, then move the shared
 * index and call setWebUrltitle to refresh the buttons, fields, title and bundled page. After each
 * page load, the page calls resize through the "MyApp" bridge to fit the WebView to its content.
 * Events arrive through the bus only between onResume and onPause.
 */
package com.privabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.privabex.domain.Practice;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class QuizActivity extends Activity {
	private WebView webView;
	
	/**
	 * Working copy of the shared index; every handler reloads it from PrivaBexApplication before
	 * using it.
	 */
	private int currectIndex;
	/**
	 * Set on every focus change of either field, so the field that most recently gained or lost
	 * focus wins; it starts false, so the return field is read first until the price field is
	 * touched.
	 */
	private boolean fromPrice;
	/**
	 * Format for the title, filled with the 1-based question number and the question count.
	 */
	private String strNumFormat;
	private Button buttonNext;
	private Button buttonBack;
	private Button buttonCorrectanswer;
	private EditText editreturn;
	private EditText editprice;
	private ImageButton buttonConvert;
	private TextView symboltext;
	/**
	 * Opened for reading in onCreate and used later for the stock count and the symbol lookup in
	 * setWebUrltitle.
	 */
	private PrivaBexDatabaseSource datasource;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onResume checks it before retitling the
	 * submit item.
	 */
	private Menu mOptionsMenu;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        
        getActionBar().setDisplayShowHomeEnabled(false);
        
        datasource = new PrivaBexDatabaseSource(this);
        datasource.openRead();
        // With no stocks stored, the dialog can only send the user to UpdateDataActivity; setup
        // below still runs while it shows.
        if(datasource.getStockListSize() == 0){
        	this.nodataAlertDialog();
        }
        
        strNumFormat = this.getResources().getString(R.string.numquestion);
        // Button to proceed to next question
        buttonNext = (Button)findViewById(R.id.next);
        buttonNext.setOnClickListener(new View.OnClickListener(){
        @Override
        	public void onClick(View v) {
            	//check value in text field and save it
        		saveUserAnswer();
        		// In consecutive mode, leaving a question reveals its answer, so it comes back
        		// locked if revisited.
        		if(PrivaBexApplication.isConsecutiveQuiz()){
        			Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
		        	if(practice != null){
		        		practice.setShowCorrectAnswer(true);
		        	}
        		}
        		// The increment is unchecked here; setWebUrltitle keeps the index in range by
        		// disabling next on the last question and back on the first.
        		currectIndex = PrivaBexApplication.getCurrentIndex();
            	currectIndex++;
            	PrivaBexApplication.setCurrentIndex(currectIndex);
            	//Update Web Interface
            	setWebUrltitle();
            }
        });
        
        // Button to go back to previous question
        buttonBack = (Button)findViewById(R.id.back);
        buttonBack.setOnClickListener(new View.OnClickListener(){
        @Override
        	public void onClick(View v) {
        		//check value in text field and save it
        		saveUserAnswer();
        		currectIndex = PrivaBexApplication.getCurrentIndex();
        		currectIndex--;
        		PrivaBexApplication.setCurrentIndex(currectIndex);
        		//Update Web Interface
        		setWebUrltitle();
        	}
        });
        
        //Show correct answer in the current question
        buttonCorrectanswer = (Button)findViewById(R.id.correctanswer);
        buttonCorrectanswer.setOnClickListener(new View.OnClickListener(){
        @Override
        	public void onClick(View v){
        		showcorrectanswerAlertDialog();
        	}
        });
        
      //initialize editprice for the current question
        editprice = (EditText)findViewById(R.id.editPrice);
        
        //initialize editreturn for the current question
        editreturn = (EditText)findViewById(R.id.editReturn);
        
        buttonConvert = (ImageButton)findViewById(R.id.convertbutton);
        
        symboltext = (TextView)findViewById(R.id.textSymbol);
        
        // Any exception thrown while wiring the WebView and the listeners below ends the rest of
        // this block, and nothing reports it.
        try{
        // initialize WebView
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
               public void onPageFinished(WebView view, String url) {
                   // The page reports its content height in CSS pixels, taking the smaller of the
                   // body and root element heights, and resize turns that into the view height.
                   webView.loadUrl("javascript:MyApp.resize(Math.min(document.body.scrollHeight, document.documentElement.scrollHeight))");
                   super.onPageFinished(view, url);
               }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // Add javascript bridge to communicate between javascript and Android using addJavascriptInterface
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Two bridges: "android" goes to a WebAppInterface and "MyApp" to this activity, of which
        // the page can call only the @JavascriptInterface method resize.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        webView.addJavascriptInterface(this, "MyApp");
      
      
        // Set listener for edit text view focus change
        editprice.setOnFocusChangeListener(new View.OnFocusChangeListener(){
   		 @Override
   		 public void onFocusChange(View v, boolean hasFocus) {
   			 fromPrice = true;
   		  // A price is converted only when focus leaves the field; checkvalidString screens out
   		  // just the empty and lone sign or dot forms, so any other text reaches parseFloat.
   		  if(!hasFocus){
   			  if(QuizActivity.this.checkvalidString(editprice.getText().toString())){
   				  double temp = QuizActivity.this.convertpricetoreturn(Float.parseFloat(editprice.getText().toString()));
   				  editreturn.setText(Double.toString(temp));
   			  }
   			  
   		  }
   		 }});
        
        // Set listener for the keyboard button
        editprice.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {

            	// The Done key is consumed even when the text is rejected, and the keyboard then
            	// stays up.
            	if(actionId == EditorInfo.IME_ACTION_DONE)
            	{
            		if(checkvalidString(editprice.getText().toString())){
           			 double temp = QuizActivity.this.convertpricetoreturn(Float.parseFloat(editprice.getText().toString()));
           			 editreturn.setText(Double.toString(temp));
           			 hideKeyboard();
            		}
            		return true;
            	}
            	else 
            	{
            		return false;
            	}
            }
        });
        
        
        editreturn.setOnFocusChangeListener(new View.OnFocusChangeListener(){
    		 @Override
    		 public void onFocusChange(View v, boolean hasFocus) {
    			 fromPrice = false;
    		  if(!hasFocus){
    			  if(QuizActivity.this.checkvalidString(editreturn.getText().toString())){
    				  double temp = QuizActivity.this.convertreturntoprice(Float.parseFloat(editreturn.getText().toString()));
    				  editprice.setText(Double.toString(temp));
    			  }
    			 
    		  }
    		 }});
         
         
         // Set listener for the keyboard button
        editreturn.setOnEditorActionListener(new TextView.OnEditorActionListener()
         {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
             {


            	 if(actionId == EditorInfo.IME_ACTION_DONE)
            	 {
            		 if(checkvalidString(editreturn.getText().toString())){
            			 double temp = QuizActivity.this.convertreturntoprice(Float.parseFloat(editreturn.getText().toString()));
            			 editprice.setText(Double.toString(temp));
            			 hideKeyboard();
            		 }
            		 return true;
            	 }
            	 else 
            	 {
            		 return false;
            	 }
             }
         });
         
         buttonConvert.setOnClickListener(new View.OnClickListener(){
             @Override
             	public void onClick(View v) {
            	 	// The conversion direction follows whichever field last changed focus.
            	 	if(fromPrice){
            	 		if(checkvalidString(editprice.getText().toString())){
              			 double temp = QuizActivity.this.convertpricetoreturn(Float.parseFloat(editprice.getText().toString()));
           				  editreturn.setText(Double.toString(temp));
           			  }
            	 	}
            	 	else{
            	 		if(checkvalidString(editreturn.getText().toString())){
              			 double temp = QuizActivity.this.convertreturntoprice(Float.parseFloat(editreturn.getText().toString()));
           				  editprice.setText(Double.toString(temp));
           			  }
            	 		
            	 	}
            	 
        	 	}
           });
             
      } catch (Exception e) {
      }
        
    }
    
  // JavaScript interface
  //MyApp.resize is called in Javascript
  @JavascriptInterface
  public void resize(final float height) {
      // Bridge calls arrive off the UI thread, so the layout change is posted to it. The CSS
      // height is scaled by density, so 500 at density 2.0 gives 1000 pixels at full screen width.
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              webView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int)(height * getResources().getDisplayMetrics().density)));
          }
      });

  }
  
  private void hideKeyboard() {
	    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    // Called only after a Done action, when one of the edit fields holds focus.
	    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }


  private void showcorrectanswerAlertDialog(){
  	AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.dialog_showcorrectanswer)
             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                	 // The guess is saved before the reveal so it stays recorded. The refresh then
                	 // locks the fields and shows the symbol.
                	 saveUserAnswer();
                 	Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
		        	if(practice != null){
		        		practice.setShowCorrectAnswer(true);
		        		//Update Web Interface
		        		setWebUrltitle();
		        	}
                 }
             })
             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                     // User cancelled the dialog
                 }
             });
      builder.create().show();
  }
  
  public double convertpricetoreturn(float price){
	  Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
	  if(practice != null){
		  float lastcloseprice = practice.getLastcloseprice();
		  // Percent change from the last close, rounded to two decimals. With a close of 50, a
		  // price of 55 gives (5/50)*100 = 10.0, and 52.345 gives 4.69.
		  float temp = ((price - lastcloseprice)/lastcloseprice)*100;

		  double rounded = Math.round(temp * 100.0)/100.0;
		  return rounded;
	  }
	  else{
		  // Returned when no practice exists at the current index.
		  return 0.0;
	  }
  }
  
  public double convertreturntoprice(float returnfloat){
	  Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
	  if(practice != null){
		  float lastcloseprice = practice.getLastcloseprice();
		  // The inverse of convertpricetoreturn. With a close of 50, 10 gives 1.1*50 = 55.0, and
		  // -4.5 gives 0.955*50 = 47.75.
		  float temp = ((returnfloat/100) + 1)*lastcloseprice;

		  double rounded = Math.round(temp * 100.0)/100.0;
		  
		  return rounded;
	  }
	  else{
		  return 0.0;
	  }
  }
 
  public void setWebUrltitle(){
	  // Callers shown here run on the UI thread, where runOnUiThread runs the block at once, so
	  // the fields update before the page reload below.
	  runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // get the current index from array list
            currectIndex = PrivaBexApplication.getCurrentIndex();
            // Back is disabled at index 0, and next at the last index. With 10 questions, next is
            // disabled at index 9.
            if(currectIndex < 1){
            	buttonBack.setEnabled(false);
            }else{
            	buttonBack.setEnabled(true);
            }
            if(currectIndex < (PrivaBexApplication.getNumQuestions()-1)){
            	buttonNext.setEnabled(true);
            }else{
            	buttonNext.setEnabled(false);
            }
            Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
            // A stored 0.0 counts as no answer, so a guess of exactly 0% shows as blank. A stored
            // 10.0 with a close of 50 shows the price as "55.0" and the return as "10.0".
            if(practice != null && practice.getUserAnswer() != 0.0f){
            	editprice.setText(Double.toString(QuizActivity.this.convertreturntoprice(practice.getUserAnswer())));
            	editreturn.setText(Float.toString(practice.getUserAnswer()));
            }
            else{
            	editprice.setText("");
            	editreturn.setText("");
            }
            
            if(practice != null && practice.isShowCorrectAnswer() == true){
            	// The color is read before disabling and set again, so the locked fields keep
            	// their normal text color.
            	int color = editprice.getCurrentTextColor();
            	editprice.setEnabled(false);
            	editprice.setTextColor(color);
            	editreturn.setEnabled(false);
            	editreturn.setTextColor(color);
            	buttonCorrectanswer.setEnabled(false);
    			// Revealed questions show the stock symbol in green. Tapping it passes the symbol
    			// through PrivaBexApplication.analysisStock to StockActivity.
    			String symbol = datasource.getStocksymbol(practice.getStocktickerid());
    			symboltext.setText(symbol);
    			symboltext.setTextColor(Color.GREEN);
    			symboltext.setVisibility(TextView.VISIBLE);
    			symboltext.setOnClickListener(new View.OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					PrivaBexApplication.analysisStock = symbol;
    	            	Intent intent = new Intent(QuizActivity.this, StockActivity.class);
    	            	startActivity(intent);
    				}});
            	
            }
            else{
            	// Unrevealed questions reopen both fields and the reveal button and hide the
            	// symbol, undoing any locked state left from the previous question.
            	editprice.setEnabled(true);
            	editreturn.setEnabled(true);
            	buttonCorrectanswer.setEnabled(true);
            	symboltext.setVisibility(TextView.INVISIBLE);
            }
            // The index is 0-based, so index 0 of 10 shows question 1 of 10.
            String strNumquestion = String.format(strNumFormat, currectIndex+1, PrivaBexApplication.getNumQuestions());
            setTitle(strNumquestion);
          }
	  });
      	// Load the default web page  
    	webView.loadUrl("file:///android_asset/index.html");  
  }

  public void saveUserAnswer(){
  	//check value in text field and save it
  	try{
  		// Any exception, such as unparsable text in a field, is swallowed, and the answer stays as
  		// it was.
  		Practice practice = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
  		if(practice != null){
  			// Answers are always stored as a return percentage; the field the user last touched is
  			// tried first, the other as a fallback. If both are empty, the earlier answer stays. A
  			// price still as redisplayed from the stored return is not converted back, since that
  			// price was rounded.
  			if(fromPrice){
  				// The equality test compares exact strings. With 10.0 stored and a close of 50, an
  				// untouched price field reads "55.0" and is skipped, so the return field supplies
  				// the answer.
  				if(checkvalidString(editprice.getText().toString()) && !editprice.getText().toString().equals(Double.toString(QuizActivity.this.convertreturntoprice(practice.getUserAnswer())))){
  	  	  			practice.setUserAnswer((float) QuizActivity.this.convertpricetoreturn(Float.parseFloat(editprice.getText().toString())));
  	  	  		}
  	  			else if(checkvalidString(editreturn.getText().toString())){
  	  				practice.setUserAnswer(Float.parseFloat(editreturn.getText().toString()));
  	  			}
  			}
  			else{
  				if(checkvalidString(editreturn.getText().toString())){
  					practice.setUserAnswer(Float.parseFloat(editreturn.getText().toString()));
  				}
  				else if(checkvalidString(editprice.getText().toString())){
  	  				practice.setUserAnswer((float) QuizActivity.this.convertpricetoreturn(Float.parseFloat(editprice.getText().toString())));
  	  	  		}
  			}
  		}
  	}catch(Exception e){
  		
  	}
  	
  }
  
  public boolean checkvalidString(String value){
	  // matches("") is true only for the empty string. Anything else, such as "abc" or "1e",
	  // passes, and Float.parseFloat decides whether it is a number.
	  if(value.matches("") || value.equals("-") || value.equals("+")|| value.equals(".") || value.equals("+.") || value.equals("-.")){
		  return false;
	  }
	  else{
		  return true;
	  }
  }
    
  @Override  
  protected void onDestroy() {
	  	if(webView != null)  
        {  
	  		// The view is detached from its parent before destroy. The field is then cleared, so
	  		// onResume and other null checks see it as gone.
	  		webView.removeJavascriptInterface("android");
       ViewGroup parent = (ViewGroup) webView.getParent();  
       if (parent != null) {  
       parent.removeView(webView);  
       }  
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
	  // The menu is kept so onResume can retitle the submit item after quiz state changes
	  // elsewhere.
	  mOptionsMenu = menu;
      onDrawMenu();
      return true;
  }
  
  public boolean onDrawMenu(){
	  MenuItem item = mOptionsMenu.findItem(R.id.quizsubmit);
      // A finished quiz offers a return to the score screen instead of completion. The method
      // always returns true.
      if(PrivaBexApplication.isQuizCompleted()){
    	  item.setTitle(getString(R.string.backtoscore));
      }
      else{
    	  item.setTitle(getString(R.string.complete));
      }
      return true;
  }
  
  private void takeScreenshot() {
		Date now = new Date();
	    try {
	    	PrivaBexApplication.checkdirectory("DataMelon");
	        // The file name comes from Date.toString, so it contains spaces and colons.
	        String mPath = Environment.getExternalStorageDirectory().toString() + "/DataMelon/" + now + ".jpg";
	        // create bitmap screen capture
	        Bitmap bitmap = PrivaBexApplication.screenShot(webView);
	        File imageFile = new File(mPath);
	        
	        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
	            // Full-quality JPEG of the WebView only, not the whole screen. Any Throwable from
	            // the folder, capture or write is printed, and no viewer opens.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
	            outputStream.flush();
	        }
	        openScreenshot(imageFile);
	    } catch (Throwable e) {
	        // Several errors may come out with file handling
	        e.printStackTrace();
	    }
	}
  
  private void openScreenshot(File imageFile) {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    // FLAG_GRANT_READ_URI_PERMISSION grants read access to the data URI
	    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    // The authority string must match a FileProvider declared for the app, or getUriForFile
	    // throws. The read grant lets the receiving viewer open the content URI.
	    intent.setDataAndType(FileProvider.getUriForFile(QuizActivity.this, "com.privabex.provider", imageFile), "image/*");
	    startActivity(intent);
	}


	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      // Handle item selection
		  
	      switch (item.getItemId()) {
	      case R.id.quizsubmit:
	    	  // A completed quiz goes straight to the score screen; otherwise the user confirms
	    	  // first.
	    	  if(PrivaBexApplication.isQuizCompleted()){
	    		  Intent intent = new Intent(QuizActivity.this, ScoreActivity.class);
	    		  startActivity(intent);
	    	  }
	    	  else{
		    		showsubmitAlertDialog();
	    	  }
	          return true;
	      case R.id.menuShare:
	    	  // Without storage permission, only a message is shown. Both branches report the item
	    	  // as handled.
	    	  if(PrivaBexApplication.checkpermission()){
	    		  takeScreenshot();
	    	  	  
		          return true;
	    	  }else{
	    		  PrivaBexApplication.messageOkDialog(this,this.getResources().getString(R.string.enablestorage));
	    		  
	    		  return true;
	    	  }
	      default:
	          return super.onOptionsItemSelected(item);
	      }
	  }
	  
	  private void showsubmitAlertDialog(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.dialog_showsubmit)
	               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Saving first makes the text still in the fields count toward the
	                	   // score. This activity is not finished here.
	                	   saveUserAnswer();
	                   	Intent intent = new Intent(QuizActivity.this, ScoreActivity.class);
	                   	startActivity(intent);
	                   }
	               })
	               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // User cancelled the dialog
	                
	                   }
	               });
	        builder.create().show();
	    }
	  
	  public void nodataAlertDialog(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(this.getResources().getString(R.string.portfolionodataalert))
	    		   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   // The dialog has no cancel button, so leaving it always moves to
	                   // UpdateDataActivity and closes the quiz.
	                   public void onClick(DialogInterface dialog, int id) {
	                   	Intent intent = new Intent(QuizActivity.this, UpdateDataActivity.class);
	                   	startActivity(intent);
	                   	QuizActivity.this.finish();
	                   }
	               });
	          builder.create().show();
	    }

	  @Override
	  public void onResume(){
		  super.onResume();
		  
		  // Registered here and unregistered in onPause, so bus events reach this screen only
		  // while it is in the foreground.
		  BusProvider.getInstance().register(this);
	      
	      if(webView != null){
	    	  // onCreate never calls setWebUrltitle, so this is the first refresh as well as the
	    	  // one after returning. The null check skips it once onDestroy has cleared the view.
	    	  setWebUrltitle();
	      }
	      
	      // re-create menu
	      if(mOptionsMenu != null){
	    	  this.onDrawMenu();
	      }
	      
	  }
	  
	  @Override
	  public void onPause() {
	    super.onPause();
	    BusProvider.getInstance().unregister(this);
	  }
	  
	  @Override
	  public void onBackPressed() {
	    // The buttons are swapped: the positive "no" button only dismisses, and the negative "yes"
	    // leaves. Leaving finishes the activity and brings Main back to the top on its quiz tab.
	    new AlertDialog.Builder(this)
	           .setMessage(R.string.startnewquizquestion)
	           .setPositiveButton(android.R.string.no, null)
	           .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                   QuizActivity.super.onBackPressed();
	                   Intent intent = new Intent(QuizActivity.this, Main.class);
	                   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                   intent.putExtra("tab", "quiz");
	                   startActivity(intent);
	               }
	       }).create().show();
	  }
	  
	  @Subscribe
	  public void showNodataAlertDialog(NoEnoughDataEvent event){
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(String.format(this.getResources().getString(R.string.nodataalert),event.stockticker))
	        		   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                       	Intent intent = new Intent(QuizActivity.this, QuizSettingActivity.class);
	                       	startActivity(intent);
	                       	QuizActivity.this.finish();
	                       }
	                   });
	              builder.create().show();
		  
	  }
}
