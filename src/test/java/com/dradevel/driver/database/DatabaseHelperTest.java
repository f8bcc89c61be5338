/*
 * Exercises the offline position queue in DatabaseHelper: rows come back as a JSON array with the
 * first insert first, deleteTables empties the queue, and dropTable removes the table itself.
 */
package com.dradevel.driver.database;

import android.database.sqlite.SQLiteException;

import com.dradevel.driver.AppTest;
import com.dradevel.driver.database.model.AddOfflineData;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DatabaseHelperTest extends AppTest {

    @Test
    public void offlineQueueKeepsListsAndClearsRows() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertOfflineData("18.52", "73.85", "Pune", "12 Station Road", "411001", "110.0", "9", "[]");
        // This row has zero coordinates and blank place fields; getAppPInListForSynchronize is
        // expected to return only this one of the two rows.
        db.insertOfflineData("0", "0", "", "", "", "0", "0", "[]");

        JSONArray all = db.getOfflineData();
        assertEquals(2, all.length());
        assertEquals("Pune", all.getJSONObject(0).getString(AddOfflineData.city));
        assertEquals("9", all.getJSONObject(0).getString(AddOfflineData.speed));
        JSONArray unplaced = db.getAppPInListForSynchronize();
        assertEquals(1, unplaced.length());
        assertEquals("0", unplaced.getJSONObject(0).getString(AddOfflineData.longi));

        db.deleteTables();
        assertEquals(0, db.getOfflineData().length());

        db.dropTable(AddOfflineData.TABLE_NAME);
        // Once the table is dropped, reading it must throw SQLiteException; reaching fail means
        // the table survived.
        try {
            db.getOfflineData();
            fail("the table is still there");
        } catch (SQLiteException expected) {
        }
    }
}
