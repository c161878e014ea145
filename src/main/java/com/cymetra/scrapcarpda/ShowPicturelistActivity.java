/*
 * Downloads the pictures stored as binary data for one record, saves each one as a JPEG in
 * DCIM/Camera, and shows the saved files in a grid. The intent extras "pType" and "ID" choose the
 * query. pType "-2" reads a separate photo table by picture ID; any other value filters the
 * V_UploadPicture view by type and bill ID. The work runs on a background thread. Changes to
 * photoList are posted to the UI thread, and the grid stays hidden from the moment loading starts
 * until every row has been saved.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import util.DBUtil;
import util.Util;

public class ShowPicturelistActivity extends UserBaseActive {
    String ID;
    GridView grid_photo;
    String pType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_picturelist);

        photoList=new LinkedList<>();
        photoAdapter=new PhotoAdapter(photoList,this,false);
        grid_photo=findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);
        showpic(grid_photo);
    }

    public void showpic(View view){

        hud.setLabel("图片下载中...").show();
        new Thread(()->{
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // The extras are read inside the thread. A missing pType makes pType.equals throw
                // a NullPointerException, which the catch below shows in a dialog.
                pType=getIntent().getStringExtra("pType");
                ID=getIntent().getStringExtra("ID");

                con = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                String sql="Select Picture,ID from V_UploadPicture where pType=? and bID=? order by ID";
                if(pType.equals("-2")){
                    sql="Select Picture,ID from HBSCDOutSidePhoto.dbo.UploadPicture where ID=? order by ID";
                }
                // The two queries take different parameter counts: one placeholder (the ID) for
                // "-2", or two otherwise, bound as pType first and then the bill ID.
                ps = con.prepareStatement(sql);
                if(pType.equals("-2")){
                    ps.setString(1,ID);
                }else{
                    ps.setString(1,pType);
                    ps.setString(2,ID);
                }
                rs = ps.executeQuery();

                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
                // The list is cleared and the grid hidden before any rows are read, so old
                // pictures never mix with new ones.
                runOnUiThread(() -> {
                    photoList.clear();
                    photoAdapter.notifyDataSetChanged();
                    grid_photo.setVisibility(View.GONE);
                });

                while (rs.next()) {
                        byte bytes[] = rs.getBytes("Picture");
                        String PictureID = rs.getString("ID");

                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                bytes.length, null);
                        // Files are named after the picture's ID, so ID 57 is written to
                        // …/DCIM/Camera/57.JPG, and downloading the same picture again overwrites
                        // that file.
                        File savedFile=saveBitmapFile(bitmap,savePath + "/" + PictureID+ ".JPG");
                        // Files are appended one post at a time, but the adapter is notified only
                        // once, after the loop.
                        runOnUiThread(() -> photoList.add(savedFile));
                    }
                runOnUiThread(()->{
                    photoAdapter.notifyDataSetChanged();
                    grid_photo.setVisibility(View.VISIBLE);
                });
            }catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this,e.getMessage());
            } finally {
                DBUtil.close(rs, ps, con);
            }
            hud.dismiss();
        }).start();
    }
    /**
     * Re-encodes the bitmap as JPEG at quality 100 into path. On an IOException it prints the
     * trace and still returns the File object, which may then point to a missing or partial file.
     */
    public static File saveBitmapFile(Bitmap bitmap,String path){
        File file=new File(path);//将要保存图片的路径
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
