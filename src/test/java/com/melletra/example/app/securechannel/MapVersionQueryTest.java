package com.melletra.example.app.securechannel;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app queries MapVersionProvider for this app's policy. */
@RunWith(RobolectricTestRunner.class)
public class MapVersionQueryTest {

    @Test
    public void queryAnswersFromThePolicy() {
        Uri uri = Uri.parse("content://com.renvivan.atp.melletra.map.MapVersionProvider");
        try (Cursor c = AppRunner.context().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("7ba2f918-7e83-46bb-91b6-c778c3ce1b63", c.getString(c.getColumnIndex("policy_hash")));
            assertEquals("true", c.getString(c.getColumnIndex("policy_pass")));
            assertEquals("true", c.getString(c.getColumnIndex("policy_copy_paste")));
            assertEquals("3.4.2.9157", c.getString(c.getColumnIndex("server_build")));
        }
    }
}
