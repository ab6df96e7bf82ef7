/*
 * Stores quiz scores in the "scores" SQLite table through the helper returned by
 * PrivaBexUserDBHelper.getInstance(). Callers must call open before any insert or query, because
 * every other method uses the database handle it sets. Rows are read back into Score objects by
 * cursorToScore, which depends on the column order in allColumns.
 */
package com.privabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.privabex.domain.Score;

import java.util.ArrayList;
import java.util.List;

public class ScoreDBSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private PrivaBexUserDBHelper dbHelper;
	  /**
	   * cursorToScore reads by position, so _id stays at index 0 and the next four columns must
	   * keep this order.
	   */
	  private String[] allColumns = { "_id",
	      "quizDate", "quizScore",
	      "numQues", "isUploaded"};

	  public ScoreDBSource(Context context) {
		  dbHelper = PrivaBexUserDBHelper.getInstance(); 
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  public long insertScore(Score score) {
	    ContentValues values = new ContentValues();
	    values.put("quizDate", score.getQuizDate());
	    values.put("quizScore", score.getQuizScore());
	    values.put("numQues", score.getNumQues());
	    values.put("isUploaded", score.getIsUploaded());
	    // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
	    long insertId = database.insert("scores", null,
	        values);
	    
	    return insertId;
	  }
	  
	  /**
	   * Sets isUploaded to 1 on every row whose quizDate equals the argument, so quizDate serves
	   * as the row key; any exception is dropped.
	   */
	  public void scoreIsUploaded(String quizdate) {

		    try {
		    	String strQuery = "UPDATE scores SET"
		    	+ " isUploaded = 1"
		    	+ " WHERE quizDate = ?";
			    database.execSQL(strQuery, new Object[] {quizdate});

		    } catch (Exception e) {
		    }
	  }
	  
	  /**
	   * True when at least one row has this quizDate; false when none does or the query throws.
	   */
	  public boolean getScoreByDate(String quizdate) {
		  Cursor cursor = null;
		  try {
			  cursor = database.query("scores",
				        allColumns, "quizDate = ?", new String[] {quizdate}, null, null, null);
			  if (cursor != null && cursor.getCount() > 0) 
				  return true;
		  } catch (Exception e) {
			    return false; 
		  } finally {
			  if (cursor != null) {
			      cursor.close();
			  }   			
		  }
		   
	      return false;
	  }
	  

	  public List<Score> getAllScores() {
		    List<Score> scoreslist = new ArrayList<Score>();
		    Cursor cursor = null;
		    try {
			    // datetime(quizDate) orders rows newest first when quizDate holds a date SQLite
			    // can parse. On an exception, the rows read so far are returned.
			    cursor = database.query("scores",
			        allColumns, null, null, null, null, "datetime(quizDate) DESC");
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			      Score score = cursorToScore(cursor);
			      scoreslist.add(score);
			      cursor.moveToNext();
			    }
		    } catch (Exception e) {
		    } finally {
			  if (cursor != null) {
		        cursor.close();
			  }   			
		    }   
		    return scoreslist;
		  }
	  
	  public List<Score> getScoresNotUploaded() {
		    List<Score> scoreslist = new ArrayList<Score>();
		    Cursor cursor = null;
		    try {
			    cursor = database.query("scores",
			        allColumns, "isUploaded = 0", null, null, null, "datetime(quizDate) DESC");
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			      Score score = cursorToScore(cursor);
			      scoreslist.add(score);
			      cursor.moveToNext();
			    }
		    } catch (Exception e) {
		    } finally {
			    if (cursor != null) {
			       cursor.close();
			    }   			
		    }
		    return scoreslist;
		  }

	private Score cursorToScore(Cursor cursor) {

	    Score score = new Score();
	    score.setQuizDate(cursor.getString(1));
	    score.setQuizScore(cursor.getFloat(2));
	    score.setNumQues(cursor.getInt(3));
	    score.setIsUploaded(cursor.getInt(4));
	    return score;
	}

}
