/*
 * Records, or cancels, the destruction (毁形) of the car loaded by the last search, with compressed
 * photos attached to a destruction. A scan result or a key press in the search box loads the car.
 * Each camera result is read back through the media store, compressed by Luban and added to
 * photoList, which the grid shows. confirm reads the checked radio button and then, on a worker
 * thread, checks DesMaker on the car's c_RdRecordWeight row. It then either stamps DesTime and
 * DesMaker and inserts the photos into the file database, or clears both fields. Photos leave the
 * list only after both databases have committed.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import util.DBUtil;
import util.Util;

//车辆毁形
public class CarDestroyActivity extends UserBaseActive {

    /**
     * The group holds the two choices; confirm reads only pre_flag0 (optype 0, destroy) and
     * pre_flag1 (optype 1, cancel).
     */
    RadioGroup pre_flag;
    RadioButton pre_flag0, pre_flag1;
    GridView grid_photo;
    TableLayout picture_table;
    LinearLayout take_photo_block = null;

    // 加载布局文件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_destroy);
        ((TextView)findViewById(R.id.text_title)).setText("车辆毁形");
        // 连接扫描画面
        edit_search = findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);
        pre_flag = findViewById(R.id.pre_flag);
        pre_flag0 = findViewById(R.id.pre_flag0);
        pre_flag1 = findViewById(R.id.pre_flag1);
        take_photo_block = findViewById(R.id.take_photo_block);
        // Holds the compressed photo files. Files are added after each compression and removed
        // once uploaded, and each change is followed by notifyDataSetChanged on the UI
        // thread.
        photoList=new LinkedList<>();
        photoAdapter =new PhotoAdapter(photoList,this,true);
        grid_photo = findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);
    }

    // 从照相画面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //视频扫描标签画面返回
        if (requestCode == 999 && resultCode == RESULT_OK) {
            // The scanned text goes through the inherited ReCodeing before it fills the search box
            // and is looked up with carSearch(barCode, 2).
            String barCode = ReCodeing(data.getStringExtra("SCAN_RESULT"));
            edit_search.setText(barCode);
            carSearch(barCode,2);
        } else if (requestCode == 10 && resultCode == RESULT_OK) {//拍照后返回
            // photoUri is not declared in this class; of the queried columns, only DATA, the
            // image's file path on disk, is read below.
            String[] filePathColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(photoUri, filePathColumns, null, null, null);
            c.moveToFirst();
            String photoPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            c.close();
            // ignoreBy(100) leaves files under 100 KB uncompressed. The filter passes a file on
            // only when its path is non-empty and does not end in .gif. The result arrives through
            // the callbacks below.
            Luban.with(this)
                    .load(new File(photoPath))
                    .ignoreBy(100)
                    .filter(path -> !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")))
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                            // 压缩开始前调用
                        }

                        @Override
                        public void onSuccess(File file) {
                            // 压缩成功后调用，返回压缩后的图片文件
                            // file.getPath() 图片存放在本机的位置
                            photoList.add(file);
                            // The adapter refresh and the switch to VISIBLE are posted to the UI
                            // thread, because views may only be changed there.
                            runOnUiThread(() -> {
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // 当压缩过程出现问题时调用
                            Util.showAlertDialog(CarDestroyActivity.this, e.getMessage());
                        }
                    }).launch();    //启动压缩
        }
    }

    /**
     * Takes the clicked View. It checks the radio choice on the UI thread and does all database
     * work on a new thread, so the screen is not blocked.
     */
    public void confirm(View v) {
        int optype;
        // 检查选择的操作类型
        if (pre_flag0.isChecked()) {
            optype=0;
        } else if (pre_flag1.isChecked()) {
            optype=1;
        } else {
            // With neither option checked, nothing is started and the progress dialog is never
            // shown.
            Util.showAlertDialog(this, "请选择操作");
            return;
        }
        //创建线程
        hud.setLabel(null).show();
        // Photos taken so far: one compressed during the upload waits for the next confirm.
        LinkedList<File> photos = new LinkedList<>(photoList);
        new Thread(() -> {
            // These are declared outside the try so the catch can roll back and the finally can
            // close them. pst is reassigned for each statement, so only the last one reaches
            // close.
            Connection connData = null;
            Connection connFile = null;
            PreparedStatement pst = null;
            ResultSet rs = null;
            try {
                // 创建数据库连接
                connData = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // 查询车辆入库信息
                pst = connData.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                // current_car is the car loaded by the last search. Its getId is the
                // c_RdRecordWeight key, while getcId keys the photo rows below.
                pst.setInt(1, current_car.getId());
                rs = pst.executeQuery();
                // 检查车辆是否登记
                if (!rs.next()) {
                    Util.showToast(this, "获取车辆入库信息失败");
                } else {
                    String desMaker = rs.getString("DesMaker");
                    if(optype==0) {
                        // A null or empty DesMaker means not yet destroyed; any other value blocks
                        // a second destruction.
                        if (desMaker != null && !desMaker.equals("")) {
                            Util.showAlertDialog(this, "该车辆已经毁形");
                        } else {// 车辆毁形
                            // Autocommit is turned off so the DesTime/DesMaker change stays
                            // uncommitted until every photo insert has run. Any exception before
                            // the commits rolls back both connections.
                            connData.setAutoCommit(false);
                            // DesTime is stored as text in Convert style 120 (yyyy-mm-dd
                            // hh:mi:ss), taken from the server clock.
                            pst = connData.prepareStatement("Update c_RdRecordWeight set DesTime=Convert(varchar(20),GETDATE(),120),DesMaker=? where ID=?");
                            pst.setString(1, user_id);
                            pst.setInt(2, current_car.getId());
                            //修改车辆状态和毁形信息
                            if (pst.executeUpdate() > 0) {
                                // idx numbers the photos from 1 for their file names. For example,
                                // car ABC123 with two photos gives ABC123_pz1.jpg and
                                // ABC123_pz2.jpg.
                                int idx=0;
                                // 上传毁形照片
                                connFile = DBUtil.getSQLConnection(this, DBUtil.FILE_DB);
                                connFile.setAutoCommit(false);
                                // With no photos the loop does nothing, and the destruction still
                                // commits.
                                for (File file : photos) {
                                    idx++;
                                    pst = connFile.prepareStatement("Insert into UploadPicture(ptype,bID,BillNo,Picture,FileName,Maker,MakeTime,FileSize,picRemark) values(80,?,?,?,?,?,getdate(),?,?)");
                                    pst.setInt(1, current_car.getcId());
                                    pst.setString(2, String.valueOf(current_car.getcId()));
                                    // The whole compressed file is stored as bytes; FileSize is
                                    // its length cast to int.
                                    pst.setBytes(3, Util.File2byte(file));
                                    pst.setString(4, current_car.getCarNo() + "_pz" + idx + ".jpg");
                                    pst.setString(5, user_id);
                                    pst.setInt(6, (int) file.length());
                                    pst.setString(7, "毁形");
                                    pst.executeUpdate();
                                }
                                // The photos are committed before the destruction record, and both
                                // commits come after every insert.
                                connFile.commit();
                                connData.commit();
                                //移除已上传的照片信息
                                runOnUiThread(() -> {
                                    // Only the snapshot taken before the thread started is
                                    // removed, so a photo added during the upload stays for the
                                    // next confirm.
                                    photoList.removeAll(photos);
                                    photoAdapter.notifyDataSetChanged();
                                });
                                Util.showAlertDialog(this, "车辆毁形成功");
                            } else {
                                Util.showToast(this, "车辆毁形失败");
                            }
                        }
                    }else {//操作类型为取消毁形
                        if(desMaker == null || desMaker.equals("")){
                            Util.showAlertDialog(this, "该车辆还未毁形，无法取消");
                        }else{
                            // Cancelling runs with autocommit on, so the reset is saved at once.
                            // DesMaker becomes an empty string, which the checks above treat the
                            // same as null.
                            pst = connData.prepareStatement("Update c_RdRecordWeight set DesTime=NULL,DesMaker='' where ID=?");
                            pst.setInt(1, current_car.getId());
                            //修改车辆状态和毁形信息
                            if (pst.executeUpdate() > 0) {
                                Util.showAlertDialog(this, "取消毁形成功");
                            } else {
                                Util.showToast(this, "取消毁形失败");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Rollback is tried on each connection that was opened. A failure here is only
                // logged, so the original error still reaches the toast.
                try {
                    if (connFile != null) connFile.rollback();
                    if (connData != null) connData.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                ex.printStackTrace();
                Util.showToast(this, ex.getMessage());
            } finally {
                // This runs on every path. connFile is still null unless a destruction got as far
                // as the photo upload.
                DBUtil.close(rs, pst, connFile, connData);
            }
            //关闭等待画面
            hud.dismiss();
        }).start();//启动线程
    }
}
