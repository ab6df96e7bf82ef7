/*
 * Serves stock ticker lookups to Android's search framework and to the app from a
 * StocktickerDatabase, and allows no writes. A UriMatcher maps each incoming URI to one of four
 * codes. query and getType switch on that code, and each query branch picks its own column set and
 * hands the search term or row id to the database. The database is a static field set in onCreate,
 * and the static queryStock also reads it, so the provider must have been created first.
 */
package com.privabex;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public class StocktickerProvider extends ContentProvider {

	public static String AUTHORITY = "com.privabex.StocktickerProvider";
	/**
	 * URIs of exactly this form match SEARCH_WORDS, where the search term comes from
	 * selectionArgs[0] rather than from the path.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stockticker");
	public static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.com.privabex.stockticker";
	public static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/vnd.com.privabex.stockticker";
	private static StocktickerDatabase  mStockticker;
	String TAG = "StocktickerProvider";
	private static final int SEARCH_WORDS = 0;
	private static final int GET_WORD = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	private static final UriMatcher sURIMatcher = buildUriMatcher();	
	
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "stockticker", SEARCH_WORDS);
        // The # wildcard matches a single numeric segment, so stockticker/42 maps to GET_WORD and
        // getStock uses "42" as the row id.
        matcher.addURI(AUTHORITY, "stockticker/#", GET_WORD);

        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Both forms go to getSuggestions, which reads the term from selectionArgs, not from the
        // trailing path segment.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        // to refresh shortcuts
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        // Both forms map to refreshShortcut, which takes the last path segment as the row id to
        // reload.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        
        return matcher;
    }

	@Override
	public boolean onCreate() {		
		mStockticker = new StocktickerDatabase(getContext());
		return true;
	}
	
	/**
	 * Returns the same four suggestion columns as getSuggestions but goes through getMatchStock
	 * instead of getStockMatches. The term is lowercased with the default locale before matching.
	 */
	public static Cursor queryStock(String query) {		
		query = query.toLowerCase(Locale.getDefault());
		String[] columns = new String[] {BaseColumns._ID,	
										SearchManager.SUGGEST_COLUMN_TEXT_1,
										SearchManager.SUGGEST_COLUMN_TEXT_2,
										SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};	
		return mStockticker.getMatchStock(query, columns);
	}
		
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
	 	// projection, selection and sortOrder are ignored; only selectionArgs[0] or the URI's last
	 	// segment reaches the database. An empty selectionArgs array fails on index 0.
	 	switch (sURIMatcher.match(uri)) {
	    	case SEARCH_SUGGEST:              
	    		if (selectionArgs == null) {
	    				throw new IllegalArgumentException(
	        			"selectionArgs must be provided for the Uri: " + uri);
	    			}
	    		return getSuggestions(selectionArgs[0]);
	    	 case GET_WORD:
		    	  return getStock(uri);
	    	case SEARCH_WORDS:
			    	if (selectionArgs == null) {
						throw new IllegalArgumentException(
								"selectionArgs must be provided for the Uri: " + uri);
						}
			    	return search(selectionArgs[0]); 
	    	 case REFRESH_SHORTCUT:
		            return refreshShortcut(uri);
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
       
	}
	
    private Cursor getSuggestions(String query) {
        query = query.toLowerCase(Locale.getDefault());
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};

        return mStockticker.getStockMatches(query, columns);
    }
    
	/**
	 * Unlike getSuggestions, this asks for no intent data id column and returns three columns.
	 */
	private Cursor search(String query) {
		query = query.toLowerCase(Locale.getDefault());
		String[] columns = new String[] {BaseColumns._ID,	
										SearchManager.SUGGEST_COLUMN_TEXT_1,
										SearchManager.SUGGEST_COLUMN_TEXT_2};
		return mStockticker.getStockMatches(query, columns);
	}

	private Cursor getStock(Uri uri) {
		// The row id is passed on as the raw path segment. The cursor holds only the two text
		// columns, which is enough for a caller reading SUGGEST_COLUMN_TEXT_1.
		String rowId = uri.getLastPathSegment();
		String[] columns = new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1,
										SearchManager.SUGGEST_COLUMN_TEXT_2};
		return mStockticker.getStock(rowId, columns);
	}
	
    private Cursor refreshShortcut(Uri uri) {
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};

        return mStockticker.getStock(rowId, columns);
    }
    
	/**
	 * Returns the directory type for the search list, the item type for a single row, and the
	 * framework's own suggestion and shortcut types for those paths.
	 */
	@Override
	public String getType(Uri uri) {		
		switch (sURIMatcher.match(uri)) {
	    	case SEARCH_WORDS:
	    		return WORDS_MIME_TYPE;
	    	case GET_WORD:
	    		return DEFINITION_MIME_TYPE;
	    	case SEARCH_SUGGEST:
	    		return SearchManager.SUGGEST_MIME_TYPE;
	    	case REFRESH_SHORTCUT:
	    		return SearchManager.SHORTCUT_MIME_TYPE;
	    	default:
	    		throw new IllegalArgumentException("Unknown URL " + uri);
		}	
	}
	
    /**
     * The provider is read-only: update, delete and insert all throw.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
	
}
