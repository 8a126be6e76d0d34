-- Example data: cost domains 1..6; transfers 2 -> 1 -> 3 (a chain), 4 <-> 5 (a cycle); 6 alone.
insert into t_cal_costdomain (fid) values (1), (2), (3), (4), (5), (6);
insert into t_cal_bizgrouprecord (fid, foutcostdomain, fincostdomain) values (1, 2, 1), (2, 1, 3), (3, 5, 4), (4, 4, 5);
insert into t_cal_dbparam values ('daily_sort', 'true');
