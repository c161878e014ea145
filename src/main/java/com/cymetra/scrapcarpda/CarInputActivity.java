/*
 * Records scrapped vehicles on a form: it fills the form's pick lists from the data database, then
 * writes each record to the data database and its photos to the file database. onCreate binds the
 * views and starts five background threads that fill the option lists for the select dialogs.
 * getBillNo, confirm, showTable and deldata each open their own JDBC connections on a new thread
 * and reach the UI through runOnUiThread or the Util helpers. Photos arrive in onActivityResult,
 * are compressed by Luban and appended to the shared photoList, which confirm uploads and then
 * clears. The table built by showTable hides column 1, the record ID; showcar, showpic and deldata
 * read that cell from the pressed button's row, and printbarcode reads column 3, the bill number.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import util.DBUtil;
import util.Util;

public class CarInputActivity extends UserBaseActive {
    /**
     * Text targets of the select dialogs: each openXxxSelect method writes the chosen value into
     * one of these, and confirm reads them when it builds the insert.
     */
    private EditText et_scraptype, et_cartype, et_carbrand, et_carnocolor;
    /**
     * Shows the record date as year-month-day without zero padding. confirm stores it as dDate,
     * and showTable uses it as an exact-match filter when it is not empty.
     */
    private TextView et_ddate;
    /**
     * Filled once by getDate in onCreate and never updated, so the picker always opens at the
     * creation date, not at the last date picked.
     */
    private Calendar cal;
    /**
     * month keeps Calendar's zero-based value because DatePickerDialog also expects a zero-based
     * month.
     */
    private int year, month, day;
    /**
     * Each list is assigned by its loader thread, and only when its query returns at least one
     * row. Until then the field is null, and a select dialog opened earlier receives null.
     */
    private List<String> ScrapType_list, CarColor_list, CarType_list, CarBrand_list, CarNoColor_list;
    /**
     * rb_operatetype0 maps to "监销" and rb_operatetype1 to "非监销", both in getBillNo and in confirm.
     */
    private RadioButton rb_operatetype0, rb_operatetype1;
    EditText et_billno, et_carno, et_carframeno, et_carengineno, et_carowneraddress, et_carowner, et_ownertel, et_remark;
    /**
     * Shows the compressed photos through photoAdapter. It is made visible after the first
     * compression succeeds.
     */
    GridView grid_photo;
    /**
     * Rebuilt from scratch by each showTable call. Its row children are indexed by position in
     * showcar, showpic, printbarcode and deldata.
     */
    TableLayout car_table;
    LinearLayout take_photo_block = null;
    private EditText et_carcolor;


    /**
     * Binds every view before the first user action. The five list loaders start here and run on
     * separate threads with no fixed completion order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//        設置activity窗口內容設置
        setContentView(R.layout.activity_car_input);
//        獲取當前日期
        getDate();
//        标题设定
        ((TextView) findViewById(R.id.text_title)).setText("车辆建档");
//        日期设定
        et_ddate = findViewById(R.id.et_ddate);
        // A tap on the date text goes to onClick, which opens the date picker.
        et_ddate.setOnClickListener(this::onClick);
        // Builds the initial text from a fresh Calendar. Adding 1 to MONTH turns the zero-based
        // value into a calendar month: MONTH 2 and DAY_OF_MONTH 5 give "…-3-5", with no leading
        // zeros.
        Calendar ca = Calendar.getInstance();
        String year = String.valueOf(ca.get(Calendar.YEAR));
        String month = String.valueOf(ca.get(Calendar.MONTH) + 1);
        String day = String.valueOf(ca.get(Calendar.DAY_OF_MONTH));
        et_ddate.setText(year + "-" + month + "-" + day);
//        报废类型
        et_scraptype = findViewById(R.id.et_scraptype);
//        车辆类型
        et_cartype = findViewById(R.id.et_cartype);
//        车辆品牌
        et_carbrand = findViewById(R.id.et_carbrand);
//        号牌颜色
        et_carnocolor = findViewById(R.id.et_carnocolor);
//        发动机号
        et_carengineno = findViewById(R.id.et_carengineno);
//        车主
        et_carowner = findViewById(R.id.et_carowner);
//        车主地址
        et_carowneraddress = findViewById(R.id.et_carowneraddress);
//        车主电话
        et_ownertel = findViewById(R.id.et_ownertel);
//        备注
        et_remark = findViewById(R.id.et_remark);
//        初始化选项下载
//        获取号牌颜色列表
        getCarNoColorList();
//        获取报废类型列表
        getScrapTypeList();
//        获取车辆类型列表
        getCarTypeList();
//        获取车辆颜色列表
        getCarColorList();
//        获取车辆品牌列表
        getCarBrandList();
//        监销
        rb_operatetype0 = findViewById(R.id.rb_operatetype0);
//        非监销
        rb_operatetype1 = findViewById(R.id.rb_operatetype1);
//        编号
        et_billno = findViewById(R.id.et_billno);
//        车牌号
        et_carno = findViewById(R.id.et_carno);
//        车架号
        et_carframeno = findViewById(R.id.et_carframeno);
//        拍照控件链接
        take_photo_block = findViewById(R.id.take_photo_block);
//        照片列表
        photoList = new LinkedList<>();
//        新建照片适配器
        photoAdapter = new PhotoAdapter(photoList, this, true);
//        照片列表链接
        grid_photo = findViewById(R.id.grid_photo);
//        照片列表内容链接
        grid_photo.setAdapter(photoAdapter);
//        已建档车辆表格
        car_table = findViewById(R.id.car_table);
//        绑定车身颜色
        et_carcolor = findViewById(R.id.et_carcolor);
    }

    /**
     * 获取当前日期
     **/
    private void getDate() {
        //获取日历
        cal = Calendar.getInstance();
        //获取年份
        year = cal.get(Calendar.YEAR);
        Log.i("wxy", "year" + year);
        //获取月份
        month = cal.get(Calendar.MONTH);
        //获取日
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Acts only on the date view. The picker starts at the year, month and day saved by getDate.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.et_ddate) {
            // month_i is zero-based, so the listener adds 1, matching the format written in
            // onCreate.
            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year_i, int month_i, int day_i) {
                    //设置文本框显示选择的日期
                    et_ddate.setText(year_i + "-" + (month_i + 1) + "-" + day_i);
                }
            };
            //创建日期对话框,并设置初始日期为当前日期
            DatePickerDialog dialog = new DatePickerDialog(CarInputActivity.this,
                    -3,
                    listener, year, month, day);
            // show does not block. et_ddate changes only when the user confirms a date and
            // onDateSet fires.
            dialog.show();
        }
    }

    /*
    获取编码
    */
    public void getBillNo(View view) {
//        开子线程
        new Thread(() -> {
            // The query runs off the main thread because Android rejects network I/O there. The
            // result returns to the EditText through runOnUiThread.
            try {
//                声明报废类型，选定为监销则标注为监销，否则为非监销
                String ScrapType = rb_operatetype0.isChecked() ? "监销" : "非监销";
//                获取数据库连接
                Connection DataConnection = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                SQL语句读取编号
                String sql = "select dbo.GetCarBillNo('" + ScrapType + "','','',getdate()) as BillNo";
                // ScrapType can only be one of the two fixed literals, and it is spliced into the
                // function call. The shown number is used later only in confirm's duplicate check,
                // because the insert computes its own BillNo with the same function.
                PreparedStatement ps = DataConnection.prepareStatement(sql);
//                读取数据
                ResultSet resultSet = ps.executeQuery();
//                非空时操作
                if (resultSet.next()) {
//                    编号赋值
                    String finalBillno = resultSet.getString("BillNo");
//                    UI设定
                    runOnUiThread(() -> et_billno.setText(finalBillno));
                }
//                关闭数据库
                resultSet.close();
                // Closes in reverse order of opening. The closes sit inside the try, so they run
                // only when the query succeeded.
                ps.close();
                DataConnection.close();
            } catch (Exception e) {
                // Any failure, such as connection, SQL or a missing column, ends here. It logs the
                // trace and shows the message as a toast.
                e.printStackTrace();
                Util.showToast(CarInputActivity.this, e.getMessage());
            }
        }).start();
    }

    /**
     * 号牌颜色
     *
     * @ parem view
     **/
    public void openCarNoColorSelect(View view) {
//        颜色选择
        SerachSelectDialog.Builder mDiaLog = new SerachSelectDialog.Builder(this);
        // Passes the list reference as it is at the time of the tap. If getCarNoColorList has not
        // finished, that reference is still null.
        mDiaLog.setListData(CarNoColor_list);
        mDiaLog.setTitle("请选择号牌颜色");
        // The callback only copies the chosen string into the plate-colour field. No other state
        // changes.
        mDiaLog.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String value) {
                et_carnocolor.setText(value);
            }
        });
        // show returns the dialog, and the 0.9, 0.9 arguments then go to that dialog's window-size
        // helper.
        mDiaLog.show().setDialogWindowAttr(0.9, 0.9, this);
    }

    /**
     * 报废车类型
     *
     *@parem view
     **/
    public void openScrapTypeSelect(View view) {
//        类型选择
        SerachSelectDialog.Builder mDiaLog = new SerachSelectDialog.Builder(this);
        // Uses ScrapType_list as filled by getScrapTypeList. It is null until that thread reads at
        // least one row.
        mDiaLog.setListData(ScrapType_list);
        mDiaLog.setTitle("请选择报废类型");
        mDiaLog.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String value) {
                // The chosen scrap type becomes the value that confirm requires before it will
                // insert.
                et_scraptype.setText(value);
            }
        });
        mDiaLog.show().setDialogWindowAttr(0.9, 0.9, this);
    }

    /**
     * 车辆类型
     *
     * @ parem view 用户选择框
     **/
    public void openCarTypeSelect(View view) {
//        类型选择
        SerachSelectDialog.Builder mDiaLog = new SerachSelectDialog.Builder(this);
        // Reads CarType_list from getCarTypeList, which has the same null-until-loaded rule as the
        // other lists.
        mDiaLog.setListData(CarType_list);
        mDiaLog.setTitle("请选择车辆类型");
        mDiaLog.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String value) {
                // Fills et_cartype, one of the four fields that confirm checks for emptiness.
                et_cartype.setText(value);
            }
        });
        mDiaLog.show().setDialogWindowAttr(0.9, 0.9, this);
    }

    /**
     * 车身颜色
     *
     * @ parem view 用户选择框
     **/
    public void openCarColorSelect(View view) {
//        类型选择
        SerachSelectDialog.Builder mDiaLog = new SerachSelectDialog.Builder(this);
        // Reads CarColor_list from getCarColorList.
        mDiaLog.setListData(CarColor_list);
        mDiaLog.setTitle("请选择车身颜色");
        mDiaLog.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String value) {
                // Body colour is optional in confirm and is stored as CarColor.
                et_carcolor.setText(value);
            }
        });
        mDiaLog.show().setDialogWindowAttr(0.9, 0.9, this);
    }

    /**
     * 车辆品牌
     *
     * @ parem view 用户选择框
     **/
    public void openCarBrandSelect(View view) {
//        类型选择
        SerachSelectDialog.Builder mDiaLog = new SerachSelectDialog.Builder(this);
        // Reads CarBrand_list from getCarBrandList.
        mDiaLog.setListData(CarBrand_list);
        mDiaLog.setTitle("请选择车辆品牌");
        mDiaLog.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String value) {
                // Brand is optional in confirm and is stored as CarBrand.
                et_carbrand.setText(value);
            }
        });
        mDiaLog.show().setDialogWindowAttr(0.9, 0.9, this);
    }


    /**
     * 车牌号输入框
     *
     * @ parem view 用户选择框
     **/
    public void SelectCarNo(View view) {
//        车牌号码输入
        Intent intent = new Intent(CarInputActivity.this, CarnoInputActivity.class);
//        车牌号码内容设定
        intent.putExtra("CarNo", et_carno.getText());
//        启动输入
        startActivityForResult(intent, CarnoInputActivity.ACTIVITY_CARNO);
    }

    /*
    获取报废类型列表
     */
    public void getScrapTypeList() {
//         开子线程
        new Thread(() -> {
            // The same pattern repeats in all five loaders: one BaseDatas/BaseData join filtered
            // by bdClass and ordered by DisplayOrder, producing a list of names.
            try {
//                定义数据库链接
                Connection conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                定义SQL内容
                String sql = "select bs.bdName as bdName from BaseDatas bs inner join BaseData b on bs.ID=b.ID " +
                        "where b.bdClass='报废类型' order by bs.DisplayOrder";
//                生成SQL语句
                PreparedStatement ps = conData.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
//                执行查询
                ResultSet rs = ps.executeQuery();
                // The first next() probes whether the result is empty, so the failure toast and
                // the list creation can be chosen before the loop.
                boolean nonEmpty = rs.next();   //读取表格中的第一条数据，rs.next() 如果读取到的数据不为空，就返回true，否则返回false
//                判断表格中的第一条数据是否为空
                if (!nonEmpty) {    //如果为空，则反馈无数据
                    // On an empty result the previous ScrapType_list stays as it was, which is
                    // null on the first load.
                    Util.showToast(CarInputActivity.this, "获取报废类型信息失败");
                } else {    //如果不为空
                    // Steps back before the first row. Without this, the while loop would start at
                    // the second row and drop the first name.
                    rs.previous();   //回到第一条数据之前，以便下面循环读取全部数据
//                    赋值框
                    ScrapType_list = new ArrayList<>();
                    while (rs.next()) {
                        String ScrapType = rs.getString("bdName");
                        // A null bdName becomes an empty string, so the dialog list never holds
                        // null entries.
                        if (ScrapType == null) {
                            ScrapType = "";
                        }
                        ScrapType_list.add(ScrapType);
                    }
                }
//                数据库关闭
                rs.close();
                ps.close();
                conData.close();
//                异常操作
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions, including a failed connection, give only a toast, and the list field
                // stays unchanged.
                Util.showToast(CarInputActivity.this, e.getMessage());

            }
        }).start();
    }

    /*
    获取车身颜色列表
     */
    public void getCarColorList() {
//         开子线程
        new Thread(() -> {
            // Loads the body-colour names with the same scroll-back pattern as getScrapTypeList.
            try {
//                定义数据库链接
                Connection conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                定义SQL内容
                String sql = "select bs.bdName as bdName from BaseDatas bs inner join BaseData b on bs.ID=b.ID " +
                        "where b.bdClass='车辆颜色' order by bs.DisplayOrder";
//                生成SQL语句
                PreparedStatement ps = conData.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
//                执行查询
                ResultSet rs = ps.executeQuery();
                // The result set was opened scrollable, which is what allows previous() to be
                // called below.
                boolean nonEmpty = rs.next();   //读取表格中的第一条数据，rs.next() 如果读取到的数据不为空，就返回true，否则返回false
//                判断表格中的第一条数据是否为空
                if (!nonEmpty) {    //如果为空，则反馈无数据
                    Util.showToast(CarInputActivity.this, "获取车辆类型信息失败");
                } else {    //如果不为空
                    // Rewinds so the first colour is included when the loop reads the rows.
                    rs.previous();   //回到第一条数据之前，以便下面循环读取全部数据
//                    赋值框
                    CarColor_list = new ArrayList<>();
                    while (rs.next()) {
                        String CarColor = rs.getString("bdName");
                        // A null name is stored as an empty string.
                        if (CarColor == null) {
                            CarColor = "";
                        }
                        CarColor_list.add(CarColor);
                    }
                }
//                数据库关闭
                rs.close();
                ps.close();
                conData.close();
//                异常操作
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarInputActivity.this, e.getMessage());

            }
        }).start();
    }

    /*
        获取车辆类型列表
         */
    public void getCarTypeList() {
//         开子线程
        new Thread(() -> {
            // Loads the vehicle-type names for openCarTypeSelect using the shared probe-and-rewind
            // pattern.
            try {
//                定义数据库链接
                Connection conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                定义SQL内容
                String sql = "select bs.bdName as bdName from BaseDatas bs inner join BaseData b on bs.ID=b.ID " +
                        "where b.bdClass='车辆类型' order by bs.DisplayOrder";
//                生成SQL语句
                PreparedStatement ps = conData.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
//                执行查询
                ResultSet rs = ps.executeQuery();
                // An empty result leaves CarType_list untouched.
                boolean nonEmpty = rs.next();   //读取表格中的第一条数据，rs.next() 如果读取到的数据不为空，就返回true，否则返回false
//                判断表格中的第一条数据是否为空
                if (!nonEmpty) {    //如果为空，则反馈无数据
                    Util.showToast(CarInputActivity.this, "获取车辆类型信息失败");
                } else {    //如果不为空
                    // Rewinds before the first row so the loop reads every type.
                    rs.previous();   //回到第一条数据之前，以便下面循环读取全部数据
//                    赋值框
                    CarType_list = new ArrayList<>();
                    while (rs.next()) {
                        String CarType = rs.getString("bdName");
                        if (CarType == null) {
                            CarType = "";
                        }
                        CarType_list.add(CarType);
                    }
                }
//                数据库关闭
                rs.close();
                ps.close();
                conData.close();
//                异常操作
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarInputActivity.this, e.getMessage());

            }
        }).start();
    }

    /*
    获取号牌颜色列表
     */
    public void getCarNoColorList() {
//         开子线程
        new Thread(() -> {
            // Loads the plate-colour names for openCarNoColorSelect.
            try {
//                定义数据库链接
                Connection conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                定义SQL内容
                String sql = "select bs.bdName as bdName from BaseDatas bs inner join BaseData b on bs.ID=b.ID " +
                        "where b.bdClass='号牌颜色' order by bs.DisplayOrder";
//                生成SQL语句
                PreparedStatement ps = conData.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
//                执行查询
                ResultSet rs = ps.executeQuery();
                // The probe decides between the toast and building a new list.
                boolean nonEmpty = rs.next();   //读取表格中的第一条数据，rs.next() 如果读取到的数据不为空，就返回true，否则返回false
//                判断表格中的第一条数据是否为空
                if (!nonEmpty) {    //如果为空，则反馈无数据
                    Util.showToast(CarInputActivity.this, "获取号牌颜色信息失败");
                } else {    //如果不为空
                    // Rewinds so the first plate colour is not skipped.
                    rs.previous();   //回到第一条数据之前，以便下面循环读取全部数据
//                    赋值框
                    CarNoColor_list = new ArrayList<>();
                    while (rs.next()) {
                        String CarNoColor = rs.getString("bdName");
                        if (CarNoColor == null) {
                            CarNoColor = "";
                        }
                        CarNoColor_list.add(CarNoColor);
                    }
                }
//                数据库关闭
                rs.close();
                ps.close();
                conData.close();
//                异常操作
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarInputActivity.this, e.getMessage());

            }
        }).start();
    }
    /*
    获取车辆品牌列表
     */
    public void getCarBrandList() {
//         开子线程
        new Thread(() -> {
            // Loads the brand names for openCarBrandSelect.
            try {
//                定义数据库链接
                Connection conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                定义SQL内容
                String sql = "select bs.bdName as bdName from BaseDatas bs inner join BaseData b on bs.ID=b.ID " +
                        "where b.bdClass='车辆品牌' order by bs.DisplayOrder";
//                生成SQL语句
                PreparedStatement ps = conData.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
//                执行查询
                ResultSet rs = ps.executeQuery();
                // The probe decides between the toast and building a new list.
                boolean nonEmpty = rs.next();   //读取表格中的第一条数据，rs.next() 如果读取到的数据不为空，就返回true，否则返回false
//                判断表格中的第一条数据是否为空
                if (!nonEmpty) {    //如果为空，则反馈无数据
                    Util.showToast(CarInputActivity.this, "获取车辆品牌信息失败");
                } else {    //如果不为空
                    // Rewinds before the first row so every brand is added.
                    rs.previous();   //回到第一条数据之前，以便下面循环读取全部数据
//                    赋值框
                    CarBrand_list = new ArrayList<>();
                    while (rs.next()) {
                        String CarBrand = rs.getString("bdName");
                        if (CarBrand == null) {
                            CarBrand = "";
                        }
                        CarBrand_list.add(CarBrand);
                    }
                }
//                数据库关闭
                rs.close();
                ps.close();
                conData.close();
//                异常操作
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarInputActivity.this, e.getMessage());

            }
        }).start();
    }

    /**
     * 跳转页面后返回
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two request codes: ACTIVITY_CARNO for plate entry, and 10 for a photo stored at
        // the base activity's photoUri.
        super.onActivityResult(requestCode, resultCode, data);
//        判断输入返回
        if (requestCode == CarnoInputActivity.ACTIVITY_CARNO && resultCode == RESULT_OK) {
            // requireNonNull throws NullPointerException when an OK result carries no extras.
            Bundle extras = Objects.requireNonNull(data.getExtras());
            String carno = extras.getString("CarNo");
//            赋值车牌号
            et_carno.setText(carno);
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            String[] photoPathColumn = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(photoUri, photoPathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   //存储字段
            String photoPath = cursor.getString(columnIndex);   //获取存储路径
            cursor.close();
            // Luban compresses the file and reports through the listener. ignoreBy(100) sets its
            // size threshold.
            Luban.with(this)
                    .load(new File(photoPath))                     //传人要压缩的图片
                    .ignoreBy(100)
                    .filter(path -> !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"))) //过滤器，可以通过图片的大小,后缀等信息来，确定是否需要压缩
                    .setCompressListener(new OnCompressListener() {      //设置回调
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            // The compressed file is appended to the shared photoList. confirm
                            // later uploads and clears that same list.
                            photoList.add(file);
                            // Adapter notifications and visibility changes must run on the UI
                            // thread, so they are posted there.
                            runOnUiThread(() -> {
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a compression error the photo is not added, and only an alert is
                            // shown.
                            Util.showAlertDialog(CarInputActivity.this, e.getMessage());
                        }
                    }).launch();    //启动压缩
        }
    }

    /*
    重置内容
     */
    public void reset(View view) {
        // Clears every text field, including the date, so a later confirm sends an empty dDate and
        // showTable drops its date filter. The photos and radio buttons are left as they are.
        et_ddate.setText("");
        et_scraptype.setText("");
        et_billno.setText("");
        et_carnocolor.setText("");
        et_carno.setText("");
        et_carcolor.setText("");
        et_cartype.setText("");
        et_carframeno.setText("");
        et_carengineno.setText("");
        et_carowner.setText("");
        et_carowneraddress.setText("");
        et_ownertel.setText("");
        et_carbrand.setText("");
        et_remark.setText("");
    }

    /*
    提交信息
     */
    public void confirm(View view) {
//        获取登录用户信息
        SharedPreferences sp_login_info = getSharedPreferences("user",MODE_PRIVATE);
        // The login id is read from the "user" preferences, with "" as the default. It becomes
        // RecyclingMaker and is also used to look up the vendor.
        String user_name=sp_login_info.getString("user_id","");
//        初始化操作类型
        String OperateType;
//        获取选中的操作类型
        if (rb_operatetype0.isChecked()) {
            OperateType = "监销";
        } else if (rb_operatetype1.isChecked()) {
            OperateType = "非监销";
        } else {
//            如果没有选中弹出报警
            Util.showAlertDialog(this, "请选择车辆类型");
            return;
        }
//        报废类型检查
        if (et_scraptype.getText().toString().equals("")) {
//            报废类型为空时弹出警报
            Util.showAlertDialog(CarInputActivity.this, "请选择报废类型");
            return;
        }
//        号牌颜色检查
        if (et_carnocolor.getText().toString().equals("")) {
//            号牌颜色为空时弹出警报
            Util.showAlertDialog(CarInputActivity.this, "请选择号牌颜色");
            return;
        }
//        车牌号检查
        if (et_carno.getText().toString().equals("")) {
//            车牌号为空时弹出警报
            Util.showAlertDialog(CarInputActivity.this, "请输入车牌号");
            return;
        }
//        车辆型号检查
        if (et_cartype.getText().toString().equals("")) {
//            车辆型号为空时弹出警报
            Util.showAlertDialog(CarInputActivity.this, "请选择车辆型号");
            return;
        }
        // The progress HUD from the base activity is shown here and dismissed at the end of the
        // worker thread, whatever the outcome.
        hud.setLabel(null).show();
        new Thread(() -> {
//            初始化供应商名称
            String Vendor_Name = user_name;
            Connection conData = null;
            Connection conFile = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
//                数据库链接
                conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
                // Rejects a duplicate when the same plate and plate colour already exist, or when
                // the bill number shown by getBillNo already exists.
                ps = conData.prepareStatement("select top 1 CarNo from c_RdRecord where (CarNo=? and CarNoColor=?) or BillNo=?");
                ps.setString(1, et_carno.getText().toString());
                ps.setString(2, et_carnocolor.getText().toString());
                ps.setString(3, et_billno.getText().toString());
                rs = ps.executeQuery();
//                判断车牌或编号是否存在
                if (rs.next()) {    //非空时已存在
                    // An existing match stops the submission. Only the finally block runs after
                    // this.
                    Util.showAlertDialog(CarInputActivity.this, "该车牌号码或是编号已经存在！");
                } else {//为空时
//                    读取供应商信息sql
                    String sql = "select vCode from zy_Vendor where vName=?";
                    PreparedStatement psVendor = conData.prepareStatement(sql);
//                    sql关键字替换
                    psVendor.setString(1, user_name);
//                    sql关键字传递数据库
                    ResultSet rsVendor = psVendor.executeQuery();
//                    读取供应商代码
                    String Vendor_Code = "";
                    // Takes the vCode of the first vendor row whose vName equals the login id.
                    // Vendor_Code stays "" when there is none.
                    if (rsVendor.next()) {
                        Vendor_Code = rsVendor.getString("vCode");
                    } else {
                        Vendor_Name = "";
                    }
                    rsVendor.close();  //关闭连接
                    // BillNo is generated inside the insert by GetCarBillNo, using the operate
                    // type and vendor code. The fixed values include Audit '待审核', which deldata
                    // requires before it will delete a record.
                    ps = conData.prepareStatement("Insert into c_RdRecord(BillNo,dDate,OperateType,CarNo,CarNoColor,CarType,CarFrameNo,ScrapType,RecyclingMaker,CarColor,CarEngineNo,RecyclingMakeTime,FastInputFlag,Audit,ChkDoc,CommSubmit,Cancellation,Quantity,CarOwner,CarOwnerAddress,OwnerTel,cVenCode,cVenName,CarBrand,Remark,thFlag) values(dbo.GetCarBillNo('"+OperateType+"','','"+Vendor_Code+"',getdate()),?,?,?,?,?,?,?,?,?,?,Convert(varchar(20),getdate(),120),1,'待审核','不通过','否','未注销',1,?,?,?,?,?,?,?,0)");
                    // The parameter indexes follow the placeholders in column order. dDate through
                    // CarEngineNo take 1–10; the fixed literals come next; CarOwner through Remark
                    // take 11–17.
                    ps.setString(1, et_ddate.getText().toString());
                    ps.setString(2, OperateType);
                    ps.setString(3, et_carno.getText().toString());
                    ps.setString(4, et_carnocolor.getText().toString());
                    ps.setString(5, et_cartype.getText().toString());
                    ps.setString(6, et_carframeno.getText().toString());
                    ps.setString(7, et_scraptype.getText().toString());
                    // Stores the SharedPreferences login id as RecyclingMaker. showTable and
                    // deldata match this column against the base activity's user_id.
                    ps.setString(8, user_name);
                    ps.setString(9, et_carcolor.getText().toString());
                    ps.setString(10, et_carengineno.getText().toString());
                    ps.setString(11, et_carowner.getText().toString());
                    ps.setString(12, et_carowneraddress.getText().toString());
                    ps.setString(13, et_ownertel.getText().toString());
                    ps.setString(14, Vendor_Code);
//                    供应商名称
                    ps.setString(15, Vendor_Name);
                    ps.setString(16, et_carbrand.getText().toString());
                    ps.setString(17, et_remark.getText().toString());
                    // Any positive update count counts as success. The photo upload happens only
                    // in that branch.
                    boolean inserted = ps.executeUpdate() > 0;
                    if (inserted) {
                        // Recovers the new record's ID by taking the highest ID for this plate.
                        // This relies on the newest row for the plate being the one just inserted.
                        ps = conData.prepareStatement("select top 1 ID,CarNo from c_RdRecord where CarNo=? order by ID desc");
                        ps.setString(1, et_carno.getText().toString());
                        rs = ps.executeQuery();
                        rs.next();
                        // i numbers the photo file names. For a plate X123 and two photos, the
                        // names are X123_jd1.jpg and X123_jd2.jpg.
                        int i = 0;
                        // Every photo goes over one FILE_DB connection, conFile, closed at the end
                        // with conData.
                        conFile = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.FILE_DB);
                        // One UploadPicture row is inserted per photo, in list order, each as a
                        // separate statement.
                        for (File file : photoList) {    //通过for each来完成批量插入
                            ps = conFile.prepareStatement("Insert into UploadPicture(ptype,bID,BillNo,Picture,FileName,Maker,MakeTime,FileSize,picRemark) values(80,?,?,?,?,?,getdate(),?,'厂外收车拍照')");
                            // Both bID and BillNo get the record ID. deldata later removes the
                            // pictures by ptype 80 and bID.
                            ps.setInt(1, rs.getInt("ID"));
                            ps.setInt(2, rs.getInt("ID"));
                            // The whole file is loaded as bytes into the Picture column.
                            ps.setBytes(3, Util.File2byte(file));
                            i++;
                            ps.setString(4, rs.getString("CarNo") + "_jd" + i + ".jpg");
                            ps.setString(5, user_name);
                            // file.length() is a long, and casting it to int would truncate sizes
                            // above Integer.MAX_VALUE.
                            ps.setInt(6, (int) file.length());
                            ps.executeUpdate();
                            ps.close();
                        }
                        // The success alert comes before the fields are cleared. The cleared state
                        // then allows a new entry.
                        Util.showAlertDialog(CarInputActivity.this, "添加成功");
                        //清空数据
                        runOnUiThread(() -> {
                            photoList.clear();
                            photoAdapter.notifyDataSetChanged();
                            et_carno.setText("");
                            et_carnocolor.setText("");
                            et_carcolor.setText("");
                            et_billno.setText("");
                            et_carframeno.setText("");
                            et_carengineno.setText("");
                            et_cartype.setText("");
                            et_carowner.setText("");
                            et_carowneraddress.setText("");
                            et_ownertel.setText("");
                            et_scraptype.setText("");
                            et_carbrand.setText("");
                            et_remark.setText("");
                        });
                    } else {
                        // An update count of 0 means nothing was stored, and no photo upload is
                        // attempted.
                        Util.showAlertDialog(CarInputActivity.this, "添加失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(CarInputActivity.this, e.getMessage());
            } finally {
                // Closes the last result set and statement plus both connections. conFile is still
                // null when no photos were reached.
                DBUtil.close(rs, ps, conFile, conData);
            }
            // Runs after the finally block on every path, so the HUD never stays on screen.
            hud.dismiss();
        }).start();
    }

    /*
    显示用户已建档车辆
    */
    public void showTable(View view) {
        // Shows the HUD for the whole query-and-render run. It is dismissed on the worker thread
        // at the end.
        hud.setLabel(null).show();
//        读取数据后，更新到界面上
        new Thread(() -> {
            try {
//                定义数据连接
                Connection conData = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
//                定义sql语句，筛选条件以参数传递
                String sql = "select top 100 row_number() over(order by c.ID desc) as row_number,ID,ScrapType,BillNo,Convert(Varchar(20),dDate,23) as dDate,OperateType,CarNo,CarNoColor,CarColor,CarBrand,CarType,CarFrameNo,CarEngineNo,RecyclingMaker,RecyclingMakeTime,CarOwner,CarOwnerAddress,OwnerTel,c.Remark from c_Rdrecord c " +
                        "where RecyclingMaker=?";
                List<String> params = new ArrayList<>();
                // The first parameter is always the user id. Each non-empty form field then
                // appends one clause and one value, in the same order.
                params.add(user_id);
                String RecordDate = et_ddate.getText().toString();
                if (!RecordDate.equals("")) {
                    // Matches dDate exactly against the text in et_ddate.
                    sql = sql + " and c.dDate = ?";   //日期筛选
                    params.add(RecordDate);
                }
                String CarNO = et_carno.getText().toString();
                if (!CarNO.equals("")) {
                    sql = sql + " and CarNo like ?";
                    // Wraps the input in % so any substring of the plate matches, for example "12"
                    // matches X123.
                    params.add("%" + CarNO + "%");
                }
                String CarFrameNo = et_carframeno.getText().toString();
//                车架号关键词筛选
                if (!CarFrameNo.equals("")) {
                    sql = sql + " and CarFrameNo like ?";
                    params.add("%" + CarFrameNo + "%");
                }
                String CarOwner = et_carowner.getText().toString();
                if (!CarOwner.equals("")) {
                    sql = sql + " and CarOwner like ?";
                    params.add("%" + CarOwner + "%");
                }
//              车主电话关键词筛选
                String CarOwnerPhone = et_ownertel.getText().toString();
                if (!CarOwnerPhone.equals("")) {
                    sql = sql + " and OwnerTel like ?";
                    params.add("%" + CarOwnerPhone + "%");
                }
                // The outer ordering matches the row_number ordering, so the sequence numbers run
                // 1, 2, 3 … down the table.
                sql = sql + " order by c.ID desc";
//                定义SQL语句
                PreparedStatement ps_car = conData.prepareStatement(sql);
                // Binds the values in the order they were appended to params, which matches the
                // order of the ? marks in sql.
                for (int i = 0; i < params.size(); i++) {
                    ps_car.setString(i + 1, params.get(i));
                }
//                获取SQL语句条件返回的内容
                ResultSet rs_car = ps_car.executeQuery();
//                动态生成表格
//                新建表格行
                TableRow tbrowTitel = new TableRow(getApplicationContext());
//                表头背景及颜色
                tbrowTitel.setBackgroundColor(Color.parseColor("#255D75"));
//                依次写入表头内容
                tbrowTitel.addView(getTableTextView("序号"));
                tbrowTitel.addView(getTableTextView("ID"));
                tbrowTitel.addView(getTableTextView("报废类型"));
                tbrowTitel.addView(getTableTextView("编号"));
                tbrowTitel.addView(getTableTextView("日期"));
                tbrowTitel.addView(getTableTextView("车辆类型"));
                tbrowTitel.addView(getTableTextView("牌照号"));
                tbrowTitel.addView(getTableTextView("号牌颜色"));
                tbrowTitel.addView(getTableTextView("车身颜色"));
                tbrowTitel.addView(getTableTextView("车辆品牌"));
                tbrowTitel.addView(getTableTextView("车辆型号"));
                tbrowTitel.addView(getTableTextView("车架号"));
                tbrowTitel.addView(getTableTextView("发动机号"));
                tbrowTitel.addView(getTableTextView("车主"));
                tbrowTitel.addView(getTableTextView("车主电话"));
                tbrowTitel.addView(getTableTextView("车主地址"));
                tbrowTitel.addView(getTableTextView("备注"));
                runOnUiThread(() -> {
                    // Removing all views makes repeated searches replace the table instead of
                    // appending to it.
                    car_table.removeAllViews();
                    car_table.addView(tbrowTitel);
                    //隐藏ID列
                    car_table.setColumnCollapsed(1, true);
                });
//                逐行读取内容
                while (rs_car.next()) {
//                    新数据行
                    TableRow unloadRow = new TableRow(getApplicationContext());
                    // getRow() is 1-based, so the 2nd, 4th and later rows get the darker
                    // background, giving alternating row shading.
                    if (rs_car.getRow() % 2 == 0) {
                        unloadRow.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    // The values are read by column label. The order they are added below sets the
                    // child indexes: 1 for ID and 3 for BillNo.
                    String row_number = rs_car.getString("row_number");     //序号
                    String ID = rs_car.getString("ID");   //ID
                    String ScrapType = rs_car.getString("ScrapType");   //报废类型
                    String BillNo = rs_car.getString("BillNo"); //编号
                    String dDate = rs_car.getString("dDate");  //日期
                    String OperateType = rs_car.getString("OperateType");   //操作类型
                    String CarNo = rs_car.getString("CarNo");   //牌照号
                    String CarnoColor = rs_car.getString("CarNoColor"); //号牌颜色
                    String CarColor = rs_car.getString("CarColor"); //车身颜色
                    String CarBrand = rs_car.getString("CarBrand"); //车辆品牌
                    String CarType = rs_car.getString("CarType");   //车辆型号
                    String rsCarFrameNo = rs_car.getString("CarFrameNo"); //车架号
                    String CarEngineNo = rs_car.getString("CarEngineNo");   //发动机号
                    String rsCarOwner = rs_car.getString("CarOwner"); //车主
                    String CarOwnerAddress = rs_car.getString("CarOwnerAddress");   //车主地址
                    String OwnerTel = rs_car.getString("OwnerTel"); //车主电话
                    String Remark = rs_car.getString("Remark"); //备注
                    unloadRow.addView(getTableTextView(row_number));
                    unloadRow.addView(getTableTextView(ID));
                    unloadRow.addView(getTableTextView(ScrapType));
                    unloadRow.addView(getTableTextView(BillNo));
                    unloadRow.addView(getTableTextView(dDate));
                    unloadRow.addView(getTableTextView(OperateType));
                    unloadRow.addView(getTableTextView(CarNo));
                    unloadRow.addView(getTableTextView(CarnoColor));
                    unloadRow.addView(getTableTextView(CarColor));
                    unloadRow.addView(getTableTextView(CarBrand));
                    unloadRow.addView(getTableTextView(CarType));
                    unloadRow.addView(getTableTextView(rsCarFrameNo));
                    unloadRow.addView(getTableTextView(CarEngineNo));
                    unloadRow.addView(getTableTextView(rsCarOwner));
                    unloadRow.addView(getTableTextView(OwnerTel));
                    unloadRow.addView(getTableTextView(CarOwnerAddress));
                    unloadRow.addView(getTableTextView(Remark));

//                    删除按钮
                    Button btnDell = new Button(this);
                    btnDell.setText("删除");
                    unloadRow.addView(btnDell);
                    btnDell.setOnClickListener(new View.OnClickListener() { //监听点击操作
                        @Override
                        public void onClick(View view) {
                            // deldata asks for confirmation before any delete.
                            deldata(view);
                        }
                    });
//                    详情
                    Button btnShow = new Button(this);
                    btnShow.setText("详细");
                    unloadRow.addView(btnShow);
                    btnShow.setOnClickListener(new View.OnClickListener() { //查看详细
                        @Override
                        public void onClick(View view) {
                            // showcar opens the detail screen for the ID in the hidden column.
                            showcar(view);
                        }
                    });
//                    打印编号
                    Button btnPrint = new Button(this);
                    btnPrint.setText("打印");
                    unloadRow.addView(btnPrint);
                    btnPrint.setOnClickListener(new View.OnClickListener() { //监听点击操作
                        @Override
                        public void onClick(View view) {
                            // printbarcode reads the bill number from child 3 of this row.
                            printbarcode(view);
                        }
                    });

                    // Each row is posted to the UI thread as it is read, in result order. The
                    // collapse is repeated so the new row also hides its ID cell.
                    runOnUiThread(() -> {
                        car_table.addView(unloadRow);
                        //隐藏ID列
                        car_table.setColumnCollapsed(1, true);
                    });
                }
//                关闭数据库
                rs_car.close();
                ps_car.close();
                conData.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(CarInputActivity.this, e.getMessage());
            }
            // Reached after success or after the catch alert, so the HUD always closes.
            hud.dismiss();
        }).start();
    }

    /*
    跳转显示车辆信息
     */
    public void showcar(View v) {
        // The clicked view is a button placed directly in the TableRow, so its parent is the row
        // and child 1 is the hidden ID cell.
        TableRow row = (TableRow) v.getParent();
        View idCell = row.getChildAt(1);    //ID
        final String cid = ((TextView) idCell).getText().toString();
        Intent intent = new Intent(CarInputActivity.this, CarRddetailActivity.class);
        // NEW_TASK starts the detail activity in a new task. The record ID is passed as a string
        // extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //记录ID传递
        intent.putExtra("ID", cid);
        //页面Activity跳转
        startActivity(intent);
    }

    /*
    显示图片
     */
    public void showpic(View v) {
        // Uses the same hidden-ID lookup as showcar.
        TableRow row = (TableRow) v.getParent();
        View idCell = row.getChildAt(1);    //ID
        final String cid = ((TextView) idCell).getText().toString();
        Intent intent = new Intent(CarInputActivity.this, ShowPicturelistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //记录ID传递
        intent.putExtra("pType", "80");
        // pType "80" matches the ptype value confirm writes for the photos, together with this
        // record's ID.
        intent.putExtra("ID", cid);
        //页面Activity跳转
        startActivity(intent);
    }
    /**
     * Reads child 3, the BillNo cell, and sends it to Util.printCarBarcode on a separate thread. A
     * failure gives a toast.
     */
    public void printbarcode(View v){
        TableRow row = (TableRow) v.getParent();
        View billNoCell = row.getChildAt(3);    //billno
        final String billNo = ((TextView) billNoCell).getText().toString();
        new Thread(() -> {
            try {
                Util.printCarBarcode(CarInputActivity.this,billNo);
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarInputActivity.this, e.getMessage());
            }
        }).start();

    }



    /*
    车辆数据删除操作
     */
    public void deldata(View view) {
//        信息核实
        new AlertDialog.Builder(this)
                .setTitle("确定删除吗？")
                .setMessage("删除后不可恢复,请谨慎操作！点击“确定”删除，点击“取消”返回！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    // Runs only after the user confirms. The database work moves to a worker
                    // thread.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The button's parent is the table row, and the same row is removed from
                        // car_table after the delete.
                        TableRow row = (TableRow) view.getParent();
                        // Child 1 is the hidden ID cell, so id holds the record ID. It is bound to
                        // both the c_Rdrecord ID and the UploadPicture bID.
                        View idCell = row.getChildAt(1);    //id
                        final String id = ((TextView) idCell).getText().toString();
                        new Thread(() -> {
                            Connection DataConnection = null;
                            Connection FileConnection = null;
                            PreparedStatement psUp = null;
                            ResultSet rs = null;
                            try {
                                DataConnection = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.DATA_DB);
                                // The left join with isnull turns a missing weight row, or null
                                // collector or in-maker values, into "", so the checks below can
                                // compare against the empty string.
                                psUp = DataConnection.prepareStatement("select cr.RecyclingMaker,isnull(cr.CarinfoCollector,'') as CarinfoCollector,cr.Audit,isnull(cw.InMaker,'') as InMaker from c_Rdrecord cr with(nolock) left join c_RdrecordWeight cw with(nolock) on cr.ID=cw.cID where cr.ID=?");
                                psUp.setString(1, id);
                                rs = psUp.executeQuery();
                                // The checks run in order: the record exists, it belongs to the
                                // user, it has not been stocked, it is not in paperwork, and it is
                                // still '待审核'. The first failure shows an alert and returns, and
                                // the finally block still closes the resources.
                                if (!rs.next()) {
                                    Util.showAlertDialog(CarInputActivity.this, "找不到记录！");
                                    return;
                                }
                                if (!rs.getString("RecyclingMaker").equals(user_id)) {
                                    Util.showAlertDialog(CarInputActivity.this, "非本人创建记录,不能删除！");
                                    return;
                                }
                                if (!rs.getString("InMaker").equals("")) {
                                    Util.showAlertDialog(CarInputActivity.this, "该车辆已经入库,不能删除！");
                                    return;
                                }
                                if (!rs.getString("CarinfoCollector").equals("")) {
                                    Util.showAlertDialog(CarInputActivity.this, "该车辆已经在办理手续！不能删除！");
                                    return;
                                }
                                if (!rs.getString("Audit").equals("待审核")) {
                                    Util.showAlertDialog(CarInputActivity.this, "记录已经审核！不能删除！");
                                    return;
                                }
                                // The WHERE clause repeats the owner and audit conditions. A
                                // record audited between the check and the delete is therefore
                                // left in place.
                                psUp = DataConnection.prepareStatement("Delete from c_Rdrecord where ID=? and RecyclingMaker=? and Audit='待审核'");
                                psUp.setString(1, id);
                                psUp.setString(2, user_id);
                                psUp.execute();
                                // Pictures are removed from the file database by ptype 80 and bID,
                                // matching how confirm stored them. The two deletes use separate
                                // connections and do not share a transaction.
                                FileConnection = DBUtil.getSQLConnection(CarInputActivity.this, DBUtil.FILE_DB);
                                psUp = FileConnection.prepareStatement("Delete from UploadPicture where ptype=80 and bID=? ");
                                psUp.setString(1, id);
                                psUp.execute();
                                // Only the deleted row leaves the table. The remaining sequence
                                // numbers keep their old values until the next showTable call.
                                runOnUiThread(() -> car_table.removeView(row));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Util.showAlertDialog(CarInputActivity.this, e.getMessage());
                            } finally {
                                // Closes the last statement and result set and both connections.
                                // FileConnection is null when a check returned early.
                                DBUtil.close(rs, psUp, FileConnection, DataConnection);
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    //                    取消操作
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, and no query is made.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
