/*
 * Looks up a reuse part by a scanned or typed barcode and offers three actions on it. The user can
 * reprint its barcode, open its stored photos, or delete it after confirming in a dialog. Deletion
 * runs on a worker thread and proceeds only if the user holds the delete permission. The actions
 * use the inherited current_part_barcode filled in by the search.
 */
package com.cymetra.scrapcarpda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class ReuseQueryActivity extends UserBaseActive {

    LinearLayout main_content = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reuse_query);
        ((TextView) findViewById(R.id.text_title)).setText("回用件查询");
        main_content = findViewById(R.id.main_content);
        edit_search = findViewById(R.id.search);
        edit_search.setHint("扫描二维码，或输入车牌号搜索");
        edit_search.setOnKeyListener(this::partBarcodeSearch);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result is decoded with ReCodeing, put in the search box and searched.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String resultCont = data.getStringExtra("SCAN_RESULT");
            resultCont = ReCodeing(resultCont);
            edit_search.setText(resultCont);
            partBarcodeSearch(resultCont);
        }
    }

    // 打印二维码
    public void print(View view) {
        new Thread(() -> {
            try {
                Util.printPartBarcode(this, current_part_barcode.getPartTrueBarcode());
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(ReuseQueryActivity.this, e.getMessage());
            }
        }).start();
    }

    //查看回用件照片
    public void showpic(View v) {
        // The part ID is read from the tag on the part_barcode view. pType 91 matches the ptype
        // under which put-in photos are stored.
        String ID = ((TextView)findViewById(R.id.part_barcode)).getTag().toString();
        Intent picListInt = new Intent(ReuseQueryActivity.this, ShowPicturelistActivity.class);
        picListInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        picListInt.putExtra("pType", "91");
        picListInt.putExtra("ID", ID);
        startActivity(picListInt);
    }
    public void delpart(View v){
        // Only the positive button goes on to deletepart; the negative button just closes the
        // dialog.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("确定删除吗？").setMessage("删除后不可恢复,请谨慎操作！点击“确定”删除，点击“取消”返回！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deletepart(v);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
    //删除部件
    public void deletepart(View v) {
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                String partTrueBarcode = current_part_barcode.getPartTrueBarcode();
                conn = DBUtil.getSQLConnection(ReuseQueryActivity.this, DBUtil.DATA_DB);
                // The permission counts as granted when the user's PDAPermission text contains the
                // delete permission name. An early return still passes through finally, so the
                // connection is closed.
                ps = conn.prepareStatement("Select UserID,PDAPermission" +
                        " from HBSCDSystem.dbo.sys_User where UserID=? and CHARINDEX('回用件删除',PDAPermission)>0");
                ps.setString(1, user_id);
                rs = ps.executeQuery();
                if (!rs.next()) {
                    Util.showToast(ReuseQueryActivity.this, "没有删除回用件权限");
                    return;
                }
                rs.close();
                ps.close();

                // Every row carrying this barcode is deleted, not only the displayed one.
                ps = conn.prepareStatement("delete from c_RdRecordPartBarcode where Barcode=?");
                ps.setString(1, partTrueBarcode);
                ps.execute();
                runOnUiThread(() -> {
                    Util.showToast(ReuseQueryActivity.this, "删除成功！");
                    // The part details are hidden once the part is gone.
                    main_content.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(ReuseQueryActivity.this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, conn);
            }
        }).start();
    }
}
