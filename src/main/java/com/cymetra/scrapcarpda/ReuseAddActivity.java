/*
 * Registers a reusable part for the selected car. The user finds a car by scan or search, which
 * fills the inherited current_car. The user then picks an inventory item and a disassembly
 * workstation through result activities and takes photos, which are compressed into photoList.
 * confirm inserts a c_RdRecordPartBarcode row whose barcode comes from the car's highest existing
 * one, saves the photos to the file database, and records the new barcode in curPartTrueBarcode.
 * print and putIn read that barcode. showPartTable toggles a table of the car's parts, loaded on a
 * worker thread. emptyData puts the screen back to its pre-add state.
 */
package com.cymetra.scrapcarpda;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

import adapter.PhotoAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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

public class ReuseAddActivity extends UserBaseActive {

    /**
     * Inventory code, name and spec returned by SelectInventoryActivity; only invCode is written
     * to the database, and invName is shown in edit_inventory.
     */
    String invCode;
    String invName;
    String invStd;
    /**
     * Workstation chosen in SelectWorkStationActivity; it is written to the WorkStation column on
     * insert.
     */
    String Workstation;

    LinearLayout take_photo_block=null; //拍照按钮区
    Button print_button = null; //补打标签按钮
    Button put_in_button = null; //入库按钮
    Button confirm_button = null; //准备添加按钮

    LinearLayout new_part_barcode_block=null; //成功后二维码区
    /**
     * Set only after a successful insert in confirm, so it stays null until the first part is
     * added; print and putIn both send whatever value it holds.
     */
    String curPartTrueBarcode; //当前的零部件Barcode
    Button part_button; //零部件按钮
    TableLayout part_table; //零部件表格
    GridView grid_photo; //照片列表

    //选择项
    EditText edit_inventory;
    EditText edit_workstation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they return null.
        super.onCreate(savedInstanceState);
        //设置当前布局
        setContentView(R.layout.activity_reuse_add);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("回用件添加");

        //设置当前搜索
        edit_search=findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch1);

        take_photo_block=findViewById(R.id.take_photo_block);
        print_button=findViewById(R.id.print_button);
        put_in_button=findViewById(R.id.put_in_button);
        confirm_button=findViewById(R.id.confirm_button);
        new_part_barcode_block=findViewById(R.id.new_part_barcode_block);
        part_table=findViewById(R.id.part_table);
        part_button=findViewById(R.id.part_button);

        edit_inventory=findViewById(R.id.select_inventory);
        edit_workstation=findViewById(R.id.select_workstation);

        //拍照通用
        photoList =new LinkedList<>();
        // The adapter wraps the same list instance that the compress callback and confirm change,
        // so notifyDataSetChanged is enough to refresh the grid.
        photoAdapter=new PhotoAdapter(photoList,this,true);
        grid_photo=findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);
    }

    //零部件按钮
    public void showPartTable(View view) {
        // A car id of 0 means no car has been chosen yet, so there is nothing to list.
        if (current_car.getcId()==0){
            Util.showAlertDialog(this,"请先选择车辆！");
            return;
        }

        // The button label is the toggle state: "明细" means the table is hidden and must be loaded;
        // any other label hides it.
        if("明细".equals(part_button.getText().toString())) {
            part_table.setVisibility(View.VISIBLE);
            part_button.setText("隐藏明细");

            hud.setLabel(null).show();

            //连接数据库开始搜索
            new Thread(() -> {
                // The query runs off the UI thread because JDBC calls block; views are built here
                // and only attached on the UI thread.
                Connection conn=null;
                PreparedStatement pstmt=null;
                ResultSet rs=null;
                try {
                    conn= DBUtil.getSQLConnection(ReuseAddActivity.this,DBUtil.DATA_DB);

                    // row_number is computed by the server as a 1-based sequence in ID order, so
                    // the first column counts 1, 2, 3… and stops at 100 because of TOP 100.
                    String sql="select top 100 row_number() over(order by pb.ID) as row_number," +
                            "i.InvName,i.InvStd,pb.WorkStation,pb.AddTime,pb.DisTime,pb.InTime from c_RdRecordPartBarcode pb " +
                            "with(nolock) inner join zy_Inventory i on pb.cInvCode=i.Invcode where pb.cID=? order by pb.ID asc";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setInt(1, current_car.getcId());

                    rs = pstmt.executeQuery();

                    //先创建表头
                    TableRow row_first = new TableRow(getApplicationContext());
                    row_first.setBackgroundColor(Color.parseColor("#255D75"));

                    TextView tv_1=getTableTextView("序号");
                    row_first.addView(tv_1);

                    TextView tv_2=getTableTextView("零部件");
                    row_first.addView(tv_2);

                    TextView tv_3=getTableTextView("规格");
                    row_first.addView(tv_3);

                    TextView tv_4=getTableTextView("工位");
                    row_first.addView(tv_4);

                    TextView tv_5=getTableTextView("添加时间");
                    row_first.addView(tv_5);

                    TextView tv_6=getTableTextView("拆解时间");
                    row_first.addView(tv_6);

                    TextView tv_7=getTableTextView("入库时间");
                    row_first.addView(tv_7);

                    // The old rows are cleared and the header added in one posted task, and data
                    // rows are posted after it, so the UI thread adds them in the same order and
                    // the header stays first.
                    runOnUiThread(() -> {
                        part_table.removeAllViews();
                        part_table.addView(row_first);
                    });

                    //遍历所有数据
                    while (rs.next()) {
                        TableRow row = new TableRow(getApplicationContext());
                        // Stripes the table: getRow is 1-based, so rows 2, 4, 6… get the darker
                        // background and odd rows keep the default.
                        if (rs.getRow() % 2 == 0) {
                            row.setBackgroundColor(Color.parseColor("#012846"));
                        }

                        String row_num=rs.getString("row_number"); //序号
                        String lbj=rs.getString("InvName"); //零部件
                        String gg=rs.getString("InvStd"); //规格
                        String gw=rs.getString("WorkStation"); //工位
                        String adt=rs.getString("AddTime"); //添加时间
                        String dst=rs.getString("DisTime"); //拆解时间
                        String idt=rs.getString("InTime"); //入库时间

                        TextView tv_1_g=getTableTextView(row_num);
                        row.addView(tv_1_g);

                        TextView tv_2_g=getTableTextView(lbj);
                        row.addView(tv_2_g);

                        TextView tv_3_g=getTableTextView(gg);
                        row.addView(tv_3_g);

                        TextView tv_4_g=getTableTextView(gw);
                        row.addView(tv_4_g);

                        TextView tv_5_g=getTableTextView(adt);
                        row.addView(tv_5_g);

                        TextView tv_6_g=getTableTextView(dst);
                        row.addView(tv_6_g);

                        TextView tv_7_g=getTableTextView(idt);
                        row.addView(tv_7_g);

                        runOnUiThread(() -> part_table.addView(row));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Util.showAlertDialog(this,ex.getMessage());
                } finally {
                    // Closing runs whether or not the query failed, and the spinner is dismissed
                    // after it.
                    DBUtil.close(rs, pstmt, conn);
                }

                hud.dismiss();
            }).start();
        }
        else{
            // Hiding does not clear the rows; the next show rebuilds the table from scratch
            // anyway.
            part_table.setVisibility(View.GONE);
            part_button.setText("明细");
        }
    }

    //打开零部件库存选择
    public void openSelectInventory(View view) {
        startActivityForResult(new Intent(this,SelectInventoryActivity.class),SelectInventoryActivity.ACTIVITY_INVENTORY);
    }

    //打开工位选择
    public void openSelectWorkStation(View view) {
        startActivityForResult(new Intent(this,SelectWorkStationActivity.class),SelectWorkStationActivity.ACTIVITY_WORKSTATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        //接收到扫一扫页面返回回来的数据
        if(requestCode==999 && resultCode==RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            // The scanned text goes through the inherited ReCodeing before it is used as the car
            // search key.
            result = ReCodeing(result);
            //获取车辆数据
            edit_search.setText(result);
            carSearch(result,1);
        }
        //选择零部件页面返回
        else if(requestCode==SelectInventoryActivity.ACTIVITY_INVENTORY && resultCode==RESULT_OK) {
            // requireNonNull turns a result with no extras into a NullPointerException here rather
            // than a silent null.
            invCode=Objects.requireNonNull(data.getExtras()).getString("Invcode");
            invName=Objects.requireNonNull(data.getExtras()).getString("InvName");
            invStd=Objects.requireNonNull(data.getExtras()).getString("InvStd");
            edit_inventory.setText(invName);
        }
        //选择工位页面返回
        else if(requestCode==SelectWorkStationActivity.ACTIVITY_WORKSTATION && resultCode==RESULT_OK) {
            // The workstation string is kept both in the field used by the insert and in the text
            // box that confirm validates.
            Workstation=Objects.requireNonNull(data.getExtras()).getString("WorkStation");
            edit_workstation.setText(Workstation);
        }
        //调用系统拍照页面返回
        else if(requestCode==10 && resultCode==RESULT_OK) {
            //获取图片保存位置
            String[] filePathColumns = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.DATA};
            // Resolves the camera output URI held in photoUri to a file path through the media
            // store DATA column; moveToFirst assumes the query returned a row.
            Cursor c = getContentResolver().query(photoUri, filePathColumns, null, null, null);
            c.moveToFirst();
            String photoPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            c.close();

            //压缩图片并加入照片列表
            Luban.with(this).load(new File(photoPath))
                    .ignoreBy(100)
                    .filter(path -> !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")))
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                            //压缩开始前调用，可以在方法内启动 loading UI
                        }

                        @Override
                        public void onSuccess(File file) {
                            //将压缩后的照片添加进列表
                            photoList.add(file);

                            runOnUiThread(()->{
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            //当压缩过程出现问题时调用
                            Util.showAlertDialog(ReuseAddActivity.this,e.getMessage());
                        }
                    }).launch();
        }
    }

    //点击回用件准备添加按钮
    public void confirm(View view) {
        // The user id is read from the "user" preferences with "" as default and becomes AddMaker
        // and the photo Maker.
        String userid = getSharedPreferences("user", MODE_PRIVATE).getString("user_id","");
        // Validation checks the text boxes, not invCode or Workstation; emptyData clears only the
        // boxes.
        if(edit_inventory.getText().toString().equals("")) {
            Util.showAlertDialog(this,"请选择配件");
            return;
        }
        if(edit_workstation.getText().toString().equals("")) {
            Util.showAlertDialog(this,"请选择拆解工位");
            return;
        }

        hud.setLabel(null).show();

        //连接数据库开始添加
        new Thread(() -> {
            // conn talks to the data database and conFile to the separate file database that
            // stores picture bytes.
            Connection conn=null;
            Connection conFile=null;
            PreparedStatement pstmt=null;
            ResultSet rs=null;
            try {
                conn= DBUtil.getSQLConnection(ReuseAddActivity.this,DBUtil.DATA_DB);

                //首先获取当前车辆最大的Barcode，以其+1为新的Barcode
                String sql="select top 1 Barcode from c_RdRecordPartBarcode where cID=? order by Barcode desc";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, current_car.getcId());
                rs = pstmt.executeQuery();

                // The barcode prefix is 90000000 plus the car id, e.g. car 123 gives "90000123".
                String part_barcode= String.valueOf(90000000+current_car.getcId()); //零部件barcode
                String true_barcode;
                // The new barcode is the car's current highest Barcode plus one, e.g.
                // "90000123004" gives "90000123005"; a value that does not parse as a long throws
                // and ends in the catch below.
                if(rs.next()) {
                    String cur_true_barcode=rs.getString("Barcode");
                    true_barcode =String.valueOf(Long.valueOf(cur_true_barcode)+1); //数据库中保存的true_barcode
                }
                else //如果最前面没有值，则添加001
                    true_barcode = part_barcode+"001";

                //开始添加零部件
                sql="Insert into c_RdRecordPartBarcode(cID,PartBarcode,Barcode,iPrice,iWeight,iQuantity,tWeight,InTime,InMaker,cWhCode,"+
                        "StoCode,OutTime,OutMaker,cCusCode,Remark,cInvCode,CarNo,AddTime,AddMaker,WorkStation,DisTime)"+
                        " values(?,?,?,0,0,1,0,NULL,'','','',NULL,'','','',?,?,GetDate(),?,?,NULL)";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, current_car.getcId());
                pstmt.setString(2,part_barcode);
                pstmt.setString(3,true_barcode);
                pstmt.setString(4,invCode);
                pstmt.setString(5,current_car.getCarNo());
                pstmt.setString(6,userid);
                pstmt.setString(7,Workstation);

                if (pstmt.executeUpdate() > 0) {
                    //将PartTrueBarcode保存至当前
                    curPartTrueBarcode=true_barcode;

                    HPRTPrinterHelper.IsOpened();

                    //获取ID
                    sql="select ID from c_RdRecordPartBarcode where Barcode = ?";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, true_barcode);
                    rs=pstmt.executeQuery();
                    rs.next();

                    //将拍照的照片记录到数据库中
                    int idx=0;
                    conFile= DBUtil.getSQLConnection(ReuseAddActivity.this,DBUtil.FILE_DB);
                    // Each photo gets a 1-based index, so with ID 5012 the second photo is stored
                    // as "5012_tj2.jpg" with bID and BillNo both 5012 and type 91.
                    for(File file : photoList) {
                        idx++;
                        sql = "Insert into UploadPicture(ptype,bID,BillNo,Picture,FileName,Maker,MakeTime,FileSize) values(" +
                                "91,?,?,?,?,?,getdate(),?)";
                        pstmt = conFile.prepareStatement(sql);
                        pstmt.setInt(1,rs.getInt("ID"));
                        pstmt.setInt(2,rs.getInt("ID"));
                        pstmt.setBytes(3,Util.File2byte(file));
                        pstmt.setString(4,rs.getString("ID")+"_tj"+idx+".jpg");
                        pstmt.setString(5,userid);
                        // File length is cast to int for the FileSize column.
                        pstmt.setInt(6,(int)file.length());
                        pstmt.executeUpdate();
                        pstmt.close();
                    }

                    //界面操作，移除界面数据
                    Util.showAlertDialog(ReuseAddActivity.this,"添加成功");

                    //主进程修改UI
                    runOnUiThread(() -> {
                        //清空当前照片
                        photoList.clear();
                        //数据还原
                        edit_inventory.setText("");
                        edit_workstation.setText("");
                        photoAdapter.notifyDataSetChanged();

                        //按钮切换
                        print_button.setVisibility(View.VISIBLE);
                        put_in_button.setVisibility(View.VISIBLE);

                        //新零部件Barcode显示
                        new_part_barcode_block.setVisibility(View.VISIBLE);
                        TextView new_part_barcode=findViewById(R.id.new_part_barcode);
                        new_part_barcode.setText(curPartTrueBarcode);
                    });
                }
                else {
                    Util.showAlertDialog(ReuseAddActivity.this,"添加失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(ReuseAddActivity.this,e.getMessage());
            } finally {
                // Both connections and the last statement and result set are closed here, on
                // success or failure.
                DBUtil.close(rs, pstmt, conFile, conn);
            }
            hud.dismiss();
        }).start();
    }

    //补打标签
    public void print(View view) {
        new Thread(() -> {
            try {
                // Printing runs on a worker thread; failures are reported with a toast instead of
                // an alert.
                Util.printPartBarcode(this,curPartTrueBarcode);
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this,e.getMessage());
            }
        }).start();
    }

    //入库
    public void putIn(View view) {
        Intent intent = new Intent(this,ReusePutInActivity.class);
        intent.putExtra("partTrueBarcode",curPartTrueBarcode);
        // The new barcode is passed under the "partTrueBarcode" extra, so ReusePutInActivity works
        // on the part that was just added.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //清除当前数据
    @Override
    public void emptyData () {
        // Restores the screen to its state before an add: photo and confirm controls visible,
        // post-add controls and photo grid hidden, photo list empty.
        edit_inventory.setText("");
        edit_workstation.setText("");

        take_photo_block.setVisibility(View.VISIBLE);
        confirm_button.setVisibility(View.VISIBLE);

        print_button.setVisibility(View.GONE);
        put_in_button.setVisibility(View.GONE);
        new_part_barcode_block.setVisibility(View.GONE);
        grid_photo.setVisibility(View.GONE);

        //照片清空
        photoList.clear();
        photoAdapter.notifyDataSetChanged();
    }
}
