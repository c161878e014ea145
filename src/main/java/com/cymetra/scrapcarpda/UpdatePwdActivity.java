/*
 * Changes the signed-in user's PDA password. confirm first checks on the UI thread that the old
 * password and both new entries are non-empty after trimming and that the two new entries match.
 * It then shows the hud and runs a single UPDATE on a worker thread. The update only changes a row
 * when both UserID and the old PDAPwd match, so the affected-row count doubles as the old-password
 * check. user_id and hud come from UserBaseActive.
 */
package com.cymetra.scrapcarpda;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.sql.Connection;
import java.sql.PreparedStatement;

import util.DBUtil;
import util.Util;

public class UpdatePwdActivity extends UserBaseActive {

    EditText et_oldpwd, et_newpwd1, et_newpwd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pwd);

        et_oldpwd = findViewById(R.id.et_oldpwd);
        et_newpwd1 = findViewById(R.id.et_newpwd1);
        et_newpwd2 = findViewById(R.id.et_newpwd2);
    }

    public void confirm(View v) {
        // Inputs are trimmed, so leading or trailing spaces never become part of the stored
        // password.
        final String str_oldpwd = et_oldpwd.getText().toString().trim();
        if (str_oldpwd.equals("")) {
            Util.showAlertDialog(UpdatePwdActivity.this, "请输入旧密码！");
            return;
        }
        final String str_newpwd1 = et_newpwd1.getText().toString().trim();
        if (str_newpwd1.equals("")) {
            Util.showAlertDialog(UpdatePwdActivity.this, "请输入新密码！");
            return;
        }
        final String str_newpwd2 = et_newpwd2.getText().toString().trim();
        if (str_newpwd2.equals("")) {
            Util.showAlertDialog(UpdatePwdActivity.this, "请再次输入新密码！");
            return;
        }
        if (!str_newpwd1.equals(str_newpwd2)) {
            Util.showAlertDialog(UpdatePwdActivity.this, "两次密码输入不一致！");
            return;
        }
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection connection = null;
            PreparedStatement ps = null;
            try {
                connection = DBUtil.getSQLConnection(UpdatePwdActivity.this, DBUtil.DATA_DB);
                // Matching the old PDAPwd in the WHERE clause makes a wrong old password update
                // zero rows, so no separate read is needed.
                String str_sql = "update HBSCDSystem.dbo.sys_User set PDAPwd=? where UserID=? and PDAPwd=?";
                ps = connection.prepareStatement(str_sql);
                ps.setString(1, str_newpwd1);
                ps.setString(2, user_id);
                ps.setString(3, str_oldpwd);
                int updated = ps.executeUpdate();
                // Zero rows means the old password did not match or no user has this UserID; both
                // cases get the same message.
                if (updated == 0) {
                    Util.showAlertDialog(UpdatePwdActivity.this, "旧密码不正确！");
                } else {
                    // The fields are cleared only on success, and on the UI thread, because views
                    // must not be touched from the worker thread.
                    runOnUiThread(() -> {
                        et_oldpwd.setText("");
                        et_newpwd1.setText("");
                        et_newpwd2.setText("");
                    });
                    Util.showAlertDialog(UpdatePwdActivity.this, "修改成功");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this, e.getMessage());
            } finally {
                DBUtil.close(ps, connection);
            }
            // Runs after the finally block on every path, so the hud is dismissed on success, on a
            // mismatch and on an error alike.
            hud.dismiss();
        }).start();
    }
}
