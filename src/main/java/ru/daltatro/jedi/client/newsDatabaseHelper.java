package ru.daltatro.jedi.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class newsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "base";
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes the table.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Every column except _id is not null, so an insert with a null title or link fails and
     * createTodo returns -1.
     */
    private static final String DATABASE_CREATE = "create table " + "oko" + " (_id integer primary key autoincrement, " +
    "title text not null, link text not null, nomber integer not null );";
    
    public newsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(newsDatabaseHelper.class.getName(),"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

                db.execSQL("DROP TABLE IF EXISTS " + "oko");
        onCreate(db);
    }
    /**
     * Closes the given database and then the helper; it does nothing at all when db is null.
     */
    public synchronized void close(SQLiteDatabase db) {
        if (db != null)
        {db.close();
       super.close();}
    }

}
