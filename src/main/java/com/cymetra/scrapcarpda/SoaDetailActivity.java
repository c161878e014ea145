/*
 * Shows one sales settlement bill, its header fields plus up to 100 line items, and lets the user
 * audit it at two levels or withdraw an audit. The bill ID arrives as a string extra, is parsed to
 * an int, and keys every query. Each action opens its own connection on a worker thread and posts
 * view changes to the UI thread. Audit state is whether Auditor1 and Auditor2 are empty: level one
 * must be set before level two, and a level-one withdrawal is refused while level two is set.
 * Every audit change writes a sys_Log row using the bill number shown in item_billno, so showSOA
 * must have filled that field first.
 */
package com.cymetra.scrapcarpda;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import util.DBUtil;
import util.Util;

public class SoaDetailActivity extends UserBaseActive
{
    TextView item_billno = null,
            item_ddate = null,
            item_ccusname = null,
            item_tquantity = null,
            item_tweight = null,
            item_tmoney = null,
            item_maker = null,
            item_auditor1 = null,
            item_auditor2 = null,
            item_audittime2 = null;
    TableLayout report_table;
    int ID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soa_detail);
        // Integer.parseInt throws if the extra is missing or not numeric, so the screen cannot
        // open without a valid ID.
        ID = Integer.parseInt(getIntent().getStringExtra("ID"));
        item_billno = findViewById(R.id.item_billno);
        item_ddate = findViewById(R.id.item_ddate);
        item_ccusname = findViewById(R.id.item_ccusname);
        item_tquantity = findViewById(R.id.item_tquantity);
        item_tweight = findViewById(R.id.item_tweight);
        item_tmoney = findViewById(R.id.item_tmoney);
        item_maker = findViewById(R.id.item_maker);
        item_auditor1 = findViewById(R.id.item_auditor1);
        item_auditor2 = findViewById(R.id.item_auditor2);
        item_audittime2 = findViewById(R.id.item_audittime2);
        report_table = findViewById(R.id.report_table);
        ((TextView) findViewById(R.id.text_title)).setText("销售结算单");
        showSOA();
    }
    public void showSOA()
    {
        new Thread(() ->
        {
            Connection con = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try
            {
                con = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Left(dDate,10) keeps the first ten characters of dDate, which is the date part
                // when the value is stored as yyyy-MM-dd followed by a time.
                psmt = con.prepareStatement("Select BillNo,Left(dDate,10) as dDate,cCusName,tQuantity,tWeight,pMoney,Maker,Auditor1,Auditor2,AuditTime2 from zy_SOAccount where ID = ?");
                psmt.setInt(1, ID);
                rs = psmt.executeQuery();
                // If no bill matches, a toast is shown and the method returns; finally still
                // closes the connection.
                if (!rs.next())
                {
                    Util.showToast(this, "获取结算单失败");
                    return;
                }

                String BillNo = rs.getString("BillNo");
                String dDate = rs.getString("dDate");
                String cCusName = rs.getString("cCusName");
                String tQuantity = rs.getString("tQuantity");
                String tWeight = rs.getString("tWeight");
                String pMoney = rs.getString("pMoney") + "元";
                String Maker = rs.getString("Maker");
                String Auditor1 = rs.getString("Auditor1");
                String Auditor2 = rs.getString("Auditor2");
                String AuditTime2 = rs.getString("AuditTime2");
                runOnUiThread(() ->
                {
                    item_billno.setText(BillNo);
                    item_ddate.setText(dDate);
                    item_ccusname.setText(cCusName);
                    item_tquantity.setText(tQuantity);
                    item_tweight.setText(tWeight);
                    item_tmoney.setText(pMoney);
                    item_maker.setText(Maker);
                    item_auditor1.setText(Auditor1);
                    item_auditor2.setText(Auditor2);
                    item_audittime2.setText(AuditTime2);
                });

                psmt = con.prepareStatement("select top 100 row_number() over(order by sos.iID) as row_number," +
                        "i.InvName,i.InvStd,sos.iQuantity,sos.iWeight,sos.iTaxPrice,sos.iTaxMoney " +
                        "from zy_SOAccounts sos with(nolock) " +
                        "inner join zy_Inventory i on sos.cInvCode=i.Invcode " +
                        "where sos.ID=?");
                psmt.setInt(1, ID);
                rs = psmt.executeQuery();

                // report_table is never cleared here, so the layout relies on showSOA running once
                // per screen, from onCreate.
                TableRow row1 = new TableRow(getApplicationContext());
                row1.setBackgroundColor(Color.parseColor("#255D75"));
                row1.addView(getTableTextView("序号"));
                row1.addView(getTableTextView("物料名称"));
                row1.addView(getTableTextView("物料规格"));
                row1.addView(getTableTextView("数量"));
                row1.addView(getTableTextView("重量"));
                row1.addView(getTableTextView("单价"));
                row1.addView(getTableTextView("金额"));
                runOnUiThread(() -> report_table.addView(row1));

                while (rs.next())
                {
                    TableRow row = new TableRow(getApplicationContext());
                    // As in the other tables, even rows (1-based) get the darker background.
                    if (rs.getRow() % 2 == 0)
                    {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    String row_number = rs.getString("row_number");
                    String InvName = rs.getString("InvName");
                    String InvStd = rs.getString("InvStd");
                    String iQuantity = rs.getString("iQuantity");
                    String iWeight = rs.getString("iWeight");
                    String iTaxPrice = rs.getString("iTaxPrice");
                    String iTaxMoney = rs.getString("iTaxMoney");

                    row.addView(getTableTextView(row_number));
                    row.addView(getTableTextView(InvName));
                    row.addView(getTableTextView(InvStd));
                    row.addView(getTableTextView(iQuantity));
                    row.addView(getTableTextView(iWeight));
                    row.addView(getTableTextView(iTaxPrice));
                    row.addView(getTableTextView(iTaxMoney));
                    runOnUiThread(() -> report_table.addView(row));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            finally
            {
                DBUtil.close(rs, psmt, con);
            }
        }).start();
    }

    /**
     * Overrides the base cell style with white 18sp text and 10-pixel padding, used for both the
     * header and the item cells.
     */
    @Override
    public TextView getTableTextView(String str)
    {
        TextView view = new TextView(getApplicationContext());
        view.setTextColor(Color.parseColor("#FFFFFF"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setPaddingRelative(10, 10, 10, 10);
        view.setText(str);
        return view;
    }
    /**
     * Reads the audit state fresh from the database rather than from the screen. isnull turns NULL
     * into '', so a single equals("") test covers both never-audited and withdrawn bills.
     */
    public void auditBill(View view)
    {
        new Thread(()->
        {
            Connection con = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try
            {
                con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                psmt = con.prepareStatement("Select isnull(Auditor1,'') as Auditor1,isnull(Auditor2,'') as Auditor2 from zy_SOAccount where ID = ?");
                psmt.setInt(1, ID);
                rs = psmt.executeQuery();
                if (!rs.next())
                {
                    Util.showToast(this, "获取结算单失败");
                    return;
                }
                String Auditor1=rs.getString("Auditor1");
                String Auditor2=rs.getString("Auditor2");

                // The branches are tested in order. First-level permission with no level one sets
                // Auditor1. Otherwise, second-level permission with no level one is refused.
                // Otherwise, second-level permission with no level two sets Auditor2. A user
                // holding both permissions on a fresh bill gets level one on the first tap and
                // level two on the second.
                if (CheckPermission("销售结算单一审") && Auditor1.equals(""))
                {
                    // SQL Server convert style 120 stores the server's current time as "yyyy-mm-dd
                    // hh:mi:ss" text.
                    psmt = con.prepareStatement("update zy_SOAccount set Auditor1=?,AuditTime1=convert(varchar(20),getdate(),120) where ID = ?");
                    // The auditor recorded is the user_id saved in the "user" preferences; if none
                    // is saved it is "".
                    String account = getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
                    psmt.setString(1, account);
                    psmt.setInt(2, ID);
                    psmt.executeUpdate();

                    // The bill number is read from the label filled by showSOA, so it is empty if
                    // that load failed.
                    String opContent=item_billno.getText().toString();
                    // The same account string is written as both UserID and UserName in the log
                    // row.
                    psmt = con.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'销售结算单','一级审核',?,getdate(),'手机端')");
                    psmt.setString(1, account);
                    psmt.setString(2, account);
                    psmt.setString(3, opContent);
                    psmt.executeUpdate();

                    Util.showToast(this, "审核完成");

                    runOnUiThread(() ->
                    {
                        item_auditor1.setText(account);
                    });
                }
                else if (CheckPermission("销售结算单二审") && Auditor1.equals(""))
                    Util.showAlertDialog(this, "该结算单还未一级审核，无法二级审核！");
                else if (CheckPermission("销售结算单二审") && Auditor2.equals(""))
                {
                    psmt = con.prepareStatement("update zy_SOAccount set Auditor2=?,AuditTime2=convert(varchar(20),getdate(),120) where ID = ?");
                    String account = getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
                    psmt.setString(1, account);
                    psmt.setInt(2, ID);
                    psmt.executeUpdate();

                    String opContent=item_billno.getText().toString();
                    psmt = con.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'销售结算单','二级审核',?,getdate(),'手机端')");
                    psmt.setString(1, account);
                    psmt.setString(2, account);
                    psmt.setString(3, opContent);
                    psmt.executeUpdate();

                    Util.showToast(this, "审核完成");

                    runOnUiThread(() ->
                    {
                        // The time displayed comes from the device clock in the same format as
                        // style 120, while the stored value uses the database server's clock, so
                        // the two can differ.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String AuditTime = df.format(new Date(System.currentTimeMillis()));
                        item_auditor2.setText(account);
                        item_audittime2.setText(AuditTime);
                    });
                }
                else
                    Util.showAlertDialog(this, "您没权限或该结算单已经审核");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            finally
            {
                DBUtil.close(rs, psmt, con);
            }
        }).start();
    }
    /**
     * Withdraws the most recent audit level the user is allowed to undo. A NULL PayFlag is read as
     * 'False', so a bill with no payment flag counts as unpaid.
     */
    public void CancelAuditBill(View view)
    {
        new Thread(()->
        {
            Connection con = null;
            PreparedStatement psmt = null;
            ResultSet rs = null;
            try
            {
                con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                psmt = con.prepareStatement("Select isnull(Auditor1,'') as Auditor1,isnull(Auditor2,'') as Auditor2,isnull(PayFlag,'False') as PayFlag from zy_SOAccount where ID = ?");
                psmt.setInt(1, ID);
                rs = psmt.executeQuery();
                if (!rs.next())
                {
                    Util.showToast(this, "获取结算单失败");
                    return;
                }
                // A bill marked as paid cannot be withdrawn at either level.
                if(rs.getBoolean("PayFlag"))
                {
                    Util.showAlertDialog(this,"该结算单已经收款，无法弃审！");
                    return;
                }
                String Auditor1=rs.getString("Auditor1");
                String Auditor2=rs.getString("Auditor2");

                // Level one is withdrawn only while level two is empty; otherwise a set level two
                // is withdrawn. With both levels set, a user holding both permissions clears level
                // two on the first tap and level one on the next.
                if (CheckPermission("销售结算单一审") && !Auditor1.equals("") && Auditor2.equals(""))
                {
                    // The columns are reset to empty strings, not NULL; auditBill's isnull check
                    // still treats them as not audited.
                    psmt = con.prepareStatement("update zy_SOAccount set Auditor1='',AuditTime1='' where ID = ?");
                    // The account here is used only for the log row, because withdrawing records
                    // no auditor.
                    String account = getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
                    psmt.setInt(1, ID);
                    psmt.executeUpdate();

                    String opContent=item_billno.getText().toString();
                    psmt = con.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'销售结算单','一级弃审',?,getdate(),'手机端')");
                    psmt.setString(1, account);
                    psmt.setString(2, account);
                    psmt.setString(3, opContent);
                    psmt.executeUpdate();

                    Util.showToast(this, "弃审完成");
                    runOnUiThread(() ->
                    {
                        item_auditor1.setText("");
                    });
                }
                else if (CheckPermission("销售结算单二审") && !Auditor2.equals(""))
                {
                    psmt = con.prepareStatement("update zy_SOAccount set Auditor2='',AuditTime2='' where ID = ?");
                    String account = getSharedPreferences("user", MODE_PRIVATE).getString("user_id", "");
                    psmt.setInt(1, ID);
                    psmt.executeUpdate();

                    String opContent=item_billno.getText().toString();
                    psmt = con.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'销售结算单','二级弃审',?,getdate(),'手机端')");
                    psmt.setString(1, account);
                    psmt.setString(2, account);
                    psmt.setString(3, opContent);
                    psmt.executeUpdate();

                    Util.showToast(this, "弃审完成");
                    runOnUiThread(() ->
                    {
                        item_auditor2.setText("");
                        item_audittime2.setText("");
                    });
                }
                else
                    Util.showAlertDialog(this,"您没有权限或该结算单还未审核");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            finally
            {
                DBUtil.close(rs, psmt, con);
            }
        }).start();
    }
}
