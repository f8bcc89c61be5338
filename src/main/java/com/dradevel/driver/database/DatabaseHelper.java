/*
 * Keeps location points in a local SQLite table, addpin, when they cannot be sent right away.
 * SQLiteOpenHelper creates the table from AddOfflineData.CREATE_TABLE the first time the database
 * is opened, and rebuilds it empty when the version changes. Callers add one point per
 * insertOfflineData call and read rows back as a JSONArray of objects keyed by column name, the
 * shape the location receiver keeps in Constant.OfflineData. Each method opens the database, does
 * its work and closes it before returning, so no connection is held between calls.
 */
package com.dradevel.driver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradevel.driver.database.model.AddOfflineData;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper  extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "track_menia_driver_db";
    /**
     * Raising this runs onUpgrade on existing installs, which drops the table with its queued
     * points and runs onCreate again for it.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The name and version are fixed, so every instance opens the same database file;
     * SQLiteOpenHelper only creates or upgrades the schema when a connection is first opened, not
     * in the constructor.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //create table
        db.execSQL(AddOfflineData.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+AddOfflineData.TABLE_NAME);
        //Create tables again
        onCreate(db);
    }

    //insert data
    public void insertOfflineData(String lati, String longi, String city, String address, String pin_code, String distance, String speed, String route){
        // Each call adds exactly one row, and u_id is filled in by AUTOINCREMENT. Every column is
        // TEXT, so callers pass numbers already formatted, for example a latitude as "12.34".
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(AddOfflineData.lati, lati);
        values.put(AddOfflineData.longi, longi);
        values.put(AddOfflineData.city, city);
        values.put(AddOfflineData.address, address);
        values.put(AddOfflineData.pin_code, pin_code);
        values.put(AddOfflineData.distance, distance);
        values.put(AddOfflineData.speed, speed);
        values.put(AddOfflineData.route, route);


        // insert row
        db.insert(AddOfflineData.TABLE_NAME, null, values);

        // Because the connection is closed here, the next call opens it again.
        db.close(); // Closing database connection
    }

    /**
     * Returns every stored point as an object with the eight data columns under their column
     * names; u_id is not copied. An empty table gives an empty array. A row that fails to convert
     * is logged and skipped while the loop goes on.
     */
    public JSONArray getOfflineData() {
        JSONArray arrayList = new JSONArray();

        String selectQuery = "SELECT  * FROM  "+ AddOfflineData.TABLE_NAME ;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c .moveToFirst()) {
            do {
                try {
                    JSONObject object = new JSONObject();
                    object.put(AddOfflineData.lati, c .getString(c .getColumnIndex(AddOfflineData.lati)));
                    object.put(AddOfflineData.longi, c .getString(c .getColumnIndex(AddOfflineData.longi)));
                    object.put(AddOfflineData.city, c .getString(c .getColumnIndex(AddOfflineData.city)));
                    object.put(AddOfflineData.address, c .getString(c .getColumnIndex(AddOfflineData.address)));
                    object.put(AddOfflineData.pin_code, c .getString(c .getColumnIndex(AddOfflineData.pin_code)));
                    object.put(AddOfflineData.distance, c .getString(c .getColumnIndex(AddOfflineData.distance)));
                    object.put(AddOfflineData.speed, c .getString(c .getColumnIndex(AddOfflineData.speed)));
                    object.put(AddOfflineData.route, c .getString(c .getColumnIndex(AddOfflineData.route)));

                    arrayList.put(object);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } while (c .moveToNext());
        }
        c.close();
        db.close();

        // return list
        return arrayList;

    }
    /**
     * Converts rows the same way as getOfflineData, but selects only rows whose lati column
     * compares equal to 0 in SQL.
     */
    public JSONArray getAppPInListForSynchronize() {
        JSONArray arrayList = new JSONArray();

        String selectQuery = "SELECT  * FROM  " +  AddOfflineData.TABLE_NAME + " WHERE lati = 0" ;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                try {
                    JSONObject object = new JSONObject();
                    object.put(AddOfflineData.lati, c .getString(c .getColumnIndex(AddOfflineData.lati)));
                    object.put(AddOfflineData.longi, c .getString(c .getColumnIndex(AddOfflineData.longi)));
                    object.put(AddOfflineData.city, c .getString(c .getColumnIndex(AddOfflineData.city)));
                    object.put(AddOfflineData.address, c .getString(c .getColumnIndex(AddOfflineData.address)));
                    object.put(AddOfflineData.pin_code, c .getString(c .getColumnIndex(AddOfflineData.pin_code)));
                    object.put(AddOfflineData.distance, c .getString(c .getColumnIndex(AddOfflineData.distance)));
                    object.put(AddOfflineData.speed, c .getString(c .getColumnIndex(AddOfflineData.speed)));
                    object.put(AddOfflineData.route, c .getString(c .getColumnIndex(AddOfflineData.route)));

                    arrayList.put(object);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } while (c .moveToNext());
        }
        c.close();
        db.close();

        // return list
        return arrayList;

    }
    //delete table
    public void deleteTables() {
        // Removes every row but keeps the table, so inserts keep working afterwards. The select
        // only opens a cursor, which is closed before the delete runs.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM  " +  AddOfflineData.TABLE_NAME ;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null) {
            c.close();
            db.execSQL("DELETE FROM " + AddOfflineData.TABLE_NAME);
        }
        db.close();
    }

    /**
     * Drops whichever table is named, placing the name directly into the SQL text. After addpin is
     * dropped, the insert and read methods have no table until it is created again.
     */
    public void dropTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.close();
    }

}
