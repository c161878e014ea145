/*
 * Lists workstation names from the data database in a table and hands the one the user taps back
 * to the calling activity. onCreate sets up the search box so that pressing Enter reruns the
 * query, then runs it once with whatever the box already holds. getWorkStation queries on a
 * background thread and returns at most 100 rows. It clears the table, adds a header row and then
 * one clickable row per result, all through runOnUiThread. Tapping a row sets RESULT_OK with the
 * name in the "WorkStation" extra and closes the screen.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class SelectWorkStationActivity extends UserBaseActive
{
    TableLayout workstation_table;
    public static final int ACTIVITY_WORKSTATION=0x131;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_work_station);
        ((TextView)findViewById(R.id.text_title)).setText("选择工位");
        edit_search=findViewById(R.id.search);
        edit_search.setHint("搜索工位");
        edit_search.setOnKeyListener((v, keyCode, event) ->
        {
            // A key press arrives as both ACTION_DOWN and ACTION_UP, so testing for UP alone runs
            // the query once per Enter press; returning true consumes the key.
            if(keyCode==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_UP)
            {
                getWorkStation();
                return true;
            }
            return false;
        });
        ImageView search_icon=findViewById(R.id.search_icon);
        search_icon.setImageResource(R.drawable.search);
        workstation_table=findViewById(R.id.workstation_table);
        getWorkStation();
    }
    public void getWorkStation()
    {
        // The text is read on the UI thread before the worker starts, and the lambda captures that
        // snapshot.
        String key=edit_search.getText().toString();
        hud.setLabel(null).show();
        new Thread(() ->
        {
            Connection con=null;
            PreparedStatement psmt=null;
            ResultSet rs=null;
            try
            {
                con= DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // An empty box lists workstations without a filter. Any other text becomes a
                // substring match, so "A1" is bound as "%A1%"; % or _ typed by the user also act
                // as LIKE wildcards.
                if(key.equals(""))
                {
                    psmt=con.prepareStatement("SELECT TOP 100 WorkStation FROM zy_WorkStation WHERE 1=1;");
                }
                else
                {
                    psmt=con.prepareStatement("SELECT TOP 100 WorkStation FROM zy_WorkStation WHERE WorkStation like ?;");
                    psmt.setString(1,"%"+key+"%");
                }
                rs=psmt.executeQuery();
                // The header is built on the worker but attached on the UI thread. The same
                // runnable removes the old rows, so the header always ends up first.
                TableRow fixedRow = new TableRow(getApplicationContext());
                fixedRow.setBackgroundColor(Color.parseColor("#255D75"));
                fixedRow.addView(getTableTextView("工位"));
                runOnUiThread(() ->
                {
                    workstation_table.removeAllViews();
                    workstation_table.addView(fixedRow);
                });
                // Each row is posted separately; the UI thread runs the posts in order, so rows
                // appear after the header in query order.
                while (rs.next())
                {
                    TableRow row = new TableRow(getApplicationContext());
                    // Each row's listener captures its own name, so a tap returns the row that was
                    // clicked.
                    String WorkStation=rs.getString("WorkStation");
                    row.setOnClickListener(v ->
                    {
                        Intent intent=new Intent();
                        intent.putExtra("WorkStation",WorkStation);
                        setResult(RESULT_OK,intent);
                        finish();
                    });
                    // getRow is 1-based, so the 2nd, 4th, … rows get the darker background and odd
                    // rows keep the default.
                    if (rs.getRow() % 2 == 0)
                    {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    row.addView(getTableTextView(WorkStation));
                    runOnUiThread(() -> workstation_table.addView(row));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Util.showToast(this,e.getMessage());
            }
            finally
            {
                DBUtil.close(rs,psmt,con);
            }
            // The progress HUD is dismissed after both success and failure, once the resources are
            // closed.
            hud.dismiss();
        }).start();
    }
}
