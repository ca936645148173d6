/*
 * Exercises DBservice, the SQL store over the application's database, directly on the Robolectric
 * application. Progress is written as a DeleteProgress then UpdateProgress pair per lesson and
 * read back as a flat list that alternates key and value strings. The JS-facing calls take SQL
 * text with JSONArray bind values, or a table name with a JSONObject of column values, and report
 * failure through their return value (0 rows, -1 id) instead of throwing.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvoza.yatikuApp.alipush.PushDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/** DBservice, the SQL store that JS makes with new DBservice(activity). */
@RunWith(RobolectricTestRunner.class)
public class DBserviceTest {
    private final DBservice db = new DBservice(RuntimeEnvironment.getApplication());

    @Test
    public void progressIsOneRowPerLesson() {
        // DeleteProgress names the vid that the following UpdateProgress stores. Lesson 3 first
        // gets vid 7 at 42, then vid 8 at 10, and only the last pair remains, so GetProgress(3) is
        // ["8","10"] and vid 7 reads back as 0.
        db.DeleteProgress("7", 3);
        db.UpdateProgress(42, 3);
        db.DeleteProgress("8", 3);
        db.UpdateProgress(10, 3);
        assertEquals(Arrays.asList("8", "10"), db.GetProgress(3));
        assertEquals(10, db.GetVoideChedule(8));
        assertEquals(0, db.GetVoideChedule(7));
    }

    @Test
    public void sqlCallsFromJs() throws Exception {
        assertEquals(1, db.ExecSQL("insert into downloadlist(lid,vid,complete) values(?,?,?)", new JSONArray("[5,\"501\",1]")));
        assertEquals(1, db.ExecSQL("insert into downloadlist(lid,vid,complete) values(?,?,?)", new JSONArray("[5,\"502\",0]")));
        // An unknown table gives 0 affected rows instead of an exception.
        assertEquals(0, db.ExecSQL("insert into nosuchtable values(?)", new JSONArray("[1]")));
        Map<String, Integer> vids = db.GetVidList(5);
        assertEquals(Integer.valueOf(1), vids.get("501"));
        assertEquals(Integer.valueOf(0), vids.get("502"));

        JSONArray rows = db.GetJsonArray("select vid, complete from downloadlist where lid=? order by vid", new JSONArray("[\"5\"]"));
        // Column values come back as strings, even for the integer column complete.
        assertEquals("{\"vid\":\"501\",\"complete\":\"1\"}", rows.getJSONObject(0).toString());
        assertEquals(2, rows.length());

        int id = db.ExecInsert(PushDB.TABLE, new JSONObject("{\"title\":\"t\",\"content\":\"c\",\"isexec\":\"0\"}"));
        assertTrue(id > 0);
        // Consecutive inserts get consecutive ids, and an unknown column gives -1.
        assertEquals(id + 1, db.ExecInsert(PushDB.TABLE, new JSONObject("{\"title\":\"t2\"}")));
        assertEquals(-1, db.ExecInsert(PushDB.TABLE, new JSONObject("{\"nosuchcolumn\":\"x\"}")));
    }

    @Test
    public void insertTransactionIsAllOrNothing() throws Exception {
        db.ExecInsertTransaction("progressTable", new JSONArray("[{\"lid\":1,\"vid\":\"a\",\"progress\":5},{\"lid\":1,\"vid\":\"b\",\"progress\":6}]"));
        assertEquals(Arrays.asList("a", "5", "b", "6"), db.GetProgress(1));
        // The second element is not an object, so the whole batch is rolled back and lesson 2
        // keeps no progress, not even from its valid first row.
        db.ExecInsertTransaction("progressTable", new JSONArray("[{\"lid\":2,\"vid\":\"c\",\"progress\":7},\"not a row\"]"));
        assertEquals(Arrays.asList(), db.GetProgress(2));
    }
}
