/*
 * Drives the stock page under Robolectric from the portfolio list through its segments, news, PDF
 * report and sharing. openStock seeds three tracked stocks, taps a row and starts the
 * StockActivity the tap asked for. settle then drains the paused AsyncTask executor, so every
 * download the page started has delivered its result. Expected values come from the same
 * HttpHandler call the app makes (served), so each assertion compares what is shown with the raw
 * JSON of that request. Helpers flatten list rows, javascript: URLs handed to the WebView, and the
 * PDF written by the shadowed PdfDocument into strings.
 */
package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.privabex.adapter.KeyitemAdapter;
import com.privabex.domain.Keyitem;
import com.privabex.domain.Pairitem;
import com.privabex.domain.StockQuotes;
import com.privabex.util.HttpHandler;

/**
 * J8-J12: the stock page reached from Main > portfolio > my stocks, its segments, news, PDF report
 * and screenshot sharing (also from EvalActivity), with the stand-ins serving.
 */
@Config(shadows = StockJobsTest.PdfStandIn.class)
public class StockJobsTest extends AppTestBase {

	/**
	 * Base that served joins with each request path.
	 */
	private static final String API = "https://eodhistoricaldata.com/api/";
	/**
	 * Executor every AsyncTask runs on after pauseTasks. Tasks wait here until runAll or runNext,
	 * which lets a test run them all at once or one at a time.
	 */
	private PausedExecutorService tasks;

	@Before
	public void pauseTasks() {
		tasks = new PausedExecutorService();
		// Calling this again, as openStock does, swaps in a new empty queue. Tasks left in the old
		// one are then never run by settle or nextToPage.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	// Runs the queued tasks and what their results start, until nothing is left.
	private void settle() {
		// Alternates idle with runAll until a pass runs no task, because a task's result can queue
		// further tasks. The do-while makes idle run at least once even when the queue starts
		// empty.
		do {
			idle();
		} while (tasks.runAll() > 0);
	}

	// Main > portfolio > my stocks > tap the symbol of a row; the stocks are tracked as the search adds them.
	private StockActivity openStock(String symbol) {
		Context app = RuntimeEnvironment.getApplication();
		PrivaBexDatabaseSource db = new PrivaBexDatabaseSource(app);
		db.openWrite();
		// Symbol and name pairs, read two at a time by the loop below.
		String[] tracked = { "AAPL", "Apple Inc.", "MSFT", "Microsoft Corporation", "KO", "The Coca-Cola Company" };
		for (int i = 0; i < tracked.length; i += 2) {
			StockQuotes quote = new StockQuotes();
			quote.setSymbol(tracked[i]);
			quote.setName(tracked[i + 1]);
			db.addStock(quote);
		}
		UpdateDataActivity list = open(main("portfolio"), "my stocks", UpdateDataActivity.class).get();
		ListView rows = (ListView) list.findViewById(R.id.stocklist);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Each row is built fresh by the adapter (null convertView). The tap is delivered as
			// an ACTION_UP to the symbol view itself, which is what starts the activity read
			// below.
			TextView sym = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textViewSymbol);
			if (sym.getText().toString().equals(symbol))
				sym.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		// Robolectric records started activities but does not launch them, so the recorded intent
		// is replayed into a StockActivity built here.
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The list's own refresh is still on its way when the row is tapped: only the stock page's tasks run.
		pauseTasks();
		// setup runs the lifecycle through resume; settle then lets the page's queued downloads
		// finish.
		StockActivity stock = Robolectric.buildActivity(StockActivity.class, intent).setup().get();
		settle();
		return stock;
	}

	// What the stand-in answers (the expected values).
	private static String served(String path) {
		// Appends the shared token and format parameters after "&" when the path already has a
		// query, else after "?". For example, "real-time/AAPL.US" gets "?" and
		// "eod/AAPL.US?period=m" gets "&".
		return new HttpHandler().makeServiceCall(API + path + (path.contains("?") ? "&" : "?") + "api_token=YOUR_API_TOKEN&fmt=json");
	}

	// The four newest period keys the stand-in serves under a fundamentals filter, as the Date row shows them.
	// With a field named, only the periods that hold it count.
	private static String newest(String symbol, String filter, String having) throws JSONException {
		// The filtered object is keyed by period, one entry per statement or earnings period.
		JSONObject periods = new JSONObject(served("fundamentals/" + symbol + ".US?filter=" + filter));
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = periods.keys(); it.hasNext();) {
			String key = it.next();
			if (having == null || periods.getJSONObject(key).has(having))
				keys.add(key);
		}
		// The keys are yyyy-MM-dd dates, so reverse text order is newest first. subList throws
		// when fewer than four periods qualify, which fails the test.
		Collections.sort(keys, Collections.<String>reverseOrder());
		return "Date|" + String.join("|", keys.subList(0, 4));
	}

	private static String f4(double value) {
		return String.format("%.4f", value);
	}

	private static String fields(JSONObject row, String... names) throws JSONException {
		StringBuilder text = new StringBuilder();
		// A separator goes only before the second and later fields. getString throws on a missing
		// field, so absent data fails the assertion instead of printing a blank.
		for (String name : names)
			text.append(text.length() > 0 ? " " : "").append(row.getString(name));
		return text.toString();
	}

	// The texts a list row shows, joined by "|".
	private static String row(ListView list, int position) {
		// getView with a null convertView builds a fresh row, independent of any on-screen row.
		return row((ViewGroup) list.getAdapter().getView(position, null, list));
	}

	private static String row(ViewGroup row) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++)
			text.append(i > 0 ? "|" : "").append(((TextView) row.getChildAt(i)).getText());
		return text.toString();
	}

	private static void tap(ListView list, int position) {
		// Goes through the list's item click listener with a freshly built row view, passing the
		// position as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private void segment(StockActivity stock, int radio) {
		// Clicks one radio button of the segment bar, then settles so the segment's download has
		// refilled the list.
		stock.findViewById(radio).performClick();
		settle();
	}

	private static View button(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. The
		// first match is taken, and get(0) throws when none is found.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	// Runs the next queued task and returns the javascript: URL its result handed the page.
	private String nextToPage(WebView web) {
		// runNext runs exactly one task, so each chart call can be checked in the order it was
		// queued. idle then lets the task's result load its URL into the WebView.
		tasks.runNext();
		idle();
		return shadowOf(web).getLastLoadedUrl();
	}

	// The rows a javascript:fn('[...]') call hands the page.
	private static JSONArray handed(String url, String fn) throws JSONException {
		assertTrue(url, url.startsWith("javascript:" + fn + "('"));
		// 13 is "javascript:" (11 chars) plus "('" (2), and length - 2 drops the closing "')". For
		// example, javascript:getmaxData('[{...}]') yields [{...}].
		return new JSONArray(url.substring(fn.length() + 13, url.length() - 2));
	}

	// A WebView leaves its frame to Chromium (setFrame), which Robolectric lacks, so it stays 0x0:
	// give it the size its layout measured.
	private static void sized(View web) {
		// With left and top at 0, setting right and bottom to the measured size gives the view
		// that width and height. Drawing it then yields a non-empty bitmap.
		web.setRight(web.getMeasuredWidth());
		web.setBottom(web.getMeasuredHeight());
	}

	private static void grantStorage() {
		// Until this grant, both the PDF action and the share menu show the enablestorage dialog
		// instead of writing a file.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// The pages of DataMelon/<symbol>.pdf, each a list of its lines: the texts drawn at one height, joined by "|".
	private static List<List<String>> pdfPages(String symbol) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "DataMelon/" + symbol + ".pdf");
		// ISO-8859-1 maps each byte to one char, so the escapes and offsets written by writeTo
		// read back unchanged.
		String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		List<List<String>> pages = new ArrayList<List<String>>();
		// Each content stream is one page, in file order. DOTALL lets the lazy .*? span lines, and
		// it stops at the first endstream.
		Matcher stream = Pattern.compile("\nstream\n(.*?)endstream", Pattern.DOTALL).matcher(pdf);
		while (stream.find()) {
			Map<String, String> lines = new LinkedHashMap<String, String>();
			// Matches the lines finishPage writes. Group 1 is the y value (the number just before
			// Td) and group 2 the shown text. Without DOTALL, (.*) stays within one line.
			Matcher text = Pattern.compile(" (\\d+) Td \\((.*)\\) Tj").matcher(stream.group(1));
			while (text.find()) {
				// Undoes the backslash escapes finishPage added before "\", "(" and ")".
				String shown = text.group(2).replaceAll("\\\\(.)", "$1");
				// Keyed by height in a LinkedHashMap, so lines keep first-drawn order and texts at
				// the same height join with "|". For example, a label and its value drawn on one
				// baseline give "Prev Close|<value>".
				lines.put(text.group(1), lines.containsKey(text.group(1)) ? lines.get(text.group(1)) + "|" + shown : shown);
			}
			pages.add(new ArrayList<String>(lines.values()));
		}
		return pages;
	}

	/**
	 * Robolectric has no PDF engine (PdfDocument's natives do nothing, so a new document counts as
	 * closed): this stand-in keeps the texts each page's canvas drew and writes them as a text PDF.
	 */
	@Implements(PdfDocument.class)
	public static class PdfStandIn {
		/**
		 * One content stream per finished page, in finish order.
		 */
		private final List<String> pages = new ArrayList<String>();
		/**
		 * Taken from the last startPage and used for every page's MediaBox and y flip, so all
		 * pages are assumed to share one size.
		 */
		private int width;
		private int height;

		@Implementation
		protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
			width = info.getPageWidth();
			height = info.getPageHeight();
			// A real Canvas over a bitmap, so the canvas shadow records each drawText call. Page
			// has no public constructor, so it is built reflectively.
			Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
					ClassParameter.from(PdfDocument.PageInfo.class, info));
		}

		@Implementation
		protected void finishPage(PdfDocument.Page page) {
			// Extraction assumes the legacy canvas shadow, the one that keeps the text history
			// read below.
			ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
			StringBuilder content = new StringBuilder();
			for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
				ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(i);
				String text = e.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
				// PDF y grows upward from the bottom while Canvas y grows downward, so y is
				// flipped. On a page 842 high, text drawn at y 100 lands at 742. Locale.ROOT keeps
				// the digits ASCII, and %.0f rounds positions to whole points.
				content.append(String.format(Locale.ROOT, "BT /F1 12 Tf %.0f %.0f Td (%s) Tj ET\n", e.x, height - e.y, text));
			}
			pages.add(content.toString());
		}

		@Implementation
		protected void writeTo(OutputStream out) throws IOException {
			List<String> objects = new ArrayList<String>();
			StringBuilder kids = new StringBuilder();
			// Object numbers: 1 is the catalog, 2 the page tree and 3 the font, then page i is 4 +
			// 2i and its content is 5 + 2i. With two pages, the kids are 4 and 6 and the contents
			// are 5 and 7.
			for (int i = 0; i < pages.size(); i++)
				kids.append(4 + 2 * i).append(" 0 R ");
			objects.add("<< /Type /Catalog /Pages 2 0 R >>");
			objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
			objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
			for (int i = 0; i < pages.size(); i++) {
				objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
						+ "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
				byte[] content = pages.get(i).getBytes(StandardCharsets.ISO_8859_1);
				// /Length counts bytes in ISO-8859-1, the same encoding the file is written in, so
				// it matches the stream.
				objects.add("<< /Length " + content.length + " >>\nstream\n" + pages.get(i) + "endstream");
			}
			StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
			// One xref entry per object plus entry 0, the head of the free list. /Size below uses
			// the same count.
			StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
			for (int i = 0; i < objects.size(); i++) {
				// pdf.length() equals the byte offset because every char becomes one ISO-8859-1
				// byte. Each entry is therefore recorded before its object is appended.
				xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
				pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
			}
			// startxref must point at where the xref table begins, just after the last object.
			int start = pdf.length();
			pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
					.append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		@Implementation
		protected void close() {
		}
	}

	@Test
	public void stockPageShowsQuoteKeyDataStoredBarsAndChartRows() throws Exception {
		StockActivity stock = openStock("AAPL");
		JSONObject quote = new JSONObject(served("real-time/AAPL.US"));
		// Expected title: symbol, close to two decimals, a down arrow when change is negative
		// (else up), then change_p and change as Java prints doubles. Close 189.5, change -1.2 and
		// change_p -0.63 give "AAPL 189.50⇩-0.63%(-1.2)".
		assertEquals("AAPL " + String.format("%.2f", quote.getDouble("close")) + (quote.getDouble("change") < 0 ? "\u21e9" : "\u21e7")
				+ quote.getDouble("change_p") + "%(" + quote.getDouble("change") + ")", stock.getTitle().toString());
		assertEquals(String.format("%.2f", quote.getDouble("previousClose")), text(stock, R.id.prevcloseValue));
		assertEquals(String.format("%.2f", quote.getDouble("open")), text(stock, R.id.openValue));
		assertEquals("Technology", text(stock, R.id.sectorValue));

		// The daily bars from 2015-01-02 to the last session are stored; android.getStockData answers the newest 1500.
		JSONArray daily = new JSONArray(served("eod/AAPL.US?from=2015-01-02"));
		JSONObject last = daily.getJSONObject(daily.length() - 1);
		PrivaBexDatabaseSource db = new PrivaBexDatabaseSource(stock);
		db.openRead();
		int id = db.getsymbolID("AAPL", "stock_ticker");
		assertEquals("2015-01-02", PrivaBexApplication.getDateFormat(db.getMinTradeDate(id), "yyyy-MM-dd"));
		assertEquals(last.getString("date"), PrivaBexApplication.getDateFormat(db.getMaxTradeDate(id, "market_data", "stockticker_id"), "yyyy-MM-dd"));
		WebView web = (WebView) stock.findViewById(R.id.stockwebView);
		assertEquals("file:///android_asset/stock.html", shadowOf(web).getLastLoadedUrl());
		// Calls the page's JavaScript interface directly, as the page's script would.
		JSONArray rows = new JSONArray(((WebAppInterface) shadowOf(web).getJavascriptInterface("android")).getStockData("AAPL"));
		assertEquals(1500, rows.length());
		// Row 0 is the newest stored bar, so the rows are newest first.
		assertEquals(last.getString("date") + " " + String.format("%.2f", last.getDouble("close")), fields(rows.getJSONObject(0), "date", "close"));

		// MyApp.loadintramaxdata hands the stock's chart and a comparison chart their monthly, then 5-minute rows.
		StockActivity myApp = (StockActivity) shadowOf(web).getJavascriptInterface("MyApp");
		myApp.loadintramaxdata("AAPL", "stock");
		// Each call queues two tasks: the monthly rows first, then the 5-minute rows. Checking
		// them in the other order would fail.
		assertEquals(new JSONArray(served("eod/AAPL.US?period=m")).length(), handed(nextToPage(web), "getmaxData").length());
		assertEquals(390, handed(nextToPage(web), "getintraData").length());
		myApp.loadintramaxdata("MSFT", "cst1");
		assertEquals(new JSONArray(served("eod/MSFT.US?period=m")).length(), handed(nextToPage(web), "loadCST1maxData").length());
		assertEquals(390, handed(nextToPage(web), "loadCST1IntraData").length());
	}

	@Test
	public void chartRowsAreAdjustedMonthlyBarsAndNewestFirstFiveMinuteBars() throws Exception {
		StockActivity stock = openStock("MSFT");
		WebView web = (WebView) stock.findViewById(R.id.stockwebView);
		stock.loadintramaxdata("JNJ", "cst2");
		// Monthly: close is the adjusted close; open is scaled by the previous bar's adjustment ratio,
		// high by the smaller and low by the larger of the previous and current ratios.
		JSONArray monthly = new JSONArray(served("eod/JNJ.US?period=m"));
		JSONArray rows = handed(nextToPage(web), "loadCST2maxData");
		assertEquals(monthly.length(), rows.length());
		double previous = 0;
		for (int i = 0; i < monthly.length(); i++) {
			JSONObject bar = monthly.getJSONObject(i);
			double ratio = bar.getDouble("adjusted_close") / bar.getDouble("close");
			// The first bar has no previous ratio, so its own is used. With ratios 0.9 then 0.95,
			// the second bar's open and high are scaled by 0.9 and its low by 0.95.
			previous = previous == 0 ? ratio : previous;
			assertEquals(bar.getString("date") + " " + f4(bar.getDouble("adjusted_close")) + " " + f4(bar.getDouble("open") * previous)
					+ " " + f4(bar.getDouble("high") * Math.min(previous, ratio)) + " " + f4(bar.getDouble("low") * Math.max(previous, ratio))
					+ " " + bar.getString("volume"), fields(rows.getJSONObject(i), "date", "close", "open", "high", "low", "volume"));
			previous = ratio;
		}
		// 5-minute: the newest 390 bars, newest first, dated yyyy-MM-dd HH:mm.
		JSONArray intraday = handed(nextToPage(web), "loadCST2IntraData");
		// Asks for 5-minute bars since ten days ago in Unix seconds. The server lists them oldest
		// first, so index length - 1 - i is the i-th newest.
		JSONArray bars = new JSONArray(served("intraday/JNJ.US?interval=5m&from=" + (System.currentTimeMillis() / 1000 - 10 * 86400)));
		for (int i = 0; i < 390; i++) {
			JSONObject bar = bars.getJSONObject(bars.length() - 1 - i);
			// Timestamps are Unix seconds, so they are multiplied by 1000 for Date.
			assertEquals(PrivaBexApplication.getDateFormat(new Date(bar.getLong("timestamp") * 1000), "yyyy-MM-dd HH:mm")
					+ " " + f4(bar.getDouble("close")) + " " + f4(bar.getDouble("open")) + " " + f4(bar.getDouble("high"))
					+ " " + f4(bar.getDouble("low")) + " " + bar.getString("volume"),
					fields(intraday.getJSONObject(i), "date", "close", "open", "high", "low", "volume"));
		}
		// A symbol the server has no bars for resets the chart and names it in a toast.
		stock.loadintramaxdata("NOSUCH", "cst3");
		// Both queued tasks, monthly and intraday, reset the chart.
		assertEquals("javascript:resetdaily([])", nextToPage(web));
		assertEquals("javascript:resetdaily([])", nextToPage(web));
		assertEquals("NOSUCH doesn't have intraday data.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keyStatsAndStatementsShowTheNewestPeriods() throws Exception {
		StockActivity stock = openStock("MSFT");
		ListView list = (ListView) stock.findViewById(R.id.newslist);
		assertEquals("Name|Microsoft Corporation", row(list, 0));
		assertEquals("Sector|Technology", row(list, 5));

		segment(stock, R.id.incomestat);
		// The header's fifth cell names the period now shown, and a tap on row 0 switches between
		// the two.
		assertEquals("Income Statement||||\u261e Quarter", row(list, 0));
		assertEquals(newest("MSFT", "Financials::Income_Statement::quarterly", null), row(list, 1));
		// Statement values are shown in billions with a "B" suffix.
		assertTrue(row(list, 2).matches("Total Revenue(\\|[\\d.]+B){4}"));
		tap(list, 0);
		settle();
		assertEquals("Income Statement||||\u261e Annual", row(list, 0));
		assertEquals(newest("MSFT", "Financials::Income_Statement::yearly", null), row(list, 1));

		segment(stock, R.id.earings);
		assertEquals("Earnings||||\u261e Trend", row(list, 0));
		assertEquals(newest("MSFT", "Earnings::Trend", null), row(list, 1));
		tap(list, 0);
		settle();
		assertEquals("Earnings||||\u261e History", row(list, 0));
		assertTrue(row(list, 3).matches("Eps Actual(\\|[\\d.]+){4}"));
	}

	@Test
	public void statementsKeepNewestFirstPeriodsAndToggleBothWays() throws Exception {
		StockActivity stock = openStock("KO");
		ListView list = (ListView) stock.findViewById(R.id.newslist);
		int[] segments = { R.id.balancesheet, R.id.cashflow };
		String[] statements = { "Balance_Sheet", "Cash_Flow" };
		for (int i = 0; i < segments.length; i++) {
			segment(stock, segments[i]);
			String quarters = newest("KO", "Financials::" + statements[i] + "::quarterly", null);
			assertEquals(quarters, row(list, 1));
			tap(list, 0);
			settle();
			assertTrue(row(list, 0).endsWith("\u261e Annual"));
			assertEquals(newest("KO", "Financials::" + statements[i] + "::yearly", null), row(list, 1));
			tap(list, 0);
			settle();
			assertTrue(row(list, 0).endsWith("\u261e Quarter"));
			assertEquals(quarters, row(list, 1));
		}
		// History lists three upcoming quarters first: the four newest reported ones are shown.
		// A tap goes back to Trend.
		segment(stock, R.id.earings);
		tap(list, 0);
		settle();
		// Requiring epsActual skips the upcoming quarters, which have only estimates.
		assertEquals(newest("KO", "Earnings::History", "epsActual"), row(list, 1));
		tap(list, 0);
		settle();
		assertEquals(newest("KO", "Earnings::Trend", null), row(list, 1));
		// A row recycled for an item without values keeps none of the earlier row's texts.
		View reused = new KeyitemAdapter(stock, Collections.singletonList(new Keyitem("Notes")))
				.getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals("Notes||||", row((ViewGroup) reused));

		// Key stats after a statement: a tap on the first row does nothing.
		segment(stock, R.id.keystat);
		tap(list, 0);
		settle();
		assertEquals("Name|The Coca-Cola Company", row(list, 0));
		assertNull(shadowOf(stock).getNextStartedActivity());
	}

	@Test
	public void newsListsTheStockItemsAndOpensTheLink() throws Exception {
		StockActivity stock = openStock("MSFT");
		ListView list = (ListView) stock.findViewById(R.id.newslist);
		segment(stock, R.id.news);
		JSONArray news = new JSONArray(served("news?s=MSFT.US&limit=20"));
		// Matches the limit of 20 in the request.
		assertEquals(20, list.getAdapter().getCount());
		String date = news.getJSONObject(0).getString("date");
		// The shown date is the first ten characters and characters 10 to 18 of the item's date,
		// joined by a space.
		assertEquals(news.getJSONObject(0).getString("title") + "|" + date.substring(0, 10) + " " + date.substring(10, 19), row(list, 0));
		tap(list, 1);
		WebActivity page = next(stock, WebActivity.class).get();
		assertEquals(news.getJSONObject(1).getString("link"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		// Key stats after the news: a tap on the first row does nothing.
		segment(stock, R.id.keystat);
		tap(list, 0);
		assertNull(shadowOf(stock).getNextStartedActivity());
	}

	@Test
	public void pdfReportIsWrittenAndOpened() throws Exception {
		StockActivity stock = openStock("MSFT");
		button(stock, R.string.label_pdf).performClick();
		// Without the permission, the click shows this dialog instead of writing a file.
		assertEquals(stock.getString(R.string.enablestorage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		grantStorage();
		button(stock, R.string.label_pdf).performClick();
		Intent intent = shadowOf(stock).getNextStartedActivity();
		assertEquals(PdfRenderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("MSFT", intent.getStringExtra(PrivaBexApplication.SYMBOL));
		// PdfRenderer has no engine under Robolectric either: the pages are read from the file.
		List<List<String>> pages = pdfPages("MSFT");
		JSONObject quote = new JSONObject(served("real-time/MSFT.US"));
		assertEquals("Microsoft Corporation (MSFT)", pages.get(0).get(0));
		assertEquals("Prev Close|" + String.format("%.2f", quote.getDouble("previousClose")) + "|Open|" + String.format("%.2f", quote.getDouble("open")),
				pages.get(0).get(2));
		// Another text drawn on the same line precedes the sector, so the comparison starts at
		// "Sector".
		assertEquals("Sector|Technology", pages.get(0).get(7).substring(pages.get(0).get(7).indexOf("Sector")));
		assertEquals("Name|Microsoft Corporation", pages.get(1).get(0));
	}

	@Test
	public void pdfTablesRunThirtyFiveRowsAPageInListOrder() throws Exception {
		StockActivity stock = openStock("KO");
		grantStorage();
		button(stock, R.string.label_pdf).performClick();
		// After the summary page, the key-stat rows and then the statement rows, 35 to a page.
		List<String> keys = new ArrayList<String>();
		for (Pairitem item : stock.fundamentalist)
			keys.add(item.key);
		for (Keyitem item : stock.pdflist)
			keys.add(item.getKey());
		List<Integer> sizes = new ArrayList<Integer>();
		// Each list starts a new page, with 35 rows at most per page. For example, 40 key-stat
		// rows and 80 statement rows give pages of 35, 5, 35, 35 and 10 rows.
		for (int rows : new int[] { stock.fundamentalist.size(), stock.pdflist.size() })
			for (int left = rows; left > 0; left -= 35)
				sizes.add(Math.min(35, left));
		List<String> shownKeys = new ArrayList<String>();
		List<Integer> shownSizes = new ArrayList<Integer>();
		List<List<String>> pages = pdfPages("KO");
		// Page 0 is the summary, so it is left out.
		for (List<String> page : pages.subList(1, pages.size())) {
			shownSizes.add(page.size());
			for (String line : page)
				shownKeys.add(line.split("\\|", -1)[0]);
		}
		assertEquals(sizes, shownSizes);
		assertEquals(keys, shownKeys);
	}

	@Test
	public void shareWritesAJpegOpenedThroughTheProviderOrAsksForStorage() throws Exception {
		StockActivity stock = openStock("AAPL");
		// Sized before the screenshot, so the captured bitmap is not 0x0.
		sized(stock.findViewById(R.id.stockwebView));
		button(stock, R.string.label_evaluate).performClick();
		EvalActivity eval = next(stock, EvalActivity.class).get();
		sized(eval.findViewById(R.id.webview));
		for (Activity screen : new Activity[] { stock, eval }) {
			// Reset so that the latest alert dialog is the one this screen shows, not the previous
			// screen's.
			ShadowDialog.reset();
			shadowOf(screen).clickMenuItem(R.id.menuShare);
			assertEquals(screen.getString(R.string.enablestorage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		grantStorage();
		for (Activity screen : new Activity[] { stock, eval }) {
			shadowOf(screen).clickMenuItem(R.id.menuShare);
			Intent view = shadowOf(screen).getNextStartedActivity();
			// Action, type, provider authority and flags are compared as one string, so a mismatch
			// shows all four at once.
			assertEquals(Intent.ACTION_VIEW + " image/* com.privabex.provider " + Intent.FLAG_GRANT_READ_URI_PERMISSION,
					view.getAction() + " " + view.getType() + " " + view.getData().getAuthority() + " " + view.getFlags());
			assertTrue(view.getData().getPath().matches("/datamelon/.*\\.jpg"));
			// (Closing a provider stream needs java.io opened to Robolectric, so it is left to the GC.)
			InputStream jpeg = screen.getContentResolver().openInputStream(view.getData());
			// JPEG data starts with the bytes FF D8.
			assertEquals(0xFFD8, jpeg.read() << 8 | jpeg.read());
		}
	}
}
