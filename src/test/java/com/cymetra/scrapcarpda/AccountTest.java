/*
 * Tests the account actions reached from MenuActivity: logout must clear the saved login and
 * restart at MainActivity, and UpdatePwdActivity must save a correct new password and refuse bad
 * input. Each test logs in with every permission, drives the screens by ids or button text, and
 * checks the database through stored().
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AccountTest extends AppTestBase {
    @Test
    public void logsOut() throws Exception {
        login(ALL);
        MenuActivity menu = open(MenuActivity.class);
        click(menu, R.id.logout);
        SharedPreferences user = app.getSharedPreferences("user", 0);
        // All three login keys must be gone, not just emptied.
        assertTrue(!user.contains("username") && !user.contains("password") && !user.contains("user_id"));
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags, which start MainActivity in a fresh task with nothing to go
        // back to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(menu.isFinishing());
    }

    /** The password screen as the header's 密码修改 opens it. */
    UpdatePwdActivity fromHeader() throws Exception {
        login(ALL);
        MenuActivity menu = open(MenuActivity.class);
        click(menu, R.id.user_pwd);
        return Robolectric.buildActivity(UpdatePwdActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    static void confirm(UpdatePwdActivity screen, String old, String new1, String new2) {
        type(screen, R.id.et_oldpwd, old);
        type(screen, R.id.et_newpwd1, new1);
        type(screen, R.id.et_newpwd2, new2);
        ArrayList<View> button = new ArrayList<>();
        // The confirm button has no id, so it is found by its text and the first match is clicked.
        screen.getWindow().getDecorView().findViewsWithText(button, "确认修改", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
    }

    static String stored() throws Exception {
        return value("select PDAPWD from HBSCDSystem.sys_User where UserID=?", USER);
    }

    @Test
    public void changesThePassword() throws Exception {
        UpdatePwdActivity screen = fromHeader();
        confirm(screen, PASSWORD, "new1", "new1");
        untilDialog("修改成功");
        assertEquals("new1", stored());
        // A successful change empties the first new-password field.
        assertEquals("", text(screen, R.id.et_newpwd1));
    }

    @Test
    public void refusesEmptyMismatchedAndWrongOldPasswords() throws Exception {
        UpdatePwdActivity screen = fromHeader();
        // Each call breaks exactly one rule, in the screen's order; a single space counts as an
        // empty old password.
        confirm(screen, " ", "n", "n");
        untilDialog("请输入旧密码！");
        confirm(screen, PASSWORD, "", "n");
        untilDialog("请输入新密码！");
        confirm(screen, PASSWORD, "n", "");
        untilDialog("请再次输入新密码！");
        confirm(screen, PASSWORD, "n", "m");
        untilDialog("两次密码输入不一致！");
        confirm(screen, "bad", "n", "n");
        untilDialog("旧密码不正确！");
        // None of the refusals may have changed the stored password.
        assertEquals(PASSWORD, stored());
    }
}
