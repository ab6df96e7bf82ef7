/*
 * Keeps a searchable SQLite FTS3 table of ticker symbols and descriptions, and answers lookups on
 * the symbol column with cursors whose column names fit the search suggestion framework. The
 * constructor first reads a version number from a file in the app's files directory, raising the
 * shared STOCKTICKER_VERSION if that number is higher, and then builds the open helper, which
 * opens the database at once. On first creation the raw ticker list is copied into the files
 * directory and loaded on a background thread. On an upgrade the table is dropped and reloaded
 * from the files-directory copy, or from the raw resource when none exists.
 */
package com.privabex;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

public class StocktickerDatabase {

	/**
	 * Both stored columns use search suggestion column names, so result cursors can feed
	 * suggestions without renaming.
	 */
	public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
	public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;
	private final StocktickerOpenHelper mDatabaseOpenHelper;
	private static final String FTS_VIRTUAL_TABLE = "FTSstockticker";
	private static final String DATABASE_NAME = "stockticker";
	/**
	 * Built once for all queries; a requested column that is not a key here makes the query
	 * builder throw.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();

	public StocktickerDatabase(Context context) {
		// Must run before the helper is built, because SQLiteOpenHelper takes the version at
		// construction; a file version above the stored one makes the open run onUpgrade.
		loadVersion(context);
		mDatabaseOpenHelper = new StocktickerOpenHelper(context);
	}

	private void loadVersion(Context context) {
		BufferedReader myReader = null;
		try {
			File f = new File(context.getFilesDir(),
					PrivaBexApplication.STOCKTICKERVERSION + ".txt");

			// With no version file the built-in version stays in effect.
			if (f.exists()) {
				myReader = new BufferedReader(new FileReader(f));
			} else {
				return;
			}
			try {
				String aDataRow = "";
				if ((aDataRow = myReader.readLine()) != null) {

					// Only the first line is read and it must be a plain integer; a non-number is
					// only printed and leaves the version unchanged, and so does a value that is
					// not higher.
					int version = Integer.parseInt(aDataRow);
					if (version > PrivaBexApplication.STOCKTICKER_VERSION) {
						PrivaBexApplication.STOCKTICKER_VERSION = version;

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myReader != null) {
				try {
					myReader.close();
				} catch (IOException e) {

				}
			}
		}

	}

	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(KEY_WORD, KEY_WORD);
		map.put(KEY_DEFINITION, KEY_DEFINITION);
		// The id-type columns are all aliases of the FTS rowid, e.g. asking for _id projects
		// "rowid AS _id".
		map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS "
				+ SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS "
				+ SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}

	public Cursor getStock(String rowId, String[] columns) {
		String selection = "rowid = ?";
		String[] selectionArgs = new String[] { rowId };

		return query(selection, selectionArgs, columns);

	}

	/**
	 * Prefix match: a query of AB becomes AB% and matches symbols starting with AB; SQLite's LIKE
	 * ignores ASCII case, and any % or _ in the query also acts as a wildcard.
	 */
	public Cursor getStockMatches(String query, String[] columns) {
		String selection = KEY_WORD + " LIKE ?";
		String reg = query + "%";
		String[] selectionArgs = new String[] { reg };

		return query(selection, selectionArgs, columns);
	}

	/**
	 * The query gets no added wildcard, so unless it holds % or _ this matches the whole symbol
	 * only, ignoring ASCII case.
	 */
	public Cursor getMatchStock(String query, String[] columns) {
		String selection = KEY_WORD + " LIKE ?";
		String[] selectionArgs = new String[] { query };

		return query(selection, selectionArgs, columns);
	}

	/**
	 * Returns null if the query throws, including when a requested column is not a key of
	 * mColumnMap, and when nothing matches.
	 */
	private Cursor query(String selection, String[] selectionArgs,
			String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(FTS_VIRTUAL_TABLE);
		builder.setProjectionMap(mColumnMap);
		Cursor cursor = null;
		try {
			cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
					columns, selection, selectionArgs, null, null, null);
		} catch (Exception e) {
		}
		// A cursor that is returned is already positioned on its first row.
		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	private static class StocktickerOpenHelper extends SQLiteOpenHelper {

		private SQLiteDatabase mDatabase;
		private final Context mHelperContext;

		private static final String FTS_TABLE_CREATE = "CREATE VIRTUAL TABLE "
				+ FTS_VIRTUAL_TABLE + " USING fts3 (" + KEY_WORD + ", "
				+ KEY_DEFINITION + ");";

		StocktickerOpenHelper(Context context) {

			// The version passed here is the one loadVersion may have raised just before.
			super(context, DATABASE_NAME, null,
					PrivaBexApplication.STOCKTICKER_VERSION);
			mHelperContext = context;
			// Opening here runs onCreate or onUpgrade right away, and the handle is kept in
			// mDatabase for the inserts in loadStocks.
			mDatabase = getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			mDatabase = db;
			mDatabase.execSQL(FTS_TABLE_CREATE);

			// The copy is made before loading, so loadStocks reads the list from the files
			// directory when the copy succeeded.
			copyAssets();

			loadStockticker();
		}

		private void loadStockticker() {
			// Loading runs off the calling thread, so onCreate returns before the rows are
			// inserted; an IOException is rethrown as a RuntimeException, which ends this thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						loadStocks();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}).start();
		}

		/**
		 * Reads the files-directory copy if one exists, otherwise the raw resource. Each line is
		 * "symbol,description", e.g. "XYZ, Sample Co" gives "XYZ" and "Sample Co". Lines with
		 * fewer than two fields are skipped and extra fields are ignored. All rows share one
		 * transaction, so an exception part-way leaves the table empty. The database stays open,
		 * since queries share it.
		 */
		private void loadStocks() throws IOException {
			File f = new File(mHelperContext.getFilesDir(),
					DATABASE_NAME + ".txt");
			BufferedReader myReader = null;
			InputStream inputStream = null;
			if (f.exists()) {
				myReader = new BufferedReader(new FileReader(f));
			} else {
				// Fallback when no files-directory copy exists, e.g. after a failed copy.
				Resources resources = mHelperContext.getResources();
				inputStream = resources.openRawResource(R.raw.stockticker);
				InputStreamReader inputreader = new InputStreamReader(
						inputStream);
				myReader = new BufferedReader(inputreader);

			}

			try {
				String aDataRow = "";
				mDatabase.beginTransaction();
				while ((aDataRow = myReader.readLine()) != null) {

					String[] columns = TextUtils.split(aDataRow, ",");
					if (columns.length < 2)
						continue;
					String word = columns[0].trim();
					String definition = columns[1].trim();
					addStock(word, definition);

				}
				mDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				mDatabase.endTransaction();
				if (inputStream != null) {
					inputStream.close();
				}

				myReader.close();
			}
		}

		public long addStock(String word, String definition) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WORD, word);
			initialValues.put(KEY_DEFINITION, definition);

			// SQLiteDatabase.insert returns the new rowid, or -1 when the row could not be
			// inserted.
			return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Drops all rows and rebuilds without copying the raw resource again, so the reload
			// reads whatever files-directory copy exists.
			db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
			mDatabase = db;
			mDatabase.execSQL(FTS_TABLE_CREATE);
			loadStockticker();

		}

		
		/**
		 * SQLiteOpenHelper's default throws when the stored version is higher; overriding it keeps
		 * the existing table unchanged.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//do nothing
		}
		
		private void copyAssets() {
			Resources resources = mHelperContext.getResources();
			InputStream myInput = resources.openRawResource(R.raw.stockticker);
			// Copy of the raw ticker list in the app's files directory
			OutputStream output = null;

			// transfer byte to output file
			try {
				File f = new File(mHelperContext.getFilesDir(),
						DATABASE_NAME + ".txt");
				// Overwrites any earlier copy of the list in the files directory.
				output = new FileOutputStream(f);
				PrivaBexApplication.copyFile(myInput, output);

			} catch (IOException e) {
				// A failed copy is removed, so the raw resource is used instead.
				new File(mHelperContext.getFilesDir(), DATABASE_NAME + ".txt").delete();
			} finally {
				if (myInput != null) {
					try {
						myInput.close();
					} catch (IOException e) {
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {

					}
				}
			}

		}

	}

}
