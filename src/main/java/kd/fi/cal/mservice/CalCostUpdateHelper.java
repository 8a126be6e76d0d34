/*
 * Turns a batch of standard-cost price changes into saved and audited cost update apply bills, one
 * set per accounting org, cost account and currency. The constructor stores the cost type and the
 * change maps. updateCost then turns each map into a filter string tied to its old and new price,
 * and reads non-zero current balance rows for the cost type's effective cost accounts. It drops
 * rows whose quantities net to zero, writes one entry per row whose amount changes, and saves and
 * audits the bills in one transaction. updateCost also sets bookdate, srcbillid and billNoSeq
 * before createNewBill reads them, so createNewBill only sees correct values once the map loop has
 * run.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostUpdateApplyBillAuditHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 标准成本更新
 */
public class CalCostUpdateHelper {

	private static final Log logger = LogFactory.getLog(CalCostUpdateHelper.class);
	/**
	 * Matched against cal_bd_costtypeorg records to find the cost accounts whose balances are
	 * revalued.
	 */
	private Long costTypeId = 0L;
	/**
	 * Each map names one material (materialid), optional dimension values, oldprice, newprice and
	 * optionally effectdate and updatebillid.
	 */
	private Set<Map<String,Object>> maps = null;
	/**
	 * Selects the balance model: cal_bal when true, else the sub-entries of cal_balance_subentity.
	 */
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	/**
	 * Suffix counter for fallback bill numbers, so two bills created in the same millisecond still
	 * get distinct numbers; updateCost resets it to 0.
	 */
	private int billNoSeq = 0;
	/**
	 * Taken from the last map carrying an updatebillid and written to every bill as srcbillid.
	 */
	private Long srcbillid = 0L;
	/**
	 * Bill and booking date of every bill, set from the last map carrying an effectdate, or today
	 * if none does.
	 */
	private Date bookdate = null;
	
	public CalCostUpdateHelper(Long costTypeId, Set<Map<String,Object>> maps) {
		this.costTypeId = costTypeId;
		this.maps = maps;
		logger.info("标准成本更新服务传入参数成本类型："+costTypeId+"maps:"+maps);
	}
	
	/**
	 * Returns a map whose "result" is "1" on success or when nothing matches, or "0" if saving or
	 * auditing failed, with "msg" holding the error text.
	 */
	public Map<String, Object>  updateCost() {
		billNoSeq = 0;
		String result = "1";
		String msg = "";
		Set<String> filters = new HashSet<>(maps.size());
		Set<Object> materials = new HashSet<>(maps.size());
		Map<String, BigDecimal> oldPriceMap = new HashMap<>(maps.size());
		Map<String, BigDecimal> newPriceMap = new HashMap<>(maps.size());
		Map<String,Object> resultMap = new HashMap<>();
		for(Map<String,Object> map:maps) {
			logger.info("------------标准成本更新服务传入参数map："+map);
			Object material = map.get("materialid");
			QFilter q = new QFilter("material","=",material);
			for(Map.Entry<String,Object> entryValue:map.entrySet()) {
				String key = entryValue.getKey();
				Object value = entryValue.getValue();
				// Price, date and bill-id keys are not balance dimensions, and null values never
				// narrow the filter.
				if("materialid".equals(key)||null==value||"oldprice".equals(key)||"newprice".equals(key)||"effectdate".equals(key)||"updatebillid".equals(key)) {
					continue;
				}else if("elementid".equals(key)){
					q.and("costelement","=",value);
				}else if("subelementid".equals(key)){
					q.and("costsubelement","=",value);
				}else if("matverisoinid".equals(key)){
					// 0 means no version or auxiliary property, so no condition is added; only a
					// Long 0 is caught by equals(0l).
					if(!value.equals(0l)) {
						q.and("mversion","=",value);
					}
				}else if("auxpropid".equals(key)){
					if(!value.equals(0l)) {
						q.and("assist","=",value);
					}
				}else if(value instanceof Long) {
					if(!value.equals(0l)) {
						q.and(key,"=",value);
					}
				}else {
					if(!StringUtils.isEmpty(String.valueOf(value))) {
						q.and(key,"=",value);
					}
				}
			}	
			// The filter text is the key joining prices to balance rows; maps giving identical
			// text collapse into one filter, and the last map's prices win.
			String key = q.toString();
			logger.info("CalCostUpdateHelper updateCost key："+key);
			filters.add(key);
			materials.add(material);
			oldPriceMap.put(key, (BigDecimal)map.get("oldprice"));
			newPriceMap.put(key, (BigDecimal)map.get("newprice"));
			
			Object updateBillId = map.get("updatebillid");
			// updatebillid may arrive as a String or a Long; any other type leaves srcbillid
			// unchanged.
			if (updateBillId instanceof String) {
				srcbillid = Long.valueOf((String) updateBillId);
			} else if (updateBillId instanceof Long) {
				srcbillid = (Long) updateBillId;
			}
			
			Date effectdate = (Date)map.get("effectdate");
			if(effectdate!=null) {
				bookdate = DateUtils.getDayStartTime(effectdate);
			}
		}
		if(bookdate==null) {
			bookdate = DateUtils.getDayStartTime(TimeServiceHelper.now());
		}
		// costelement and costsubelement are removed here because selectFields adds them itself,
		// from the sub-entry in the old model.
		Set<String> balanceDimSet = new BalanceDimFieldParser().getBalanceFields(false, false);
		balanceDimSet.add("calorg");
		balanceDimSet.add("id");
		balanceDimSet.add("baseunit");
		balanceDimSet.remove("costelement");
		balanceDimSet.remove("costsubelement");
		
		String entityName = "cal_balance_subentity";
		// Both models alias their quantity and standard cost to periodendqty and
		// periodendstandardcost, so the code below reads the same column names either way.
		String selectFields  = ","+"calpolicy.currency as currency,calpolicy.currency.amtprecision as amtprecision,"
				+"periodendqty,"
				+ "entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,"
				+ "entryentity.sub_periodendstandardcost as periodendstandardcost";
		if(isNewBalance) {
			entityName = "cal_bal";
			selectFields  = ","+"calpolicy.currency as currency,calpolicy.currency.amtprecision as amtprecision,"
					+ "baseqty_bal as periodendqty,"
					+ "costelement,costsubelement,"
					+ "standardcost_bal as periodendstandardcost";
		}
		selectFields = String.join(",", balanceDimSet) + selectFields;
		//期末数量为零，无影响
		QFilter baseFilter = new QFilter("material","in",materials);
		// Only balance rows with non-zero quantity, account type D and amount-carrying inventory
		// types are read, as the 期末数量 note says.
		baseFilter.and("endperiod","=",999999);
		if(isNewBalance) {
			baseFilter.and("baseqty_bal","!=",0);
		}else {
			baseFilter.and("periodendqty","!=",0);
		}
		baseFilter.and("accounttype","=","D");
		//计价物料
		baseFilter.and("invtype.isforwardamount","=",true);
		
		
		Date nowTime = TimeServiceHelper.now();//系统当前时间
		List<OrmInput> billIOs = null;
		QFilter costtypeorgFilter = new QFilter("costtype","=",costTypeId);
		costtypeorgFilter.and("bizstatus","=","1");
		// Cost type org records count only while effectdate <= now < invaliddate and bizstatus is
		// "1".
		costtypeorgFilter.and("effectdate", "<=", nowTime);
		costtypeorgFilter.and("invaliddate", ">", nowTime);
		DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "costaccount,calorg,storageorgunit", costtypeorgFilter.toArray());
		// Each record adds one OrmInput, one split filter and one diff-allocation column set, in
		// the same order, so index i in the split loop pairs each split with its own column set.
		if (null!=infos && infos.length>0) {//核算成本中心数据
			billIOs = new ArrayList<>(infos.length);
			List<String> balanceSplitFilters = new ArrayList<>(4);
			List<Set<String>> diffalloccolsList = new ArrayList<Set<String>>(4);
			for(DynamicObject info:infos) {
				DynamicObject costaccount = info.getDynamicObject("costaccount");
				DynamicObject calorg = info.getDynamicObject("calorg");
				QFilter infoQFilter = new QFilter("costaccount","=",costaccount.getPkValue());
				QFilter balanceSplitFilter = new QFilter("costaccount","=",costaccount.getPkValue());
				Long calorgid = calorg.getLong("id");
				boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);//多工厂核算
				// Without multi-factory accounting the query is narrowed by calorg; with it, by
				// storage org, which is also added to the split filter so each split matches its
				// query.
				if(!multifactoryaccountFlag) {//非多工厂核算
					infoQFilter.and("calorg", "=", calorg.getPkValue());

				}else {//多工厂核算
					DynamicObject storageorg = info.getDynamicObject("storageorgunit");
					if(storageorg!=null)
					{
						infoQFilter.and("storageorgunit", "=", storageorg.getPkValue());
						balanceSplitFilter.and("storageorgunit", "=", storageorg.getPkValue());
					}					
				}
				balanceSplitFilters.add(balanceSplitFilter.toString());
				
				// diffalloccols is a comma-separated list of extra grouping columns; calorg and
				// material are always included and empty items are dropped.
				Object diffalloccols = ParamsHelper.getAppParam(calorg.getLong("id"),"diffalloccols");
				Set<String> diffalloccolSet = new HashSet<>(4);
				diffalloccolSet.add("calorg");
				diffalloccolSet.add("material");
				if(diffalloccols!=null && StringUtils.isNotEmpty(diffalloccols.toString())) {
					for(String s:diffalloccols.toString().split(",")) {
						if(StringUtils.isNotEmpty(s)) {
							diffalloccolSet.add(s);
						}								
					}
				}
				diffalloccolsList.add(diffalloccolSet);
				
				infoQFilter.and(baseFilter);
				OrmInput billIO = new OrmInput(getClass().getName(), //算法名(自定义,不重复即可)
						entityName, //实体名称
						selectFields, //要查询的字段列表
						new QFilter[] { infoQFilter });//数据的过滤条件列表
				billIOs.add(billIO);
			}
			Algo algo = Algo.create(getClass().getName());
			
			// All queries run as one DataSet, then splitByFilter separates the rows again, one
			// part per split filter.
			DataSet balanceDataSet = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
			DataSet[] dataSets = balanceDataSet.splitByFilter(balanceSplitFilters.toArray(new String[0]), false);
			DataSet firstDataSet = null;
			List<DataSet> dataSetList = new ArrayList<DataSet>(4);
			//按照差异分摊列过滤为零的数据
			for(int i=0;i<dataSets.length;i++) {
				DataSet dataSet = dataSets[i];
				Set<String> diffalloccolSet = diffalloccolsList.get(i);
				// Sums quantity per diff-allocation group, keeps the groups totalling zero,
				// left-joins them back and keeps only unmatched rows. Example: rows of 5 and -5
				// for one calorg and material are both dropped; 5 and 3 are kept.
				DataSet dataSetCopy = dataSet.copy().groupBy(diffalloccolSet.toArray(new String[0])).sum("periodendqty","zeroline").finish();
				dataSetCopy = dataSetCopy.where("zeroline = 0");
				JoinDataSet joinDataSet=dataSet.join(dataSetCopy,JoinType.LEFT);
				for(String s:diffalloccolSet) {
					joinDataSet.on(s, s);
				}
				dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(),new String[] {"zeroline"}).finish().where("zeroline is null");
				// The first part is the base of the union and the others are appended, so the
				// union is built once.
				if(firstDataSet==null) {
					firstDataSet = dataSet;
				}else {
					dataSetList.add(dataSet);
				}
			}
			// firstDataSet stays null only when the split produced no parts.
			if(null == firstDataSet){
				resultMap.put("result", "1");
				return resultMap;// 未查询到数据直接返回
			}
			if(dataSetList.isEmpty()) {
				balanceDataSet = firstDataSet;
			}else {
				balanceDataSet = firstDataSet.union(dataSetList.toArray(new DataSet[0]));
			}
			//核算成本中心，期间，成本要素，存货，存储组织，库存状态，物料基本计量单位，数量等
			Set<Object> balIds = new HashSet<>();
			// Reads a copy so that balanceDataSet can still be queried afterwards.
			DataSet tempDataSet = balanceDataSet.copy();
			for (Row row : tempDataSet) {
				balIds.add(row.get("id"));
            }			
			if(balIds.isEmpty()) {
				resultMap.put("result", "1");
				return resultMap;// 未查询到数据直接返回
			}
			// Each distinct calorg, cost account, currency and precision gets its own bill series.
			DataSet headDataSet = balanceDataSet.copy().groupBy(new String[] {"calorg","costaccount","currency","amtprecision"}).finish();

			Set<DynamicObject> costUpdateApplyBills = new HashSet<>();
			for(Row row:headDataSet) {
				Long calorg = Long.valueOf(row.getString("calorg"));
			    AppParam appParam = new AppParam("/KIUHEXROK3D",calorg);
			    appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
			    // maxnumberentries from the accounting app parameters caps the entries per bill.
			    int size = (int)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
			    Object costaccount = row.get("costaccount");
			    int amtprecision = row.getInteger("amtprecision");
			    	
			    DynamicObject costUpdateApplyBill = createNewBill(row);
			    DynamicObjectCollection entry = costUpdateApplyBill.getDynamicObjectCollection("entryentity");
			    // seq numbers the entries of each bill from 1, across all filters.
			    int seq = 1;
			    tempDataSet = balanceDataSet.copy().where("costaccount=="+costaccount.toString());
			    for(String filterStr:filters) {
					// The QFilter text, string values quoted, is reused as a DataSet
					// where-expression. Every filtered field, for example costelement or mversion,
					// must therefore be a column in selectFields.
					DataSet entryDataset = tempDataSet.copy().where(filterStr);

					BigDecimal oldPrice = oldPriceMap.get(filterStr);
					BigDecimal newPrice = newPriceMap.get(filterStr);
					for(Row entryRow:entryDataset) {
						// A full bill is stored and a fresh one started with seq back at 1.
						// Example: with size 500, the 501st entry becomes entry 1 of a second
						// bill.
						if(entry.size()>=size) {
							costUpdateApplyBills.add(costUpdateApplyBill);
							costUpdateApplyBill = createNewBill(row);
							entry = costUpdateApplyBill.getDynamicObjectCollection("entryentity");
							seq = 1;
						}
						BigDecimal qty = entryRow.getBigDecimal("periodendqty");
						// Both amounts are rounded to the currency precision before subtracting.
						// Example: qty 3, old 10.005, new 12, precision 2 gives 30.02 and 36.00,
						// so costdiff is 5.98.
						BigDecimal oldAmt = qty.multiply(oldPrice).setScale(amtprecision, RoundingMode.HALF_UP);
						BigDecimal newAmt = qty.multiply(newPrice).setScale(amtprecision, RoundingMode.HALF_UP);
						BigDecimal costdiff = newAmt.subtract(oldAmt);
						// Rows whose rounded amounts do not change get no entry and do not advance
						// seq.
						if(costdiff.compareTo(BigDecimal.ZERO)==0) {
							continue;
						}
						DynamicObject entryInfo = entry.addNew();
						entryInfo.set("seq",seq);
						entryInfo.set("storageorgunit", entryRow.get("storageorgunit"));
						entryInfo.set("material", entryRow.get("material"));
						entryInfo.set("mversion",entryRow.get("mversion"));
						entryInfo.set("assist",entryRow.get("assist"));
						entryInfo.set("lot",entryRow.get("lot"));
						entryInfo.set("baseunit",entryRow.get("baseunit"));
						entryInfo.set("baseqty",qty);
						entryInfo.set("unitcost",oldPrice);
						entryInfo.set("cost",oldAmt);
						entryInfo.set("newunitcost",newPrice);
						entryInfo.set("newcost",newAmt);
						entryInfo.set("costdiff",costdiff);
						entryInfo.set("ownertype",entryRow.get("ownertype"));
						entryInfo.set("owner",entryRow.get("owner"));
						entryInfo.set("project",entryRow.get("project"));
						entryInfo.set("configuredcode",entryRow.get("configuredcode"));
						entryInfo.set("warehouse",entryRow.get("warehouse"));
						entryInfo.set("location",entryRow.get("location"));
						entryInfo.set("tracknumber",entryRow.get("tracknumber"));
						entryInfo.set("invtype",entryRow.get("invtype"));
						entryInfo.set("invstatus",entryRow.get("invstatus"));
						entryInfo.set("costelement",entryRow.get("costelement"));
						entryInfo.set("costsubelement",entryRow.get("costsubelement"));
						seq++;
					}
				}
			    // A bill with no entries is not saved.
			    if(entry.size()>0) {
			    	costUpdateApplyBills.add(costUpdateApplyBill);
			    }
			}
			if(!costUpdateApplyBills.isEmpty()) {
				// Saving and auditing share one transaction, so an audit failure also rolls back
				// the saved bills.
				try(TXHandle txHandle = TX.required();){
					try {
						DynamicObject[] bills = SaveServiceHelper.save(costUpdateApplyBills.toArray(new DynamicObject[0]));
						Set<Object> billids = new HashSet<>(bills.length);
						for(DynamicObject dynamicObject:bills) {
							billids.add(dynamicObject.getPkValue());
						}
						MainEntityType updateApplyEntityType = MetadataServiceHelper.getDataEntityType("cal_costupdateapplybill");
						// The bills are reloaded by primary key with the full entity type before
						// being passed to the auditor.
						bills = BusinessDataServiceHelper.load(billids.toArray(), updateApplyEntityType);
						CostUpdateApplyBillAuditHelper costUpdateApplyBillAuditHelper = new CostUpdateApplyBillAuditHelper();
						costUpdateApplyBillAuditHelper.exeAudit(bills);
					} catch (Exception ex) {
						result = "0";
						logger.error("成本更新失败", ex);
						txHandle.markRollback();
						// The error text comes from CommonUtils, with 240 passed in.
						msg = CommonUtils.getLogMessage(ex, 240);
					}
				}
			}
			resultMap.put("result", result);
			resultMap.put("msg", msg);
			return resultMap;
		}
		// No effective cost type org record means nothing to revalue, which counts as success.
		resultMap.put("result", "1");
		return resultMap;
	}

	/**
	 * Builds one unsaved bill header from a head-group row, using bookdate and srcbillid as set by
	 * updateCost.
	 */
	private DynamicObject createNewBill(Row row) {
		Object calorg = row.get("calorg");
		Object costaccount = row.get("costaccount");
		Object currency = row.get("currency");
		String billNo = new BillNoHelper().getBillNo("cal_costupdateapplybill");
		// If no number is issued, the fallback is CBGXSQ plus the current milliseconds minus their
		// first two digits plus billNoSeq, which is then incremented.
		if(StringUtils.isEmpty(billNo)) {
			billNo = "CBGXSQ" + String.valueOf(System.currentTimeMillis()).substring(2)+(billNoSeq++);
		}
		DynamicObject costUpdateApplyBill = BusinessDataServiceHelper.newDynamicObject("cal_costupdateapplybill");
		costUpdateApplyBill.set("billno", billNo);
		costUpdateApplyBill.set("bizdate", bookdate);
		costUpdateApplyBill.set("bookdate", bookdate);
		costUpdateApplyBill.set("calorg", calorg);
		costUpdateApplyBill.set("costaccount", costaccount);
		costUpdateApplyBill.set("currency",currency);
		costUpdateApplyBill.set("billstatus","C");
		costUpdateApplyBill.set("srcsys", "B");
		costUpdateApplyBill.set("sumtype", "A");
		// The current user is recorded as creator, modifier and auditor, with the current time for
		// each.
		costUpdateApplyBill.set("creator", RequestContext.get().getUserId());
		costUpdateApplyBill.set("createtime", TimeServiceHelper.now());
		costUpdateApplyBill.set("modifier", RequestContext.get().getUserId());
		costUpdateApplyBill.set("modifytime", TimeServiceHelper.now());
		costUpdateApplyBill.set("auditor", RequestContext.get().getUserId());
		costUpdateApplyBill.set("auditdate", TimeServiceHelper.now());
		costUpdateApplyBill.set("srcbillentity", "cad_costupdateestablished");
		costUpdateApplyBill.set("srcbillid", srcbillid);
		return costUpdateApplyBill;
	}
}
