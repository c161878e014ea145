/*
 * Carries one disassembly record: barcode, plate number, vehicle type, worker, time and workshop.
 * setByResultSet fills it from a ResultSet row, and plain getters and setters expose each field.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

public class ProductionRecord {
	/**
	 * Each field starts as its own Chinese heading rather than an empty string, so an instance
	 * that was never loaded returns those headings; for example, getBarcode gives "条形码".
	 */
	private String barcode = "条形码";//条形码
	private String carNo = "车牌号";//车牌号
	private String carType = "车型";//车型
	private String empName = "拆解人";// 拆解人
	private String makeTime = "拆解时间";//拆解时间
	private String workShop = "拆解车间";//拆解车间

	/**
	 * Columns are read in field order inside one try. A failing read is printed and swallowed, and
	 * the remaining fields keep their previous values, which are the headings on a fresh instance.
	 */
	public void setByResultSet(ResultSet rs) {
		try {
			 barcode = DBUtil.rsGetString(rs, "Barcode");
			 carNo = DBUtil.rsGetString(rs, "CarNo");
			 carType = DBUtil.rsGetString(rs, "CarType");
			 empName = DBUtil.rsGetString(rs, "Emp_Name");
			 makeTime = DBUtil.rsGetString(rs, "MakeTime");
			 workShop = DBUtil.rsGetString(rs, "WorkShop");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public String getCarNo() {
		return carNo;
	}
	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}
	public String getCarType() {
		return carType;
	}
	public void setCarType(String carType) {
		this.carType = carType;
	}
	public String getEmpName() {
		return empName;
	}
	public void setEmpName(String empName) {
		this.empName = empName;
	}
	public String getMakeTime() {
		return makeTime;
	}
	public void setMakeTime(String makeTime) {
		this.makeTime = makeTime;
	}
	public String getWorkShop() {
		return workShop;
	}
	public void setWorkShop(String workShop) {
		this.workShop = workShop;
	}
	
}
