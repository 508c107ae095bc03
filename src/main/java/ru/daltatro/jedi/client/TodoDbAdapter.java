/*
 * Wraps the SQLite table oko, whose rows hold a title, a link and an integer. open() builds a
 * newsDatabaseHelper and keeps its writable database, which every other method uses, so open()
 * must run first; close() releases the helper. Inserts, queries and deletes go through the
 * SQLiteDatabase helper methods. updateview, existnews and getpo build raw SQL and bind the link
 * or title as its single ? argument.
 */
package ru.daltatro.jedi.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class TodoDbAdapter {

    public static final String KEY_title = "title";
    public static final String KEY_link = "link";
    public static final String KEY_po = "nomber";
    /**
     * Column names match the CREATE statement in newsDatabaseHelper; getnews returns them in this
     * order, so index 1 is title and index 2 is link.
     */
    public static final String KEY_ROWID = "_id";
    
    private SQLiteDatabase database;
    private Context context;
    private newsDatabaseHelper dbHelper;
    private static final String DATABASE_TABLE = "oko";

    public TodoDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns this so the call can be chained; calling close() before open() fails because
     * dbHelper is still null.
     */
    public TodoDbAdapter open() throws SQLException {
    	dbHelper = new newsDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when the insert fails; duplicate titles are accepted because
     * no column is unique.
     */
    public long createTodo(String title, String link, int po) {
        ContentValues initialValues = createContentValues(title, link,po);

        return database.insert(DATABASE_TABLE, null, initialValues);
    }


    public Cursor getnews() {

        // Rows come back oldest first by _id, which is the order the favourites list shows them
        // in.
        return database.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_title, KEY_link, KEY_po}, null, null, null, null, "_id ASC");
    }

    public boolean updateview(String link, Integer po) throws SQLException{
        String query = "update  oko"+ " set nomber"+"="  + po + " WHERE "+" link"+"  = ?";
        // the update runs when the cursor is stepped by getCount()
        Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(link)});
        Boolean rowExists;
        try {
			if (cursor.getCount() > 0)
			{
			    rowExists = true;

			}
			else
			{
			    rowExists = false;

			}
			} catch (Exception e) {
				rowExists = false;
			}
        cursor.close();
        return rowExists;
    }
    
    /**
     * True when at least one row has exactly this title; any exception while counting also gives
     * false.
     */
    public boolean existnews(String title) throws SQLException{
        String query = "SELECT  * FROM oko"+" WHERE "+" title"+"  = ?";
        Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(title)});
        Boolean rowExists;
        try {
			if (cursor.getCount() > 0)
			{
			    rowExists = true;

			}
			else
			{
			    rowExists = false;

			}
			} catch (Exception e) {
				rowExists = false;
			}
        cursor.close();
        return rowExists;
    }
    /**
     * Removes every row with this title, not just the first, and returns how many were deleted.
     */
    public int delete(CharSequence title)
    {
        return database.delete(DATABASE_TABLE,KEY_title + " = ?", new String[] {String.valueOf(title)});
    	
    }
    /**
     * Returns the nomber of the first row with this link, or 0 when none matches, so a missing
     * link and a stored 0 look the same.
     */
    public int getpo(String link) throws SQLException{
        int NotificationPO = 0;
        
        String Query = "SELECT  nomber FROM oko"+" WHERE "+" link"+"  = ?";
        
        Cursor mCursor = database.rawQuery(Query, new String[] {String.valueOf(link)});
        if (mCursor.getCount() > 0) {
        	mCursor.moveToFirst();
        	NotificationPO = mCursor.getInt(0);
            }
        mCursor.close();
       return NotificationPO;
	}


    private ContentValues createContentValues(String title, String link, int po) {
        ContentValues values = new ContentValues();
        values.put(KEY_title, title);
        values.put(KEY_link, link);
        values.put(KEY_po, po);

        return values;
    }

}
