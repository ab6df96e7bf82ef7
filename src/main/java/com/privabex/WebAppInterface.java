/*
 * Exposes app data to JavaScript in a WebView. Each @JavascriptInterface method returns a string
 * or boolean, taken either from a database source opened for reading in the constructor or from
 * shared state on the application class. JSON results are passed across as text.
 */
package com.privabex;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.privabex.domain.Practice;

public class WebAppInterface {
	Context mContext;
	private PrivaBexDatabaseSource datasource;
	
	WebAppInterface(Context c) {
		mContext = c;
		datasource = new PrivaBexDatabaseSource(mContext);
		// The source is opened once here, and every later call reads through it.
		datasource.openRead();
	}
	
	@JavascriptInterface
	public String getSymbol() {
		return PrivaBexApplication.analysisStock;		
	}
	
	@JavascriptInterface
	public String getData() {		
		// The consecutive-quiz flag decides which question set is returned.
		if (PrivaBexApplication.isConsecutiveQuiz()) 
			return datasource.loadConJSONQuestion().toString();
		else
			return datasource.loadJSONQuestion().toString();		
	}
	
	@JavascriptInterface
	public String getStockData(String symbolNum) {		
		return datasource.loadStockdata(symbolNum).toString();
	}
	
	@JavascriptInterface
	public String getIndiceData(String symbolNum) {
		return datasource.loadIndiceData(symbolNum).toString();
		
	}
	
	@JavascriptInterface
	public boolean getshowcorrectanswer() {
		Practice mp = PrivaBexApplication.getPracticeByIndex(PrivaBexApplication.getCurrentIndex());
		// With no practice at the current index, answers are not shown.
		if (mp != null)
			return mp.isShowCorrectAnswer();
		return false;
	}
	
	@JavascriptInterface
	public boolean getisConsecutiveQuiz() {
		return PrivaBexApplication.isConsecutiveQuiz();
	}
	
	@JavascriptInterface
	public String currentIndexstring() {
		// Converts the zero-based index to one-based text; for example, index 0 gives "1".
		String str = Integer.toString(PrivaBexApplication.getCurrentIndex()+1);
		return str;	
	}
	
	@JavascriptInterface
	public String getStocktickerlist() {
		return datasource.Stocktickerlist(PrivaBexApplication.analysisStock).toString();		
	}
	
	@JavascriptInterface
	public String getpandl() {
		return datasource.loadPandL().toString();		
	}
	
}
