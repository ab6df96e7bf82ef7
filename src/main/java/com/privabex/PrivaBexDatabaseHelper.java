package com.privabex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The main database: tickers, their daily prices, indices, quotes and key statistics. One
 * instance is shared by every PrivaBexDatabaseSource. trade_date columns hold yyyy-MM-dd text so
 * that text order, MIN and MAX follow the calendar; stock_ticker.trade_date is the exception and
 * holds epoch seconds of the last quote.
 */
public class PrivaBexDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "privabex.db";
	private static final int DATABASE_VERSION = 1;

	// _id is AUTOINCREMENT because market_data refers to it, so a deleted ticker's id is never
	// reused. A second insert of the same symbol fails rather than replacing the row and its id.
	private static final String CREATE_STOCK_TICKER = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_stock_ticker + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "symbol TEXT UNIQUE, "
			+ "name TEXT, "
			+ "exchange TEXT, "
			+ "exchangecode TEXT, "
			+ "industry TEXT, "
			+ "trade_date TEXT, "
			+ "close_price REAL, "
			+ "price_change REAL, "
			+ "percent_change REAL)";

	// A download that overlaps stored days replaces those rows. The unique index also serves the
	// per-ticker date queries.
	private static final String CREATE_MARKET_DATA = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_market_data + " ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "stockticker_id INTEGER NOT NULL, "
			+ "trade_date TEXT NOT NULL, "
			+ "open_price REAL, "
			+ "high_price REAL, "
			+ "low_price REAL, "
			+ "close_price REAL, "
			+ "volume INTEGER, "
			+ "UNIQUE (stockticker_id, trade_date) ON CONFLICT REPLACE)";

	// Symbols keep their caret, e.g. ^DJI. Nothing writes this table yet.
	private static final String CREATE_INDICES = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_indices + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "symbol TEXT UNIQUE, "
			+ "name TEXT, "
			+ "exchange TEXT)";

	private static final String CREATE_INDICES_DATA = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_indices_data + " ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "indices_id INTEGER NOT NULL, "
			+ "trade_date TEXT NOT NULL, "
			+ "open_value REAL, "
			+ "high_value REAL, "
			+ "low_value REAL, "
			+ "close_value REAL, "
			+ "volume INTEGER, "
			+ "UNIQUE (indices_id, trade_date) ON CONFLICT REPLACE)";

	// The source upserts by symbol and exchangecode; the constraint covers two tasks inserting
	// the same quote at once. latestupdate is epoch seconds.
	private static final String CREATE_STOCK_QUOTES = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_StockQuotes + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "symbol TEXT, "
			+ "exchangecode TEXT, "
			+ "name TEXT, "
			+ "stockExchange TEXT, "
			+ "sector TEXT, "
			+ "latesttime TEXT, "
			+ "latestupdate INTEGER, "
			+ "close REAL, "
			+ "high REAL, "
			+ "low REAL, "
			+ "open REAL, "
			+ "askprice REAL, "
			+ "asksize REAL, "
			+ "bidprice REAL, "
			+ "bidsize REAL, "
			+ "week52Low REAL, "
			+ "week52High REAL, "
			+ "PERatio REAL, "
			+ "latestvolume REAL, "
			+ "latestprice REAL, "
			+ "changepercent REAL, "
			+ "change REAL, "
			+ "avgTotalVolume REAL, "
			+ "marketCap REAL, "
			+ "ytdChange REAL, "
			+ "UNIQUE (symbol, exchangecode) ON CONFLICT REPLACE)";

	// One row per symbol, upserted by the source. The symbol column must be named "symbol"
	// (PrivaBexApplication.SYMBOL).
	private static final String CREATE_EOD_KEY_STATS = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_eodkeystats + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "symbol TEXT UNIQUE ON CONFLICT REPLACE, "
			+ "companyName TEXT, "
			+ "sector TEXT, "
			+ "Beta REAL, "
			+ "DividendYield REAL, "
			+ "EarningsShare REAL, "
			+ "EnterpriseValueEbitda REAL, "
			+ "EnterpriseValueRevenue REAL, "
			+ "EPSEstimateCurrentYear REAL, "
			+ "EPSEstimateNextYear REAL, "
			+ "ForwardPE REAL, "
			+ "OperatingMarginTTM REAL, "
			+ "PERatio REAL, "
			+ "PEGRatio REAL, "
			+ "ProfitMargin REAL, "
			+ "PriceBookMRQ REAL, "
			+ "QuarterlyEarningsGrowthYOY REAL, "
			+ "QuarterlyRevenueGrowthYOY REAL, "
			+ "ReturnOnAssetsTTM REAL, "
			+ "ReturnOnEquityTTM REAL, "
			+ "RevenuePerShareTTM REAL, "
			+ "ShortPercent REAL, "
			+ "ShortRatio REAL)";

	// sector "All" is the whole market. insertKeyStats always inserts, so a later download
	// replaces the earlier row for the same keyfield and sector.
	private static final String CREATE_KEY_STATS = "CREATE TABLE "
			+ PrivaBexDatabaseSource.TABLE_keystats + " ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "keyfield TEXT, "
			+ "sector TEXT, "
			+ "stdmean REAL, "
			+ "stddeviation REAL, "
			+ "stockcount INTEGER, "
			+ "UNIQUE (keyfield, sector) ON CONFLICT REPLACE)";

	private static PrivaBexDatabaseHelper sInstance;

	/**
	 * The shared helper, built on the application context at first use.
	 */
	public static synchronized PrivaBexDatabaseHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PrivaBexDatabaseHelper(PrivaBexApplication.getContext());
		}
		return sInstance;
	}

	private PrivaBexDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_STOCK_TICKER);
		db.execSQL(CREATE_MARKET_DATA);
		db.execSQL(CREATE_INDICES);
		db.execSQL(CREATE_INDICES_DATA);
		db.execSQL(CREATE_STOCK_QUOTES);
		db.execSQL(CREATE_EOD_KEY_STATS);
		db.execSQL(CREATE_KEY_STATS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the first schema; there is nothing to migrate yet.
	}
}
