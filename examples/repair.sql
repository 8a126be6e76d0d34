-- Example data: cost account 20 (cost type 7) of org 10 in period 2026/3; material 100 holds
-- 2 + 3 at standard cost 25 while its current unit standard cost is 6.
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate) values (1, 2026, 3, '2026-03-01');
insert into t_cal_costaccount (fid, fcalorgid, fcosttypeid) values (20, 10, 7);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, fperiod, fendperiod, fperiodendqty) values (40, 10, 20, 100, 1, 202602, 999999, 2), (41, 10, 20, 100, 2, 202603, 999999, 3);
insert into t_cal_balance_detail (fentryid, fid, fcostelement, fcostsubelement, fsub_periodendstandardcost) values (50, 40, 1, 2, 10), (51, 41, 1, 2, 15);
insert into t_cad_matcostinfo (fid, fcosttypeid, fmaterial, fcostelement, fcostsubelement, funitcost) values (1, 7, 100, 1, 2, 6);
