/*
 * Lets a user attach photos of an outside vehicle to a position, number and category, upload them,
 * and review or delete their recent uploads. onCreate builds the photo grid and starts a
 * background load of the category names that openSelectCategory later offers in a picker. Camera
 * results come back through onActivityResult, are compressed with Luban and appended to the
 * inherited photoList shown by photoAdapter. confirm inserts one UploadPicture row per photo and
 * then calls showTable, which rebuilds rdrecord_table. The delete and view buttons in that table
 * read the record ID from column 1 of their own row.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import util.DBUtil;
import util.Util;

/**
 * 厂外车拍照
 */
public class CarOutsideTakepictureActivity extends UserBaseActive{
    LinearLayout take_photo_block = null;
    TableLayout rdrecord_table;
    TableLayout picture_table;

    GridView grid_photo;
    TextView car_car_no = null;
    Button confirm_button = null;
    Button part_button = null;

    EditText et_carposition = null;
    EditText et_carno = null;
    EditText et_piccategory = null;
    EditText et_piccontent = null;
    /**
     * Filled by getCagegory on a worker thread with one entry per returned row; it stays null
     * until that query has returned rows, and it is the list handed to the picker in
     * openSelectCategory.
     */
    private List<String> category_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_outside_takepicture);

        rdrecord_table = findViewById(R.id.rdrecord_table);

        // Runs the category query on its own thread, so onCreate does not wait for it to finish.
        getCagegory();

        take_photo_block = findViewById(R.id.take_photo_block);

        // photoList and photoAdapter are inherited fields, and the adapter reads this same list,
        // so every later add or clear must be followed by notifyDataSetChanged.
        photoList = new LinkedList<>();
        photoAdapter = new PhotoAdapter(photoList, this, true);
        grid_photo = findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);

        et_carposition = findViewById(R.id.et_carposition);
        et_carno = findViewById(R.id.et_carno);
        et_piccategory = findViewById(R.id.et_piccategory);
        et_piccontent = findViewById(R.id.et_piccontent);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("厂外车拍照");
    }

    public void getCagegory() {
        Thread t = new Thread(() -> {
            Connection connection = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                connection = DBUtil.getSQLConnection(CarOutsideTakepictureActivity.this, DBUtil.DATA_DB);
                // A scrollable result set is requested so that rs.previous() can step back after
                // the first next() has been spent as an emptiness check.
                ps = connection.prepareStatement("select bs.bdName from BaseData b inner join BaseDatas bs on b.ID=bs.ID where b.bdClass='厂外车拍照类别'", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                rs = ps.executeQuery();

                // With no rows, category_list keeps whatever value it already had and only a toast
                // is shown.
                if (!rs.next()) {
                    Util.showToast(this, "获取拍照说明失败");
                } else {
                    // Rewinds to before the first row so the while loop also reads the row that
                    // was just tested.
                    rs.previous();
                    category_list = new ArrayList<>();
                    while (rs.next()) {
                        String bdName = rs.getString("bdName");
                        // A null name becomes an empty string, so the list still holds one entry
                        // per row.
                        if (bdName == null)
                            bdName = "";
                        category_list.add(bdName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, connection);
            }
        });

        t.start();
    }

    /**
     * Bound to a view click; the chosen text goes into et_piccategory, which confirm requires to
     * be non-empty.
     */
    public void openSelectCategory(View view) {
        SerachSelectDialog.Builder builder = new SerachSelectDialog.Builder(this);
        builder.setListData(category_list);
        builder.setTitle("请选择照片备注");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String text) {
                et_piccategory.setText(text);
            }
        });
        builder.show().setDialogWindowAttr(0.9, 0.9, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 999 carries a scan result: it is passed through ReCodeing, shown in the search
        // box and then looked up with carSearch in mode 1.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            contents = ReCodeing(contents);
            edit_search.setText(contents);

            carSearch(contents, 1);
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(photoUri, proj, null, null, null);
            // Only the first cursor row is read for the DATA column.
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
            // ignoreBy(100) sets Luban's size threshold below which a file is not compressed, and
            // the filter returns false for empty paths and for .gif files.
            Luban.with(this).load(new File(path)).ignoreBy(100)
                    .filter(path1 -> !(TextUtils.isEmpty(path1) || path1.toLowerCase().endsWith(".gif")))
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            // The file is added to photoList from the callback, while the adapter
                            // refresh and making the grid visible are posted to the UI thread.
                            photoList.add(file);
                            runOnUiThread(()->{
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            Util.showAlertDialog(CarOutsideTakepictureActivity.this, e.getMessage());
                        }
                    }).launch();
        }
    }

    /**
     * Only position, number and category are checked, so picture content may be empty; an empty
     * photoList inserts nothing but still reports success and resets the form.
     */
    public void confirm(View view) {
        // The maker ID comes from the "user" preferences and defaults to an empty string when
        // absent.
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        String userid = preferences.getString("user_id", "");
        // Checks run in this order and stop at the first empty field, so only one message shows at
        // a time.
        if (et_carposition.getText().toString().equals("")) {
            Util.showAlertDialog(this, "请选择位置");
            return;
        }

        if (et_carno.getText().toString().equals("")) {
            Util.showAlertDialog(this, "请选择序号");
            return;
        }

        if (et_piccategory.getText().toString().equals("")) {
            Util.showAlertDialog(this, "请选择说明");
            return;
        }

        hud.setLabel(null).show();
        // Inserts run on a worker thread; hud is dismissed after the try block whether or not an
        // insert failed.
        new Thread(() -> {
            Connection connection = null;
            Connection conFile = null;
            try {
                connection = DBUtil.getSQLConnection(CarOutsideTakepictureActivity.this, DBUtil.DATA_DB);
                conFile = DBUtil.getSQLConnection(CarOutsideTakepictureActivity.this, DBUtil.FILE_DB);
                // index is 1-based and names each file: car number A12 with two photos gives
                // A12_pz1.jpg and A12_pz2.jpg.
                int index = 0;
                for(File img : photoList) {
                    index++;
                    // A statement is prepared and closed for each photo; Maketime comes from the
                    // server's getdate(), not the device clock.
                    PreparedStatement prepareStatement = conFile.prepareStatement("Insert into HBSCDOutSidePhoto..UploadPicture(CarPosition,CarNo,PicCategory,PicContent,Picture,[FileName],FileSize,Maker,Maketime) values(?,?,?,?,?,?,?,?,getdate())");
                    prepareStatement.setString(1, et_carposition.getText().toString());
                    prepareStatement.setString(2, et_carno.getText().toString());
                    prepareStatement.setString(3, et_piccategory.getText().toString());
                    prepareStatement.setString(4, et_piccontent.getText().toString());
                    // Picture stores the bytes from Util.File2byte, and FileSize is the file
                    // length cast to int.
                    prepareStatement.setBytes(5, Util.File2byte(img));
                    prepareStatement.setString(6, et_carno.getText() + "_pz" + index + ".jpg");
                    prepareStatement.setInt(7, (int) img.length());
                    prepareStatement.setString(8, userid);
                    prepareStatement.executeUpdate();
                    prepareStatement.close();
                }
                Util.showAlertDialog(this, "提交成功");
                // The reset runs only once every insert has succeeded: photos, category and
                // content are cleared, while position and car number stay for the next batch, and
                // the record table is reloaded.
                runOnUiThread(()->{
                    photoList.clear();
                    photoAdapter.notifyDataSetChanged();

                    et_piccategory.setText("");
                    et_piccontent.setText("");

                    showTable(rdrecord_table);
                });
            } catch (Exception e) {
                // An exception stops the loop and skips the reset, so photoList and the fields
                // keep their values.
                e.printStackTrace();
                Util.showAlertDialog(this, e.getMessage());
            } finally {
                DBUtil.close(conFile, connection);
            }
            hud.dismiss();
        }).start();
    }

    /**
     * Rows are built on a worker thread and only attached to rdrecord_table on the UI thread.
     */
    public void showTable(View view) {
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection connection = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                connection = DBUtil.getSQLConnection(CarOutsideTakepictureActivity.this, DBUtil.FILE_DB);
                // row_number is counted over ascending ID across all of the user's rows before top
                // 50 keeps the newest, so a user with 120 uploads sees numbers 120 down to 71.
                ps = connection.prepareStatement("select top 50 row_number() over(order by ID) as row_number,ID,CarPosition,CarNo,PicCategory,PicContent,FileName,Maker,MakeTime from HBSCDOutSidePhoto..UploadPicture where Maker=? order by ID desc");
                ps.setString(1, user_id);
                rs = ps.executeQuery();

                TableRow rowTitle = new TableRow(getApplicationContext());
                rowTitle.setBackgroundColor(Color.parseColor("#255D75"));

                rowTitle.addView(getTableTextView("序号"));
                rowTitle.addView(getTableTextView("ID"));
                rowTitle.addView(getTableTextView("位置"));
                rowTitle.addView(getTableTextView("序号"));
                rowTitle.addView(getTableTextView("类别"));
                rowTitle.addView(getTableTextView("内容"));
                rowTitle.addView(getTableTextView("照片"));
                rowTitle.addView(getTableTextView("创建人"));
                rowTitle.addView(getTableTextView("创建时间"));
                rowTitle.addView(getTableTextView("操作"));

                runOnUiThread(()->{
                    // Clearing first drops the rows of any earlier load, so repeated calls do not
                    // stack results.
                    rdrecord_table.removeAllViews();
                    rdrecord_table.addView(rowTitle);
                });

                while (rs.next()) {
                    TableRow rowContent = new TableRow(getApplicationContext());
                    // getRow() is 1-based, so the 2nd, 4th and later even rows get the darker
                    // background, striping the table.
                    if (rs.getRow() % 2 == 0)
                        rowContent.setBackgroundColor(Color.parseColor("#012846"));

                    String row_number = rs.getString("row_number");
                    String ID = rs.getString("ID");
                    String CarPosition = rs.getString("CarPosition");
                    String CarNo = rs.getString("CarNo");
                    String PicCategory = rs.getString("PicCategory");
                    String PicContent = rs.getString("PicContent");
                    String FileName = rs.getString("FileName");
                    String Maker = rs.getString("Maker");
                    String MakeTime = rs.getString("MakeTime");

                    // Child order matters: index 1 is the ID TextView that deldata and showpic
                    // read back from the row.
                    rowContent.addView(getTableTextView(row_number));
                    rowContent.addView(getTableTextView(ID));
                    rowContent.addView(getTableTextView(CarPosition));
                    rowContent.addView(getTableTextView(CarNo));
                    rowContent.addView(getTableTextView(PicCategory));
                    rowContent.addView(getTableTextView(PicContent));
                    rowContent.addView(getTableTextView(FileName));
                    rowContent.addView(getTableTextView(Maker));
                    rowContent.addView(getTableTextView(MakeTime));

                    // The two buttons follow the nine text cells, and each handler receives the
                    // button, whose parent is this row.
                    Button btn_delete = new Button(this);
                    btn_delete.setText("删行");
                    rowContent.addView(btn_delete);
                    btn_delete.setOnClickListener(v -> deldata(v));

                    Button btn_showpic = new Button(this);
                    btn_showpic.setText("查看图片");
                    rowContent.addView(btn_showpic);
                    btn_showpic.setOnClickListener(v -> showpic(v));

                    // column 1 holds the record ID, kept hidden
                    runOnUiThread(()->{
                        rdrecord_table.addView(rowContent);
                        rdrecord_table.setColumnCollapsed(1, true);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, connection);
            }
            hud.dismiss();
        }).start();
    }

    /**
     * view is the delete button; the ID comes from child 1 of its parent row, so this relies on
     * the layout built in showTable.
     */
    public void deldata(View view) {
        new AlertDialog.Builder(CarOutsideTakepictureActivity.this).setTitle("确定删除吗？").setMessage("删除后不可恢复,请谨慎操作！点击“确定”删除，点击“取消”返回！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TableRow row = (TableRow) view.getParent();
                View[] vv = new View[row.getChildCount()];
                // Only slot 1 of vv is filled, and it just holds the ID cell.
                vv[1] = row.getChildAt(1);
                String ID = ((TextView) vv[1]).getText().toString();
                new Thread(()->{
                    Connection connection = null;
                    PreparedStatement ps = null;
                    try {
                        // The row is removed from the table only after the delete ran without an
                        // exception; on failure it stays visible and an alert is shown.
                        connection = DBUtil.getSQLConnection(CarOutsideTakepictureActivity.this, DBUtil.FILE_DB);
                        ps = connection.prepareStatement("Delete from HBSCDOutSidePhoto..UploadPicture where ID=?");
                        ps.setString(1, ID);
                        ps.execute();
                        runOnUiThread(()->{
                            rdrecord_table.removeView(row);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.showAlertDialog(CarOutsideTakepictureActivity.this, e.getMessage());
                    } finally {
                        DBUtil.close(ps, connection);
                    }
                }).start();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Opens ShowPicturelistActivity for one uploaded record, passing pType "-2" and the ID read
     * from column 1 of the clicked button's row.
     */
    public void showpic(View view) {
        String pType = "-2";
        TableRow row = (TableRow) view.getParent();
        View[] vv = new View[row.getChildCount()];
        vv[1] = row.getChildAt(1);
        String ID = ((TextView) vv[1]).getText().toString();
        Intent intent = new Intent(this, ShowPicturelistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pType",pType);
        intent.putExtra("ID",ID);
        startActivity(intent);
    }
}
