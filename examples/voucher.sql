-- Example data: a ledger voucher of period 2026/3 and three cost records of cost account 20;
-- record 501 already has a voucher of source E.
insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (800, 2026, 3);
insert into t_gl_voucher (fid, fperiodid, fcreatetime) values (700, 800, '2026-03-05 10:00:00');
insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fbizbillid, fisfivoucher, ffivoucherid, fbookdate) values (500, 10, 20, 900, false, 0, '2026-03-01'), (501, 10, 20, 901, true, 701, '2026-03-01');
insert into t_cal_calcostrecord_entry (fentryid, fid, fmaterial, fcostelement, fcostsubelement, fbaseqty, factualcost) values (520, 500, 100, 1, 2, 5, 50);
insert into t_cal_voucher (fid, fcostrecordid, fvouchersource) values (600, 501, 'E');
insert into t_cal_dbparam values ('calculateout_model', 'B');
