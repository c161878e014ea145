/*
 * Shows the factory transfer step for the selected car. showPartTable lists up to 100 part
 * barcodes of current_car and finds the earliest part whose TransMaker is blank. It puts that
 * part's workstation and barcode into two text views. confirm reads those two views, stamps
 * ArrTime and TransMaker on that barcode and resets the screen. The table must therefore be opened
 * before confirm, because confirm refuses to run while the workstation text is empty.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

//车辆工位信息页面
public class CargowhereActivity extends UserBaseActive   {

    /**
     * Hidden by confirm once a transfer is saved.
     */
    LinearLayout main_content;
    TableLayout part_table;
    Button part_button=null;

    /**
     * Holds the workstation and partbarcode views, which carry the pending part from showPartTable
     * to confirm.
     */
    LinearLayout currentworkstation;
    TextView workstation;
    TextView partbarcode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cargowhere);
        TextView title = findViewById(R.id.text_title);
        title.setText("车辆厂内转运");
        edit_search=findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);

        //拆零部信息
        part_table=findViewById(R.id.part_table);
        part_button=findViewById(R.id.part_button);

        workstation=findViewById(R.id.workstation);
        partbarcode=findViewById(R.id.partbarcode);

        main_content=findViewById(R.id.main_content);

        currentworkstation=findViewById(R.id.currentworkstation);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==999&&resultCode==RESULT_OK){
            String barCode=data.getStringExtra("SCAN_RESULT");
            barCode=ReCodeing(barCode);
            edit_search.setText(barCode);
            // A scan result goes through ReCodeing, is shown in the search box, and carSearch
            // looks it up with mode 2.
            carSearch(barCode,2);
        }
    }


    /**
     * Toggles the part detail table: the button label is the toggle state, so "明细" loads and shows
     * the table and any other label hides it.
     */
    public void showPartTable(View view){
        // A car id of 0 means no car has been chosen yet, and nothing is loaded.
        if(current_car.getcId()==0){
            Util.showAlertDialog(this,"请先选择车辆！");
        }
        else{
            if(part_button.getText().toString().equals("明细")) {
                part_table.setVisibility(View.VISIBLE);
                currentworkstation.setVisibility(View.VISIBLE);
                part_button.setText("隐藏明细");
                hud.setLabel(null).show();
                new Thread(()->{
                    Connection con=null;
                    PreparedStatement statement1=null,statement2=null;
                    ResultSet set=null,set2=null;
                    try{
                        con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                        // The nolock hint reads without shared locks, so rows still being written
                        // by others may show; up to 100 parts are listed in ID order.
                        statement1=con.prepareStatement("select top 100  row_number() over(order by pb.ID) as row_number,i.InvName,i.InvStd,pb.WorkStation,pb.AddTime,pb.ArrTime,pb.DisTime,pb.InTime from c_RdRecordPartBarcode pb with(nolock) inner join zy_Inventory i on pb.cInvCode=i.Invcode where pb.cID=? order by pb.ID asc");
                        statement1.setInt(1,current_car.getcId());
                        set=statement1.executeQuery();
                        // The header order (workstation, arrival, dismantle, name, spec, in-stock,
                        // added) differs from the select order; the cells below are added in
                        // header order.
                        TableRow header=new TableRow(getApplicationContext());
                        header.setBackgroundColor(Color.parseColor("#255D75"));
                        header.addView(getTableTextView("序号"));
                        header.addView(getTableTextView("工位"));
                        header.addView(getTableTextView("送达时间"));
                        header.addView(getTableTextView("拆解时间"));
                        header.addView(getTableTextView("零部件"));
                        header.addView(getTableTextView("规格"));
                        header.addView(getTableTextView("入库时间"));
                        header.addView(getTableTextView("添加时间"));
                        runOnUiThread(()->{
                            part_table.removeAllViews();
                            part_table.addView(header);
                        });
                        while (set.next()){
                            TableRow tableRow=new TableRow(getApplicationContext());
                            // getRow is 1-based, so every second row gets the darker background.
                            if (set.getRow() % 2 == 0) {
                                tableRow.setBackgroundColor(Color.parseColor("#012846"));
                            }
                            String row_number=set.getString("row_number");
                            String InvName=set.getString("InvName");
                            String InvStd=set.getString("InvStd");
                            String WorkStation=set.getString("WorkStation");
                            String ArrTime=set.getString("ArrTime");
                            String DisTime=set.getString("DisTime");
                            String InTime=set.getString("InTime");
                            String AddTime=set.getString("AddTime");
                            tableRow.addView(getTableTextView(row_number));
                            tableRow.addView(getTableTextView(WorkStation));
                            tableRow.addView(getTableTextView(ArrTime));
                            tableRow.addView(getTableTextView(DisTime));
                            tableRow.addView(getTableTextView(InvName));
                            tableRow.addView(getTableTextView(InvStd));
                            tableRow.addView(getTableTextView(InTime));
                            tableRow.addView(getTableTextView(AddTime));
                            runOnUiThread(()->part_table.addView(tableRow));
                        }

                        // The pending fields are cleared before the second query, so a car with no
                        // pending part does not keep the last car's values.
                        runOnUiThread(()-> {
                            workstation.setText("");
                            partbarcode.setText("");
                        });

                        // isnull(TransMaker,'')='' treats null and empty the same; top 1 by
                        // ascending ID picks the earliest part not yet transferred.
                        statement2=con.prepareStatement("select top 1 pb.Barcode,i.InvName,i.InvStd,pb.WorkStation,pb.AddTime,pb.DisTime,pb.InTime from c_RdRecordPartBarcode pb with(nolock) inner join zy_Inventory i on pb.cInvCode=i.Invcode where pb.cID=? and isnull(TransMaker,'')='' order by pb.ID asc");
                        statement2.setInt(1,current_car.getcId());
                        set2=statement2.executeQuery();
                        // With no pending part the fields stay empty, so a later confirm shows its
                        // "no workstation" dialog.
                        if (!set2.next()) {
                            Util.showToast(this,"当前没有要转移的工位");
                        }
                        else {
                            String WorkStation=set2.getString("WorkStation");
                            String Barcode=set2.getString("Barcode");


                            runOnUiThread(()-> {
                                workstation.setText(WorkStation);
                                partbarcode.setText(Barcode);
                            });
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        Util.showAlertDialog(this,ex.getMessage());
                    }
                    finally {
                        DBUtil.close(set2,statement2,set,statement1,con);
                    }
                    hud.dismiss();
                }).start();
            }
            else{
                part_table.setVisibility(View.GONE);
                currentworkstation.setVisibility(View.GONE);
                part_button.setText("明细");
            }
        }
    }

    /**
     * Marks the pending part shown on screen as transferred by the current user.
     */
    public void confirm(View view){
        SharedPreferences preferences=getSharedPreferences("user",MODE_PRIVATE);
        String user_id=preferences.getString("user_id","");
        // An empty workstation means either no part is pending or the table was never opened.
        if(workstation.getText().toString().equals("")) {
            Util.showAlertDialog(this,"该车没有当前工位不需要确认");
        }
        else{
            // The barcode is read on the UI thread before the worker starts, so later edits to the
            // view do not change which part gets updated.
            String partBarcode=partbarcode.getText().toString();
            hud.setLabel(null).show();
            new Thread(()->{
                Connection con=null;
                PreparedStatement statement=null;
                try{
                    con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                    // Every row with this barcode gets ArrTime set to server time and TransMaker
                    // set to the user; the next load of the table then picks the following pending
                    // part.
                    statement=con.prepareStatement("update c_RdRecordPartBarcode set ArrTime=getdate(),TransMaker=? where Barcode=?");
                    statement.setString(1,user_id);
                    statement.setString(2,partBarcode);
                    statement.execute();
                    // The screen is reset only once the update has gone through. An error from
                    // the update shows in its own dialog and leaves the part on screen.
                    runOnUiThread(()->{
                        workstation.setText("");
                        partbarcode.setText("");
                        main_content.setVisibility(View.GONE);
                        part_button.setText("明细");
                        part_table.setVisibility(View.GONE);
                        currentworkstation.setVisibility(View.GONE);
                    });
                    Util.showAlertDialog(this,"转运完成");
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Util.showAlertDialog(this,ex.getMessage());
                }
                finally {
                    DBUtil.close(statement,con);
                }
                hud.dismiss();
            }).start();
        }
    }
}
