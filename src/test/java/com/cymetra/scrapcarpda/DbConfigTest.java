/*
 * Robolectric tests of the database settings screen as the login screen's db_config link opens it.
 * fromLogin clicks that link and builds DbConfigActivity from the intent the click started, so
 * each test gets the screen with whatever extras the login screen passes. The first test clears
 * the stored db_config preferences, types the old values back and expects an identical map after
 * saving. The second test blanks one field at a time, then submits a wrong password and expects
 * the stored password to stay as it was.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class DbConfigTest extends AppTestBase {
    /**
     * KEYS, IDS and the refusals array in the second test are parallel: index i pairs a preference
     * key with its field and its blank-field toast, so all three must keep the same order.
     */
    static final String[] KEYS = {"address", "port", "user", "password", "file_db"};
    static final int[] IDS = {R.id.address, R.id.port, R.id.user, R.id.password, R.id.file_db};

    /** The settings screen as the login screen's db_config link opens it. */
    DbConfigActivity fromLogin() {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.db_config);
        // getNextStartedActivity also consumes the intent, so a second call would find nothing.
        return Robolectric.buildActivity(DbConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void testsTheThreeDatabasesAndSaves() {
        SharedPreferences prefs = app.getSharedPreferences("db_config", 0);
        // The copy is taken before clearing, so it still holds the values to type back and compare
        // against.
        Map<String, ?> server = new HashMap<>(prefs.getAll());
        prefs.edit().clear().commit();
        DbConfigActivity config = fromLogin();
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals("", text(config, IDS[i]));
            // The cast fails if a stored value is not a String.
            type(config, IDS[i], (String) server.get(KEYS[i]));
        }
        click(config, R.id.save);
        untilToast("保存成功");
        // Map equality fails on any missing, extra or changed key, so saving must write exactly
        // the five keys.
        assertEquals(server, prefs.getAll());
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() {
        String[] refusals = {"请输入地址", "请输入端口", "请输入账号", "请输入密码", "请输入文件库名"};
        DbConfigActivity config = fromLogin();
        for (int i = 0; i < KEYS.length; i++) {
            // Restoring the field afterwards leaves only field i blank at each save, so the toast
            // can be matched to that field alone.
            String before = text(config, IDS[i]);
            type(config, IDS[i], "");
            click(config, R.id.save);
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            // A blank field must be refused before any dialog opens.
            assertEquals(null, ShadowDialog.getLatestDialog());
            type(config, IDS[i], before);
        }
        type(config, R.id.password, "wrong");
        click(config, R.id.save);
        // Eight counts the five refusals above plus three more from the wrong-password save.
        until(() -> ShadowToast.shownToastCount() >= 8 && !ShadowDialog.getLatestDialog().isShowing());
        idle();
        // A failed check must leave the stored password untouched.
        assertEquals("yard", app.getSharedPreferences("db_config", 0).getString("password", null));
        assertFalse("保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
