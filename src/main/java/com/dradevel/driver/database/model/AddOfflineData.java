/*
 * Names the addpin table and its columns, and builds the SQL that DatabaseHelper runs to create
 * the table.
 */
package com.dradevel.driver.database.model;

public class AddOfflineData {
    public static final String TABLE_NAME = "addpin";
    public static final String U_ID = "u_id";
    public static final String lati = "lati";
    public static final String longi = "longi";
    public static final String city = "city";
    public static final String address = "address";
    public static final String pin_code = "pin_code";
    public static final String distance = "distance";
    public static final String speed = "speed";
    public static final String route = "route";

    /**
     * u_id is the only column that is not TEXT; it numbers rows automatically, and the helper's
     * read methods never copy it out.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
            + U_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + lati + " TEXT," + longi + " TEXT,"
            + city + " TEXT," + address + " TEXT," + pin_code + " TEXT," + distance + " TEXT," + speed + " TEXT,"
            + route + " TEXT" +")";
}
