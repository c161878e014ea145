/*
 * Runs the factory quality check for one searched or scanned car. The user picks deduction reasons
 * in SelectQaActivity, chooses one of two recycle types, adds a remark and photos, and confirm
 * writes all of it to the database. onActivityResult handles three returns: a barcode scan; the
 * deduction selection, which is kept in select_qa_list and drawn in qa_table; and a picture at
 * photoUri, which is compressed and added to photoList for the grid. confirm works on a worker
 * thread in one transaction. It refuses a car that is already checked, replaces the car's
 * deduction rows, updates its QA fields and uploads the photos before committing.
 */
package com.cymetra.scrapcarpda;

import adapter.PhotoAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import util.DBUtil;
import util.Util;

public class CarQaActivity extends UserBaseActive {
    TableLayout qa_table;
    EditText edit_remark;
    RadioGroup rg_recycle_flag;
    RadioButton rb_recycle_flag0;
    RadioButton rb_recycle_flag1;
    GridView grid_photo;

    LinearLayout take_photo_block = null;

    /**
     * Entries from SelectQaActivity, each a map holding a String under QA, an Integer under
     * quantity and a BigDecimal under kkPrice. Null means no selection has been returned since the
     * last reset.
     */
    List<Map<String, Object>> select_qa_list = null;

    TableLayout picture_table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //软键盘把layout顶到屏幕上去
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_qa);
        TextView title = findViewById(R.id.text_title);
        title.setText("车辆质检");
        edit_search = findViewById(R.id.search);
        // Typed searches use the inherited carSearch1 handler, and scans come back through
        // onActivityResult with mode 1.
        edit_search.setOnKeyListener(this::carSearch1);
        qa_table = findViewById(R.id.qa_table);
        edit_remark = findViewById(R.id.remark);
        rg_recycle_flag = findViewById(R.id.recycle_flag);
        rb_recycle_flag0 = findViewById(R.id.recycle_flag0);
        rb_recycle_flag1 = findViewById(R.id.recycle_flag1);
        take_photo_block = findViewById(R.id.take_photo_block);

        // photoList and photoAdapter are inherited fields. The adapter is built over this same
        // list, so the grid updates when a file is added and notifyDataSetChanged is called.
        photoList = new LinkedList<>();
        photoAdapter = new PhotoAdapter(photoList, this, true);
        grid_photo = findViewById(R.id.grid_photo);
        grid_photo.setAdapter(photoAdapter);
    }

    public void openSelectQr(View view) {
        Intent intent = new Intent(this, SelectQaActivity.class);
        // Hands the current selection, possibly null, to the picker and waits for its result under
        // SelectQaActivity.ACTIVITY_QA.
        intent.putExtra("select_qa_list", (Serializable) select_qa_list);
        startActivityForResult(intent, SelectQaActivity.ACTIVITY_QA);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String re = ReCodeing(data.getStringExtra("SCAN_RESULT"));
            edit_search.setText(re);
            carSearch(re, 1);
        } else if (requestCode == SelectQaActivity.ACTIVITY_QA && resultCode == RESULT_OK) {
            // A returned selection replaces the whole table with a header row followed by one row
            // per entry.
            TableRow tableRow = new TableRow(getApplicationContext());
            tableRow.setBackgroundColor(Color.parseColor("#255D75"));
            tableRow.addView(getTableTextView("质量扣款原因"));
            tableRow.addView(getTableTextView("缺件数量"));
            tableRow.addView(getTableTextView("扣款价格"));
            tableRow.addView(getTableTextView("扣款金额"));
            // onActivityResult runs on the UI thread, so runOnUiThread executes this at once and
            // the table is cleared before the rows below are added.
            runOnUiThread(() -> {
                qa_table.removeAllViews();
                qa_table.addView(tableRow);
            });
            select_qa_list = ((List<Map<String, Object>>) data.getExtras().getSerializable("select_qa_list"));
            int count = 0;
            for (Map<String, Object> qa : select_qa_list) {
                final TableRow row = new TableRow(getApplicationContext());
                // count starts at 0, so the first, third and later odd-numbered rows get the
                // darker background.
                if (count % 2 == 0) {
                    row.setBackgroundColor(Color.parseColor("#012846"));
                }
                row.addView(getTableTextView((String) qa.get("QA")));
                int quantity = (Integer) qa.get("quantity");
                row.addView(getTableTextView(String.valueOf(quantity)));
                BigDecimal price = (BigDecimal) qa.get("kkPrice");
                row.addView(getTableTextView(price.stripTrailingZeros().toPlainString()));
                // The amount is quantity times price with trailing zeros dropped. For example, 2 ×
                // 15.50 = 31.00, which toPlainString shows as 31 rather than 3.1E+1.
                row.addView(getTableTextView(new BigDecimal(quantity).multiply(price).stripTrailingZeros().toPlainString()));
                runOnUiThread(() -> qa_table.addView(row));
                count++;
            }
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            // Request code 10 means a picture was saved to the inherited photoUri. Its file path
            // is read from the DATA column of the first media store row.
            String[] filePathColumn = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = this.getContentResolver().query(photoUri,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            String picPath = cursor.getString(columnIndex);
            cursor.close();
            // Compression runs asynchronously, and photoList grows only in onSuccess, so a picture
            // still being compressed is not yet in the list.
            Luban.with(this)
                    .load(new File(picPath))                                   //传人要压缩的图片
                    .ignoreBy(100)                                  //忽略不压缩图片的大小
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            // Empty paths and GIFs, in any letter case, are left uncompressed.
                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                        }
                    })
                    .setCompressListener(new OnCompressListener() { //设置回调

                        @Override
                        public void onStart() {
                            // 压缩开始前调用
                        }

                        @Override
                        public void onSuccess(File file) {
                            // Adds the compressed file, not the original, then refreshes the grid
                            // and makes it visible on the UI thread.
                            photoList.add(file);
                            runOnUiThread(() -> {
                                photoAdapter.notifyDataSetChanged();
                                grid_photo.setVisibility(View.VISIBLE);
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A compression failure only shows an alert, and no file is added.
                            Util.showAlertDialog(CarQaActivity.this, e.getMessage());
                        }
                    }).launch();    //启动压缩
        }
    }

    @Override
    public void emptyData() {
        runOnUiThread(() -> qa_table.removeAllViews());
        edit_remark.setText("");
        rg_recycle_flag.clearCheck();
        select_qa_list = null;
    }

    public void confirm(View view) {
        final int recycle_flag;
        // One of the two radio buttons must be checked, giving flag 0 or 1. Otherwise the user is
        // asked to choose and nothing is sent.
        if (rb_recycle_flag0.isChecked()) {
            recycle_flag = 0;
        } else if (rb_recycle_flag1.isChecked()) {
            recycle_flag = 1;
        } else {
            Util.showAlertDialog(this, "请选择报废类型");
            return;
        }

        hud.setLabel(null).show();
        // Photos taken so far: one compressed during the upload waits for the next confirm.
        List<File> photos = new LinkedList<>(photoList);
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet result = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                ps = conn.prepareStatement("Select * from dbo.c_RdRecord where ID = ?");
                ps.setInt(1, current_car.getcId());
                result = ps.executeQuery();
                // Reads the car's current c_RdRecord row by cId, so a check saved after the car
                // was searched is still seen.
                if (!result.next()) {
                    Util.showToast(this, "获取车辆最新信息失败");
                } else {
                    String qa_agent = result.getString("FactoryQAAgent");
                    // A non-empty FactoryQAAgent means a check is already saved, and nothing is
                    // written.
                    if (qa_agent != null && !qa_agent.equals("")) {
                        Util.showAlertDialog(this, "该车辆已经质检");
                    } else {
                        StringBuilder qa = new StringBuilder();
                        BigDecimal qakkMoney = new BigDecimal(0);
                        // From here every write is in one transaction. The commit comes only after
                        // the last photo, and any exception rolls back the deletes, updates and
                        // inserts together.
                        conn.setAutoCommit(false);
                        // Without a selection, the old deduction rows are not deleted, and the
                        // final update writes an empty summary and zero money.
                        if (select_qa_list != null) {
                            ps = conn.prepareStatement("delete from c_RdRecordQA where cID=?");
                            ps.setInt(1, current_car.getcId());
                            ps.executeUpdate();

                            // Resets the car's QA fields before the new rows go in; the final
                            // update below sets them again within the same transaction.
                            ps = conn.prepareStatement("update c_RdRecord set RecycleFlag=0,FactoryQA='',qakkMoney=0,FactoryQADate='',kkMoney=0,FactoryQAAgent='',FactoryQAMaker='',FactoryQAMakeTime='',FactoryQARemark='' where ID=?");
                            ps.setInt(1, current_car.getcId());
                            ps.executeUpdate();

                            for (int i = 0; i < select_qa_list.size(); i++) {
                                Map<String, Object> qa_data = select_qa_list.get(i);
                                String qa_type = (String) qa_data.get("QA");
                                int quantity = (Integer) qa_data.get("quantity");
                                BigDecimal price = (BigDecimal) qa_data.get("kkPrice");
                                BigDecimal kkMoney = new BigDecimal(quantity).multiply(price);
                                qakkMoney = qakkMoney.add(kkMoney);
                                // Builds the summary as reason:quantity/amount joined by
                                // semicolons. For example, A with 2 × 15.50 and B with 1 × 3 give
                                // "A:2/31;B:1/3" and a total of 34.50.
                                qa.append(qa_type).append(":").append(quantity).append("/").append(kkMoney.stripTrailingZeros().toPlainString());
                                if (i != select_qa_list.size() - 1) {
                                    qa.append(";");
                                }

                                // Each deduction row is stored with the fixed QAType value shown,
                                // plus its own price and amount.
                                ps = conn.prepareStatement("insert into c_RdRecordQA(cID,QAType,QA,bhgQuantity,kkPrice,kkMoney) values(?,'网点缺件',?,?,?,?)");
                                ps.setInt(1, current_car.getcId());
                                ps.setString(2, qa_type);
                                ps.setInt(3, quantity);
                                ps.setBigDecimal(4, price);
                                ps.setBigDecimal(5, kkMoney);
                                ps.executeUpdate();
                            }
                        }

                        ps = conn.prepareStatement("update c_RdRecord set RecycleFlag=?,FactoryQA=?,qakkMoney=?,FactoryQADate=getdate(),kkMoney=?,FactoryQAAgent=?,FactoryQAMaker=?,FactoryQAMakeTime=getdate(),FactoryQARemark=? where ID=?");
                        ps.setInt(1, recycle_flag);
                        ps.setString(2, qa.toString());
                        // The same total goes into both qakkMoney and kkMoney, and user_id goes
                        // into both the agent and maker columns.
                        ps.setBigDecimal(3, qakkMoney);
                        ps.setBigDecimal(4, qakkMoney);
                        ps.setString(5, user_id);
                        ps.setString(6, user_id);
                        ps.setString(7, edit_remark.getText().toString());
                        ps.setInt(8, current_car.getcId());

                        if (ps.executeUpdate() > 0) {
                            int uploadSort = 0;
                            for (File file : photos) {
                                // The target database name comes from the file_db preference in
                                // db_config and is placed in front of .dbo.UploadPicture.
                                ps = conn.prepareStatement("Insert into " + getSharedPreferences("db_config", MODE_PRIVATE).getString("file_db", "") +
                                        ".dbo.UploadPicture(ptype,bID,BillNo,Picture,FileName,Maker,MakeTime,FileSize,picRemark) " +
                                        "values(80,?,?,?,?,?,getdate(),?,?)");
                                ps.setInt(1, current_car.getcId());
                                ps.setInt(2, current_car.getcId());
                                ps.setBytes(3, Util.File2byte(file));
                                // File names count from 1 on each confirm, in the order of the
                                // copied photo list: car number plus _pz1.jpg, then _pz2.jpg, and
                                // so on.
                                ps.setString(4, current_car.getCarNo() + "_pz" + (++uploadSort) + ".jpg");
                                ps.setString(5, user_id);
                                // The file length in bytes, cast to int.
                                ps.setInt(6, (int) file.length());
                                ps.setString(7, "验车");
                                ps.executeUpdate();
                            }
                            conn.commit();
                            // Uploaded photos are removed only after all uploads. The deduction
                            // selection and the remark are kept.
                            runOnUiThread(() -> {
                                photoList.removeAll(photos);
                                photoAdapter.notifyDataSetChanged();
                            });
                            Util.showAlertDialog(this, "质检成功");

                        } else
                            Util.showToast(this, "质检失败");
                    }
                }
            } catch (Exception exception) {
                try {
                    // Rolls back every write of this transaction. A failing rollback is only
                    // logged, so the original error is still shown.
                    if (conn != null) conn.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                exception.printStackTrace();
                Util.showToast(this, exception.getMessage());
            } finally {
                DBUtil.close(result, ps, conn);
            }
            // Reached after the finally block on every path, including the not-found and
            // already-checked cases.
            hud.dismiss();
        }).start();
    }
}
