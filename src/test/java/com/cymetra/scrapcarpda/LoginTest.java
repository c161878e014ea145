/*
 * Login tests against sys_User rows inserted through sql. A matching name and password shows the
 * success toast, stores that row's UserID under user_id in the user preferences and starts
 * MenuActivity. A wrong password stores nothing. After login(""), opening MainActivity logs in
 * with no typing. Blank fields are refused by toast, and without a dialog, in the order account
 * then password.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    @Test
    public void logsInAndOpensTheMenu() throws Exception {
        // PDAUserID and PDAPWD are the name and password typed below; UserID is the value expected
        // in the preferences afterwards.
        sql("insert into HBSCDSystem.sys_User(UserID,PDAUserID,PDAPWD,PDAPermission) values('1001','zhang','secret','车辆建档')");
        MainActivity main = open(MainActivity.class);
        type(main, R.id.username, "zhang");
        type(main, R.id.password, "secret");
        click(main, R.id.login);
        untilToast("登录成功");
        // The stored id is the row's UserID, not the typed login name.
        assertEquals("1001", app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_id", null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        // The user row exists, so the refusal can come only from the password mismatch.
        sql("insert into HBSCDSystem.sys_User(UserID,PDAUserID,PDAPWD,PDAPermission) values('1001','zhang','secret','')");
        MainActivity main = open(MainActivity.class);
        type(main, R.id.username, "zhang");
        type(main, R.id.password, "wrong");
        click(main, R.id.login);
        untilToast("用户名或密码错误");
        assertNull(app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_id", null));
    }

    @Test
    public void logsInWithTheSavedCredentials() throws Exception {
        // No fields are typed after this, so the success toast shows MainActivity using the saved
        // credentials when it opens.
        login("");
        MainActivity main = open(MainActivity.class);
        untilToast("登录成功");
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesEmptyFields() {
        MainActivity main = open(MainActivity.class);
        // With both fields blank, the account check fires first; the password refusal appears only
        // once a name is typed.
        click(main, R.id.login);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(main, R.id.username, "zhang");
        click(main, R.id.login);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
