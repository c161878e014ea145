/*
 * Holds one car-part barcode row: two integer ids, the barcode, part details, vehicle details, the
 * supplier and several time stamps kept as strings. setByResultSet copies the current row of a
 * JDBC ResultSet into the fields by column label. The getters and setters then read or replace
 * each field on its own. The caller must move the ResultSet onto a row first, and the object keeps
 * no reference to it afterwards.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

public class PartBarcode {
	private int id;//汽配件条形码id 对应 cID
	private int iiID;//拆解后得件 对应 ID
	/**
	 * The string fields start as "", so a getter returns an empty string, not null, for any field
	 * that was neither loaded nor set.
	 */
	private String partTrueBarcode = "";//汽配件条形码 对应 Barcode新的条码
	private String iWeight = "";//零件重量 对应 iWeight
	private String invStd = "";;//零件规格型号 对应 InvStd
	private String invName = "";;//零件名称  对应 InvName
	private String addTime = "";;//入库时间  对应 AddTime
	private String disTime = "";;//开单时间  对应 DisTime
	private String inTime = "";;//入场时间  对应 InTime
	private String outTime = "";//出场时间  对应 OutTime
	private String carNo = "";//车牌号  对应 CarNo
	private String carFrameNo = "";//车架号  对应 CarFrameNo
	private String cVenName = "";//供货商  对应 cVenName
	private String recyclingMakeTime = "";//回收二维码生成时间 对应 RecyclingMakeTime
	private String cInvCode = "";//零件代码 对应 cInvCode
	
	
	/**
	 * Reads the columns one after another inside a single try, in the order below. If a read
	 * throws, the stack trace is printed and nothing is passed on, so the caller cannot tell.
	 * Fields read before the failure hold the new row and later ones keep their earlier values.
	 * For example, a failure on "InvName" leaves iiID, id, partTrueBarcode, iWeight and invStd
	 * updated, while invName through recyclingMakeTime stay unchanged.
	 */
	public void setByResultSet(ResultSet rs) {
		try {
			// The row's "ID" column goes to iiID and "cID" goes to id, so getId returns the cID
			// column, not ID.
			iiID = DBUtil.rsGetInt(rs, "ID");
			id = DBUtil.rsGetInt(rs, "cID");
			
			
			partTrueBarcode = DBUtil.rsGetString(rs, "Barcode");
			iWeight = DBUtil.rsGetString(rs, "iWeight");
			invStd = DBUtil.rsGetString(rs, "InvStd");
			invName = DBUtil.rsGetString(rs, "InvName");
			addTime = DBUtil.rsGetString(rs, "AddTime");
			disTime = DBUtil.rsGetString(rs, "DisTime");
			inTime = DBUtil.rsGetString(rs, "InTime");
			outTime = DBUtil.rsGetString(rs, "OutTime");
			carNo = DBUtil.rsGetString(rs, "CarNo");
			carFrameNo = DBUtil.rsGetString(rs, "CarFrameNo");
			cVenName = DBUtil.rsGetString(rs, "cVenName");
			// cInvCode is read before RecyclingMakeTime, the reverse of the field order; this only
			// affects which fields a failed read leaves unchanged.
			cInvCode = DBUtil.rsGetString(rs, "cInvCode");
			recyclingMakeTime = DBUtil.rsGetString(rs, "RecyclingMakeTime");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public int getIiID() {
		return iiID;
	}

	public void setIiID(int iiID) {
		this.iiID = iiID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPartTrueBarcode() {
		return partTrueBarcode;
	}

	public void setPartTrueBarcode(String partTrueBarcode) {
		this.partTrueBarcode = partTrueBarcode;
	}

	public String getiWeight() {
		return iWeight;
	}

	public void setiWeight(String iWeight) {
		this.iWeight = iWeight;
	}

	public String getInvStd() {
		return invStd;
	}

	public void setInvStd(String invStd) {
		this.invStd = invStd;
	}

	public String getInvName() {
		return invName;
	}

	public void setInvName(String invName) {
		this.invName = invName;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getDisTime() {
		return disTime;
	}

	public void setDisTime(String disTime) {
		this.disTime = disTime;
	}

	public String getInTime() {
		return inTime;
	}

	public void setInTime(String inTime) {
		this.inTime = inTime;
	}

	public String getOutTime() {
		return outTime;
	}

	public void setOutTime(String outTime) {
		this.outTime = outTime;
	}

	public String getCarNo() {
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public String getCarFrameNo() {
		return carFrameNo;
	}

	public void setCarFrameNo(String carFrameNo) {
		this.carFrameNo = carFrameNo;
	}

	public String getcVenName() {
		return cVenName;
	}

	public void setcVenName(String cVenName) {
		this.cVenName = cVenName;
	}

	public String getRecyclingMakeTime() {
		return recyclingMakeTime;
	}

	public void setRecyclingMakeTime(String recyclingMakeTime) {
		this.recyclingMakeTime = recyclingMakeTime;
	}

	public String getcInvCode() {
		return cInvCode;
	}

	public void setcInvCode(String cInvCode) {
		this.cInvCode = cInvCode;
	}
	
	
}
