-- Example data: period 2026/3 and balance rows of costing org 10, cost account 20.
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (1, 2026, 3, '2026-03-01', '2026-03-31 23:59:59');
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fperiod, fendperiod, fperiodendqty) values (40, 10, 20, 100, 202602, 202604, 5), (41, 10, 20, 101, 202603, 999999, 3), (42, 10, 20, 100, 202601, 202603, 7);
insert into t_cal_balance_detail (fentryid, fid, fsub_periodendactualcost) values (50, 40, 10), (51, 40, 2), (52, 41, 30), (53, 42, 70);
