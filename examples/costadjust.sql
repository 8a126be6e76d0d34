-- Example data: cost records of business entries 71 (cost account 20) and 72 (cost account 21);
-- payable bill 300 with a purchase-estimate adjustment bill 600, a fee-share bill 601 and a
-- purchase-estimate difference bill 610, the first and last waiting in the in-time buffer pool.
insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid) values (500, 10, 20), (501, 10, 21);
insert into t_cal_calcostrecord_entry (fentryid, fid, fbizbillentryid, fmaterial, fwarehouse, fcostelement) values (510, 500, 71, 100, 1, 3), (511, 501, 72, 101, 2, 3);
insert into t_ap_busbill (fid, fbillno) values (300, 'AP300');
insert into t_cal_costadjustbill (fid, fbillstatus, fcreatetype) values (600, 'C', 'H'), (601, 'C', 'F');
insert into t_cal_costadjustbill_entry (fentryid, fid, fsrcbillid) values (1, 600, 300), (2, 601, 300);
insert into t_cal_stdcostdiffbill (fid, fbillstatus, fcreatetype) values (610, 'C', 'H');
insert into t_cal_stdcostdiffbill_entry (fentryid, fid, fsrcbillid) values (3, 610, 300);
insert into t_cal_intimebufferpool (fid, fbillentity, fbillid) values (1, 'cal_costadjust_subentity', 600), (2, 'cal_stdcostdiffbill', 610);
