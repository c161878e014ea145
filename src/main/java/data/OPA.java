/*
 * Loads one result-set row into private fields through setByResultSet and exposes each field
 * through a getter and a setter that stores its argument. ID is read as an int and every other
 * column as text, including the quantity and money values, so any arithmetic is left to callers.
 * Here dDate is read from a column labelled dDate.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

public class OPA {
	private int ID = 0;
	private String BillNo="";
	private String disorder="";
	private String dDate = "";
	private String cVenCode = "";
	private String cVenName = "";
	private String tQuantity = "";
	/**
	 * Money and quantity values stay as strings exactly as read, and nothing here parses or checks
	 * them.
	 */
	private String tMoney = "";
	private String ReduceMoney="";
	private String pMoney="";
	private String Maker = "";
	private String Auditor1 = "";
	private String Auditor2 = "";
	private String AuditTime2 = "";

	/**
	 * Reads the current row by column label in field order, so the caller positions the cursor
	 * first. A later call overwrites each field whose read succeeds, including values set through
	 * the setters.
	 */
	public void setByResultSet(ResultSet rs){
		try {
			ID=DBUtil.rsGetInt(rs, "ID");
			BillNo=DBUtil.rsGetString(rs, "BillNo");
			disorder=DBUtil.rsGetString(rs, "disorder");
			dDate = DBUtil.rsGetString(rs, "dDate");
			cVenCode = DBUtil.rsGetString(rs, "cVenCode");
			cVenName = DBUtil.rsGetString(rs, "cVenName");
			tQuantity = DBUtil.rsGetString(rs, "tQuantity");
			tMoney = DBUtil.rsGetString(rs, "tMoney");
			ReduceMoney=DBUtil.rsGetString(rs, "ReduceMoney");
			pMoney=DBUtil.rsGetString(rs, "pMoney");
			Maker = DBUtil.rsGetString(rs, "Maker");
			Auditor1 = DBUtil.rsGetString(rs, "Auditor1");
			Auditor2 = DBUtil.rsGetString(rs, "Auditor2");
			AuditTime2 = DBUtil.rsGetString(rs, "AuditTime2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getdDate() {
		return dDate;
	}

	public void setdDate(String dDate) {
		this.dDate = dDate;
	}
	public String getdisorder() {
		return disorder;
	}

	public void setdisorder(String disorder) {
		this.disorder = disorder;
	}

	public String getBillNo() {
		return BillNo;
	}

	public void setBillNo(String BillNo) {
		this.BillNo = BillNo;
	}

	public String getcVenCode() {
		return cVenCode;
	}

	public void setcVenCode(String cVenCode) {
		this.cVenCode = cVenCode;
	}

	public String getcVenName() {
		return cVenName;
	}

	public void setcVenName(String cVenName) {
		this.cVenName = cVenName;
	}

	public String gettMoney() {
		return tMoney;
	}

	public void settMoney(String tMoney) {
		this.tMoney = tMoney;
	}

	public String gettQuantity() {
		return tQuantity;
	}

	public void settQuantity(String tQuantity) {
		this.tQuantity = tQuantity;
	}

	public String getReduceMoney() {
		return ReduceMoney;
	}

	public void setReduceMoney(String ReduceMoney) {
		this.ReduceMoney = ReduceMoney;
	}

	public String getpMoney() {
		return pMoney;
	}

	public void setpMoney(String pMoney) {
		this.pMoney = pMoney;
	}

	public String getMaker() {
		return Maker;
	}

	public void setMaker(String Maker) {
		this.Maker = Maker;
	}

	public String getAuditor1() {
		return Auditor1;
	}

	public void setAuditor1(String Auditor1) {
		this.Auditor1 = Auditor1;
	}

	public String getAuditor2() {
		return Auditor2;
	}

	public void setAuditor2(String Auditor2) {
		this.Auditor2 = Auditor2;
	}

	public String getAuditTime2() {
		return AuditTime2;
	}

	public void setAuditTime2(String AuditTime2) {
		this.AuditTime2 = AuditTime2;
	}
}
