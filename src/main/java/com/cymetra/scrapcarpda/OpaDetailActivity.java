/*
 * Shows one purchase settlement bill, picked by the integer ID from the launching intent, and lets
 * the user set or withdraw its two audit levels. onCreate binds the header views and calls
 * showOPA. On a worker thread, showOPA reads the header row and up to 100 detail lines and posts
 * them to the views through runOnUiThread. auditBill and CancelAuditBill each reread the bill's
 * audit state and choose an action from that state and the user's permissions. They then update
 * c_OPAccount, write a sys_Log row and patch the header views, and each log entry takes its
 * content from the bill number item_billno is showing at that moment.
 */
package com.cymetra.scrapcarpda;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import util.DBUtil;
import util.Util;

public class OpaDetailActivity extends UserBaseActive {
    /**
     * Header views filled by showOPA and patched in place by the audit actions; worker threads
     * only write to them through runOnUiThread.
     */
    TextView item_billno = null;
    TextView item_ddate = null;
    TextView item_cvenname = null;
    TextView item_tquantity = null;
    TextView item_tmoney = null;
    TextView item_maker = null;
    TextView item_auditor1 = null;
    TextView item_auditor2 = null;
    TextView item_audittime2 = null;
    /**
     * Detail grid; showOPA appends one title row and then one row per detail line, and nothing
     * here clears it first.
     */
    TableLayout report_table;

    /**
     * Primary key of the bill in c_OPAccount, bound into every query in this class.
     */
    int ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opa_detail);
        // The extra arrives as a string (OpalistActivity sends String.valueOf of the item's tag),
        // so it is parsed here; a missing or non-numeric extra makes parseInt throw a
        // NumberFormatException before any view is bound.
        ID = Integer.parseInt(getIntent().getStringExtra("ID"));

        item_billno = findViewById(R.id.item_billno);
        item_ddate = findViewById(R.id.item_ddate);
        item_cvenname = findViewById(R.id.item_cvenname);
        item_tquantity = findViewById(R.id.item_tquantity);
        item_tmoney = findViewById(R.id.item_tmoney);
        item_maker = findViewById(R.id.item_maker);
        item_auditor1 = findViewById(R.id.item_auditor1);
        item_auditor2 = findViewById(R.id.item_auditor2);
        item_audittime2 = findViewById(R.id.item_audittime2);
        report_table=findViewById(R.id.report_table);
        TextView titleTV=findViewById(R.id.text_title);
        titleTV.setText("采购结算单");

        // Runs after every findViewById above, because its worker thread writes to those views.
        showOPA();
    }

    // 显示采购结算单
    public void showOPA()
    {
        // Keeps the blocking database calls off the main thread; each view change goes back
        // through runOnUiThread.
        new Thread( () -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);

                // 查询结算单
                ps = conn.prepareStatement("Select BillNo,Left(dDate,10) as dDate,cVenName,tQuantity,pMoney,Maker,Auditor1,Auditor2,AuditTime2 from c_OPAccount where ID = ?");
                // The only parameter is the bill ID; the query takes Left(dDate,10), so only the
                // first ten characters of the date text are shown, for example the date part of a
                // yyyy-MM-dd HH:mm:ss value.
                ps.setInt( 1, ID );
                rs = ps.executeQuery();
                // ID is the key, so at most one header row is read; with no match the grid is
                // never built and a failure toast is shown instead.
                if( rs.next() )
                {
                    String BillNo = rs.getString("BillNo");
                    String dDate = rs.getString("dDate");
                    String cVenName = rs.getString("cVenName");
                    // Unit suffixes are added to the raw column text; a NULL column becomes "null"
                    // plus the suffix, because Java string concatenation turns null into "null".
                    String tQuantity = rs.getString("tQuantity") + "辆";
                    String pMoney = rs.getString("pMoney") + "元";
                    String Maker = rs.getString("Maker");
                    String Auditor1 = rs.getString("Auditor1");
                    String Auditor2 = rs.getString("Auditor2");
                    String AuditTime2 = rs.getString("AuditTime2");

                    // The values are copied into effectively final locals first because this
                    // lambda runs later on the UI thread, after the ResultSet has been reused for
                    // the detail query.
                    runOnUiThread( () -> {
                        item_billno.setText( BillNo );
                        item_ddate.setText( dDate );
                        item_cvenname.setText( cVenName );
                        item_tquantity.setText( tQuantity );
                        item_tmoney.setText( pMoney );
                        item_maker.setText( Maker );
                        item_auditor1.setText( Auditor1 );
                        item_auditor2.setText( Auditor2 );
                        item_audittime2.setText( AuditTime2 );
                    });


                    // 明细
                    ps = conn.prepareStatement("select top 100 row_number() over(order by ops.iID) as row_number,cr.CarNo,cr.CarType,ops.iWeight,ops.iTaxPrice,ops.iTaxMoney,ops.qakkMoney,ops.qtkkMoney,ops.kkhiTaxMoney from c_OPAccounts ops with(nolock) inner join c_RdRecord cr with(nolock) on ops.cID=cr.ID  where ops.ID=?");
                    // Joins each settlement line to its c_RdRecord row for car number and type,
                    // numbers the lines by iID and returns at most 100 of them.
                    ps.setInt(1, ID);
                    rs = ps.executeQuery();

                    // Rows are built here with the application context and attached only on the UI
                    // thread; the title row is posted before any detail row and posts run in
                    // order, so it stays on top.
                    TableRow titleRow = new TableRow(getApplicationContext());
                    titleRow.setBackgroundColor( Color.parseColor("#255D75") );

                    titleRow.addView( getTableTextView("序号") );
                    titleRow.addView( getTableTextView("车牌号") );
                    titleRow.addView( getTableTextView("车型") );
                    titleRow.addView( getTableTextView("重量") );
                    titleRow.addView( getTableTextView("单价") );
                    titleRow.addView( getTableTextView("金额") );
                    titleRow.addView( getTableTextView("质检扣款") );
                    titleRow.addView( getTableTextView("其它扣款") );
                    titleRow.addView( getTableTextView("实际金额") );

                    runOnUiThread( () -> {
                        report_table.addView(titleRow);
                    });

                    // 明细行，偶数行加背景色
                    while( rs.next() )
                    {
                        TableRow itemRow = new TableRow(getApplicationContext());
                        // getRow is the 1-based cursor position, so the 2nd, 4th and later even
                        // rows get the darker background and odd rows set none of their own.
                        if( rs.getRow() % 2 == 0 )
                            itemRow.setBackgroundColor( Color.parseColor("#012846") );

                        String row_number = rs.getString("row_number");
                        String CarNo = rs.getString("CarNo");
                        String CarType = rs.getString("CarType");
                        String iWeight = rs.getString("iWeight");
                        String iTaxPrice = rs.getString("iTaxPrice");
                        String iTaxMoney = rs.getString("iTaxMoney");
                        String qakkMoney = rs.getString("qakkMoney");
                        String qtkkMoney = rs.getString("qtkkMoney");
                        String kkhiTaxMoney = rs.getString("kkhiTaxMoney");

                        itemRow.addView( getTableTextView(row_number) );
                        itemRow.addView( getTableTextView(CarNo) );
                        itemRow.addView( getTableTextView(CarType) );
                        itemRow.addView( getTableTextView(iWeight) );
                        itemRow.addView( getTableTextView(iTaxPrice) );
                        itemRow.addView( getTableTextView(iTaxMoney) );
                        itemRow.addView( getTableTextView(qakkMoney) );
                        itemRow.addView( getTableTextView(qtkkMoney) );
                        itemRow.addView( getTableTextView(kkhiTaxMoney) );

                        // Each row is posted on its own, so rows appear one by one while the
                        // cursor advances.
                        runOnUiThread( () -> {
                            report_table.addView(itemRow);
                        });
                    }
                }
                else
                {
                    Util.showToast( this, "获取结算单失败");
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                // A failure in connecting or in either query lands here; its message is shown, and
                // rows already posted stay on screen.
                Util.showToast( this, e.getMessage() );
            }
            finally
            {
                // Reached on every path, including the no-bill case, so whatever was opened is
                // handed to DBUtil.close.
                DBUtil.close(rs, ps, conn);
            }
        }).start();
    }

    // 返回一个表格单元格的TextView
    @Override
    public TextView getTableTextView(String t) {
        // Builds one grid cell with white 18sp text and 10 pixels of padding on each side; showOPA
        // calls it on the worker thread and attaches the cell later on the UI thread.
        TextView textView = new TextView(getApplicationContext());
        textView.setTextColor( Color.parseColor("#FFFFFF") );
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setPaddingRelative( 10, 10, 10, 10 );
        textView.setText(t);
        return textView;
    }

    // 结算单审核
    public void auditBill( View view )
    {
        // The audit state is reread from the database rather than taken from the header views, so
        // the choice reflects changes made since showOPA ran.
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);

                // 查询结算单审核情况
                ps = conn.prepareStatement("Select isnull(Auditor1,'') as Auditor1,isnull(Auditor2,'') as Auditor2 from c_OPAccount where ID = ?");
                // isnull turns a NULL auditor into an empty string, so the equals("") tests below
                // treat NULL and empty alike and never get a null String.
                ps.setInt( 1, ID );
                rs = ps.executeQuery();
                if( rs.next() ) {
                    String Auditor1 = rs.getString("Auditor1");
                    String Auditor2 = rs.getString("Auditor2");
                    // Branches are tried in order, so a user with first-level permission always
                    // takes this branch while Auditor1 is empty, even if they also hold
                    // second-level permission; e.g. a user with both needs one tap to set Auditor1
                    // and a second tap to set Auditor2.
                    if( CheckPermission( "采购结算单一审" ) && Auditor1.equals("") ) {
                        // AuditTime1 is stored as text via convert style 120, the server's
                        // yyyy-mm-dd hh:mi:ss form.
                        PreparedStatement ps2 = conn.prepareStatement("update c_OPAccount set Auditor1=?,AuditTime1=convert(varchar(20),getdate(),120) where ID = ?");
                        SharedPreferences sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE);
                        // The auditor is the user_id saved in the "user" preferences; if none is
                        // saved, an empty string is written, which these checks read as not
                        // audited.
                        String userID = sharedPref.getString("user_id", "");
                        ps2.setString(1, userID);
                        ps2.setInt(2, ID);
                        ps2.executeUpdate();
                        // 记录操作日志
                        ps = conn.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'采购结算单','一级审核',?,getdate(),'手机端')");
                        // The user ID fills both UserID and UserName, and the log content is the
                        // bill number item_billno is showing, read from this worker thread.
                        ps.setString(1, userID);
                        ps.setString(2, userID);
                        ps.setString(3, item_billno.getText().toString());
                        ps.executeUpdate();

                        Util.showToast(this, "审核完成");

                        runOnUiThread(() -> {
                            // Only the auditor view is refreshed, as the screen has no first-level
                            // audit time.
                            item_auditor1.setText( userID );
                        });
                    }
                    else if( CheckPermission( "采购结算单二审" ) && Auditor1.equals("") ) {
                        // Reached by a user without first-level permission but with second-level
                        // permission while the first level is empty: the second level has to wait
                        // for the first.
                        Util.showAlertDialog( this, "该结算单还未一级审核，无法二级审核！" );
                    }
                    else if( CheckPermission( "采购结算单二审" ) && Auditor2.equals("") ) {
                        // Reached only with Auditor1 set, since the branch above catches the empty
                        // case, and with Auditor2 still empty.
                        PreparedStatement ps2 = conn.prepareStatement("update c_OPAccount set Auditor2=?,AuditTime2=convert(varchar(20),getdate(),120) where ID = ?");
                        SharedPreferences sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE);
                        String userID = sharedPref.getString("user_id", "");
                        ps2.setString(1, userID);
                        ps2.setInt(2, ID);
                        ps2.executeUpdate();
                        // 记录操作日志
                        ps = conn.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'采购结算单','二级审核',?,getdate(),'手机端')");
                        ps.setString(1, userID);
                        ps.setString(2, userID);
                        ps.setString(3, item_billno.getText().toString());
                        ps.executeUpdate();

                        Util.showToast(this, "审核完成");

                        runOnUiThread(() -> {
                            // The shown time comes from the device clock, formatted like the
                            // server's style 120 text, so it can differ from the getdate() value
                            // stored in AuditTime2.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            java.sql.Date curDate = new java.sql.Date( System.currentTimeMillis() );
                            String str = format.format(curDate);

                            item_auditor2.setText( userID );
                            item_audittime2.setText( str );
                        });
                    }
                    else
                    {
                        // Covers no permission, or every level the user may set already filled;
                        // e.g. a first-level-only user on a bill with Auditor1 set ends here.
                        Util.showAlertDialog( this, "您没权限或该结算单已经审核" );
                    }
                }
                else
                {
                    Util.showToast( this, "获取结算单失败");
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                Util.showToast( this, e.getMessage() );
            }
            finally
            {
                DBUtil.close(rs, ps, conn);
            }
        }).start();
    }

    // 结算单弃审
    public void CancelAuditBill( View view )
    {
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);

                // 查询结算单弃审情况
                ps = conn.prepareStatement("Select isnull(Auditor1,'') as Auditor1,isnull(Auditor2,'') as Auditor2,isnull(PayFlag,'False') as PayFlag from c_OPAccount where ID = ?");
                // isnull turns a NULL PayFlag into 'False', so a bill with no flag reads as not
                // paid; a paid bill blocks withdrawal at both levels.
                ps.setInt( 1, ID );
                rs = ps.executeQuery();
                if( rs.next() ) {
                    Boolean PayFlag = rs.getBoolean("PayFlag");
                    if( PayFlag ) {
                        Util.showAlertDialog( this, "该结算单已经付款，无法弃审！" );
                        // Returning inside try still runs the finally block, so the connection
                        // still goes to DBUtil.close.
                        return;
                    }
                    String Auditor1 = rs.getString("Auditor1");
                    String Auditor2 = rs.getString("Auditor2");
                    // First-level withdrawal needs the second level empty; once Auditor2 is set, a
                    // second-level user must withdraw it first in the next branch.
                    if( CheckPermission( "采购结算单一审" ) && !Auditor1.equals("") && Auditor2.equals("") ) {
                        // Auditor1 and AuditTime1 are reset to empty strings rather than NULL; the
                        // isnull-based checks treat both the same.
                        PreparedStatement ps2 = conn.prepareStatement("update c_OPAccount set Auditor1='',AuditTime1='' where ID = ?");
                        SharedPreferences sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE);
                        String userID = sharedPref.getString("user_id", "");
                        ps2.setInt(1, ID);
                        ps2.executeUpdate();
                        // 记录操作日志
                        ps = conn.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'采购结算单','一级弃审',?,getdate(),'手机端')");
                        ps.setString(1, userID);
                        ps.setString(2, userID);
                        ps.setString(3, item_billno.getText().toString());
                        ps.executeUpdate();

                        Util.showToast(this, "弃审完成");

                        runOnUiThread(() -> {
                            item_auditor1.setText( "" );
                        });
                    }
                    else if( CheckPermission( "采购结算单二审" ) && !Auditor2.equals("") ) {
                        // A user with both permissions on a fully audited bill lands here, since
                        // the first branch needs Auditor2 empty; a second tap then clears Auditor1
                        // through the first branch.
                        PreparedStatement ps2 = conn.prepareStatement("update c_OPAccount set Auditor2='',AuditTime2='' where ID = ?");
                        SharedPreferences sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE);
                        String userID = sharedPref.getString("user_id", "");
                        ps2.setInt(1, ID);
                        ps2.executeUpdate();
                        // 记录操作日志
                        ps = conn.prepareStatement("insert into sys_Log(UserID,UserName,OPFormTitle,OPName,OPContent,OPTime,ComputerName) values(?,?,'采购结算单','二级弃审',?,getdate(),'手机端')");
                        ps.setString(1, userID);
                        ps.setString(2, userID);
                        ps.setString(3, item_billno.getText().toString());
                        ps.executeUpdate();

                        Util.showToast(this, "弃审完成");

                        runOnUiThread(() -> {
                            item_auditor2.setText( "" );
                            item_audittime2.setText( "" );
                        });
                    }
                    else
                    {
                        // Also reached by a first-level-only user while Auditor2 is set, and by
                        // any user when neither level is set.
                        Util.showAlertDialog( this, "您没有权限或该结算单还未审核" );
                    }
                }
                else
                {
                    Util.showToast( this, "获取结算单失败");
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                Util.showToast( this, e.getMessage() );
            }
            finally
            {
                DBUtil.close(rs, ps, conn);
            }
        }).start();
    }

}
