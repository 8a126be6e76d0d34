-- Example data: cost records and std-difference bills of costing org 10; payable bills 300
-- (org 10) and 301 (org 11), whose difference bills carry vouchers 900 and, through group bill
-- 450, 950.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fbookdate) values (1, 'C1', 'C', 10, '2026-03-05'), (2, 'A1', 'A', 10, '2026-03-05'), (3, 'C2', 'C', 10, '2026-04-05');
insert into t_ap_busbill (fid, forgid, fbookdate) values (300, 10, '2026-03-10'), (301, 11, '2026-03-02');
insert into t_cal_accountingsys (fid) values (1), (2);
insert into t_cal_accountingsys_entry (fentryid, fid, fownerid, fcostaccountid) values (1, 1, 10, 20), (2, 2, 11, 21);
insert into t_cal_stdcostdiffbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fbookdate, fisvoucher, fvoucherid, fischargeoff) values (400, 'S1', 'C', 10, 20, '2026-03-15', true, 900, false), (402, 'S2', 'C', 10, 20, '2026-03-15', true, 902, true), (403, 'S3', 'A', 11, 21, '2026-03-15', false, 0, false);
insert into t_cal_stdcostdiffbill_entry (fentryid, fid, fsrcbillid, fowner, fgroupdiffbillid) values (1, 400, 300, 10, 0), (2, 400, 300, 10, 0), (4, 402, 300, 10, 0), (5, 403, 301, 11, 450);
insert into t_cal_costdiffgroupbill (fid, fisvoucher, fvoucherid) values (450, true, 950);
