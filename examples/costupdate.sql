-- Example data for the host runner: costing org 10 with storage orgs 11 and 12, cost account 20
-- under cost type 7, and two current balance rows of material 100.
insert into t_org_org (fid, fname, ffunctions, faccountingorgid) values (10, 'org10', '01', 0), (11, 'wh11', '05', 10), (12, 'wh12', '05', 10);
insert into t_bd_invtype (fid, fisforwardamount) values (1, true);
insert into t_cal_costaccount (fid, fcalorgid, fcosttypeid, fenablestandardcost) values (20, 10, 7, true);
insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fcosttypeid, feffectdate, finvaliddate) values (30, 20, 10, 7, '2000-01-01 00:00:00', '2999-12-31 23:59:59');
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, finvtypeid, fperiodendqty) values (40, 10, 20, 100, 1, 1, 5), (41, 10, 20, 100, 2, 1, 3);
insert into t_cal_dbparam values ('caldimension', 'material,lot,project');
insert into t_bd_currency (fid, famtprecision) values (1, 2);
insert into t_cal_calpolicy (fid, fcurrencyid) values (1, 1);
update t_cal_balance set fcalpolicyid = 1;
insert into t_cal_balance_detail (fentryid, fid, fcostelement, fcostsubelement) values (50, 40, 1, 1), (52, 41, 1, 1);
insert into t_bas_coderule (fentity, fprefix, fnextno) values ('cal_costupdateapplybill', 'CB', 1);
