/*
 * Wraps a SQLiteOpenHelper for a one-table database of tunnels: a name, local port, remote host
 * and port, and an optional PKCS#12 file and password. open must be called before any query,
 * insert or delete, since db is set only there, and close afterwards. SSLDroid reads the rows
 * through getTunnels, and the KEY_ constants are the column names both sides use.
 */
package com.norrazo.ssl.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SSL tunnels, kept in a SQLite database for SSLDroid.
 */
public class SslHelper {
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCALPORT = "localport";
    public static final String KEY_REMOTEHOST = "remotehost";
    public static final String KEY_REMOTEPORT = "remoteport";
    public static final String KEY_PKCSFILE = "pkcsfile";
    public static final String KEY_PKCSPASS = "pkcspass";

    private static final String DATABASE_NAME = "ssldroid.db";
    private static final String TABLE = "tunnels";
    /**
     * Raising this makes onUpgrade drop and recreate the table, losing every stored tunnel.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // pkcsfile and pkcspass may be NULL; the other columns are required.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_NAME + " TEXT NOT NULL, " + KEY_LOCALPORT + " INTEGER NOT NULL, "
                    + KEY_REMOTEHOST + " TEXT NOT NULL, " + KEY_REMOTEPORT + " INTEGER NOT NULL, "
                    + KEY_PKCSFILE + " TEXT, " + KEY_PKCSPASS + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public SslHelper(Context context) {
        this.context = context;
    }

    /**
     * Creates or opens the database file, which runs onCreate on first use; returns this so new
     * SslHelper(context).open() can be chained.
     */
    public SslHelper open() {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // dbHelper is set only by open, so open must come first.
        dbHelper.close();
    }

    public void clearTunnels() {
        // Deletes every row; the AUTOINCREMENT ids keep counting up rather than restarting.
        db.delete(TABLE, null, null);
    }

    public long addTunnel(String name, int localPort, String remoteHost, int remotePort,
                          String pkcsFile, String pkcsPassword) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_LOCALPORT, localPort);
        values.put(KEY_REMOTEHOST, remoteHost);
        values.put(KEY_REMOTEPORT, remotePort);
        values.put(KEY_PKCSFILE, pkcsFile);
        values.put(KEY_PKCSPASS, pkcsPassword);
        // Returns the new row id, or -1 when the row cannot be stored, for example when a null
        // name or remote host breaks NOT NULL.
        return db.insert(TABLE, null, values);
    }

    /** Every stored tunnel; the caller closes the cursor. */
    public Cursor getTunnels() {
        return db.query(TABLE, new String[]{KEY_NAME, KEY_LOCALPORT, KEY_REMOTEHOST, KEY_REMOTEPORT,
                KEY_PKCSFILE, KEY_PKCSPASS}, null, null, null, null, null);
    }
}
