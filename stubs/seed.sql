-- Seed for trying the app on the stand-in: login admin / 123456 with every permission, lookup lists, a little master data
-- and one car, one requisition, one purchase and one sale settlement.
INSERT INTO HBSCDSystem.sys_User VALUES ('admin', 'admin', '123456', '车辆建档,车辆厂内转运,回用件取消入库,预处理,车辆毁形,车辆拆解,'
  || '回用件入库,回用件出库,回用件退库,回用件查询,厂外车拍照,厂内车拍照,车辆出库,车辆退库,车辆质检,生产拆解,拆解指导,回用件添加,'
  || '车辆日报,车辆回收记录,产物报表,采购结算单查询,销售结算单查询,派车单查询,派车单查询全部,派车单派车,派车单拖车确认,'
  || '采购结算单一审,采购结算单二审,销售结算单一审,销售结算单二审,回用件删除');

SET SCHEMA HBSCDData_001_2016;

INSERT INTO BaseData (bdClass) VALUES ('报废类型'), ('车辆颜色'), ('车辆类型'), ('号牌颜色'), ('车辆品牌'), ('车辆拍照说明'),
  ('厂外车拍照类别');
INSERT INTO BaseDatas SELECT b.ID, v.n, v.o FROM BaseData b JOIN (VALUES ('报废类型', '正常报废', 1), ('报废类型', '事故报废', 2),
  ('车辆颜色', '白色', 1), ('车辆颜色', '黑色', 2), ('车辆颜色', '红色', 3), ('车辆类型', '小型轿车', 1), ('车辆类型', '轻型货车', 2),
  ('号牌颜色', '蓝色', 1), ('号牌颜色', '黄色', 2), ('号牌颜色', '绿色', 3), ('车辆品牌', '大众', 1), ('车辆品牌', '丰田', 2),
  ('车辆拍照说明', '车头', 1), ('车辆拍照说明', '车尾', 2), ('厂外车拍照类别', '整车', 1), ('厂外车拍照类别', '车架号', 2)) v(c, n, o)
  ON b.bdClass = v.c;
INSERT INTO sys_Refer VALUES ('车辆扫描退库是否生成退库记录', '1');

INSERT INTO zy_Inventory (InvCode, InvName, InvStd, isReuseFlag) VALUES ('C001', '小型轿车', '', 0),
  ('P001', '发动机', '1.6L', 1), ('P002', '变速箱', '手动', 1), ('P003', '车门', '前左', 1);
INSERT INTO zy_Warehouse VALUES ('01', '回用件仓库', '回用件'), ('02', '车辆仓库', '车辆');
INSERT INTO zy_Storage VALUES ('A01', '01', 'A区1号'), ('A02', '01', 'A区2号');
INSERT INTO zy_WorkStation VALUES ('拆解1号工位'), ('拆解2号工位');
INSERT INTO zy_WorkShop VALUES ('拆解车间');
INSERT INTO zy_Employee VALUES ('E01', '张三', '拆解工'), ('E02', '李四', '司机');
INSERT INTO zy_Car VALUES ('鄂A90001', 1);
INSERT INTO zy_Customer VALUES ('K01', '回用件客户');
INSERT INTO zy_Dispatchlist (DispatchNO, cCusCode) VALUES ('FH0001', 'K01');
INSERT INTO zy_Dispatchlists (MainID, cInvCode, dpQuantity) VALUES (1, 'P001', 5);
INSERT INTO zy_QA VALUES ('缺电瓶', 100), ('缺轮胎', 50);
INSERT INTO c_CarSRQ (BillNo, WorkShop, Auditor) VALUES ('LL0001', '拆解车间', 'admin');
INSERT INTO c_CarSRQs (ID, cInvName, OperateType, Quantity) VALUES (1, '小型轿车', '监销', 10);

INSERT INTO c_RdRecord (BillNo, dDate, OperateType, ScrapType, CarNo, CarNoColor, CarColor, CarBrand, CarType, CarFrameNo,
  CarEngineNo, CarOwner, OwnerTel, RecyclingMaker, RecyclingMakeTime, Quantity, Audit, ChkDoc, CommSubmit, Cancellation)
  VALUES ('202401020001', '2024-01-02', '监销', '正常报废', '鄂A12345', '蓝色', '白色', '大众', '小型轿车', 'LSVAA0001', 'E0001',
  '王五', '13800000000', 'admin', '2024-01-02 09:00:00', 1, '合格', '通过', '是', '未注销');
INSERT INTO c_RdRecordWeight (cID, Barcode, cInvCode, cWhCode, CarType, CarFrameNo, iWeight, yWeight, InTime, InMaker)
  VALUES (1, 'W0001', 'C001', '02', '小型轿车', 'LSVAA0001', 1200, 1200, '2024-01-02 10:00:00', 'admin');

INSERT INTO c_OPAccount (BillNo, dDate, cVenCode, cVenName, tQuantity, tMoney, ReduceMoney, pMoney, Maker, PayFlag)
  VALUES ('CG0001', '2024-01-03', 'V01', '回收供应商', 1, 1800, 0, 1800, 'admin', 0);
INSERT INTO c_OPAccounts (ID, cID, iWeight, iTaxPrice, iTaxMoney, qakkMoney, qtkkMoney, kkhiTaxMoney)
  VALUES (1, 1, 1200, 1.5, 1800, 0, 0, 1800);
INSERT INTO zy_SOAccount (BillNo, AccType, dDate, cCusCode, cCusName, tQuantity, tWeight, tMoney, ReduceMoney, pMoney, Maker, PayFlag)
  VALUES ('XS0001', '回用件', '2024-01-04', 'K01', '回用件客户', 1, 120, 2000, 0, 2000, 'admin', 0);
INSERT INTO zy_SOAccounts (ID, cInvCode, iQuantity, iWeight, iTaxPrice, iTaxMoney) VALUES (1, 'P001', 1, 120, 2000, 2000);

SET SCHEMA PUBLIC;
