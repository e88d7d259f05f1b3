package com.fenvitra.yidu;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Umeng keeps the context and the worker threads of its first start in a process, and Robolectric
 * ends those threads after each test: this class holds one test, and runs in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class UmengEventTest {
    @Test
    public void umengEventsReachUmengAndMalformedOnesAreDropped() throws InterruptedException {
        ActivityController<EducationActivity> app = App.launch();
        EducationActivity main = app.get();
        BirdgeScript script = new BirdgeScript();
        script.sendMessage("umeng_event", null, "{\"event_id\":\"broken\",\"event_data\":\"lesson 3\"}");
        script.sendMessage("umeng_event", null, "{\"event_id\":\"play\",\"event_data\":{\"lesson\":\"3\"}}");
        app.pause();
        String events = "select count(*) from __et where __e = ?";
        App.runUntil(() -> umengCount(main, events, "play") == 1);
        assertEquals(0, umengCount(main, events, "broken"));
    }

    /** Counts rows of Umeng's own store, which Umeng makes on its own thread. */
    private static int umengCount(EducationActivity main, String query, String... args) {
        File file = main.getDatabasePath("ua.db");
        if (!file.exists()) {
            return 0;
        }
        try (SQLiteDatabase store = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = store.rawQuery(query, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (SQLiteException notMadeYet) {
            return 0;
        }
    }
}
