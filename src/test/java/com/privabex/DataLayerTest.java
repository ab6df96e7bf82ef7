/*
 * Exercises the database source on Robolectric's fresh files: bulk and single quote JSON parsing,
 * one market-data row per ticker and day, the quiz chart built from stored bars, the ticker
 * content provider, and score listing. Tests seed data through storeBars or the source's own
 * insert methods, then read it back through the same source, so each assertion covers a write and
 * a read path.
 */
package com.privabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import android.app.SearchManager;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.privabex.domain.MarketData;
import com.privabex.domain.Practice;
import com.privabex.domain.Score;
import com.privabex.domain.StockQuotes;

/**
 * AppTestBase clears the helper singletons and quiz statics before each test, so stored rows and
 * practice slots start empty.
 */
public class DataLayerTest extends AppTestBase {

	private PrivaBexDatabaseSource source() {
		PrivaBexDatabaseSource source = new PrivaBexDatabaseSource(RuntimeEnvironment.getApplication());
		source.openWrite();
		return source;
	}

	// Stores a ticker and one bar a day from 2020-01-01 with close 100 + day.
	static int storeBars(PrivaBexDatabaseSource source, String symbol, int days) {
		StockQuotes quote = new StockQuotes();
		quote.setSymbol(symbol);
		source.addStock(quote);
		// The id is read back by symbol after adding, since each bar must carry the ticker's row
		// id.
		int id = source.getsymbolID(symbol, "stock_ticker");
		ArrayList<MarketData> bars = new ArrayList<MarketData>();
		Calendar day = Calendar.getInstance();
		// clear() drops the current time of day, so each bar falls at midnight and a second run
		// writes identical dates.
		day.clear();
		day.set(2020, Calendar.JANUARY, 1);
		// Day i has open 99+i, high 102+i, low 98+i, close 100+i and volume 1000+i: with 30 days
		// the thirtieth bar has close 129 and volume 1029.
		for (int i = 0; i < days; i++) {
			MarketData bar = new MarketData();
			bar.setStocktickerid(id);
			bar.setTradeDate(day.getTime());
			bar.setOpenPrice(99 + i);
			bar.setHighPrice(102 + i);
			bar.setLowPrice(98 + i);
			bar.setClosePrice(100 + i);
			bar.setVolume(1000 + i);
			bars.add(bar);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		source.addMarketDataList(bars);
		return id;
	}

	@Test
	public void bulkQuotesAreUpsertedAndNaEntriesSkipped() {
		PrivaBexDatabaseSource source = source();
		// The second entry has "NA" for its timestamp and close; the test expects it dropped,
		// while the first is stored with its name filled in.
		assertTrue(source.jsonarraystockquotes("[{\"code\":\"GSPC.INDX\",\"timestamp\":1700000000,"
				+ "\"previousClose\":4000,\"open\":4010,\"high\":4050,\"low\":3990,\"close\":4040,"
				+ "\"change\":40,\"change_p\":1},"
				+ "{\"code\":\"DJI.INDX\",\"timestamp\":\"NA\",\"close\":\"NA\"}]"));
		StockQuotes gspc = source.getStockQuotesBySymbolExchange("GSPC", "INDX");
		assertEquals(4040, gspc.getLatestprice(), 0.001);
		assertEquals(4000, gspc.getClose(), 0.001);
		assertEquals(1700000000L, gspc.getLatestupdate());
		assertNotNull(gspc.getName());
		assertNull(source.getStockQuotesBySymbolExchange("DJI", "INDX"));

		// A later answer updates the same row; an "NA" field keeps the stored value.
		assertTrue(source.jsonarraystockquotes("[{\"code\":\"GSPC.INDX\",\"timestamp\":1700086400,"
				+ "\"close\":4100,\"change\":\"NA\"}]"));
		// Only close and change were sent, change as "NA", so 4100 becomes the latest price and
		// the earlier change of 40 survives.
		gspc = source.getStockQuotesBySymbolExchange("GSPC", "INDX");
		assertEquals(4100, gspc.getLatestprice(), 0.001);
		assertEquals(40, gspc.getChange(), 0.001);
		assertEquals(gspc.getLatestupdate() + "", "1700086400");
		// One object instead of an array is refused.
		assertFalse(source.jsonarraystockquotes("{\"code\":\"GSPC.INDX\"}"));
	}

	@Test
	public void singleQuoteIsParsedWithoutStoring() {
		PrivaBexDatabaseSource source = source();
		// jsonstockquotes fills the StockQuotes it is given and returns it; close becomes the
		// latest price and volume the latest volume, with nothing written to the table.
		StockQuotes quote = source.jsonstockquotes("{\"code\":\"AAPL.US\",\"timestamp\":1700000000,"
				+ "\"previousClose\":180,\"close\":182.5,\"volume\":12345,\"change\":2.5,\"change_p\":1.3889}",
				new StockQuotes());
		assertEquals(182.5, quote.getLatestprice(), 0.001);
		assertEquals(12345, quote.getLatestvolume(), 0.001);
		assertEquals("1700000000", String.valueOf(quote.getLatestupdate()));
		assertNull(source.getStockQuotesBySymbolExchange("AAPL", "US"));
		// An object whose timestamp is "NA" gives null.
		assertNull(source.jsonstockquotes("{\"timestamp\":\"NA\"}", new StockQuotes()));
	}

	@Test
	public void marketDataKeepsOneRowPerDayAndGivesTheLastTradeDate() throws Exception {
		PrivaBexDatabaseSource source = source();
		int id = storeBars(source, "AAPL", 30);
		// getMaxTradeDate gives the newest trade date among the ticker's market_data rows; with 30
		// bars that is the thirtieth day.
		assertEquals("2020-01-30", PrivaBexApplication.getDateFormat(
				source.getMaxTradeDate(id, "market_data", "stockticker_id"), "yyyy-MM-dd"));
		// The refresh asks again from the last stored day: that day is replaced, not doubled.
		storeBars(source, "AAPL", 30);
		PrivaBexApplication.analysisStock = "AAPL";
		// Rows come back newest first with the close formatted to two decimals: the last bar has
		// close 100 + 29 = 129, shown as "129.00".
		JSONArray rows = source.loadStockdata("AAPL");
		assertEquals(30, rows.length());
		JSONObject newest = rows.getJSONObject(0);
		assertEquals("2020-01-30", newest.getString("date"));
		assertEquals("129.00", newest.getString("close"));
		assertEquals(1029, newest.getInt("volume"));

		// deleteStock returns how many rows went; afterwards the symbol lookup gives -1 and no
		// bars load for it.
		assertEquals(1, source.deleteStock("AAPL") > 0 ? 1 : 0);
		assertEquals(-1, source.getsymbolID("AAPL", "stock_ticker"));
		assertEquals(0, source.loadStockdata("AAPL").length());
	}

	@Test
	public void quizQuestionIsBuiltFromStoredBars() throws Exception {
		PrivaBexDatabaseSource source = source();
		// 1100 daily bars leave room for a start date two or more years after the first bar, which
		// the comment below relies on.
		int id = storeBars(source, "MSFT", 1100);
		PrivaBexApplication.setSelectedstock("MSFT");
		PrivaBexApplication.setYearfrom(PrivaBexApplication.STRING_ANY);
		PrivaBexApplication.setYearto(PrivaBexApplication.STRING_ANY);
		PrivaBexApplication.setNumQuestions(10);
		PrivaBexApplication.setMaxdatapoints(100);
		// These settings feed loadJSONQuestion: any year range, ten questions, a chart of at most
		// 100 points, questions not consecutive.
		PrivaBexApplication.setConsecutiveQuiz(false);

		JSONArray rows = source.loadJSONQuestion();
		// Loading the question fills practice slot 0; its chart is the 100 points less the six
		// rows from question day to start date, so 94 rows.
		Practice practice = PrivaBexApplication.getPracticeByIndex(0);
		assertEquals(id, practice.getStocktickerid());
		// The random start lies two years or more after the first bar, so a full chart comes back:
		// it ends at the question day, six rows before the start date, newest first.
		assertEquals(94, rows.length());
		assertEquals(practice.getQueDate(), rows.getJSONObject(0).getString("date"));
		assertTrue(rows.getJSONObject(0).getString("date").compareTo(rows.getJSONObject(1).getString("date")) > 0);
		// Closes rise by 1 a day, so the next day's change is 1/question × 100, rounded to two
		// decimals by ×100, round, ÷100: a question close of 1000 gives 0.1.
		float question = Float.parseFloat(rows.getJSONObject(0).getString("close"));
		assertEquals(question, practice.getLastcloseprice(), 0.001);
		// The answer is the next day's change in percent.
		assertEquals(Math.round((1 / question) * 100 * 100) / 100f, practice.getCorrectAnswer(), 0.001);

		// The same slot gives the same chart again; revealed, it runs on to the start date.
		assertEquals(rows.toString(), source.loadJSONQuestion().toString());
		practice.setShowCorrectAnswer(true);
		// With the answer shown the six hidden rows are included: 94 + 6 = 100.
		assertEquals(100, source.loadJSONQuestion().length());
	}

	@Test
	public void tickerProviderFindsByPrefixAndRow() throws Exception {
		Uri uri = StocktickerProvider.CONTENT_URI;
		Cursor cursor = null;
		// The bundled list is loaded on a background thread; queries meanwhile find what it holds.
		boolean loaded = false;
		// Up to 100 polls 50 ms apart, about five seconds, for the "JP" prefix to find any row.
		for (int i = 0; i < 100 && !loaded; i++) {
			Thread.sleep(50);
			cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[] { "JP" }, null);
			loaded = cursor != null && cursor.getCount() > 0;
		}
		// The extra pause lets loading finish, so the count below is the final one.
		Thread.sleep(200);
		cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[] { "JP" }, null);
		assertEquals(1, cursor.getCount());
		// No match gives no cursor, which the search screens report as no results.
		assertNull(RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[] { "ZZZ" }, null));
		cursor.moveToFirst();
		assertEquals("JPM", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("JPMorgan Chase & Co.", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		// The _id column gives the row URI used for the single-row query.
		String rowId = cursor.getString(cursor.getColumnIndex("_id"));

		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(uri, rowId), null, null, null, null);
		row.moveToFirst();
		assertEquals("JPM", row.getString(0));
		// Each type has a subtype, as an intent filter needs.
		new IntentFilter().addDataType(RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
		// addDataType throws when a type has no slash, which fails the test.
		new IntentFilter().addDataType(RuntimeEnvironment.getApplication().getContentResolver().getType(Uri.withAppendedPath(uri, rowId)));
	}

	@Test
	public void scoresAreListedNewestFirst() {
		ScoreDBSource scores = new ScoreDBSource(RuntimeEnvironment.getApplication());
		scores.open();
		// Inserted out of date order, so the listing must sort; these date strings sort the same
		// lexically as in time.
		for (String date : new String[] { "2026-01-02 10:00:00", "2026-03-01 09:00:00", "2026-02-15 12:30:00" }) {
			Score score = new Score();
			score.setQuizDate(date);
			score.setQuizScore(70);
			score.setNumQues(10);
			scores.insertScore(score);
		}
		List<Score> all = scores.getAllScores();
		assertEquals("2026-03-01 09:00:00", all.get(0).getQuizDate());
		assertEquals("2026-01-02 10:00:00", all.get(2).getQuizDate());
		scores.scoreIsUploaded("2026-03-01 09:00:00");
		assertEquals(2, scores.getScoresNotUploaded().size());
		// getScoreByDate is true only for a stored date, matched exactly here.
		assertTrue(scores.getScoreByDate("2026-02-15 12:30:00"));
		assertFalse(scores.getScoreByDate("2026-02-16 12:30:00"));
	}
}
