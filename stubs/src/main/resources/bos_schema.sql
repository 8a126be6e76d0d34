-- Stand-in for the host platform's database: the platform's own tables and those of the other
-- modules the cal services read (orgs, periods, currencies, inventory types, ledger vouchers,
-- payable bills, inventory bills, cost types), in their plainest form.
create sequence seq_id start with 1000000;

create table t_bas_appparam (fappid varchar(50), forgid bigint default 0, fkey varchar(100), fvalue varchar(500), ftype varchar(20) default 'String');
create table t_bas_coderule (fentity varchar(100) primary key, fprefix varchar(20), fnextno bigint default 1);
comment on table t_bas_coderule is 'bos_coderule';

create table t_org_org (fid bigint primary key, fnumber varchar(50) default '', fname varchar(100) default '', ffunctions varchar(100) default '', faccountingorgid bigint default 0);
comment on table t_org_org is 'bos_org';
comment on column t_org_org.faccountingorgid is 'bos_org';

create table t_bd_period (fid bigint primary key, fnumber varchar(50) default '', fperiodyear int default 0, fperiodnumber int default 0, fbegindate timestamp, fenddate timestamp);
comment on table t_bd_period is 'bd_period';

create table t_bd_currency (fid bigint primary key, fnumber varchar(50) default '', famtprecision int default 2, fpriceprecision int default 4);
comment on table t_bd_currency is 'bd_currency';

create table t_bd_invtype (fid bigint primary key, fnumber varchar(50) default '', fisforwardamount boolean default true);
comment on table t_bd_invtype is 'bd_invtype';

create table t_cad_costtype (fid bigint primary key, fnumber varchar(50) default '', fname varchar(100) default '');
comment on table t_cad_costtype is 'cad_costtype';

create table t_gl_voucher (fid bigint primary key, fbillno varchar(50) default '', fperiodid bigint default 0, fcreatetime timestamp);
comment on table t_gl_voucher is 'gl_voucher';
comment on column t_gl_voucher.fperiodid is 'bd_period';

create table t_ap_busbill (fid bigint primary key, fbillno varchar(50) default '', fbillstatus varchar(1) default 'C', forgid bigint default 0, fbookdate timestamp, fbizdate timestamp, fisadjust boolean default false);
comment on table t_ap_busbill is 'ap_busbill';
comment on column t_ap_busbill.forgid is 'bos_org';
create table t_ap_busbill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fe_srcbillid bigint default 0, fe_srcbillentryid bigint default 0, fe_amount decimal(23,10) default 0);
comment on table t_ap_busbill_entry is 'ap_busbill.entry';

create table t_cad_matcostinfo (fid bigint primary key, fcosttypeid bigint default 0, fmaterial bigint default 0, fcostelement bigint default 0,
  fcostsubelement bigint default 0, funitcost decimal(23,10) default 0);
comment on table t_cad_matcostinfo is 'cad_matcostinfo';
comment on column t_cad_matcostinfo.fcosttypeid is 'cad_costtype';

create table t_im_bill (fid bigint primary key, fbillno varchar(50) default '', fbillstatus varchar(1) default 'A', forgid bigint default 0, fbizdate timestamp);
comment on table t_im_bill is 'im_purinbill,im_initbill';
comment on column t_im_bill.forgid is 'bos_org';
create table t_im_bill_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fmaterial bigint default 0, fwarehouse bigint default 0,
  fqty decimal(23,10) default 0, famount decimal(23,10) default 0);
comment on table t_im_bill_entry is 'im_purinbill.billentry';

create table t_wf_record (fid bigint primary key, fbillno varchar(50) default '', fwfnumber varchar(50) default '', fbillid bigint default 0,
  fbillentryid bigint default 0, fbilltype varchar(50) default '', fverifyqty decimal(23,10) default 0, forgid bigint default 0);
comment on table t_wf_record is 'ap_verifyrecord,im_materialwriteoff';
create table t_wf_record_entry (fentryid bigint primary key, fid bigint, fseq int default 0, fe_billentryid bigint default 0);
comment on table t_wf_record_entry is 'ap_verifyrecord.entry';
