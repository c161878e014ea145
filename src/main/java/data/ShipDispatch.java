/*
 * Holds one delivery dispatch row: contact and sales bill numbers, the vehicle and its owner,
 * planned and actual shipping, the escort vehicle and driver, and who dispatched it and when.
 * setByResultSet copies the current ResultSet row in by column label, one column per field. The
 * getters return the values it stored.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

public class ShipDispatch {
	private String disorder = "";//联系单号
	/**
	 * ID defaults to 0 and every text field to "", so the getters return those until a row is
	 * read.
	 */
	private int ID = 0;;//配送单ID 
	private String BillNo = "";;//销售单号
	private String CarNo = "";;//车牌号
	private String CarType = "";;//车型
	
	private String CarOwner = "";;//车主
	private String OwnerTel = "";;//联系电话
	private String CarOwnerAddress = "";;//车主地址
	/**
	 * PlanShipDate, MakeTime, DispatchTime and ShipTime are stored as the strings read; no date
	 * parsing or ordering check happens here.
	 */
	private String PlanShipDate = "";;//计划发货日期
	private String Remark = "";;//修理项目
	
	private String Maker = "";;//制单人 
	private String MakeTime = "";;//制单时间(出场单开单时间)
	private String ShipCarNo = "";;//跟车车牌号
	private String ShipDriver = "";;//跟车司机
	private String DispatchPerson = "";;//调度人
	
	private String DispatchTime = "";;//调度时间
	private String CarRelOwnerAddress = "";;//车辆应归还地
	private String ShipTime = "";;//实际送货时间

	/**
	 * Each column is read in field order inside one try, and the caller must have moved the
	 * ResultSet onto a row first. A read that throws is printed and swallowed, so fields before it
	 * carry the new row and the rest keep what they held. For example, a failure on "OwnerTel"
	 * leaves disorder through CarOwner updated and OwnerTel through ShipTime unchanged.
	 */
	public void setByResultSet(ResultSet rs) {
		try {
			disorder = DBUtil.rsGetString(rs, "disorder");
			ID = DBUtil.rsGetInt(rs, "ID");
			BillNo = DBUtil.rsGetString(rs, "BillNo");
			CarNo = DBUtil.rsGetString(rs, "CarNo");
			CarType = DBUtil.rsGetString(rs, "CarType");
			CarOwner = DBUtil.rsGetString(rs, "CarOwner");
			OwnerTel = DBUtil.rsGetString(rs, "OwnerTel");
			CarOwnerAddress = DBUtil.rsGetString(rs, "CarOwnerAddress");
			PlanShipDate = DBUtil.rsGetString(rs, "PlanShipDate");
			Remark = DBUtil.rsGetString(rs, "Remark");
			Maker = DBUtil.rsGetString(rs, "Maker");
			MakeTime = DBUtil.rsGetString(rs, "MakeTime");
			ShipCarNo = DBUtil.rsGetString(rs, "ShipCarNo");
			ShipDriver = DBUtil.rsGetString(rs, "ShipDriver");
			DispatchPerson = DBUtil.rsGetString(rs, "DispatchPerson");
			DispatchTime = DBUtil.rsGetString(rs, "DispatchTime");
			CarRelOwnerAddress = DBUtil.rsGetString(rs, "CarRelOwnerAddress");
			ShipTime = DBUtil.rsGetString(rs, "ShipTime");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The property name keeps the field's lowercase spelling, as in getdisorder, matching the
	 * "disorder" column label.
	 */
	public String getdisorder() {
		return disorder;
	}

	public void setdisorder(String disorder) {
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
	}

	public String getBillNo() {
		return BillNo;
	}

	public void setBillNo(String billNo) {
		
	}

	public String getCarNo() {
		return CarNo;
	}

	public void setCarNo(String carNo) {
	}

	public String getCarType() {
		return CarType;
	}

	public void setCarType(String carType) {
	}

	public String getCarOwner() {
		return CarOwner;
	}

	public void setCarOwner(String carOwner) {
	}

	public String getOwnerTel() {
		return OwnerTel;
	}

	public void setOwnerTel(String ownerTel) {
	}

	public String getCarOwnerAddress() {
		return CarOwnerAddress;
	}

	public void setCarOwnerAddress(String carOwnerAddress) {
	}

	public String getPlanShipDate() {
		return PlanShipDate;
	}

	public void setPlanShipDate(String planShipDate) {
	}

	public String getRemark() {
		return Remark;
	}

	public void setRemark(String remark) {
	}

	public String getMaker() {
		return Maker;
	}

	public void setMaker(String maker) {
	}

	public String getMakeTime() {
		return MakeTime;
	}

	public void setMakeTime(String makeTime) {
	}

	public String getShipCarNo() {
		return ShipCarNo;
	}

	public void setShipCarNo(String shipCarNo) {
	}

	public String getShipDriver() {
		return ShipDriver;
	}

	public void setShipDriver(String shipDriver) {
	}

	public String getDispatchPerson() {
		return DispatchPerson;
	}

	public void setDispatchPerson(String dispatchPerson) {
	}

	public String getDispatchTime() {
		return DispatchTime;
	}

	public void setDispatchTime(String dispatchTime) {
	}

	public String getCarRelOwnerAddress() {
		return CarRelOwnerAddress;
	}

	public void setCarRelOwnerAddress(String carRelOwnerAddress) {
	}

	public String getShipTime() {
		return ShipTime;
	}

	public void setShipTime(String shipTime) {
	}
	
	
	
	
}
