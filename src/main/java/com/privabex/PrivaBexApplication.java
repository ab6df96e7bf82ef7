/*
 * Static state shared by the screens lives here. onCreate stores the application context and loads
 * rating_array and period_array, so getContext, checkpermission and those arrays work only after
 * the Application is created, and the database helpers read getContext at first use.
 * Main.startQuiz writes the quiz and simulator fields through the setters before it opens either
 * screen, and practicelist is the single live list behind them. encrypt and decrypt are a matching
 * pair for preference text, and the date helpers use fixed patterns in Locale.US.
 */
package com.privabex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Base64;
import android.view.View;

import com.privabex.domain.Practice;

/**
 * The application: holds the app context, the shared RestTemplate, the quiz and simulator state
 * and the helpers every screen uses.
 */
public class PrivaBexApplication extends Application {

	public static final String TITLE = "title";
	public static final String SYMBOL = "symbol";
	public static final String PRICE = "price";
	// Item 0 of R.array.years_array; used with String.matches, so it holds no regex characters.
	public static final String STRING_ANY = "ANY";
	// The key of the server's ticker version and the name of the local version file.
	public static final String STOCKTICKERVERSION = "stocktickerversion";
	// The version of the ticker search database, raised by StocktickerDatabase from the version file.
	public static int STOCKTICKER_VERSION = 1;

	// Key stats: eod_key_stats columns, EodKeyStats fields and the weight pref keys.
	public static String[] keystats_array = { "Beta", "DividendYield", "ProfitMargin",
			"EnterpriseValueEbitda", "EnterpriseValueRevenue", "EarningsShare",
			"EPSEstimateCurrentYear", "EPSEstimateNextYear", "ForwardPE", "OperatingMarginTTM",
			"PERatio", "PEGRatio", "PriceBookMRQ", "QuarterlyEarningsGrowthYOY",
			"QuarterlyRevenueGrowthYOY", "ReturnOnAssetsTTM", "ReturnOnEquityTTM",
			"RevenuePerShareTTM", "ShortPercent", "ShortRatio" };
	/**
	 * Null until onCreate loads them from resources.
	 */
	public static String[] rating_array;
	public static String[] period_array;

	public static String analysisStock = "";
	public static String analysisExchange = "US";

	/**
	 * Built once in the static initializer; the two converters are appended after the defaults,
	 * and RestTemplate uses the first converter in the list that can handle a type.
	 */
	public static RestTemplate restTemplate = new RestTemplate();
	static {
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
	}

	private static Context context;

	// Quiz and simulator state
	private static List<Practice> practicelist = new ArrayList<Practice>();
	/**
	 * Starting values; startQuiz overwrites all of them but pageNum, standard and
	 * previousAvailable, and it sets cashamount only for the simulator.
	 */
	private static int currentIndex = 0;
	private static int numQuestions = 10;
	private static int maxdatapoints = 60;
	private static int pageNum = 0;
	private static boolean quizCompleted = false;
	private static boolean consecutiveQuiz = false;
	private static boolean standard = false;
	private static boolean previousAvailable = false;
	private static String selectedstock = STRING_ANY;
	private static String yearfrom = STRING_ANY;
	private static String yearto = STRING_ANY;
	private static String cashamount = "10000";

	private static final String KEY = "PrivaBexPrefsKey";

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		rating_array = getResources().getStringArray(R.array.rating_array);
		period_array = getResources().getStringArray(R.array.period_array);
	}

	public static Context getContext() {
		return context;
	}

	// Encodes a stored preference key or value; the same text always gives the same code.
	public static String encrypt(String text) {
		try {
			// AES in ECB mode with a fixed key and no IV is what makes the output repeatable. The
			// key is the UTF-8 bytes of KEY, which must be 16, 24 or 32 bytes long or init throws;
			// NO_WRAP keeps the Base64 on one line.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure returns the input unchanged, so a caller cannot tell an encoded value
			// from plain text.
			return text;
		}
	}

	public static String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
			// When decoding or decryption throws, for example on text that is not Base64, the
			// input is returned as it is.
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	public static String getDateFormat(Date date, String pattern) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
		// keeps digits and names in ASCII English.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	// Parses yyyy-MM-dd (text after the date is ignored); null when it does not parse.
	public static Date parseDateFormat(String date) {
		try {
			// The formatter is lenient by default, so an out-of-range part rolls over: month 13 of
			// one year gives January of the next. A null argument throws NullPointerException,
			// which is caught.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
		} catch (ParseException | NullPointerException e) {
			return null;
		}
	}

	// Now, in a form that sorts as text and that SQLite's datetime() reads.
	public static String getDateTime() {
		return getDateFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String timeAgoSinceDate(String dateTime) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
			// Minutes are whole and truncated: 125 minutes gives hours 2 and "2 hours ago", and
			// 1500 minutes gives hours 25, days 1 and "1 day ago". A time in the future gives a
			// negative count and "just now".
			long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
			if (minutes < 1)
				return "just now";
			if (minutes < 60)
				return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
			long hours = minutes / 60;
			if (hours < 24)
				return hours + (hours == 1 ? " hour ago" : " hours ago");
			long days = hours / 24;
			return days + (days == 1 ? " day ago" : " days ago");
		} catch (ParseException | NullPointerException e) {
			// Unparseable text comes back unchanged, and null stays null.
			return dateTime;
		}
	}

	// Whether yesterday's end-of-day bar can be had: a weekday in New York past the close and
	// the vendor's margin (17:00).
	public static boolean iscurrenttimeready() {
		// Read in New York time whatever the device zone: Friday 16:59 gives false, Friday 17:00
		// gives true, and any Saturday or Sunday gives false.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		int day = now.get(Calendar.DAY_OF_WEEK);
		return day != Calendar.SATURDAY && day != Calendar.SUNDAY
				&& now.get(Calendar.HOUR_OF_DAY) >= 17;
	}

	public static void messageOkDialog(Context ctx, String msg) {
		// show needs a context that can hold a window, such as an Activity; the OK button only
		// dismisses.
		new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static boolean checkpermission() {
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static void checkdirectory(String name) {
		// The path is relative to the external storage root; mkdirs also creates any missing
		// parents.
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		if (!dir.exists())
			dir.mkdirs();
	}

	public static Bitmap screenShot(View view) {
		// A view not yet laid out has zero size, and createBitmap would throw for it, so null is
		// returned instead.
		if (view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 4096-byte chunks until read returns -1; neither stream is closed or flushed
		// here, so the caller owns both.
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	// Quiz and simulator state

	public static List<Practice> getPracticelist() {
		// Returns the live list, not a copy, so startQuiz's clear and addPracticeByIndex both
		// change what every caller sees.
		return practicelist;
	}

	// The practice of slot index, or null when the slot is empty or past the end.
	public static Practice getPracticeByIndex(int index) {
		if (index < 0 || index >= practicelist.size())
			return null;
		return practicelist.get(index);
	}

	public static void addPracticeByIndex(int index, Practice practice) {
		// Pads with nulls up to index, so slots can be filled out of order: with size 2 and index
		// 4, nulls go into 2, 3 and 4, then 4 is set. Unfilled gaps read as null through
		// getPracticeByIndex.
		while (practicelist.size() <= index)
			practicelist.add(null);
		practicelist.set(index, practice);
	}

	public static int getCurrentIndex() {
		return currentIndex;
	}

	public static void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public static int getNumQuestions() {
		return numQuestions;
	}

	public static void setNumQuestions(int num) {
		numQuestions = num;
	}

	public static int getMaxdatapoints() {
		return maxdatapoints;
	}

	public static void setMaxdatapoints(int points) {
		maxdatapoints = points;
	}

	public static int getPageNum() {
		return pageNum;
	}

	public static void setPageNum(int num) {
		pageNum = num;
	}

	public static boolean isQuizCompleted() {
		return quizCompleted;
	}

	public static void setQuizCompleted(boolean completed) {
		quizCompleted = completed;
	}

	public static boolean isConsecutiveQuiz() {
		return consecutiveQuiz;
	}

	public static void setConsecutiveQuiz(boolean consecutive) {
		consecutiveQuiz = consecutive;
	}

	public static boolean isStandard() {
		return standard;
	}

	public static void setIsStandard(boolean isStandard) {
		standard = isStandard;
	}

	public static void setPreviousAvailable(boolean available) {
		previousAvailable = available;
	}

	public static String getSelectedstock() {
		return selectedstock;
	}

	public static void setSelectedstock(String stock) {
		selectedstock = stock;
	}

	public static String getYearfrom() {
		return yearfrom;
	}

	public static void setYearfrom(String year) {
		yearfrom = year;
	}

	public static String getYearto() {
		return yearto;
	}

	public static void setYearto(String year) {
		yearto = year;
	}

	public static String getCashamount() {
		return cashamount;
	}

	public static void setCashamount(String cash) {
		cashamount = cash;
	}
}
