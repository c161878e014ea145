/*
 * Holds one car record in mutable fields, filled either by individual setter calls or all at once
 * from the current row of a JDBC ResultSet. setByResultSet reads each column by name through the
 * DBUtil helpers and copies it into the matching field. Every String field starts as an empty
 * string rather than null, and the two int fields start at zero until set.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

public class Car {
	private int id;
	private String barcode = "";
	private String billCode = "";
	private String operateType = "";
	private String carNo = "";
	private String carNoColor="";
	private String carBrand = "";
	private String carFrameNo = "";
	private String carEngineNo = "";
	private String carColor = "";
	private String carType = "";
	private String invName = "";
	/**
	 * The in, out and Tk times are kept as strings exactly as DBUtil returns them, with no parsing
	 * or date handling here.
	 */
	private String InTime = "";
	private String OutTime = "";
	private String TkTime = "";
	/**
	 * Loaded from column cId; it is separate from id, which comes from column ID.
	 */
	private int cId;
	private String cWhName = "";

	public void setInvName(String invName) {
	}

	/**
	 * Assigns fields in the order listed, one column per field. If any read throws, the exception
	 * is printed and swallowed. Fields assigned before the failure keep their new values, and the
	 * rest keep their earlier values, so a caller gets a partly filled object instead of an error.
	 */
	public void setByResultSet(ResultSet rs) {
		try {
			id = DBUtil.rsGetInt(rs, "ID");
			cId = DBUtil.rsGetInt(rs, "cId");
			barcode = DBUtil.rsGetString(rs, "Barcode");
			billCode = DBUtil.rsGetString(rs, "BillCode");
			operateType = DBUtil.rsGetString(rs, "OperateType");
			carNo = DBUtil.rsGetString(rs, "CarNo");
			carNoColor=DBUtil.rsGetString(rs, "CarNoColor");
			carBrand = DBUtil.rsGetString(rs, "CarBrand");
			carFrameNo = DBUtil.rsGetString(rs, "CarFrameNo");
			carEngineNo = DBUtil.rsGetString(rs, "CarEngineNo");
			carColor = DBUtil.rsGetString(rs, "CarColor");
			carType = DBUtil.rsGetString(rs, "CarType");
			invName = DBUtil.rsGetString(rs, "InvName");
			InTime = DBUtil.rsGetString(rs, "InTime");
			OutTime = DBUtil.rsGetString(rs, "OutTime");
			TkTime = DBUtil.rsGetString(rs, "TkTime");
			cWhName = DBUtil.rsGetString(rs, "cWhName");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The accessors for cId and cWhName keep the lowercase c prefix of their field names.
	 */
	public int getcId() {
		return cId;
	}

	public void setcId(int cId) {
		this.cId = cId;
	}

	/**
	 * In this class, only setByResultSet assigns invName; the setter call does not change it.
	 */
	public String getInvName() {
		return invName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBillCode() {
		return billCode;
	}

	public void setBillCode(String billCode) {
		this.billCode = billCode;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getCarNo() {
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}
	public String getCarNoColor() {
		return carNoColor;
	}

	public void setCarNoColor(String carNoColor) {
		this.carNoColor = carNoColor;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	public String getCarFrameNo() {
		return carFrameNo;
	}

	public void setCarFrameNo(String carFrameNo) {
		this.carFrameNo = carFrameNo;
	}

	public String getCarEngineNo() {
		return carEngineNo;
	}

	public void setCarEngineNo(String carEngineNo) {
		this.carEngineNo = carEngineNo;
	}

	public String getCarColor() {
		return carColor;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public String getInTime() {
		return InTime;
	}

	public void setInTime(String inTime) {
		InTime = inTime;
	}

	public String getOutTime() {
		return OutTime;
	}

	public void setOutTime(String outTime) {
		OutTime = outTime;
	}

	public String getTkTime() {
		return TkTime;
	}

	public void setTkTime(String tkTime) {
		TkTime = tkTime;
	}

	public String getcWhName() {
		return cWhName;
	}

	public void setcWhName(String cWhName) {
		this.cWhName = cWhName;
	}
	/**
	 * Filled from the CarType column by setByResultSet, or set directly here.
	 */
	public String getCarType() {
		return carType;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}

}
