/*
 * Represents one settlement bill row: bill numbers, the customer, quoted quantity and weight,
 * money amounts, and the people who entered and audited it. setByResultSet copies the current
 * ResultSet row in by column label, and the getters and setters then read and replace single
 * fields. Quantities, weights and money amounts are kept as strings exactly as read, so any
 * arithmetic on them needs parsing by the caller.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

public class SOA {
	/**
	 * ID and PartSaleFlag default to 0 and the string fields to "", which is what the getters
	 * return before a row is loaded.
	 */
	private int ID = 0;;//入库单ID
	private String BillNo = "";;//单号
	private int PartSaleFlag = 0;//销售类型
	
	private String disorder = "";;//入库单号
	private String dDate = "";;//出库日期
	private String AccType = "";;//归集类型
	private String cCusCode = "";;//客户编码
	private String cCusName = "";;//客户名称
	private String tQuantity = "";;//报价汽配件数量
	private String tWeight = "";;//报价汽配件重量
	
	/**
	 * tMoney, ReduceMoney and pMoney are independent strings; nothing here derives pMoney from the
	 * other two.
	 */
	private String tMoney = "";;//结算金额
	private String ReduceMoney = "";;//优惠金额
	private String pMoney = "";;//实际结算金额
	private String Maker = "";;//拍照录入人
	private String Auditor1 = "";;//一审人
	
	private String Auditor2 = "";;//二审人
	private String AuditTime2 = "";;//二审时间

	/**
	 * Reads inside one try in the order shown, which differs from the field order. On a failing
	 * read the stack trace is printed, the exception is not passed on, and every later column
	 * keeps its earlier value. PartSaleFlag is read last, so a failure on any other column, say
	 * "tWeight", also leaves PartSaleFlag at its previous value, which is 0 on a new object.
	 */
	public void setByResultSet(ResultSet rs) {
		try {
			ID = DBUtil.rsGetInt(rs, "ID");
			BillNo = DBUtil.rsGetString(rs, "BillNo");
			AccType= DBUtil.rsGetString(rs, "AccType");
			disorder = DBUtil.rsGetString(rs, "disorder");
			dDate = DBUtil.rsGetString(rs, "dDate");
			cCusCode = DBUtil.rsGetString(rs, "cCusCode");
			cCusName = DBUtil.rsGetString(rs, "cCusName");
			tQuantity = DBUtil.rsGetString(rs, "tQuantity");
			tWeight = DBUtil.rsGetString(rs, "tWeight");
			tMoney = DBUtil.rsGetString(rs, "tMoney");
			ReduceMoney = DBUtil.rsGetString(rs, "ReduceMoney");
			pMoney = DBUtil.rsGetString(rs, "pMoney");
			Maker = DBUtil.rsGetString(rs, "Maker");
			Auditor1 = DBUtil.rsGetString(rs, "Auditor1");
			Auditor2 = DBUtil.rsGetString(rs, "Auditor2");
			AuditTime2 = DBUtil.rsGetString(rs, "AuditTime2");
			PartSaleFlag = DBUtil.rsGetInt(rs, "PartSaleFlag");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}

	public int getPartSaleFlag() {
		return PartSaleFlag;
	}
	public void setPartSaleFlag(int partSaleFlag) {
		PartSaleFlag = partSaleFlag;
	}
	public String getdDate() {
		return dDate;
	}
	public void setdDate(String dDate) {
		this.dDate = dDate;
	}
	public String getAccType() {
		return AccType;
	}
	public void setAccType(String accType) {
		AccType = accType;
	}
	/**
	 * The getter and setter keep the field's lowercase name, so the property reads as disorder
	 * rather than Disorder.
	 */
	public String getdisorder() {
		return disorder;
	}
	public void setdisorder(String disorder) {
		this.disorder = disorder;
	}
	public String getBillNo() {
		return BillNo;
	}
	public void setBillNo(String billNo) {
		BillNo = billNo;
	}
	public String getcCusCode() {
		return cCusCode;
	}
	public void setcCusCode(String cCusCode) {
		this.cCusCode = cCusCode;
	}
	public String getcCusName() {
		return cCusName;
	}
	public void setcCusName(String cCusName) {
		this.cCusName = cCusName;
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
	public String gettWeight() {
		return tWeight;
	}
	public void settWeight(String weight) {
		this.tWeight = weight;
	}
	
	public String getReduceMoney() {
		return ReduceMoney;
	}
	public void setReduceMoney(String reduceMoney) {
		ReduceMoney = reduceMoney;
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
	public void setMaker(String maker) {
		Maker = maker;
	}
	public String getAuditor1() {
		return Auditor1;
	}
	public void setAuditor1(String auditor1) {
		Auditor1 = auditor1;
	}
	public String getAuditor2() {
		return Auditor2;
	}
	public void setAuditor2(String auditor2) {
		Auditor2 = auditor2;
	}
	public String getAuditTime2() {
		return AuditTime2;
	}
	public void setAuditTime2(String auditTime2) {
		AuditTime2 = auditTime2;
	}
	
	
}
