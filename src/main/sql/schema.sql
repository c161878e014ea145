-- Schema of the app's SQL Server databases, as H2 2.3.232 (MODE=MSSQLServer) runs it: each database is a schema.
-- Time columns the app writes as '' are varchar; the other times are datetime.
CREATE SCHEMA HBSCDSystem;
CREATE SCHEMA HBSCDData_001_2016;
CREATE SCHEMA HBSCDFile;
CREATE SCHEMA HBSCDOutSidePhoto;

CREATE TABLE HBSCDSystem.sys_User (UserID VARCHAR(50) PRIMARY KEY, PDAUserID VARCHAR(50), PDAPWD VARCHAR(50),
  PDAPermission VARCHAR(1000));

CREATE TABLE HBSCDFile.UploadPicture (ID INT IDENTITY PRIMARY KEY, pType INT, bID INT, BillNo VARCHAR(30),
  Picture VARBINARY, FileName VARCHAR(100), FileSize INT, Maker VARCHAR(50), MakeTime DATETIME, picRemark VARCHAR(100));

CREATE TABLE HBSCDOutSidePhoto.UploadPicture (ID INT IDENTITY PRIMARY KEY, CarPosition VARCHAR(50), CarNo VARCHAR(20),
  PicCategory VARCHAR(50), PicContent VARCHAR(200), Picture VARBINARY, FileName VARCHAR(100), FileSize INT,
  Maker VARCHAR(50), MakeTime DATETIME);

SET SCHEMA HBSCDData_001_2016;

CREATE TABLE c_RdRecord (ID INT IDENTITY PRIMARY KEY, BillNo VARCHAR(30), dDate DATETIME, OperateType VARCHAR(20),
  ScrapType VARCHAR(50), CarNo VARCHAR(20), CarNoColor VARCHAR(20), CarNoType VARCHAR(50), CarUseProperty VARCHAR(50),
  CarOilType VARCHAR(50), CarBrand VARCHAR(50), CarBrandType VARCHAR(50), CarColor VARCHAR(20), CarType VARCHAR(50),
  CarFrameNo VARCHAR(50), CarEngineNo VARCHAR(50), CarFixedMan INT, CarWeight DECIMAL(18,2), CarzbWeight DECIMAL(18,2),
  CarLength DECIMAL(18,2), CarWidth DECIMAL(18,2), CarHeight DECIMAL(18,2), CarMileage DECIMAL(18,2),
  RegisterDate DATETIME, CertifyDate DATETIME, CarPower DECIMAL(18,2), CarEngineType VARCHAR(50), CarGearbox VARCHAR(50),
  CarDisplacement DECIMAL(18,2), CarNewEnergyFlag VARCHAR(10), EmissionRegulation VARCHAR(50),
  CarPrivateFlag VARCHAR(10), CarAllopatryFlag VARCHAR(10), DGFlag VARCHAR(10), DartFlag VARCHAR(10),
  fCarNoFlag VARCHAR(10), bCarNoFlag VARCHAR(10), fVehFlag VARCHAR(10), bVehFlag VARCHAR(10), RegCertFlag VARCHAR(10),
  IDCardFlag VARCHAR(10), zcFrameFlag VARCHAR(10), zcEngineFlag VARCHAR(10), zcGearboxFlag VARCHAR(10),
  zcAxle VARCHAR(10), zcSteering VARCHAR(10), CarOwner VARCHAR(50), OwnerCardID VARCHAR(30),
  CarOwnerAddress VARCHAR(200), CarOwner2 VARCHAR(50), CarOwnerAddress2 VARCHAR(200), OwnerTel VARCHAR(30),
  OwnerPostcode VARCHAR(10), cVenCode VARCHAR(30), cVenName VARCHAR(100), RecyclingMaker VARCHAR(50),
  RecyclingMakeTime VARCHAR(20), FastInputFlag INT, Quantity INT, Remark VARCHAR(200), thFlag INT DEFAULT 0,
  CarinfoCollector VARCHAR(50), Audit VARCHAR(20), AuditRemark VARCHAR(200), ChkDoc VARCHAR(20),
  CommSubmit VARCHAR(10), Cancellation VARCHAR(10), RecycleFlag INT, FactoryQA VARCHAR(500), qakkMoney DECIMAL(18,2),
  kkMoney DECIMAL(18,2), FactoryQADate VARCHAR(30), FactoryQAAgent VARCHAR(50), FactoryQAMaker VARCHAR(50),
  FactoryQAMakeTime VARCHAR(30), FactoryQARemark VARCHAR(200), BatteryType VARCHAR(50), BatteryOutTime DATETIME,
  BatteryCode VARCHAR(50), BatteryQty INT, BatteryWeight DECIMAL(18,2), CancellationDate DATETIME,
  RubbingDate DATETIME, SubmitDocDate DATETIME, CheckDocDate DATETIME, CheckCarDate DATETIME,
  DocAllSubmitDate DATETIME, ProveNoPrintDate DATETIME, InvoiceDate DATETIME, RecoverProveNo VARCHAR(50),
  czjsFlag VARCHAR(10), PayFlag INT DEFAULT 0, PayTime DATETIME, ExPressNo VARCHAR(50), ExPressDate DATETIME,
  ExPressCompany VARCHAR(50), ReceiverName VARCHAR(50), ReceiverTel VARCHAR(30), ReceiverAddress VARCHAR(200),
  ExPressGoods VARCHAR(200));

-- the car on the weighbridge: its stock row (in, pre-handled, dismantled, destroyed, out to a requisition, returned)
CREATE TABLE c_RdRecordWeight (ID INT IDENTITY PRIMARY KEY, cID INT, Barcode VARCHAR(30), cInvCode VARCHAR(30),
  cWhCode VARCHAR(30), CarType VARCHAR(50), CarFrameNo VARCHAR(50), cVenName VARCHAR(100), iWeight DECIMAL(18,2),
  yWeight DECIMAL(18,2), ckWeight DECIMAL(18,2), InTime DATETIME, InMaker VARCHAR(50), PreHandleTime DATETIME,
  PreHandler VARCHAR(50), DisTime DATETIME, DisMaker VARCHAR(50), DesTime DATETIME, DesMaker VARCHAR(50),
  OutTime DATETIME, OutMaker VARCHAR(50), TkTime DATETIME, tkMaker VARCHAR(50), srqID INT, sdID INT,
  thFlag INT DEFAULT 0);

CREATE TABLE c_RdRecordWeightIO (ID INT IDENTITY PRIMARY KEY, cwID INT, opType INT, opTime DATETIME,
  opMaker VARCHAR(50));

CREATE TABLE c_RdRecordPartBarcode (ID INT IDENTITY PRIMARY KEY, cID INT, PartBarcode VARCHAR(30), Barcode VARCHAR(30),
  cInvCode VARCHAR(30), CarNo VARCHAR(20), iPrice DECIMAL(18,2), iWeight DECIMAL(18,2), iQuantity INT DEFAULT 1,
  tWeight DECIMAL(18,2), WorkStation VARCHAR(50), AddTime DATETIME, AddMaker VARCHAR(50), ArrTime DATETIME,
  TransMaker VARCHAR(50), DisTime DATETIME, InTime DATETIME, InMaker VARCHAR(50), cWhCode VARCHAR(30),
  StoCode VARCHAR(30), OutTime DATETIME, OutMaker VARCHAR(50), dpID INT, cCusCode VARCHAR(30), Remark VARCHAR(200));

CREATE TABLE c_RdRecordQA (ID INT IDENTITY PRIMARY KEY, cID INT, QAType VARCHAR(20), QA VARCHAR(50),
  bhgQuantity INT, kkPrice DECIMAL(18,2), kkMoney DECIMAL(18,2));

CREATE TABLE c_CarSRQ (ID INT IDENTITY PRIMARY KEY, BillNo VARCHAR(30), WorkShop VARCHAR(50), Auditor VARCHAR(50) DEFAULT '',
  finishman VARCHAR(50));
CREATE TABLE c_CarSRQs (iID INT IDENTITY PRIMARY KEY, ID INT, cInvName VARCHAR(50), OperateType VARCHAR(20),
  Quantity INT, ckQuantity INT DEFAULT 0);

CREATE TABLE c_ShipDispatch (ID INT IDENTITY PRIMARY KEY, BillNo VARCHAR(30), CarNo VARCHAR(20), CarType VARCHAR(50),
  CarOwner VARCHAR(50), OwnerTel VARCHAR(30), CarOwnerAddress VARCHAR(200), PlanShipDate VARCHAR(20),
  Remark VARCHAR(200), Maker VARCHAR(50), MakeTime VARCHAR(20), ShipCarNo VARCHAR(20), ShipDriver VARCHAR(50),
  DispatchPerson VARCHAR(50), DispatchTime VARCHAR(20), CarRelOwnerAddress VARCHAR(200), ShipTime VARCHAR(20));

CREATE TABLE c_OPAccount (ID INT IDENTITY PRIMARY KEY, BillNo VARCHAR(30), dDate DATETIME, cVenCode VARCHAR(30),
  cVenName VARCHAR(100), tQuantity INT, tMoney DECIMAL(18,2), ReduceMoney DECIMAL(18,2), pMoney DECIMAL(18,2),
  Maker VARCHAR(50), Auditor1 VARCHAR(50) DEFAULT '', AuditTime1 VARCHAR(20), Auditor2 VARCHAR(50) DEFAULT '',
  AuditTime2 VARCHAR(20), PayFlag BIT);
CREATE TABLE c_OPAccounts (iID INT IDENTITY PRIMARY KEY, ID INT, cID INT, iWeight DECIMAL(18,2),
  iTaxPrice DECIMAL(18,2), iTaxMoney DECIMAL(18,2), qakkMoney DECIMAL(18,2), qtkkMoney DECIMAL(18,2),
  kkhiTaxMoney DECIMAL(18,2));

CREATE TABLE zy_SOAccount (ID INT IDENTITY PRIMARY KEY, BillNo VARCHAR(30), AccType VARCHAR(20), dDate DATETIME,
  cCusCode VARCHAR(30), cCusName VARCHAR(100), tQuantity INT, tWeight DECIMAL(18,2), tMoney DECIMAL(18,2),
  ReduceMoney DECIMAL(18,2), pMoney DECIMAL(18,2), Maker VARCHAR(50), Auditor1 VARCHAR(50) DEFAULT '',
  AuditTime1 VARCHAR(20), Auditor2 VARCHAR(50) DEFAULT '', AuditTime2 VARCHAR(20), PayFlag BIT, PartSaleFlag INT);
CREATE TABLE zy_SOAccounts (iID INT IDENTITY PRIMARY KEY, ID INT, cInvCode VARCHAR(30), iQuantity INT,
  iWeight DECIMAL(18,2), iTaxPrice DECIMAL(18,2), iTaxMoney DECIMAL(18,2));

CREATE TABLE zy_Inventory (ID INT IDENTITY PRIMARY KEY, InvCode VARCHAR(30), InvName VARCHAR(50), InvStd VARCHAR(50),
  isReuseFlag INT DEFAULT 0);
CREATE TABLE zy_Warehouse (cWhCode VARCHAR(30) PRIMARY KEY, cWhName VARCHAR(50), cWhTypeName VARCHAR(50));
CREATE TABLE zy_Storage (StoCode VARCHAR(30), cWhCode VARCHAR(30), StoName VARCHAR(50));
CREATE TABLE zy_WorkStation (WorkStation VARCHAR(50));
CREATE TABLE zy_WorkShop (WorkShop VARCHAR(50));
CREATE TABLE zy_Employee (Emp_Id VARCHAR(20), Emp_Name VARCHAR(50), Position VARCHAR(50));
CREATE TABLE zy_Vendor (vCode VARCHAR(30), vName VARCHAR(100));
CREATE TABLE zy_Car (CarID VARCHAR(20), SelfFlag INT);
CREATE TABLE zy_Customer (cCusCode VARCHAR(30), cCusName VARCHAR(100));
CREATE TABLE zy_Dispatchlist (ID INT IDENTITY PRIMARY KEY, DispatchNO VARCHAR(30), cCusCode VARCHAR(30));
CREATE TABLE zy_Dispatchlists (iID INT IDENTITY PRIMARY KEY, MainID INT, cInvCode VARCHAR(30), dpQuantity INT);
CREATE TABLE zy_QA (QA VARCHAR(50), kkPrice DECIMAL(18,2));
CREATE TABLE zy_MFG_Process (ID INT IDENTITY PRIMARY KEY, mType INT, Barcode VARCHAR(30), Emp_ID VARCHAR(20),
  Emp_Name VARCHAR(50), cInvCode VARCHAR(30), Quantity INT, MakeTime DATETIME, WorkShop VARCHAR(50),
  Position VARCHAR(50), CarNo VARCHAR(20));

CREATE TABLE BaseData (ID INT IDENTITY PRIMARY KEY, bdClass VARCHAR(50));
CREATE TABLE BaseDatas (ID INT, bdName VARCHAR(50), DisplayOrder INT);
CREATE TABLE sys_Refer (ReferName VARCHAR(100), ReferValue VARCHAR(100));
CREATE TABLE sys_Log (ID INT IDENTITY PRIMARY KEY, UserID VARCHAR(50), UserName VARCHAR(50), OPFormTitle VARCHAR(50),
  OPName VARCHAR(50), OPContent VARCHAR(200), OPTime DATETIME, ComputerName VARCHAR(50));

CREATE VIEW V_UploadPicture AS SELECT ID, pType, bID, Picture FROM HBSCDFile.UploadPicture;

-- yyyyMMdd of the date + a 4-digit running number of that day
CREATE ALIAS GetCarBillNo AS $$
String f(java.sql.Connection c, String operateType, String x, String vendorCode, java.sql.Timestamp d) throws Exception {
  String p = new java.text.SimpleDateFormat("yyyyMMdd").format(d == null ? new java.util.Date() : d);
  java.sql.PreparedStatement s = c.prepareStatement("select max(BillNo) from HBSCDData_001_2016.c_RdRecord where BillNo like ?");
  s.setString(1, p + "____");
  java.sql.ResultSet r = s.executeQuery();
  String m = r.next() ? r.getString(1) : null;
  return p + String.format("%04d", m == null ? 1 : Integer.parseInt(m.substring(8)) + 1);
} $$;

CREATE ALIAS GetCarShipBillNo AS $$
String f(java.sql.Connection c) throws Exception {
  String p = "PC" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
  java.sql.PreparedStatement s = c.prepareStatement("select max(BillNo) from HBSCDData_001_2016.c_ShipDispatch where BillNo like ?");
  s.setString(1, p + "____");
  java.sql.ResultSet r = s.executeQuery();
  String m = r.next() ? r.getString(1) : null;
  return p + String.format("%04d", m == null ? 1 : Integer.parseInt(m.substring(10)) + 1);
} $$;

-- '' = the car may go out on requisition srqID (its line: the car's inventory name and operate type), else why not
CREATE ALIAS JudgeCarCanOut AS $$
String f(java.sql.Connection c, int type, String srqID, int cID) throws Exception {
  java.sql.PreparedStatement p = c.prepareStatement("select case"
    + " when not exists(select 1 from HBSCDData_001_2016.c_CarSRQ where ID=?1) then '领料单不存在'"
    + " when exists(select 1 from HBSCDData_001_2016.c_CarSRQ where ID=?1 and isnull(Auditor,'')='') then '领料单未审核'"
    + " when exists(select 1 from HBSCDData_001_2016.c_CarSRQ where ID=?1 and isnull(finishman,'')<>'') then '领料单已完成'"
    + " when exists(select 1 from HBSCDData_001_2016.c_RdRecordWeight where cID=?2 and (isnull(OutMaker,'')<>'' or OutTime is not null)) then '车辆已出库'"
    + " when not exists(" + line(false) + ") then '领料单没有该车型'"
    + " when not exists(" + line(true) + ") then '领料单该车型已领满'"
    + " else '' end");
  p.setString(1, srqID);
  p.setInt(2, cID);
  java.sql.ResultSet r = p.executeQuery();
  return r.next() && r.getString(1) != null ? r.getString(1) : "";
}
static String line(boolean open) {
  return "select 1 from HBSCDData_001_2016.c_CarSRQs s join HBSCDData_001_2016.c_RdRecord cr on cr.ID=?2 and s.OperateType=cr.OperateType"
    + " join HBSCDData_001_2016.c_RdRecordWeight w on w.cID=cr.ID join HBSCDData_001_2016.zy_Inventory i on i.InvCode=w.cInvCode and i.InvName=s.cInvName"
    + " where s.ID=?1" + (open ? " and isnull(s.ckQuantity,0)<s.Quantity" : "");
} $$;

-- the eight CarStatusmap tiles, each counted with its CarRdlistActivity condition
CREATE ALIAS Get_CarMapData AS $$
java.sql.ResultSet f(java.sql.Connection c, String type) throws Exception {
  String[] t = {"回收总数量", "", "车辆总库", " and Audit='待审核'", "合格车辆库", " and Audit='合格' and CommSubmit='否'",
    "不合格车辆库", " and Audit='不合格'", "商务网站登记库", " and Cancellation='未注销' and CommSubmit='是'",
    "监销车辆库", " and CommSubmit='是' and OperateType='监销' and Cancellation='未注销'",
    "非监销车辆库", " and CommSubmit='是' and OperateType='非监销' and Cancellation='未注销'", "已注销库", " and Cancellation='已注销'"};
  StringBuilder q = new StringBuilder();
  for (int i = 0; i < t.length; i += 2)
    q.append(i == 0 ? "" : " union all ").append("select '").append(t[i]).append("' as ItemName, count(*) as Quantity")
     .append(" from HBSCDData_001_2016.c_RdRecord where isnull(thFlag,0)=0").append(t[i + 1]);
  return c.createStatement().executeQuery(q.toString());
} $$;

-- day/month/year-to-date intake (InTime) and dismantling (DisTime) of the car weight records, and the stock at the day's end
CREATE ALIAS Get_CarDayReport AS $$
java.sql.ResultSet f(java.sql.Connection c, String date) throws Exception {
  java.time.LocalDate d = java.time.LocalDate.now();
  if (date != null) {
    String[] s = date.trim().split("[-/ ]");
    d = java.time.LocalDate.of(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
  }
  String[] n = {"日入库量", "月入库量", "年入库量", "日拆解量", "月拆解量", "年拆解量"};
  String sel = "select '%s' as InvName, '' as InvStd, count(*) as Quantity, cast(isnull(sum(iWeight),0) as decimal(18,2)) as iWeight"
    + " from HBSCDData_001_2016.c_RdRecordWeight where isnull(thFlag,0)=0 and ";
  StringBuilder q = new StringBuilder();
  for (int i = 0; i < 6; i++) {
    String col = i < 3 ? "InTime" : "DisTime";
    q.append(String.format(sel, n[i])).append(col).append(">=?").append(i % 3 + 1).append(" and ").append(col).append("<?4 union all ");
  }
  q.append(String.format(sel, "车辆库存")).append("InTime<?4 and (OutTime is null or OutTime>=?4) and (DisTime is null or DisTime>=?4)");
  java.sql.PreparedStatement p = c.prepareStatement(q.toString());
  p.setObject(1, d);
  p.setObject(2, d.withDayOfMonth(1));
  p.setObject(3, d.withDayOfYear(1));
  p.setObject(4, d.plusDays(1));
  return p.executeQuery();
} $$;

-- stock of reuse parts over [begin, end]: b = part barcode + inventory + warehouse; the fragments come from the caller
CREATE ALIAS sp_Rep_SFC AS $$
java.sql.ResultSet f(java.sql.Connection c, String type, String begin, String end, String sel, String where, String group, String category) throws Exception {
  String open = "InTime<?1 and (OutTime is null or OutTime>=?1)", in = "InTime>=?1", out = "OutTime>=?1 and OutTime<=?2",
    close = "OutTime is null or OutTime>?2";
  String[][] cols = {{"期初结存", open}, {"本期入库", in}, {"本期出库", out}, {"期末结存", close}};
  StringBuilder q = new StringBuilder("select b.InvName as 存货名称").append(sel == null ? "" : sel);
  for (String[] col : cols)
    q.append(",sum(case when ").append(col[1]).append(" then iQuantity else 0 end) as ").append(col[0]).append("_数量")
     .append(",cast(sum(case when ").append(col[1]).append(" then isnull(iWeight,0) else 0 end) as decimal(18,2)) as ").append(col[0]).append("_重量");
  q.append(" from (select p.*, i.InvCode, i.InvName, i.InvStd, w.cWhName from HBSCDData_001_2016.c_RdRecordPartBarcode p")
   .append(" join HBSCDData_001_2016.zy_Inventory i on p.cInvCode=i.InvCode left join HBSCDData_001_2016.zy_Warehouse w on p.cWhCode=w.cWhCode) b")
   .append(" where InTime<=?2 and (OutTime is null or OutTime>=?1)").append(where == null ? "" : where)
   .append(" group by b.InvName").append(group == null ? "" : group).append(" order by b.InvName").append(group == null ? "" : group);
  java.sql.PreparedStatement p = c.prepareStatement(q.toString());
  p.setString(1, begin);
  p.setString(2, end);
  return p.executeQuery();
} $$;

SET SCHEMA PUBLIC;
