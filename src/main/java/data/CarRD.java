/*
 * Holds one row of a wide query result as private fields and hands each value back through a
 * getter. setByResultSet copies the columns of the result set's current row into the fields in
 * declaration order, reading ID as an int and every other value as text. Two fields are filled
 * from differently labelled columns: dDate from dDate2 and PayFlag from PayFlag2, so the query
 * feeding this class has to supply those labels. Nothing is parsed, validated or converted after
 * reading, and a failed read is only printed, which can leave the object partly refreshed.
 */
package data;

import java.sql.ResultSet;

import util.DBUtil;

/**
 * Each instance is filled from a single result-set row, and the getters return the stored values
 * directly, so no value in the class is computed or derived from another.
 */
public class CarRD {	
	/**
	 * Every String field starts as an empty string and ID starts as 0. A getter called before
	 * setByResultSet, or for a field that was never reached because an earlier read threw, returns
	 * that starting value or whatever an earlier load left there.
	 */
	private String disorder="";
	/**
	 * This is the only field that is not text. It is read with rsGetInt, so the column labelled ID
	 * must hold something DBUtil can turn into an int.
	 */
	private int ID = 0;
	private String BillNo="";
	/**
	 * Filled from the column labelled dDate2, not dDate, so the query must expose that alias for
	 * this field to be filled.
	 */
	private String dDate="";
	private String ScrapType="";
	private String OperateType="";
	private String CarNo="";
	private String CarNoColor="";
	private String CarNoType="";
	private String CarUseProperty="";
	private String CarOilType="";
	private String CarBrand="";
	private String CarBrandType="";
	private String CarColor="";
	private String CarType="";
	private String CarFrameNo="";
	private String CarEngineNo="";
	private String CarFixedMan="";
	/**
	 * Weights, lengths, widths, heights and mileage are kept as text exactly as read. Any numeric
	 * use has to parse them and must handle the empty starting value.
	 */
	private String CarWeight="";
	private String CarzbWeight="";
	private String CarLength="";
	private String CarWidth="";
	private String CarHeight="";
	private String CarMileage="";
	/**
	 * Date-like fields here and further down are plain strings in whatever form the driver returns
	 * for those columns. No date parsing happens in this class, so ordering or comparing them is
	 * left to the caller.
	 */
	private String RegisterDate="";
	private String CertifyDate="";
	private String CarPower="";
	private String CarEngineType="";
	private String CarGearbox="";
	private String CarDisplacement="";
	private String CarNewEnergyFlag="";
	private String EmissionRegulation="";
	private String CarPrivateFlag="";
	private String CarAllopatryFlag="";
	/**
	 * The flag fields from here on are strings, not booleans. They are never interpreted here, so
	 * callers compare them as text.
	 */
	private String DGFlag="";
	private String DartFlag="";
	private String fCarNoFlag="";
	private String bCarNoFlag="";
	private String fVehFlag="";
	private String bVehFlag="";
	private String RegCertFlag="";
	private String IDCardFlag="";
	private String zcFrameFlag="";
	private String zcEngineFlag="";
	private String zcGearboxFlag="";
	private String zcAxle="";
	private String zcSteering="";
	/**
	 * Owner details are copied verbatim, with no format check on the card ID, phone number or
	 * postcode.
	 */
	private String CarOwner="";
	private String OwnerCardID="";
	private String CarOwnerAddress="";
	private String CarOwner2="";
	private String CarOwnerAddress2="";
	private String OwnerTel="";
	private String OwnerPostcode="";
	private String cVenName="";
	private String FactoryQA="";
	private String iWeight="";
	private String BatteryType="";
	private String BatteryOutTime="";
	private String BatteryCode="";
	private String BatteryQty="";
	private String BatteryWeight="";
	/**
	 * The audit state, remark and progress dates are read in the same pass as the descriptive
	 * fields, so they reflect the same row only when the whole load succeeds.
	 */
	private String Audit="";
	private String AuditRemark="";
	private String CommSubmit="";
	private String Cancellation="";
	private String CancellationDate="";
	private String RubbingDate="";
	private String SubmitDocDate="";
	private String CheckDocDate="";
	private String CheckCarDate="";
	private String DocAllSubmitDate="";
	private String ProveNoPrintDate="";
	private String InvoiceDate="";
	private String RecoverProveNo="";
	private String czjsFlag="";
	/**
	 * Filled from the column labelled PayFlag2, not PayFlag.
	 */
	private String PayFlag="";
	private String PayTime="";
	/**
	 * The delivery fields are the last group read, so any earlier failed read leaves all of them
	 * at their previous values.
	 */
	private String ExPressNo="";
	private String ExPressDate="";
	private String ExPressCompany="";
	private String ReceiverName="";
	private String ReceiverTel="";
	private String ReceiverAddress="";
	private String ExPressGoods="";
	/**
	 * Reads the row the cursor currently points at, looking each column up by its label. The
	 * caller must position the cursor, for example with next(), before calling, because this
	 * method itself never moves or closes the result set. Calling it again on the same instance
	 * overwrites every field whose read succeeds, so one object can be reused for successive rows.
	 */
	public void setByResultSet(ResultSet rs){
		// Reads happen strictly in the order written, and the first one that throws ends the
		// sequence. Fields above it hold the new row and fields below it keep what they held
		// before. For example, a failure on CarNo leaves every field from CarNo through
		// ExPressGoods unchanged.
		try {
			disorder=DBUtil.rsGetString(rs, "disorder");
			// ID is the one value read through rsGetInt; every other line uses rsGetString.
			ID=DBUtil.rsGetInt(rs, "ID");
			BillNo=DBUtil.rsGetString(rs, "BillNo");
			// The label dDate2 feeds the dDate field. Keep the two names paired if the query
			// changes.
			dDate=DBUtil.rsGetString(rs, "dDate2");
			ScrapType=DBUtil.rsGetString(rs, "ScrapType");
			OperateType=DBUtil.rsGetString(rs, "OperateType");
			CarNo=DBUtil.rsGetString(rs, "CarNo");
			CarNoColor=DBUtil.rsGetString(rs, "CarNoColor");
			CarNoType=DBUtil.rsGetString(rs, "CarNoType");
			CarUseProperty=DBUtil.rsGetString(rs, "CarUseProperty");
			CarOilType=DBUtil.rsGetString(rs, "CarOilType");
			CarBrand=DBUtil.rsGetString(rs, "CarBrand");
			CarBrandType=DBUtil.rsGetString(rs, "CarBrandType");
			CarColor=DBUtil.rsGetString(rs, "CarColor");
			CarType=DBUtil.rsGetString(rs, "CarType");
			CarFrameNo=DBUtil.rsGetString(rs, "CarFrameNo");
			CarEngineNo=DBUtil.rsGetString(rs, "CarEngineNo");
			CarFixedMan=DBUtil.rsGetString(rs, "CarFixedMan");
			CarWeight=DBUtil.rsGetString(rs, "CarWeight");
			CarzbWeight=DBUtil.rsGetString(rs, "CarzbWeight");
			CarLength=DBUtil.rsGetString(rs, "CarLength");
			CarWidth=DBUtil.rsGetString(rs, "CarWidth");
			CarHeight=DBUtil.rsGetString(rs, "CarHeight");
			CarMileage=DBUtil.rsGetString(rs, "CarMileage");
			RegisterDate=DBUtil.rsGetString(rs, "RegisterDate");
			CertifyDate=DBUtil.rsGetString(rs, "CertifyDate");
			CarPower=DBUtil.rsGetString(rs, "CarPower");
			CarEngineType=DBUtil.rsGetString(rs, "CarEngineType");
			CarGearbox=DBUtil.rsGetString(rs, "CarGearbox");
			CarDisplacement=DBUtil.rsGetString(rs, "CarDisplacement");
			CarNewEnergyFlag=DBUtil.rsGetString(rs, "CarNewEnergyFlag");
			EmissionRegulation=DBUtil.rsGetString(rs, "EmissionRegulation");
			CarPrivateFlag=DBUtil.rsGetString(rs, "CarPrivateFlag");
			CarAllopatryFlag=DBUtil.rsGetString(rs, "CarAllopatryFlag");
			DGFlag=DBUtil.rsGetString(rs, "DGFlag");
			DartFlag=DBUtil.rsGetString(rs, "DartFlag");
			fCarNoFlag=DBUtil.rsGetString(rs, "fCarNoFlag");
			bCarNoFlag=DBUtil.rsGetString(rs, "bCarNoFlag");
			fVehFlag=DBUtil.rsGetString(rs, "fVehFlag");
			bVehFlag=DBUtil.rsGetString(rs, "bVehFlag");
			RegCertFlag=DBUtil.rsGetString(rs, "RegCertFlag");
			IDCardFlag=DBUtil.rsGetString(rs, "IDCardFlag");
			zcFrameFlag=DBUtil.rsGetString(rs, "zcFrameFlag");
			zcEngineFlag=DBUtil.rsGetString(rs, "zcEngineFlag");
			zcGearboxFlag=DBUtil.rsGetString(rs, "zcGearboxFlag");
			zcAxle=DBUtil.rsGetString(rs, "zcAxle");
			zcSteering=DBUtil.rsGetString(rs, "zcSteering");
			CarOwner=DBUtil.rsGetString(rs, "CarOwner");
			OwnerCardID=DBUtil.rsGetString(rs, "OwnerCardID");
			CarOwnerAddress=DBUtil.rsGetString(rs, "CarOwnerAddress");
			CarOwner2=DBUtil.rsGetString(rs, "CarOwner2");
			CarOwnerAddress2=DBUtil.rsGetString(rs, "CarOwnerAddress2");
			OwnerTel=DBUtil.rsGetString(rs, "OwnerTel");
			OwnerPostcode=DBUtil.rsGetString(rs, "OwnerPostcode");
			cVenName=DBUtil.rsGetString(rs, "cVenName");
			FactoryQA=DBUtil.rsGetString(rs, "FactoryQA");
			iWeight=DBUtil.rsGetString(rs, "iWeight");
			BatteryType=DBUtil.rsGetString(rs, "BatteryType");
			BatteryOutTime=DBUtil.rsGetString(rs, "BatteryOutTime");
			BatteryCode=DBUtil.rsGetString(rs, "BatteryCode");
			BatteryQty=DBUtil.rsGetString(rs, "BatteryQty");
			BatteryWeight=DBUtil.rsGetString(rs, "BatteryWeight");
			Audit=DBUtil.rsGetString(rs, "Audit");
			AuditRemark=DBUtil.rsGetString(rs, "AuditRemark");
			CommSubmit=DBUtil.rsGetString(rs, "CommSubmit");
			Cancellation=DBUtil.rsGetString(rs, "Cancellation");
			CancellationDate=DBUtil.rsGetString(rs, "CancellationDate");
			RubbingDate=DBUtil.rsGetString(rs, "RubbingDate");
			SubmitDocDate=DBUtil.rsGetString(rs, "SubmitDocDate");
			CheckDocDate=DBUtil.rsGetString(rs, "CheckDocDate");
			CheckCarDate=DBUtil.rsGetString(rs, "CheckCarDate");
			DocAllSubmitDate=DBUtil.rsGetString(rs, "DocAllSubmitDate");
			ProveNoPrintDate=DBUtil.rsGetString(rs, "ProveNoPrintDate");
			InvoiceDate=DBUtil.rsGetString(rs, "InvoiceDate");
			RecoverProveNo=DBUtil.rsGetString(rs, "RecoverProveNo");
			czjsFlag=DBUtil.rsGetString(rs, "czjsFlag");
			// The label PayFlag2 feeds the PayFlag field, in the same way that dDate2 feeds dDate.
			PayFlag=DBUtil.rsGetString(rs, "PayFlag2");
			PayTime=DBUtil.rsGetString(rs, "PayTime");
			ExPressNo=DBUtil.rsGetString(rs, "ExPressNo");
			ExPressDate=DBUtil.rsGetString(rs, "ExPressDate");
			ExPressCompany=DBUtil.rsGetString(rs, "ExPressCompany");
			ReceiverName=DBUtil.rsGetString(rs, "ReceiverName");
			ReceiverTel=DBUtil.rsGetString(rs, "ReceiverTel");
			ReceiverAddress=DBUtil.rsGetString(rs, "ReceiverAddress");
			ExPressGoods=DBUtil.rsGetString(rs, "ExPressGoods");
		} catch (Exception e) {
			// The exception is only printed to standard error and is not rethrown. The method
			// therefore returns normally, and the caller cannot tell a full load from a partial
			// one.
			e.printStackTrace();
		}
	}
	/**
	 * Returns 0 until setByResultSet has read the ID column successfully.
	 */
	public int getID() {
		return ID;
	}
	public String getdisorder() {
		return disorder;
	}
	public String getBillNo() {
		return BillNo;
	}
	/**
	 * Returns the value read from the dDate2 column, not from a column labelled dDate.
	 */
	public String getdDate() {
		return dDate;
	}
	public String getScrapType() {
		return ScrapType;
	}
	public String getOperateType() {
		return OperateType;
	}
	public String getCarNo() {
		return CarNo;
	}
	public String getCarNoColor() {
		return CarNoColor;
	}
	public String getCarNoType() {
		return CarNoType;
	}
	public String getCarUseProperty() {
		return CarUseProperty;
	}
	public String getCarOilType() {
		return CarOilType;
	}
	public String getCarBrand() {
		return CarBrand;
	}
	public String getCarBrandType() {
		return CarBrandType;
	}
	public String getCarColor() {
		return CarColor;
	}
	public String getCarType() {
		return CarType;
	}
	public String getCarFrameNo() {
		return CarFrameNo;
	}
	public String getCarEngineNo() {
		return CarEngineNo;
	}
	public String getCarFixedMan() {
		return CarFixedMan;
	}
	/**
	 * Returns text. Callers that need a number must parse it themselves and handle an empty
	 * string.
	 */
	public String getCarWeight() {
		return CarWeight;
	}
	public String getCarzbWeight() {
		return CarzbWeight;
	}
	public String getCarLength() {
		return CarLength;
	}
	public String getCarWidth() {
		return CarWidth;
	}
	public String getCarHeight() {
		return CarHeight;
	}
	public String getCarMileage() {
		return CarMileage;
	}
	public String getRegisterDate() {
		return RegisterDate;
	}
	public String getCertifyDate() {
		return CertifyDate;
	}
	public String getCarPower() {
		return CarPower;
	}
	public String getCarEngineType() {
		return CarEngineType;
	}
	public String getCarGearbox() {
		return CarGearbox;
	}
	public String getCarDisplacement() {
		return CarDisplacement;
	}
	public String getCarNewEnergyFlag() {
		return CarNewEnergyFlag;
	}
	public String getEmissionRegulation() {
		return EmissionRegulation;
	}
	public String getCarPrivateFlag() {
		return CarPrivateFlag;
	}
	public String getCarAllopatryFlag() {
		return CarAllopatryFlag;
	}
	public String getDGFlag() {
		return DGFlag;
	}
	public String getDartFlag() {
		return DartFlag;
	}
	public String getfCarNoFlag() {
		return fCarNoFlag;
	}
	public String getbCarNoFlag() {
		return bCarNoFlag;
	}
	public String getfVehFlag() {
		return fVehFlag;
	}
	public String getbVehFlag() {
		return bVehFlag;
	}
	public String getRegCertFlag() {
		return RegCertFlag;
	}
	public String getIDCardFlag() {
		return IDCardFlag;
	}
	public String getzcFrameFlag() {
		return zcFrameFlag;
	}
	public String getzcEngineFlag() {
		return zcEngineFlag;
	}
	public String getzcGearboxFlag() {
		return zcGearboxFlag;
	}
	public String getzcAxle() {
		return zcAxle;
	}
	public String getzcSteering() {
		return zcSteering;
	}
	public String getCarOwner() {
		return CarOwner;
	}
	public String getOwnerCardID() {
		return OwnerCardID;
	}
	public String getCarOwnerAddress() {
		return CarOwnerAddress;
	}
	public String getCarOwner2() {
		return CarOwner2;
	}
	public String getCarOwnerAddress2() {
		return CarOwnerAddress2;
	}
	public String getOwnerTel() {
		return OwnerTel;
	}
	public String getOwnerPostcode() {
		return OwnerPostcode;
	}
	public String getcVenName() {
		return cVenName;
	}
	public String getFactoryQA() {
		return FactoryQA;
	}
	public String getiWeight() {
		return iWeight;
	}
	public String getBatteryType() {
		return BatteryType;
	}
	public String getBatteryOutTime() {
		return BatteryOutTime;
	}
	public String getBatteryCode() {
		return BatteryCode;
	}
	public String getBatteryQty() {
		return BatteryQty;
	}
	public String getBatteryWeight() {
		return BatteryWeight;
	}
	public String getAudit() {
		return Audit;
	}
	public String getAuditRemark() {
		return AuditRemark;
	}
	public String getCommSubmit() {
		return CommSubmit;
	}
	public String getCancellation() {
		return Cancellation;
	}
	public String getCancellationDate() {
		return CancellationDate;
	}
	public String getRubbingDate() {
		return RubbingDate;
	}
	public String getSubmitDocDate() {
		return SubmitDocDate;
	}
	public String getCheckDocDate() {
		return CheckDocDate;
	}
	public String getCheckCarDate() {
		return CheckCarDate;
	}
	public String getDocAllSubmitDate() {
		return DocAllSubmitDate;
	}
	public String getProveNoPrintDate() {
		return ProveNoPrintDate;
	}
	public String getInvoiceDate() {
		return InvoiceDate;
	}
	public String getRecoverProveNo() {
		return RecoverProveNo;
	}
	public String getczjsFlag() {
		return czjsFlag;
	}
	/**
	 * Returns the value read from the PayFlag2 column.
	 */
	public String getPayFlag() {
		return PayFlag;
	}
	public String getPayTime() {
		return PayTime;
	}
	public String getExPressNo() {
		return ExPressNo;
	}
	public String getExPressDate() {
		return ExPressDate;
	}
	public String getExPressCompany() {
		return ExPressCompany;
	}
	public String getReceiverName() {
		return ReceiverName;
	}
	public String getReceiverTel() {
		return ReceiverTel;
	}
	public String getReceiverAddress() {
		return ReceiverAddress;
	}
	/**
	 * Because this is the last field read in setByResultSet, it keeps its previous value whenever
	 * any earlier read in that method throws.
	 */
	public String getExPressGoods() {
		return ExPressGoods;
	}
	// The setters below are no-ops; values are only filled by setByResultSet.
	public void setID(int iD) {
		
	}
	public void setdisorder(String disorder) {
		
	}
	public void setBillNo(String billNo) {
		
	}
	public void setdDate(String dDate) {
		
	}
	public void setScrapType(String scrapType) {
		
	}
	public void setOperateType(String operateType) {
		
	}
	public void setCarNo(String carNo) {
		
	}
	public void setCarNoColor(String carNoColor) {
		
	}
	public void setCarNoType(String carNoType) {
		
	}
	public void setCarUseProperty(String carUseProperty) {
		
	}
	public void setCarOilType(String carOilType) {
		
	}
	public void setCarBrand(String carBrand) {
		
	}
	public void setCarBrandType(String carBrandType) {
		
	}
	public void setCarColor(String carColor) {
		
	}
	public void setCarType(String carType) {
		
	}
	public void setCarFrameNo(String carFrameNo) {
		
	}
	public void setCarEngineNo(String carEngineNo) {
		
	}
	public void setCarFixedMan(String carFixedMan) {
		
	}
	public void setCarWeight(String carWeight) {
		
	}
	public void setCarzbWeight(String carzbWeight) {
		
	}
	public void setCarLength(String carLength) {
		
	}
	public void setCarWidth(String carWidth) {
		
	}
	public void setCarHeight(String carHeight) {
		
	}
	public void setCarMileage(String carMileage) {
		
	}
	public void setRegisterDate(String registerDate) {
		
	}
	public void setCertifyDate(String certifyDate) {
		
	}
	public void setCarPower(String carPower) {
		
	}
	public void setCarEngineType(String carEngineType) {
		
	}
	public void setCarGearbox(String carGearbox) {
		
	}
	public void setCarDisplacement(String carDisplacement) {
		
	}
	public void setCarNewEnergyFlag(String carNewEnergyFlag) {
		
	}
	public void setEmissionRegulation(String emissionRegulation) {
		
	}
	public void setCarPrivateFlag(String carPrivateFlag) {
		
	}
	public void setCarAllopatryFlag(String carAllopatryFlag) {
		
	}
	public void setDGFlag(String dGFlag) {
		
	}
	public void setDartFlag(String dartFlag) {
		
	}
	public void setfCarNoFlag(String fCarNoFlag) {
		
	}
	public void setbCarNoFlag(String bCarNoFlag) {
		
	}
	public void setfVehFlag(String fVehFlag) {
		
	}
	public void setbVehFlag(String bVehFlag) {
		
	}
	public void setRegCertFlag(String regCertFlag) {
		
	}
	public void setIDCardFlag(String iDCardFlag) {
		
	}
	public void setzcFrameFlag(String zcFrameFlag) {
		
	}
	public void setzcEngineFlag(String zcEngineFlag) {
		
	}
	public void setzcGearboxFlag(String zcGearboxFlag) {
		
	}
	public void setzcAxle(String zcAxle) {
		
	}
	public void setzcSteering(String zcSteering) {
		
	}
	public void setCarOwner(String carOwner) {
		
	}
	public void setOwnerCardID(String ownerCardID) {
		
	}
	public void setCarOwnerAddress(String carOwnerAddress) {
		
	}
	public void setCarOwner2(String carOwner2) {
		
	}
	public void setCarOwnerAddress2(String carOwnerAddress2) {
		
	}
	public void setOwnerTel(String ownerTel) {
		
	}
	public void setOwnerPostcode(String ownerPostcode) {
		
	}
	public void setcVenName(String cVenName) {
		
	}
	public void setFactoryQA(String factoryQA) {
		
	}
	public void setiWeight(String iWeight) {
		
	}
	public void setBatteryType(String batteryType) {
		
	}
	public void setBatteryOutTime(String batteryOutTime) {
		
	}
	public void setBatteryCode(String batteryCode) {
		
	}
	public void setBatteryQty(String batteryQty) {
		
	}
	public void setBatteryWeight(String batteryWeight) {
		
	}
	public void setAudit(String audit) {
		
	}
	public void setAuditRemark(String auditRemark) {
		
	}
	public void setCommSubmit(String commSubmit) {
		
	}
	public void setCancellation(String cancellation) {
		
	}
	public void setCancellationDate(String cancellationDate) {
		
	}
	public void setRubbingDate(String rubbingDate) {
		
	}
	public void setSubmitDocDate(String submitDocDate) {
		
	}
	public void setCheckDocDate(String checkDocDate) {
		
	}
	public void setCheckCarDate(String checkCarDate) {
		
	}
	public void setDocAllSubmitDate(String docAllSubmitDate) {
		
	}
	public void setProveNoPrintDate(String proveNoPrintDate) {
		
	}
	public void setInvoiceDate(String invoiceDate) {
		
	}
	public void setRecoverProveNo(String recoverProveNo) {
		
	}
	public void setczjsFlag(String czjsFlag) {
		
	}
	public void setPayFlag(String payFlag) {
		
	}
	public void setPayTime(String payTime) {
		
	}
	public void setExPressNo(String exPressNo) {
		
	}
	public void setExPressDate(String exPressDate) {
		
	}
	public void setExPressCompany(String exPressCompany) {
		
	}
	public void setReceiverName(String receiverName) {
		
	}
	public void setReceiverTel(String receiverTel) {
		
	}
	public void setReceiverAddress(String receiverAddress) {
		
	}
	public void setExPressGoods(String exPressGoods) {
		
	}

}
