/*
 * Edits and tests SQL Server connection settings kept in the private "db_config"
 * SharedPreferences. onCreate fills the five fields from the stored values. save_config rejects
 * empty fields, then tests three databases on separate worker threads: the file database,
 * DBUtil.SYSTEM_DB and DBUtil.DATA_DB. Each worker updates two shared counters. A fourth thread
 * waits on those counters, dismisses the progress hud and stores the values only when all three
 * connections opened.
 */
package com.cymetra.scrapcarpda;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.atomic.AtomicInteger;

import util.DBUtil;
import util.Util;

public class DbConfigActivity extends  BaseActive {

     EditText edit_address,edit_port,edit_user,edit_password,edit_file_db;
     Button btn_back,btn_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_config);

        edit_address=findViewById(R.id.address);
        edit_port=findViewById(R.id.port);
        edit_user=findViewById(R.id.user);
        edit_password=findViewById(R.id.password);
        edit_file_db=findViewById(R.id.file_db);
        btn_save =findViewById(R.id.save);
        btn_back=findViewById(R.id.back);

        btn_back.setOnClickListener((view) -> {
                finish();
        });

        btn_save.setOnClickListener((view) -> {
            save_config();
        });

        // The "" defaults leave the fields blank when nothing has been saved yet.
        SharedPreferences config = getSharedPreferences("db_config",Context.MODE_PRIVATE);
        edit_address.setText(config.getString("address",""));
        edit_port.setText(config.getString("port",""));
        edit_user.setText(config.getString("user",""));
        edit_password.setText(config.getString("password",""));
        edit_file_db.setText(config.getString("file_db",""));
    }


    /**
     * Fields are checked top to bottom. The first empty one shows its prompt and returns, so no
     * connection is tested and nothing is saved.
     */
    void save_config(){
        String address=edit_address.getText().toString();
        if(address.equals("")){
            Util.showToast(this,"请输入地址");
            return;
        }
        String port=edit_port.getText().toString();
        if(port.equals("")){
            Util.showToast(this,"请输入端口");
            return;
        }
        String user=edit_user.getText().toString();
        if(user.equals("")){
            Util.showToast(this,"请输入账号");
            return;
        }
        String password=edit_password.getText().toString();
        if(password.equals("")){
            Util.showToast(this,"请输入密码");
            return;
        }
        String file_db=edit_file_db.getText().toString();
        if(file_db.equals("")){
            Util.showToast(this,"请输入文件库名");
            return;
        }
        // done counts finished attempts whether they succeeded or not, and success counts only
        // opened connections. They are atomic because three threads increment them concurrently.
        AtomicInteger done = new AtomicInteger();
        AtomicInteger success = new AtomicInteger();
        done.set(0);
        success.set(0);
        hud.setLabel("测试连接中").show();

        // Test the three databases in parallel; the last thread waits for all of them
        new Thread(()->checkConnection(address,port,file_db,user,password,success,done)).start();

        // Same steps as checkConnection, aimed at the system database with the same credentials.
        new Thread(()->{
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                String ConnURL = "jdbc:jtds:sqlserver://" + address + ":" + port + "/"+ DBUtil.SYSTEM_DB +";charset=utf8";
                Connection conn = DriverManager.getConnection(ConnURL, user, password);
                conn.close();
                success.getAndIncrement();
            } catch (Exception e) {
                // On failure success is not incremented, but done still is below, so the waiting
                // thread still ends.
                Util.showToast(this,e.getMessage());
                e.printStackTrace();
            }
            done.getAndIncrement();
        }).start();

        new Thread(()->{
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                String ConnURL = "jdbc:jtds:sqlserver://" + address + ":" + port + "/"+ DBUtil.DATA_DB +";charset=utf8";
                Connection conn = DriverManager.getConnection(ConnURL, user, password);
                conn.close();
                success.getAndIncrement();
            } catch (Exception e) {
                Util.showToast(this,e.getMessage());
                e.printStackTrace();
            }
            done.getAndIncrement();
        }).start();
        // Polls every 100 ms until each of the three testers has reached its done increment, which
        // every path in them does exactly once. For example, two successes and one failure give
        // done 3 and success 2, so nothing is saved and only the failure toast appears.
        new Thread(()->{
            do{
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }while(done.get()!=3);
            hud.dismiss();
            if(success.get()==3){
                SharedPreferences.Editor conf =getSharedPreferences("db_config",Context.MODE_PRIVATE).edit();
                conf.putString("address",address);
                conf.putString("port",port);
                conf.putString("user",user);
                conf.putString("password",password);
                conf.putString("file_db",file_db);
                // The five values are written as one edit, so the stored settings are never a mix
                // of old and new.
                conf.apply();
                Util.showToast(this,"保存成功");
            }
        }).start();
    }


    public void checkConnection(String address,String port,String database,String user,String password,final AtomicInteger success,final AtomicInteger done){
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String ConnURL = "jdbc:jtds:sqlserver://" + address + ":" + port + "/"+ database +";charset=utf8";
            Connection conn = DriverManager.getConnection(ConnURL, user, password);
            conn.close();
            success.getAndIncrement();
        } catch (Exception e) {
            Util.showToast(this,e.getMessage());
            e.printStackTrace();
        }
        done.getAndIncrement();
    }
}
