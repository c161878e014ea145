/*
 * Records the put-away of a single reuse part. The user finds the part by a scanned or typed
 * barcode, picks a warehouse and then a storage slot on separate selection screens, enters a
 * weight, and may attach photos taken with the camera, which are compressed first. Pressing
 * confirm does the database work on a worker thread using the inherited current_part_barcode and
 * user_id. The part row is stamped, the available stock weight is reduced and the photos are
 * stored, all inside transactions on two connections. A warehouse must be chosen before a slot,
 * and choosing a different warehouse clears the slot.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.Objects;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import util.DBUtil;
import util.Util;

public class ReusePutInActivity extends UserBaseActive {

    GridView grid_photo;
    EditText edit_warehouse, edit_storage, edit_weight;
    TextView part_barcode;

    LinearLayout take_photo_block = null;
    /**
     * Codes returned by the selection screens; the edit texts show only the names, and confirm
     * writes these codes to the database.
     */
    String cWhCode, StoCode;

    // 选择仓库、货位页面的RequestCode
    public static final int OPEN_WAREHOUSE = 102;
    /**
     * These request codes, together with 999 for a scan and 10 for a photo, decide which branch of
     * onActivityResult handles a returned result.
     */
    public static final int OPEN_STORAGE = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reuse_put_in);

        part_barcode = findViewById(R.id.part_barcode);
        ((TextView) findViewById(R.id.text_title)).setText("回用件入库");
        edit_search = findViewById(R.id.search);
        edit_search.setHint("扫描二维码，或输入车牌号搜索");
        edit_search.setOnKeyListener(this::partBarcodeSearch);
        edit_warehouse = findViewById(R.id.select_warehouse);
        edit_storage = findViewById(R.id.select_storage);
        edit_weight = findViewById(R.id.weight);
        take_photo_block = findViewById(R.id.take_photo_block);

        // 根据部件真实条码搜索
        String partTrueBarcode = getIntent().getStringExtra("partTrueBarcode");
        // The search runs only when the launching intent carried a non-empty barcode.
        if (partTrueBarcode != null && !partTrueBarcode.equals("")) {
            partBarcodeSearch(partTrueBarcode);
        }

        photoList = new LinkedList<>();
        // The adapter displays photoList itself, so every change to the list must be followed by
        // notifyDataSetChanged.
        photoAdapter = new PhotoAdapter(photoList, this, true);
        grid_photo = findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);
    }

    /**
     * 打开选择仓库列表页面
     */
    public void openWarehouseSelect(View view) {
        Intent selectWarehouseInt = new Intent(this, SelectWarehouseActivity.class);
        startActivityForResult(selectWarehouseInt, OPEN_WAREHOUSE);
    }

    /**
     * 打开选择货位列表页面
     */
    public void openStorageSelect(View view) {
        // The slot list is filtered by the warehouse code, so a warehouse is required first.
        if (edit_warehouse.getText().toString().equals("")) {
            Util.showToast(ReusePutInActivity.this, "请先选择仓库");
            return;
        }
        Intent selectStorageInt = new Intent(this, SelectStorageActivity.class);
        selectStorageInt.putExtra("cWhCode", cWhCode);
        startActivityForResult(selectStorageInt, OPEN_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result is passed through ReCodeing, shown in the search box and then searched as
        // if it had been typed.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String resultCont = data.getStringExtra("SCAN_RESULT");
            resultCont = ReCodeing(resultCont);
            edit_search.setText(resultCont);
            partBarcodeSearch(resultCont);
        } else if (requestCode == OPEN_WAREHOUSE && resultCode == RESULT_OK) {
            cWhCode = Objects.requireNonNull(data.getExtras()).getString("cWhCode");
            String cWhName = Objects.requireNonNull(data.getExtras()).getString("cWhName");
            // If a different warehouse is picked, the old slot is cleared because it belonged to
            // the previous warehouse; picking the same warehouse again keeps the slot.
            if (!edit_warehouse.getText().toString().equals(cWhName)) {
                edit_storage.setText("");
                StoCode = "";
            }
            edit_warehouse.setText(cWhName);
        } else if (requestCode == OPEN_STORAGE && resultCode == RESULT_OK) {
            StoCode = Objects.requireNonNull(data.getExtras()).getString("StoCode");
            String StoName = Objects.requireNonNull(data.getExtras()).getString("StoName");
            edit_storage.setText(StoName);
        } else if (requestCode == 10 && resultCode == RESULT_OK) { // 获取照片返回结果
            // 从uri中获取图片路径
            // The photo at photoUri is resolved to a file path through its _data column so Luban
            // can read the file.
            String[] proj = {"_id", "orientation", "_data"};
            Cursor cursor = getContentResolver().query(photoUri, proj, null, null, null);
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow("_data");
            String picturePath = cursor.getString(column_index);
            cursor.close();

            // Luban leaves files under 100 KB uncompressed, and the filter keeps empty paths and
            // GIFs out of compression.
            Luban.with(this)
                    .load(new File(picturePath))
                    .ignoreBy(100)
                    .filter(path -> !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")))
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            ReusePutInActivity.this.photoList.add(file);
                            // The adapter refresh and the reveal of the photo grid are posted to
                            // the UI thread.
                            runOnUiThread(() -> {
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            Util.showAlertDialog(ReusePutInActivity.this, e.getMessage());
                        }
                    }).launch();
        }
    }

    // 确认入库按钮
    public void confirm(View view) {
        // The checks run in this order (weight, warehouse, slot), and only the first empty field
        // is reported.
        if (edit_weight.getText().toString().equals("")) {
            Util.showAlertDialog(this, "请输入重量");
            return;
        }
        if (edit_warehouse.getText().toString().equals("")) {
            Util.showAlertDialog(this, "请选择仓库");
            return;
        }
        if (edit_storage.getText().toString().equals("")) {
            Util.showAlertDialog(this, "请选择货位");
            return;
        }
        hud.setLabel(null).show();
        // The JDBC calls block, so they run on a worker thread while the hud is shown.
        new Thread(() -> {
            Connection conn = null;
            Connection conFile = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(ReusePutInActivity.this, DBUtil.DATA_DB);
                // The row is read again so that a part already stocked in, shown by a non-empty
                // InMaker, is refused rather than stocked twice.
                ps = conn.prepareStatement("Select * from c_RdRecordPartBarcode where ID = ?");
                ps.setInt(1, current_part_barcode.getIiID());
                rs = ps.executeQuery();
                if (!rs.next()) {
                    Util.showToast(ReusePutInActivity.this, "获取回用件最新信息失败");
                } else {
                    String InMaker = rs.getString("InMaker");
                    if (InMaker == null || InMaker.equals("")) {
                        // 更新数据
                        conn.setAutoCommit(false);
                        ps = conn.prepareStatement("Update c_RdRecordPartBarcode set iWeight=?,tWeight=?,cWhCode=?,StoCode=?," +
                                "InTime=GETDATE(),InMaker=? where ID=?");
                        // The weight text is bound as a string for both iWeight and tWeight.
                        ps.setString(1, edit_weight.getText().toString());
                        ps.setString(2, edit_weight.getText().toString());
                        ps.setString(3, cWhCode);
                        ps.setString(4, StoCode);
                        ps.setString(5, user_id);
                        ps.setInt(6, current_part_barcode.getIiID());
                        int rows_affected = ps.executeUpdate();
                        if (rows_affected > 0) {
                            // 修改库存可用数量
                            ps = conn.prepareStatement("Update c_RdRecordWeight set yWeight=isnull(yWeight,0)-? where cID=?");
                            ps.setString(1, edit_weight.getText().toString());
                            ps.setInt(2, current_part_barcode.getId());
                            ps.executeUpdate();
                            int i = 0;
                            // The photos go to the file database over their own transaction, which
                            // is committed before the data connection.
                            conFile = DBUtil.getSQLConnection(ReusePutInActivity.this, DBUtil.FILE_DB);
                            conFile.setAutoCommit(false);
                            for (File file : photoList) {
                                // Each photo is stored with ptype 91 and uses the part's IiID as
                                // both bID and BillNo. The counter i starts at 1, so the names run
                                // 123_rk1.jpg, 123_rk2.jpg and so on for IiID 123.
                                ps = conFile.prepareStatement("Insert into UploadPicture(ptype,bID,BillNo,Picture,FileName,Maker," +
                                        "MakeTime,FileSize) values(91,?,?,?,?,?,getdate(),?)");
                                i++;
                                ps.setInt(1, current_part_barcode.getIiID());
                                ps.setInt(2, current_part_barcode.getIiID());
                                ps.setBytes(3, Util.File2byte(file));
                                ps.setString(4, current_part_barcode.getIiID() + "_rk" + i + ".jpg");
                                ps.setString(5, user_id);
                                ps.setInt(6, (int) file.length());
                                ps.executeUpdate();
                                ps.close();
                            }
                            conFile.commit();
                            conn.commit();
                            Util.showAlertDialog(this, "入库成功");
                            // After success the photo list and the form fields are emptied on the
                            // UI thread so the next part starts blank.
                            runOnUiThread(() -> {
                                photoList.clear();
                                edit_warehouse.setText("");
                                edit_storage.setText("");
                                edit_weight.setText("");
                                photoAdapter.notifyDataSetChanged();
                            });
                        } else {
                            Util.showToast(ReusePutInActivity.this, "入库失败");
                        }
                    } else {
                        Util.showAlertDialog(this, "该回用件已经入库");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Each connection is null-checked because the failure may occur before it was
                // opened; an error during rollback is only logged.
                try {
                    if (conFile != null) conFile.rollback();
                    if (conn != null) conn.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Util.showToast(ReusePutInActivity.this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, conFile, conn);
            }
            // Reached after success, after refusal and after failure alike, so the progress hud
            // always closes.
            hud.dismiss();
        }).start();
    }

    // 打印二维码
    public void print(View view) {
        new Thread(() -> {
            try {
                // The label text from the part_barcode view is what gets printed.
                Util.printPartBarcode(this, part_barcode.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(ReusePutInActivity.this, e.getMessage());
            }
        }).start();
    }

    @Override
    public void emptyData() {
        edit_warehouse.setText("");
        edit_storage.setText("");
        edit_weight.setText("");
        cWhCode = "";
        StoCode = "";
    }
}
