/*
 * Provides the login screen: the button handler rejects an empty account or password with a toast,
 * and onCreate also tries an automatic login when the "user" preferences already hold both a
 * username and a password. Both paths go through login, which checks the pair against sys_User on
 * a worker thread. On a match it saves the credentials plus UserID and PDAPermission to the same
 * preferences and replaces the task with MenuActivity.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class MainActivity extends BaseActive {
    Button btn_login;
    TextView text_db_config;
    EditText edit_username;
    EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btn_login = findViewById(R.id.login);
        text_db_config = findViewById(R.id.db_config);
        edit_username = findViewById(R.id.username);
        edit_password = findViewById(R.id.password);

        // The database settings link opens DbConfigActivity without finishing this screen, so
        // returning from it comes back to the login form.
        text_db_config.setOnClickListener((view)->{
            Intent newIntent = new Intent(MainActivity.this, DbConfigActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        });

        btn_login.setOnClickListener((view)->{
            String username=edit_username.getText().toString();
            if(username.equals("")) {
                Util.showToast(MainActivity.this, "请输入账号");
                return;
            }
            String password=edit_password.getText().toString();
            if(password.equals("")) {
                Util.showToast(MainActivity.this, "请输入密码");
                return;
            }
            login(username,password);
        });
        // Log in automatically with the saved credentials
        SharedPreferences sharedPreferences=getSharedPreferences("user",MODE_PRIVATE);
        // Both values are only written after a successful login, so auto-login runs just for a
        // stored earlier success; they are the strings the user typed, not the UserID column.
        String username=sharedPreferences.getString("username",null);
        String password=sharedPreferences.getString("password",null);
        if(username!=null && password!=null){
            login(username,password);
        }
    }
    private void login(String username,String password){
        hud.setLabel("登录中").show();
        // The JDBC work runs off the UI thread; the hud shown just before is dismissed after the
        // finally block whether the query matched, found nothing or threw.
        new Thread(()->{
            Connection conn = null;
            PreparedStatement symPre = null;
            ResultSet symSet = null;
            try {
                conn = DBUtil.getSQLConnection(MainActivity.this,DBUtil.SYSTEM_DB);
                // The typed name may be either PDAUserID or UserID, each checked with PDAPWD, so
                // username and password are each bound twice, at positions 1 and 2 and again at 3
                // and 4.
                symPre = conn.prepareStatement("Select UserID,PDAPermission from HBSCDSystem.dbo.sys_User where (PDAUserID=? and PDAPWD=?) or (UserID=? and PDAPWD=?)");
                symPre.setString(1, username);
                symPre.setString(2, password);
                symPre.setString(3, username);
                symPre.setString(4, password);
                symSet = symPre.executeQuery();
                // Only the first matching row is read; its UserID is stored as user_id, which
                // MenuActivity later reads back to recheck permissions.
                if (symSet.next()) {
                    SharedPreferences.Editor sharedPreferences=getSharedPreferences("user",MODE_PRIVATE).edit();
                    sharedPreferences.putString("username",username);
                    sharedPreferences.putString("password",password);
                    sharedPreferences.putString("user_id",symSet.getString("UserID"));
                    sharedPreferences.putString("user_permission",symSet.getString("PDAPermission"));
                    sharedPreferences.apply();
                    Util.showToast(MainActivity.this,"登录成功");
                    Intent newIntent = new Intent(MainActivity.this, MenuActivity.class);
                    // CLEAR_TASK removes this login screen from the back stack, so pressing back
                    // in the menu does not return to it.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newIntent);
                } else{
                    Util.showToast(MainActivity.this,"用户名或密码错误");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(MainActivity.this,e.getMessage());
            } finally {
                // Runs even when getting the connection throws, so DBUtil.close receives whichever
                // of the three objects were opened and null for the rest.
                DBUtil.close(symSet, symPre, conn);
            }
            hud.dismiss();
        }).start();

    }
}
