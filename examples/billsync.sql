-- Example data: purchase-in bill 70 of org 10 (entry 71: material 100, qty 5, amount 50) mapped
-- to cost records of cost account 20; payable bill 300 re-estimating entry 71 at 60; write-off
-- record 80 verifying 2 of entry 71.
insert into t_cal_costaccount (fid, fcalorgid) values (20, 10);
insert into t_im_bill (fid, fbillno, forgid, fbizdate) values (70, 'IN70', 10, '2026-03-05');
insert into t_im_bill_entry (fentryid, fid, fmaterial, fqty, famount) values (71, 70, 100, 5, 50);
insert into t_cal_fieldmapsetting (fid, fbilltype) values (1, 'im_purinbill');
insert into t_cal_fieldmapsetting_entry (fentryid, fid, fcalfield, fbizfield) values (1, 1, 'calorg', 'org'), (2, 1, 'bookdate', 'bizdate'), (3, 1, 'entry.material', 'billentry.material'), (4, 1, 'entry.baseqty', 'billentry.qty'), (5, 1, 'entry.actualcost', 'billentry.amount');
insert into t_ap_busbill (fid, fbillno, forgid) values (300, 'AP300', 10);
insert into t_ap_busbill_entry (fentryid, fid, fe_srcbillentryid, fe_amount) values (301, 300, 71, 60);
insert into t_wf_record (fid, fbillno, fbillentryid, fverifyqty) values (80, 'WF80', 71, 2);
insert into t_wf_record_entry (fentryid, fid) values (82, 80);
