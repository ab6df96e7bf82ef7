package com.privabex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own database, holding the quiz scores read and written by ScoreDBSource.
 */
public class PrivaBexUserDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "privabexuser.db";
	private static final int DATABASE_VERSION = 1;

	// Columns in ScoreDBSource.allColumns order, which cursorToScore reads by index. quizDate is
	// "yyyy-MM-dd HH:mm:ss" text, sorted with datetime(); isUploaded is 0 or 1.
	private static final String CREATE_SCORES = "CREATE TABLE scores ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "quizDate TEXT, "
			+ "quizScore REAL, "
			+ "numQues INTEGER, "
			+ "isUploaded INTEGER NOT NULL DEFAULT 0)";

	private static PrivaBexUserDBHelper sInstance;

	/**
	 * The shared helper, built on the application context at first use.
	 */
	public static synchronized PrivaBexUserDBHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PrivaBexUserDBHelper(PrivaBexApplication.getContext());
		}
		return sInstance;
	}

	private PrivaBexUserDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SCORES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the first schema; there is nothing to migrate yet.
	}
}
