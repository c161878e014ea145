/*
 * Lets the user pick a car and attach photos to it. Each photo comes from the album or from the
 * image at photoUri, is compressed with Luban, added to photoList and shown in the grid. confirm
 * uploads every photo in photoList as its own row in UploadPicture with ptype 80 under the car id
 * held in the tag of car_car_no, using the remark chosen from remark_list. It then clears the list
 * and rebuilds the record table. Each record row has a delete button and a view button, and both
 * read cells of that row by position, so the column order built in showTable must stay as it is.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import util.DBUtil;
import util.Util;

//车辆拍照主页面
public class CarTakephotoActivity extends UserBaseActive   {

    /**
     * Request code of the album picker below; onActivityResult handles its result.
     */
    public static final int CHOOSE_PHOTO = 2;

    /**
     * Filled by showTable: a header row first, then one row per uploaded record, with cells in the
     * order the delete and view buttons rely on.
     */
    TableLayout rdrecord_table;
    TableLayout picture_table;
    LinearLayout take_photo_block=null;
    GridView grid_photo;
    TextView car_car_no=null;
    Button confirm_button=null;
    Button part_button=null;
    EditText edit_remark=null;
    String curPartTrueBarcode;

    /**
     * Filled by getRemarkList on a worker thread and handed to the remark dialog; it stays null
     * until that query returns at least one row.
     */
    private List<String> remark_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_takephoto);
        TextView title = findViewById(R.id.text_title);
        title.setText("车辆拍照");
        edit_search=findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch1);

        edit_remark=findViewById(R.id.edit_remark);

        //车牌
        car_car_no=findViewById(R.id.car_car_no);

        //数据表
        rdrecord_table=findViewById(R.id.rdrecord_table);

        //照片
        getRemarkList();

        take_photo_block = findViewById(R.id.take_photo_block);
        // Shared list of compressed image files: both image paths append to it, the grid adapter
        // shows it, and confirm uploads it and then clears it.
        photoList =new LinkedList<>();
        photoAdapter = new PhotoAdapter(photoList,CarTakephotoActivity.this,true);
        grid_photo=findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);
    }


    /**
     * Loads the remark choices for the dialog on a worker thread, so a dialog opened before the
     * query ends gets remark_list as it was then.
     */
    public void getRemarkList(){
        new Thread(()->{
            try{
                Connection con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // The scroll-sensitive type allows set.previous() below; a forward-only result set
                // could not step back after the emptiness check.
                PreparedStatement statement=con.prepareStatement("select bs.bdName from BaseData b inner join BaseDatas bs on b.ID=bs.ID where b.bdClass='车辆拍照说明'",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
                ResultSet set=statement.executeQuery();
                // This next() only checks that at least one row exists; with no rows a toast is
                // shown and remark_list is not touched.
                if (!set.next()) {
                    Util.showToast(this,"获取拍照说明失败");
                }
                else {
                    // Steps back before the first row so that the while loop below reads the first
                    // row as well.
                    set.previous();
                    remark_list=new ArrayList<>();
                    while(set.next()){
                        String temp=set.getString("bdName");
                        // A null bdName is stored as an empty string, so the dialog never gets a
                        // null entry.
                        if(temp==null){
                            temp="";
                        }
                        remark_list.add(temp);
                    }
                }
                set.close();
                statement.close();
                con.close();
            }
            catch (Exception ex){
                ex.printStackTrace();
                Util.showToast(this,ex.getMessage());
            }
        }).start();
    }

    /**
     * The chosen value is written into edit_remark, which confirm requires to be non-empty before
     * it uploads.
     */
    public void openSelectRemark(View view){
        SerachSelectDialog.Builder builder=new SerachSelectDialog.Builder(this);
        builder.setListData(remark_list);
        builder.setTitle("请选择照片备注");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String value) {
                edit_remark.setText(value);
            }
        });
        builder.show().setDialogWindowAttr(0.9,0.9,CarTakephotoActivity.this);
    }

    //选择照片
    public void SelectPhoto(View view) {
        // Request code 1 ties this request to case 1 in onRequestPermissionsResult, which opens
        // the album once the permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            openAlbum();
        }
    }

    private void openAlbum() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent, CHOOSE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is cancelled, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    @TargetApi(19)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // For example, docId "image:42" splits to "42", which gives the selection "_id=42"
                // against the external images table.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority()) && TextUtils.isDigitsOnly(docId)) {
                // The downloads document id is parsed as a long. A non-numeric id (e.g. "msf:12")
                // leaves imagePath null.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri,null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(uri, null);
        }else if("file".equalsIgnoreCase(uri.getScheme())){
            // A file URI already carries the path, so no query is needed.
            imagePath = uri.getPath();
        }
        // A null path ends the method here; that covers an unknown authority, a query with no row
        // and a provider with no DATA column.
        if (imagePath == null) {
            Util.showToast(this, "无法读取该图片");
            return;
        }
        // Luban's ignoreBy threshold is in kilobytes, so files of 100 KB or less are kept as they
        // are instead of being recompressed.
        Luban.with(this).load(new File(imagePath))
                .ignoreBy(100)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Returning false for an empty path or a .gif file makes Luban skip
                        // compression for that file.
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // The file goes into the shared list first; the adapter refresh and
                        // showing the grid are posted to the UI thread.
                        photoList.add(file);
                        runOnUiThread(()->{
                            photoAdapter.notifyDataSetChanged();
                            grid_photo.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Util.showAlertDialog(CarTakephotoActivity.this,e.getMessage());
                    }
                }).launch();
    }

    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
    }

    /**
     * Reads the DATA column of the first row only. Returns null when the query gives no cursor,
     * no rows or no DATA column.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            // Checking the column index first keeps getString from being called with -1 when the
            // provider has no DATA column.
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 999 carries a scan result; the code goes through ReCodeing and is shown in
        // the search box before carSearch looks it up with mode 1.
        if(requestCode==999&&resultCode==RESULT_OK){
            String barCode=data.getStringExtra("SCAN_RESULT");
            barCode=ReCodeing(barCode);
            edit_search.setText(barCode);
            carSearch(barCode,1);
        }
        else if (requestCode == CHOOSE_PHOTO && resultCode == RESULT_OK) {
            // From API 19, picked images may come as document URIs, which need the document-aware
            // branch.
            if (Build.VERSION.SDK_INT >= 19) {
                handleImageOnKitKat(data);
            } else {
                handleImageBeforeKitKat(data);
            }
        }
        else if(requestCode==10&&resultCode==RESULT_OK){
            // Reads the DATA path from the first row at photoUri, then compresses and adds the
            // file the same way an album pick does.
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
            cursor.moveToFirst();
            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
            Luban.with(this).load(new File(imagePath))
                    .ignoreBy(100)
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                        }
                    })
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            photoList.add(file);
                            runOnUiThread(()->{
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            Util.showAlertDialog(CarTakephotoActivity.this,e.getMessage());
                        }
                    }).launch();
        }
    }

    /**
     * Uploads every photo in photoList with the one remark in edit_remark, then clears the list
     * and reloads the record table.
     */
    public void confirm(View view){
        SharedPreferences preferences=getSharedPreferences("user",MODE_PRIVATE);
        String user_id=preferences.getString("user_id","");
        // An empty remark stops the upload before any connection is opened.
        if(edit_remark.getText().toString().equals("")){
            Util.showAlertDialog(this,"请选择说明");
            return;
        }
        // The progress HUD is dismissed on the worker thread after the finally block, whether the
        // upload succeeded or failed.
        hud.setLabel(null).show();
        new Thread(()->{
            Connection con=null;
            Connection conFile=null;
            try{
                con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                conFile=DBUtil.getSQLConnection(this,DBUtil.FILE_DB);
                int index=0;
                // Each photo is a separate insert numbered from 1, so a third photo gets index 3
                // in its file name.
                for(File file:photoList){
                    index++;
                    PreparedStatement statement=conFile.prepareStatement("Insert into UploadPicture(ptype,bID,BillNo,Picture,FileName,Maker,MakeTime,FileSize,picRemark) values(80,?,?,?,?,?,getdate(),?,?)");
                    // The tag of car_car_no is read as the car id for both bID and BillNo; a tag
                    // that is not an Integer, such as null, throws here and the catch shows its
                    // message.
                    statement.setInt(1,(Integer) car_car_no.getTag());
                    statement.setInt(2,(Integer) car_car_no.getTag());
                    statement.setBytes(3,Util.File2byte(file));
                    // For example, car text "A123" and index 2 give the file name "A123_pz2.jpg".
                    statement.setString(4,car_car_no.getText()+"_pz"+index+".jpg");
                    statement.setString(5,user_id);
                    // File length is cast to int for the FileSize column.
                    statement.setInt(6,(int) file.length());
                    statement.setString(7,edit_remark.getText().toString());
                    statement.executeUpdate();
                    statement.close();
                }
                // This is reached only after every insert; an exception part-way through keeps the
                // rows already inserted and leaves photoList unchanged.
                Util.showAlertDialog(this,"提交成功");
                runOnUiThread(()->{
                    photoList.clear();
                    photoAdapter.notifyDataSetChanged();
                    // Reloads the record list so that the rows just inserted appear.
                    showTable(rdrecord_table);

                });
            }
            catch (Exception ex){
                ex.printStackTrace();
                Util.showAlertDialog(this,ex.getMessage());
            } finally {
                // Both connections are closed here on success and on failure.
                DBUtil.close(conFile, con);
            }
            hud.dismiss();
        }).start();
    }

    /**
     * Rebuilds rdrecord_table from the uploaded records of the current car on a worker thread.
     */
    public void showTable(View view) {
        hud.setLabel(null).show();
        new Thread(()->{
            try{
                Connection con=DBUtil.getSQLConnection(this,DBUtil.FILE_DB);
                // row_number over ID gives display numbers 1, 2, 3 in the same order as the outer
                // order by ID; at most 100 records are listed.
                PreparedStatement statement=con.prepareStatement("select top 100 row_number() over(order by ID) as row_number,bID,ID,picRemark,Maker,MakeTime from UploadPicture where ptype=80 and bID=? order by ID");
                statement.setInt(1,(Integer) car_car_no.getTag());
                ResultSet set=statement.executeQuery();
                // Rows are built on the worker thread with the application context and attached
                // through runOnUiThread; those posts run in order, so the header always comes
                // before the rows.
                TableRow header=new TableRow(getApplicationContext());
                header.setBackgroundColor(Color.parseColor("#255D75"));
                header.addView(getTableTextView("序号"));
                header.addView(getTableTextView("bID"));
                header.addView(getTableTextView("ID"));
                header.addView(getTableTextView("照片说明"));
                header.addView(getTableTextView("创建人"));
                header.addView(getTableTextView("创建时间"));
                header.addView(getTableTextView("操作"));
                runOnUiThread(()->{
                    rdrecord_table.removeAllViews();
                    rdrecord_table.addView(header);
                });
                while (set.next()){
                    TableRow tableRow=new TableRow(getApplicationContext());
                    // getRow is 1-based, so rows 2, 4, 6 get the darker background, which stripes
                    // the table.
                    if (set.getRow() % 2 == 0) {
                        tableRow.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    String row_number=set.getString("row_number");
                    String bID=set.getString("bID");
                    String ID=set.getString("ID");
                    String picRemark=set.getString("picRemark");
                    String Maker=set.getString("Maker");
                    String MakeTime=set.getString("MakeTime");
                    tableRow.addView(getTableTextView(row_number));
                    tableRow.addView(getTableTextView(bID));
                    tableRow.addView(getTableTextView(ID));
                    tableRow.addView(getTableTextView(picRemark));
                    tableRow.addView(getTableTextView(Maker));
                    tableRow.addView(getTableTextView(MakeTime));

                    // The buttons go after the six text cells, so the delete handler finds ID at
                    // child 2 and Maker at child 4, and showpic finds bID at child 1.
                    final Button del_button = new Button(this);
                    del_button.setText("删行");
                    tableRow.addView(del_button);
                    del_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deldata(v);
                        }
                    });

                    final Button showpic_button = new Button(this);
                    showpic_button.setText("查看图片");
                    tableRow.addView(showpic_button);
                    showpic_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showpic(v);
                        }
                    });


                    runOnUiThread(()-> {
                        rdrecord_table.addView(tableRow);
                        // Column 1 (bID) is collapsed, not removed, so showpic can still read its
                        // text.
                        rdrecord_table.setColumnCollapsed(1,true);

                    });
                }
                set.close();
                statement.close();
                con.close();
            }
            catch (Exception ex){
                ex.printStackTrace();
                Util.showAlertDialog(this,ex.getMessage());
            }
            hud.dismiss();
        }).start();
    }

    /**
     * Asks for confirmation, then deletes the clicked record only when the current user made it.
     */
    public void  deldata(final View v){
        new AlertDialog.Builder(this)
                .setTitle("确定删除吗？")
                .setMessage("删除后不可恢复,请谨慎操作！点击“确定”删除，点击“取消”返回！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The button's parent is its TableRow; the ID and Maker texts are read
                        // from cells 2 and 4.
                        TableRow tableRow = (TableRow) v.getParent();
                        View[] views = new View[tableRow.getChildCount()];
                        views[1] = tableRow.getChildAt(2);
                        String ID=((TextView)views[1]).getText().toString();
                        views[4] = tableRow.getChildAt(4);
                        String Maker = ((TextView)views[4]).getText().toString();
                        // The DELETE also filters on Maker, so a record made by another user would
                        // match no rows even without this check.
                        if (!Maker.equals(user_id)){
                            Util.showAlertDialog(CarTakephotoActivity.this,"不是本人上传不能删除！");
                            return;
                        }
                        new Thread(()->{
                            try{
                                Connection con=DBUtil.getSQLConnection(CarTakephotoActivity.this,DBUtil.FILE_DB);
                                PreparedStatement statement=con.prepareStatement("Delete from UploadPicture where Maker=? and ID=?");
                                statement.setString(1,user_id);
                                statement.setString(2,ID);
                                statement.execute();
                                // The row leaves the table only after the delete runs without
                                // throwing; any error is only printed and the row stays.
                                runOnUiThread(()->rdrecord_table.removeView(tableRow));

                                statement.close();
                                con.close();
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Reads the bID text from hidden column 1 and passes it as "ID" with pType "80" to the picture
     * list screen.
     */
    public void showpic(View v){
        TableRow tableRow = (TableRow) v.getParent();
        View[] views = new View[tableRow.getChildCount()];
        views[1] = tableRow.getChildAt(1);
        String ID = ((TextView)views[1]).getText().toString();

        Intent intent = new Intent(this,ShowPicturelistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pType","80");
        intent.putExtra("ID",ID);
        startActivity(intent);
    }
}
