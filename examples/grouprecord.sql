-- Example data: group records of cost accounts 20 and 21; transfer bill 70 whose entry 71 has an
-- in and an out cal entry (81, 91) and entry 72 an in cal entry (82) already marked last.
insert into t_cal_bizgrouprecord (fid, fcostaccountid, fmaterial, fincalentryid, foutcalentryid, fiscompleted) values (1, 20, 100, 81, 0, false), (2, 20, 101, 0, 91, false), (3, 21, 100, 82, 0, true);
insert into t_cal_incalbill (fid, fbizbillid) values (80, 70);
insert into t_cal_incalbill_entry (fentryid, fid, fbizbillentryid, fislastentry) values (81, 80, 71, false), (82, 80, 72, true);
insert into t_cal_outcalbill (fid, fbizbillid) values (90, 70);
insert into t_cal_outcalbill_entry (fentryid, fid, fbizbillentryid, fislastentry) values (91, 90, 71, false);
