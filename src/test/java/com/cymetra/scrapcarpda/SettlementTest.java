/*
 * Tests the purchase and sales settlement screens through helpers shared by each pair of tests:
 * bill seeds a bill row and returns its ID, user switches the stored user and permissions for
 * screens opened later, and detail and query open a screen and wait for its data before anything
 * is read. list checks the list's filters for each user, audit runs both audit levels and their
 * cancels along with the log they write, and refusals checks that every refused step leaves bills
 * and log untouched.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** 采购结算单 (c_OPAccount) and 销售结算单 (zy_SOAccount): the list, two-level audit and its cancel. */
public class SettlementTest extends AppTestBase {
    static final String OPA = "HBSCDData_001_2016.c_OPAccount", SOA = "HBSCDData_001_2016.zy_SOAccount";
    /**
     * Matches the shape of a yyyy-MM-dd HH:mm:ss timestamp.
     */
    static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    static int bill(String table, String billNo, String name, String auditor1, String auditor2) throws Exception {
        // Inserts a bill with quantity 1, money 100, maker u0 and the given auditors; the new ID
        // is read back as the largest ID in the table.
        sql("insert into " + table + "(BillNo,dDate," + (table == OPA ? "cVenName" : "cCusName") + ",tQuantity,pMoney,"
                + "Maker,Auditor1,Auditor2) values(?,'2026-12-01',?,1,100,'u0',?,?)", billNo, name, auditor1, auditor2);
        return Integer.parseInt(value("select max(ID) from " + table));
    }

    static String audits(String table, int id) throws Exception {
        // Returns Auditor1|Auditor2, so a bill audited only once reads u1|.
        return value("select Auditor1||'|'||Auditor2 from " + table + " where ID=?", id);
    }

    void user(String id, String permissions) {
        // Overwrites the stored user ID and permissions with commit, which writes at once, so
        // screens opened afterwards act as that user without a new login.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("user_id", id)
                .putString("user_permission", permissions).commit();
    }

    static void expect(Activity a, String button, String message) {
        // Clears Robolectric's record of shown alert dialogs before the press, so the expected
        // dialog has to be one this press raises.
        ShadowAlertDialog.reset();
        press(a, button);
        untilDialog(message);
    }

    /** The detail screen of a bill, once its header is shown (the log rows take the bill number from it). */
    Activity detail(Class<? extends Activity> screen, int id) throws Exception {
        Activity d = open(screen, "ID", String.valueOf(id));
        // Every seeded bill number starts with JS, so this waits until the header has loaded.
        until(() -> text(d, R.id.item_billno).startsWith("JS"));
        return d;
    }

    static List<String> query(Activity l, int listId) {
        return query(l, listId, find(l.getWindow().getDecorView(), "查询"));
    }

    /** The bill numbers listed after a click that queries (waiting out the query onCreate started). */
    static List<String> query(Activity l, int listId, View trigger) {
        ListView lv = l.findViewById(listId);
        // The screen runs a query when created; that adapter is waited for and kept so the click's
        // query can be recognised by a new adapter instance, and a query that reused the old
        // adapter would leave the wait unmet.
        until(() -> lv.getAdapter() != null);
        ListAdapter old = lv.getAdapter();
        assertTrue(trigger.performClick());
        until(() -> lv.getAdapter() != old);
        List<String> bills = new ArrayList<>();
        // Each row is built through the adapter and its item_billno read, so rows off screen are
        // included too.
        for (int i = 0; i < lv.getCount(); i++) {
            bills.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.item_billno)).getText() + "");
        }
        return bills;
    }

    void list(Class<? extends Activity> screen, Class<? extends Activity> detail, String table, String kind, int listId)
            throws Exception {
        login(kind + "结算单查询," + kind + "结算单一审," + kind + "结算单二审");
        // JS001 has no audit, JS002 only the first and JS003 both; the default list shows the two
        // not fully audited, and auditflag1 switches to the fully audited one.
        bill(table, "JS001", "甲", "", "");
        int second = bill(table, "JS002", "甲", "u1", "");
        bill(table, "JS003", "乙", "u1", "u2");
        Activity l = open(screen);
        assertEquals("[JS001, JS002]", query(l, listId).toString());
        ListView lv = l.findViewById(listId);
        // Clicking row 1, JS002, opens the detail screen with the bill's ID as a string extra.
        assertTrue(lv.getAdapter().getView(1, null, lv).performClick());
        Intent next = shadowOf(l).getNextStartedActivity();
        assertEquals(detail.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(second), next.getStringExtra("ID"));
        assertEquals("[JS003]", query(l, listId, l.findViewById(R.id.auditflag1)).toString());
        // Searching 乙 finds JS003 by its name, and an unknown number finds nothing.
        type(l, R.id.search, "乙");
        assertEquals("[JS003]", query(l, listId).toString());
        type(l, R.id.search, "JS009");
        assertEquals("[]", query(l, listId).toString());
        // A user with only the second-level permission is offered just JS002, the bill waiting for
        // its second audit.
        user("u2", kind + "结算单二审");
        assertEquals("[JS002]", query(open(screen), listId).toString());
        user("u3", kind + "结算单一审");
        Activity first = open(screen);
        assertEquals("[JS001]", query(first, listId).toString());
        // The first auditor's audited list keeps the bills that wait for the second audit.
        assertEquals("[JS003, JS002]", query(first, listId, first.findViewById(R.id.auditflag1)).toString());
    }

    /** 一审 by u1, 二审 by u2, then undone in reverse order; each step stamped and logged. */
    void audit(Class<? extends Activity> screen, String table, String kind) throws Exception {
        login(kind + "结算单一审");
        int id = bill(table, "JS001", "甲", "", "");
        Activity d = detail(screen, id);
        press(d, "审核");
        until(() -> text(d, R.id.item_auditor1).equals(USER));
        // USER is u1, as this check shows; the first audit stamps the auditor and the time.
        assertTrue(value("select Auditor1||'|'||AuditTime1 from " + table).matches("u1\\|" + TIME));
        // A fresh detail screen as u2 does the second audit; the cancels then run in reverse
        // order, each by the user who did that level.
        user("u2", kind + "结算单二审");
        Activity d2 = detail(screen, id);
        press(d2, "审核");
        until(() -> text(d2, R.id.item_auditor2).equals("u2"));
        assertTrue(text(d2, R.id.item_audittime2).matches(TIME));
        assertTrue(value("select Auditor1||'|'||Auditor2||'|'||AuditTime2 from " + table).matches("u1\\|u2\\|" + TIME));
        press(d2, "弃审");
        until(() -> text(d2, R.id.item_auditor2).isEmpty());
        user(USER, kind + "结算单一审");
        Activity d3 = detail(screen, id);
        press(d3, "弃审");
        until(() -> text(d3, R.id.item_auditor1).isEmpty());
        assertEquals("|||", value("select Auditor1||'|'||AuditTime1||'|'||Auditor2||'|'||AuditTime2 from " + table));
        // Each step writes one sys_Log row with the user's ID and the step name, the bill number
        // as content and 手机端 as computer name, in the order the steps ran.
        assertEquals("u1一级审核,u2二级审核,u2二级弃审,u1一级弃审", value("select listagg(UserID||OPName,',') within group"
                + " (order by ID) from HBSCDData_001_2016.sys_Log where OPFormTitle=? and OPContent='JS001'"
                + " and UserName=UserID and ComputerName='手机端' and OPTime is not null", kind + "结算单"));
    }

    /** Refusals: no permission, a level already done, 一审 undone while 二审 stands, 二审 before 一审, a paid bill. */
    void refusals(Class<? extends Activity> screen, String table, String kind, String paid) throws Exception {
        // With only the query permission at first, both audit and cancel are refused.
        login(kind + "结算单查询");
        int none = bill(table, "JS001", "甲", "", ""), first = bill(table, "JS002", "甲", "u1", "");
        // none has no audit, first only the first level, and both and payed have both levels;
        // payed is also marked as paid.
        int both = bill(table, "JS003", "甲", "u1", "u2"), payed = bill(table, "JS004", "甲", "u1", "u2");
        sql("update " + table + " set PayFlag=true where ID=?", payed);
        expect(detail(screen, none), "审核", "您没权限或该结算单已经审核");
        expect(detail(screen, both), "弃审", "您没有权限或该结算单还未审核");
        user(USER, kind + "结算单一审");
        // With the first-level permission, a first audit is refused on an audited bill, and its
        // cancel is refused while the second audit stands or when there is nothing to cancel.
        expect(detail(screen, first), "审核", "您没权限或该结算单已经审核");
        expect(detail(screen, both), "弃审", "您没有权限或该结算单还未审核");
        expect(detail(screen, none), "弃审", "您没有权限或该结算单还未审核");
        user(USER, kind + "结算单二审");
        // With the second-level permission, a second audit needs the first one, a paid bill cannot
        // be cancelled and a finished second audit cannot be repeated.
        expect(detail(screen, none), "审核", "该结算单还未一级审核，无法二级审核！");
        expect(detail(screen, payed), "弃审", paid);
        expect(detail(screen, both), "审核", "您没权限或该结算单已经审核");
        // Every refusal leaves the auditors as seeded and writes no log row.
        assertEquals("|,u1|,u1|u2,u1|u2", audits(table, none) + "," + audits(table, first) + ","
                + audits(table, both) + "," + audits(table, payed));
        assertEquals("0", value("select count(*) from HBSCDData_001_2016.sys_Log"));
    }

    @Test
    public void purchaseListFiltersByAuditStateAndSearch() throws Exception {
        list(OpalistActivity.class, OpaDetailActivity.class, OPA, "采购", R.id.opa_info_list);
    }

    @Test
    public void salesListFiltersByAuditStateAndSearch() throws Exception {
        list(SoalistActivity.class, SoaDetailActivity.class, SOA, "销售", R.id.soa_info_list);
    }

    @Test
    public void purchaseBillIsAuditedTwiceAndCancelledInReverse() throws Exception {
        audit(OpaDetailActivity.class, OPA, "采购");
    }

    @Test
    public void salesBillIsAuditedTwiceAndCancelledInReverse() throws Exception {
        audit(SoaDetailActivity.class, SOA, "销售");
    }

    @Test
    public void purchaseAuditRefusals() throws Exception {
        // The purchase refusal names 付款 in its paid message where the sales one names 收款.
        refusals(OpaDetailActivity.class, OPA, "采购", "该结算单已经付款，无法弃审！");
    }

    @Test
    public void salesAuditRefusals() throws Exception {
        refusals(SoaDetailActivity.class, SOA, "销售", "该结算单已经收款，无法弃审！");
    }
}
