-- Example data: current balances of material 100 (average 4), cost records of materials 100 and
-- 101, a price scheme "G" (latest inbound first), a field mapping and period 2026/3.
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, fperiod, fperiodendqty) values (40, 10, 20, 100, 1, 202601, 5), (41, 10, 20, 100, 2, 202601, 5);
insert into t_cal_balance_detail (fentryid, fid, fcostelement, fsub_periodendactualcost) values (50, 40, 1, 10), (51, 40, 2, 10), (52, 41, 1, 20);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcalbilltype, fbookdate, fisvoucher) values (500, 'R1', 10, 'IN', '2026-03-01', false), (501, 'R2', 10, 'IN', '2026-03-05', true);
insert into t_cal_calcostrecord_entry (fentryid, fid, fbizbillentryid, fmaterial, fbaseqty, funitactualcost, factualcost) values (510, 500, 71, 101, 1, 9, 9), (511, 501, 72, 100, 2, 7, 14), (514, 500, 75, 100, 2, 2, 4);
insert into t_cal_pricescheme (fid, fpriceobject, fenable) values (1, 'G', '1');
insert into t_cal_pricescheme_entry (fentryid, fid, fseq, fpricesource) values (1, 1, 1, 'B'), (2, 1, 2, 'A');
insert into t_cal_fieldmapsetting (fid, fbilltype) values (1, 'im_purinbill');
insert into t_cal_fieldmapsetting_entry (fentryid, fid, fcalfield, fbizfield) values (1, 1, 'baseqty', 'qty');
insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (1, 2026, 3);
