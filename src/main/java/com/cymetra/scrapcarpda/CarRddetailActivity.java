/*
 * Detail screen for one recycle record: onCreate reads the String extra "ID" and calls showCarRD,
 * which queries the record and its weight on a worker thread, fills a CarRD from the row and turns
 * it into label and value pairs, then builds the table rows back on the UI thread. The hud is
 * shown before the thread starts and dismissed when it ends, whether the query found a row, found
 * none or failed.
 */
package com.cymetra.scrapcarpda;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import data.CarRD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

/**
 * Shows one recycle record (c_RdRecord) by the String extra "ID", one label and value per row.
 */
public class CarRddetailActivity extends UserBaseActive {
    TableLayout report_table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_rddetail);
        report_table = findViewById(R.id.report_table);
        TextView titleTV = findViewById(R.id.text_title);
        titleTV.setText("回收记录详情");
        showCarRD(getIntent().getStringExtra("ID"));
    }

    public void showCarRD(String ID) {
        // setLabel(null) clears any label an earlier use of the hud left, so only the spinner
        // shows.
        hud.setLabel(null).show();
        // The database work runs off the UI thread; everything that touches views is posted back
        // through runOnUiThread.
        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Same columns as the record list, so CarRD.setByResultSet finds dDate2 and PayFlag2.
                PreparedStatement ps = conn.prepareStatement("select (case when cr.PayFlag=1 then '是' else '否' end) as PayFlag2,Convert(varchar(20),cr.dDate,23) as dDate2,cr.*,isnull(cw.iWeight,0) as iWeight from c_RdRecord cr with(nolock) left join c_RdRecordWeight cw with(nolock) on cr.ID=cw.cID where cr.ID=?");
                // A null or non-numeric ID makes parseInt throw, which the catch below turns into
                // a toast of the exception's message.
                ps.setInt(1, Integer.parseInt(ID));
                ResultSet rs = ps.executeQuery();
                // The left join with isnull keeps records that have no weight row, giving them a
                // weight of 0; only the first row is read.
                if (rs.next()) {
                    CarRD rd = new CarRD();
                    rd.setByResultSet(rs);
                    String[][] fields = {
                            {"单据号", rd.getBillNo()}, {"日期", rd.getdDate()}, {"业务类型", rd.getOperateType()},
                            {"报废类型", rd.getScrapType()}, {"车牌号", rd.getCarNo()}, {"号牌颜色", rd.getCarNoColor()},
                            {"号牌种类", rd.getCarNoType()}, {"使用性质", rd.getCarUseProperty()}, {"燃料种类", rd.getCarOilType()},
                            {"品牌", rd.getCarBrand()}, {"型号", rd.getCarBrandType()}, {"车身颜色", rd.getCarColor()},
                            {"车辆类型", rd.getCarType()}, {"车架号", rd.getCarFrameNo()}, {"发动机号", rd.getCarEngineNo()},
                            {"发动机型号", rd.getCarEngineType()}, {"核定载客", rd.getCarFixedMan()}, {"总质量", rd.getCarWeight()},
                            {"整备质量", rd.getCarzbWeight()}, {"长", rd.getCarLength()}, {"宽", rd.getCarWidth()},
                            {"高", rd.getCarHeight()}, {"里程", rd.getCarMileage()}, {"注册日期", rd.getRegisterDate()},
                            {"发证日期", rd.getCertifyDate()}, {"功率", rd.getCarPower()}, {"排量", rd.getCarDisplacement()},
                            {"排放标准", rd.getEmissionRegulation()}, {"新能源", rd.getCarNewEnergyFlag()}, {"车主", rd.getCarOwner()},
                            {"身份证号", rd.getOwnerCardID()}, {"车主地址", rd.getCarOwnerAddress()}, {"车主电话", rd.getOwnerTel()},
                            {"供应商", rd.getcVenName()}, {"重量", rd.getiWeight()}, {"审核", rd.getAudit()},
                            {"审核备注", rd.getAuditRemark()}, {"商务网站登记", rd.getCommSubmit()}, {"注销", rd.getCancellation()},
                            {"注销日期", rd.getCancellationDate()}, {"回收证明编号", rd.getRecoverProveNo()},
                            {"已付款", rd.getPayFlag()}, {"付款时间", rd.getPayTime()}};
                    runOnUiThread(() -> {
                        // The 43 pairs give 43 rows, each a label cell and a value cell, appended
                        // to whatever the table already holds.
                        for (int i = 0; i < fields.length; i++) {
                            TableRow row = new TableRow(getApplicationContext());
                            // Odd rows (1, 3, up to 41) get the shaded background, so 21 of the 43
                            // rows are shaded and the rest keep the table's own.
                            if (i % 2 == 1)
                                row.setBackgroundColor(Color.parseColor("#012846"));
                            row.addView(getTableTextView(fields[i][0]));
                            row.addView(getTableTextView(fields[i][1]));
                            report_table.addView(row);
                        }
                    });
                } else {
                    Util.showToast(this, "获取回收记录失败");
                }
                rs.close();
                ps.close();
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            // Reached after a found row, a missing row and any caught exception alike, so the hud
            // comes down in each of these cases.
            hud.dismiss();
        }).start();
    }
}
