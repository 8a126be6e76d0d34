-- Schema of the cost-accounting (cal) entities that the services read and write, with the
-- default parameter rows the jobs need. Field x is column fx; a reference x is column fxid,
-- commented with the entity it refers to; an entry table is commented "entity.entrykey".
create table t_cal_dbparam (fkey varchar(100) primary key, fvalue varchar(500));
comment on table t_cal_dbparam is 'cal_dbparam';
insert into t_cal_dbparam values ('material_batch_size', '1000'), ('costprice_cache_timeout', '3600');
insert into t_bas_appparam (fappid, forgid, fkey, fvalue, ftype) values ('/KIUHEXROK3D', 0, 'maxnumberentries', '1000', 'Integer');

create table t_cal_calpolicy (fid bigint primary key, fnumber varchar(50) default '', fcurrencyid bigint default 0);
comment on table t_cal_calpolicy is 'cal_bd_calpolicy';
comment on column t_cal_calpolicy.fcurrencyid is 'bd_currency';

create table t_cal_costaccount (fid bigint primary key, fnumber varchar(50) default '', fname varchar(100) default '', fcalorgid bigint default 0,
  fcosttypeid bigint default 0, fcalpolicyid bigint default 0, fenablestandardcost boolean default false);
comment on table t_cal_costaccount is 'cal_bd_costaccount';
comment on column t_cal_costaccount.fcalorgid is 'bos_org';
comment on column t_cal_costaccount.fcosttypeid is 'cad_costtype';
comment on column t_cal_costaccount.fcalpolicyid is 'cal_bd_calpolicy';

create table t_cal_costtypeorg (fid bigint primary key, fcostaccountid bigint default 0, fcalorgid bigint default 0, fstorageorgunitid bigint default 0,
  fcosttypeid bigint default 0, fbizstatus varchar(1) default '1', fconfirmdate timestamp, feffectdate timestamp, finvaliddate timestamp);
comment on table t_cal_costtypeorg is 'cal_bd_costtypeorg';
comment on column t_cal_costtypeorg.fcostaccountid is 'cal_bd_costaccount';
comment on column t_cal_costtypeorg.fcalorgid is 'bos_org';
comment on column t_cal_costtypeorg.fstorageorgunitid is 'bos_org';
comment on column t_cal_costtypeorg.fcosttypeid is 'cad_costtype';

create table t_cal_calcostrecord (fid bigint primary key, fbillno varchar(50) default '', fbillstatus varchar(1) default 'C', fcalorgid bigint default 0,
  fcostaccountid bigint default 0, fbizentityobject varchar(100) default '', fbizbillid bigint default 0, fbookdate timestamp, fbizdate timestamp,
  fcalbilltype varchar(10) default 'IN', fvouchertype varchar(50) default '', fdischargetype varchar(50) default '',
  fisfivoucher boolean default false, fisvoucher boolean default false, ffivoucherid bigint default 0, ffivouchernum varchar(100) default ' ');
comment on table t_cal_calcostrecord is 'cal_costrecord,cal_costrecord_subentity';
comment on column t_cal_calcostrecord.fcalorgid is 'bos_org';
comment on column t_cal_calcostrecord.fcostaccountid is 'cal_bd_costaccount';
create table t_cal_calcostrecord_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fbizbillentryid bigint default 0,
  fstorageorgunit bigint default 0, fwarehouse bigint default 0, flocation bigint default 0, fmaterial bigint default 0, fmversion bigint default 0,
  fassist bigint default 0, flot varchar(100) default '', fownertype varchar(50) default '', fowner bigint default 0, fproject bigint default 0,
  fconfiguredcode bigint default 0, ftracknumber bigint default 0, finvtype bigint default 0, finvstatus bigint default 0, fbaseunit bigint default 0,
  fcostelement bigint default 0, fcostsubelement bigint default 0, fbaseqty decimal(23,10) default 0, funitactualcost decimal(23,10) default 0,
  factualcost decimal(23,10) default 0, fverifyqty decimal(23,10) default 0);
comment on table t_cal_calcostrecord_entry is 'cal_costrecord.entry';

create table t_cal_voucher (fid bigint primary key, fcostaccountid bigint default 0, fcalorgid bigint default 0, fcostrecordid bigint default 0,
  fvouchertype varchar(50) default '', fdischargetype varchar(50) default '', fyear int default 0, fperiod int default 0, fperiodid bigint default 0,
  fvoucherid bigint default 0, fvouchernum varchar(100) default '', fcreatetime timestamp, fcreatemode int default 0, fvouchersource varchar(10) default '');
comment on table t_cal_voucher is 'cal_voucher';
comment on column t_cal_voucher.fcostaccountid is 'cal_bd_costaccount';
comment on column t_cal_voucher.fcalorgid is 'bos_org';

create table t_cal_balance (fid bigint primary key, fcalorgid bigint default 0, fcostaccountid bigint default 0, fcalpolicyid bigint default 0,
  fstorageorgunit bigint default 0, fwarehouse bigint default 0, flocation bigint default 0, fmaterial bigint default 0, fmversion bigint default 0,
  fassist bigint default 0, flot varchar(100) default '', fownertype varchar(50) default '', fowner bigint default 0, fproject bigint default 0,
  fconfiguredcode bigint default 0, ftracknumber bigint default 0, finvtypeid bigint default 0, finvstatus bigint default 0, fbaseunit bigint default 0,
  fperiod int default 0, fendperiod int default 999999, faccounttype varchar(1) default 'D', fperiodendqty decimal(23,10) default 0);
comment on table t_cal_balance is 'cal_balance,cal_balance_subentity';
comment on column t_cal_balance.fcalorgid is 'bos_org';
comment on column t_cal_balance.fcostaccountid is 'cal_bd_costaccount';
comment on column t_cal_balance.fcalpolicyid is 'cal_bd_calpolicy';
comment on column t_cal_balance.finvtypeid is 'bd_invtype';
create table t_cal_balance_detail (fentryid bigint primary key, fid bigint, fseq int default 0, fcostelement bigint default 0, fcostsubelement bigint default 0,
  fsub_periodendactualcost decimal(23,10) default 0, fsub_periodendstandardcost decimal(23,10) default 0);
comment on table t_cal_balance_detail is 'cal_balance.entryentity';

create table t_cal_bal (fid bigint primary key, fcalorgid bigint default 0, fcostaccountid bigint default 0, fcalpolicyid bigint default 0,
  fstorageorgunit bigint default 0, fwarehouse bigint default 0, flocation bigint default 0, fmaterial bigint default 0, fmversion bigint default 0,
  fassist bigint default 0, flot varchar(100) default '', fownertype varchar(50) default '', fowner bigint default 0, fproject bigint default 0,
  fconfiguredcode bigint default 0, ftracknumber bigint default 0, finvtypeid bigint default 0, finvstatus bigint default 0, fbaseunit bigint default 0,
  fcostelement bigint default 0, fcostsubelement bigint default 0, fperiod int default 0, fendperiod int default 999999, faccounttype varchar(1) default 'D',
  fbaseqty_bal decimal(23,10) default 0, factualcost_bal decimal(23,10) default 0, fstandardcost_bal decimal(23,10) default 0);
comment on table t_cal_bal is 'cal_bal';
comment on column t_cal_bal.fcalorgid is 'bos_org';
comment on column t_cal_bal.fcostaccountid is 'cal_bd_costaccount';
comment on column t_cal_bal.fcalpolicyid is 'cal_bd_calpolicy';
comment on column t_cal_bal.finvtypeid is 'bd_invtype';

create table t_cal_stdcostdiffbill (fid bigint primary key, fbillno varchar(50) default '', fbillstatus varchar(1) default 'A', fcalorgid bigint default 0,
  fcostaccountid bigint default 0, fbookdate timestamp, fbizdate timestamp, fcreatetype varchar(50) default '', fisvoucher boolean default false,
  fvoucherid bigint default 0, fischargeoff boolean default false);
comment on table t_cal_stdcostdiffbill is 'cal_stdcostdiffbill';
comment on column t_cal_stdcostdiffbill.fcalorgid is 'bos_org';
comment on column t_cal_stdcostdiffbill.fcostaccountid is 'cal_bd_costaccount';
create table t_cal_stdcostdiffbill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fsrcbillid bigint default 0,
  fgroupdiffbillid bigint default 0, fstorageorgunit bigint default 0, fwarehouse bigint default 0, flocation bigint default 0, fmaterial bigint default 0,
  fmversion bigint default 0, fassist bigint default 0, flot varchar(100) default '', fownertype varchar(50) default '', fowner bigint default 0,
  fproject bigint default 0, fconfiguredcode bigint default 0, ftracknumber bigint default 0, finvtype bigint default 0, finvstatus bigint default 0,
  fbaseunit bigint default 0, fcostelement bigint default 0, fcostsubelement bigint default 0, fbalanceid bigint default 0, fadjustamt decimal(23,10) default 0);
comment on table t_cal_stdcostdiffbill_entry is 'cal_stdcostdiffbill.entryentity';

create table t_cal_costdiffgroupbill (fid bigint primary key, fbillno varchar(50) default '', fisvoucher boolean default false, fvoucherid bigint default 0);
comment on table t_cal_costdiffgroupbill is 'cal_costdiffgroupbill';

create table t_cal_costadjustbill (fid bigint primary key, fbillno varchar(50) default '', fbillstatus varchar(1) default 'A', fcalorgid bigint default 0,
  fcostaccountid bigint default 0, fbookdate timestamp, fbizdate timestamp, fcreatetype varchar(50) default '');
comment on table t_cal_costadjustbill is 'cal_costadjustbill,cal_costadjust_subentity';
comment on column t_cal_costadjustbill.fcalorgid is 'bos_org';
comment on column t_cal_costadjustbill.fcostaccountid is 'cal_bd_costaccount';
create table t_cal_costadjustbill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fsrcbillid bigint default 0,
  fsrcbillentity varchar(100) default '', fcostrecordentryid bigint default 0, fstorageorgunit bigint default 0, fwarehouse bigint default 0,
  flocation bigint default 0, fmaterial bigint default 0, fmversion bigint default 0, fassist bigint default 0, flot varchar(100) default '',
  fownertype varchar(50) default '', fowner bigint default 0, fproject bigint default 0, fconfiguredcode bigint default 0, ftracknumber bigint default 0,
  finvtype bigint default 0, finvstatus bigint default 0, fbaseunit bigint default 0, fcostelement bigint default 0, fcostsubelement bigint default 0,
  fbalanceid bigint default 0, fadjustamt decimal(23,10) default 0);
comment on table t_cal_costadjustbill_entry is 'cal_costadjustbill.entryentity';

create table t_cal_costupdateapplybill (fid bigint primary key, fbillno varchar(50) default '', fbillstatus varchar(1) default 'A', fbizdate timestamp,
  fbookdate timestamp, fcalorgid bigint default 0, fcostaccountid bigint default 0, fcurrencyid bigint default 0, fsrcsys varchar(10) default '',
  fsumtype varchar(10) default '', fcreator bigint default 0, fcreatetime timestamp, fmodifier bigint default 0, fmodifytime timestamp,
  fauditor bigint default 0, fauditdate timestamp, fsrcbillentity varchar(100) default '', fsrcbillid bigint default 0);
comment on table t_cal_costupdateapplybill is 'cal_costupdateapplybill';
comment on column t_cal_costupdateapplybill.fcalorgid is 'bos_org';
comment on column t_cal_costupdateapplybill.fcostaccountid is 'cal_bd_costaccount';
comment on column t_cal_costupdateapplybill.fcurrencyid is 'bd_currency';
create table t_cal_costupdateapplybill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fstorageorgunit bigint default 0,
  fwarehouse bigint default 0, flocation bigint default 0, fmaterial bigint default 0, fmversion bigint default 0, fassist bigint default 0,
  flot varchar(100) default '', fownertype varchar(50) default '', fowner bigint default 0, fproject bigint default 0, fconfiguredcode bigint default 0,
  ftracknumber bigint default 0, finvtype bigint default 0, finvstatus bigint default 0, fbaseunit bigint default 0, fcostelement bigint default 0,
  fcostsubelement bigint default 0, fbaseqty decimal(23,10) default 0, funitcost decimal(23,10) default 0, fcost decimal(23,10) default 0,
  fnewunitcost decimal(23,10) default 0, fnewcost decimal(23,10) default 0, fcostdiff decimal(23,10) default 0);
comment on table t_cal_costupdateapplybill_entry is 'cal_costupdateapplybill.entryentity';

create table t_cal_incalbill (fid bigint primary key, fbillno varchar(50) default '', fbizbillid bigint default 0);
comment on table t_cal_incalbill is 'cal_incalbill';
create table t_cal_incalbill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fbizbillentryid bigint default 0, fislastentry boolean default false);
comment on table t_cal_incalbill_entry is 'cal_incalbill.entry';
create table t_cal_outcalbill (fid bigint primary key, fbillno varchar(50) default '', fbizbillid bigint default 0);
comment on table t_cal_outcalbill is 'cal_outcalbill';
create table t_cal_outcalbill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fbizbillentryid bigint default 0, fislastentry boolean default false);
comment on table t_cal_outcalbill_entry is 'cal_outcalbill.entry';

create table t_cal_accountingsys (fid bigint primary key, fnumber varchar(50) default '');
comment on table t_cal_accountingsys is 'cal_bd_accountingsys';
create table t_cal_accountingsys_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fownerid bigint default 0, fcostaccountid bigint default 0);
comment on table t_cal_accountingsys_entry is 'cal_bd_accountingsys.entryentity';
comment on column t_cal_accountingsys_entry.fownerid is 'bos_org';
comment on column t_cal_accountingsys_entry.fcostaccountid is 'cal_bd_costaccount';

create table t_cal_bizgrouprecord (fid bigint primary key, fbillno varchar(50) default '', fcostaccountid bigint default 0, fmaterial bigint default 0,
  fbizbillid bigint default 0, foutcalentryid bigint default 0, fincalentryid bigint default 0, foutcostdomain bigint default 0,
  fincostdomain bigint default 0, fiscompleted boolean default false, fischargeoffcompleted boolean default false);
comment on table t_cal_bizgrouprecord is 'cal_bizgrouprecord';
comment on column t_cal_bizgrouprecord.fcostaccountid is 'cal_bd_costaccount';

create table t_cal_intimebufferpool (fid bigint primary key, fbillentity varchar(100) default '', fbillid bigint default 0);
comment on table t_cal_intimebufferpool is 'cal_intimebufferpool';

create table t_cal_pricescheme (fid bigint primary key, fnumber varchar(50) default '', fpriceobject varchar(10) default '', fenable varchar(1) default '1');
comment on table t_cal_pricescheme is 'cal_pricescheme';
create table t_cal_pricescheme_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fpricesource varchar(10) default '');
comment on table t_cal_pricescheme_entry is 'cal_pricescheme.entryentity';

create table t_cal_fieldmapsetting (fid bigint primary key, fbilltype varchar(100) default '');
comment on table t_cal_fieldmapsetting is 'cal_fieldmapsetting';
create table t_cal_fieldmapsetting_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fcalfield varchar(100) default '', fbizfield varchar(100) default '');
comment on table t_cal_fieldmapsetting_entry is 'cal_fieldmapsetting.entryentity';

create table t_cal_stopsyncsetting (fid bigint primary key, fcalorgid bigint default 0, fstorageorgunitid bigint default 0, fmaterial bigint default 0,
  ftype varchar(10) default '', fisstop boolean default false, fmodifytime timestamp);
comment on table t_cal_stopsyncsetting is 'cal_stopsyncsetting';
comment on column t_cal_stopsyncsetting.fcalorgid is 'bos_org';
comment on column t_cal_stopsyncsetting.fstorageorgunitid is 'bos_org';
alter table t_cal_costupdateapplybill add constraint uk_cal_costupdateapplybill_billno unique (fbillno);

create table t_cal_costdomain (fid bigint primary key, fnumber varchar(50) default '', fgroupnumber int default 0, fseq int default 0);
comment on table t_cal_costdomain is 'cal_costdomain';
