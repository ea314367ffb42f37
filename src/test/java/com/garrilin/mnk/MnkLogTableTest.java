package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.tools.database.SqlGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The MNK connection log rests on SqlGenerator: the table it creates takes the rows it writes and reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MnkLogTableTest {

    @Test
    public void connectLogRoundTripsThroughTheGeneratedTable() {
        SqlGenerator gen = new SqlGenerator();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(gen.create(ConnectLog.class));
        try (Cursor c = db.rawQuery(gen.checkTableExistSql(ConnectLog.class), null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // a quote in a value stays one literal; a null field is left to the column default
        db.execSQL(gen.insertSql(new ConnectLog("o'neil", "M123", "2026-12-14 08:00", 2, null)));
        List<?> rows;
        try (Cursor c = db.rawQuery("SELECT * FROM " + gen.table(ConnectLog.class), null)) {
            rows = gen.bind(ConnectLog.class, c);
        }
        assertEquals(1, rows.size());
        ConnectLog log = (ConnectLog) rows.get(0);
        assertEquals("o'neil", log.getUser());
        assertEquals("M123", log.getMfgNo());
        assertEquals(2, log.getType());
        assertNull(log.getReadDate());
    }
}
