/*
 * Handles cost-update requests for a cost type, using the cost-type/organization setup records
 * that are enabled and in effect at call time. Stop and start requests share one routine that
 * switches business-bill sync per calculation organization, or per storage organization when that
 * organization uses multi-factory accounting. Quantity queries turn dimension maps into one
 * balance filter, read balances per cost account, drop rows whose group falls among the zero-line
 * groups, and return flat maps. updateCost runs the cost update and then reuses that quantity
 * query for the same dimensions, while checkCaldimensioncols compares each material's key columns
 * with the parameter dimension list.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.mservice.api.CalCostUpdateService;

public class CalCostUpdateServiceImpl implements CalCostUpdateService {
    private static final Log logger = LogFactory.getLog(CalCostUpdateServiceImpl.class);
    /**
     * Read once when the instance is created. True switches balance reads to cal_bal, with
     * baseqty_bal as the quantity column; false keeps cal_balance with periodendqty.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    @Override
    public Map<String, String> stopSyncBizBill(Long costTypeId, Set<Long> matids) {
        logger.info("----------成本传入参数：停止服务" + costTypeId + "\n" + matids);
        // Shares its routine with startSyncBizBill; only the isStop flag differs.
        return modifyStopSyncBizBill(costTypeId, matids, Boolean.TRUE);
    }

    // 修改服务启停状态 costTypeId:成本类型，matids:物料
    private Map<String, String> modifyStopSyncBizBill(Long costTypeId, Set<Long> matids, boolean isStop) {
        // One timestamp serves the validity filter, every modifySetting call and the returned
        // time, so the three always agree; time is returned as epoch milliseconds in string form.
        Date nowTime = TimeServiceHelper.now();
        QFilter costtypeorgFilter = new QFilter("costtype", "=", costTypeId);
        costtypeorgFilter.and("bizstatus", "=", "1");// 启用状态
        costtypeorgFilter.and("effectdate", "<=", nowTime);
        costtypeorgFilter.and("invaliddate", ">", nowTime);

        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit",
                costtypeorgFilter.toArray());
        // Starts as success. Any failed organization sets it to 0 and nothing resets it, so one
        // failure makes the whole call report 0, while msg keeps only the message of the last
        // failure.
        String result = "1";
        String msg = "";
        for (DynamicObject info : infos) {
            // A fresh one-element set is built for each setup record, so each modifySetting call
            // covers a single calculation organization.
            Set<Long> calorgIdSet = new HashSet<>();
            DynamicObject calorg = info.getDynamicObject("calorg");
            Long calorgid = calorg.getLong("id");
            calorgIdSet.add(calorgid);
            // Without multi-factory accounting, the setting is changed at calculation-organization
            // level with no storage organization. With it, the record's storage organization is
            // passed, and records lacking one are skipped.
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            if (!multifactoryaccountFlag) {
                try {
                    if (!calorgIdSet.isEmpty()) {
                        new StopSyncSettingModifyHelper().modifySetting(calorgIdSet, null, "D", null, matids, isStop, nowTime);
                    }
                } catch (Exception e) {
                    result = "0";
                    msg = e.getMessage();
                }
            } else {
                DynamicObject storageorg = info.getDynamicObject("storageorgunit");
                if (storageorg != null) {
                    try {
                        if (!calorgIdSet.isEmpty()) {
                            Long storageorgid = storageorg.getLong("id");
                            new StopSyncSettingModifyHelper().modifySetting(calorgIdSet, storageorgid, "D", null, matids, isStop, nowTime);
                        }
                    } catch (Exception e) {
                        result = "0";
                        msg = e.getMessage();
                    }
                }
            }
        }
        Map<String, String> map = new HashMap<>();
        map.put("result", result);
        map.put("msg", msg);
        Long time = nowTime.getTime();
        map.put("time", time.toString());
        logger.info("成本更新启停服务结果：" + (isStop ? "停止" : "启动") + map);
        return map;
    }

    /**
     * 获取期末存货成本信息
     *
     * @param costTypeId 成本类型
     * @param dimensions 维度Map列表，key可包括：material，mversion，assist，project，tracknumber，configuredcode，lot
     * @return 如果执行失败，Map里的result值为0， msg里有失败原因；如果执行成功，Map里的result值为1，resultset里有存货期末成本信息
     * 其中resultset，元素类型为map的set集合，其中元素map的key包括：accountorgid 核算组织，costaccountid 核算体系id，warehouseid 仓库，materialid 物料，
     * matverisoinid 物料版本，auxpropid 辅助属性，qty 期末数量，configuredcode，tracknumber，project，lot
     */

    @Override
    public Map<String, Object> getMaterialQty(Long costTypeId, List<Map<String, Object>> dimensions) {

        // Any exception, including one from the balance query, is caught below and becomes result
        // 0 with its message instead of reaching the caller.
        boolean success = true;
        String msg = "";
        // A set of maps, so rows whose eleven output values are all equal collapse into one entry.
        Set<Map<String, Object>> mapSet = new HashSet<>();
        try {
            DataSet balanceDataSet = getBalanceDataSet(costTypeId, dimensions);

            for (Row row : balanceDataSet) {
                Map<String, Object> map = new HashMap<>();
                Long calorg = row.getLong("calorg");
                Long costaccount = row.getLong("costaccount");
                Long warehouse = row.getLong("warehouse");
                Long material = row.getLong("material");
                Long mversion = row.getLong("mversion");
                Long configuredcode = row.getLong("configuredcode");
                Long tracknumber = row.getLong("tracknumber");
                Long project = row.getLong("project");
                String lot = row.getString("lot");
                // A missing version, auxiliary property, configured code, track number or project
                // is returned as 0 rather than null; lot is passed on as read.
                if (mversion == null) {
                    mversion = 0L;
                }
                Long assist = row.getLong("assist");
                if (assist == null) {
                    assist = 0L;
                }
                if (configuredcode == null) {
                    configuredcode = 0L;
                }
                if (tracknumber == null) {
                    tracknumber = 0L;
                }
                if (project == null) {
                    project = 0L;
                }
                // A row is kept only when its cost account has standard cost enabled or its
                // account type is D.
                if (!row.getBoolean("enablestandardcost") && !"D".equals(row.getString("accounttype"))) {
                    continue;
                }
                BigDecimal qty = row.getBigDecimal("periodendqty");

                map.put("accountorgid", calorg);
                map.put("costaccountid", costaccount);
                map.put("warehouseid", warehouse);
                map.put("materialid", material);
                map.put("matverisoinid", mversion);
                map.put("auxpropid", assist);
                map.put("qty", qty);
                map.put("configuredcode", configuredcode);
                map.put("tracknumber", tracknumber);
                map.put("project", project);
                map.put("lot", lot);

                mapSet.add(map);

            }
        } catch (Exception e) {
            success = false;
            msg = e.getMessage();
        } finally {
            // Closes all Algo data sets, on success and on failure alike.
            Algo.closeAllDataSet();
        }
        Map<String, Object> map = new HashMap<>();
        if (success) {
            map.put("result", "1");
            map.put("msg", msg);
            map.put("resultset", mapSet);
        } else {
            map.put("result", "0");
            map.put("msg", msg);
        }
        return map;
    }


    /**
     * 获取期末结存信息（实体）
     */
    private DataSet getBalanceDataSet(Long costTypeId, List<Map<String, Object>> dimensions) {

        String entityName = "cal_balance";
        // The select list is the parser's dimension columns plus calorg. The quantity column is
        // aliased to periodendqty in both balance models, so the grouping step and the caller read
        // one name.
        Set<String> balanceDimSet = new BalanceDimFieldParser().getBalanceFields(false, false);
        balanceDimSet.add("calorg");
        String selectFields = ",periodendqty,accounttype,costaccount.enablestandardcost as enablestandardcost";

        if (isNewBalance) {
            entityName = "cal_bal";
            selectFields = ",baseqty_bal as periodendqty,accounttype,costaccount.enablestandardcost as enablestandardcost";
        }
        selectFields = String.join(",", balanceDimSet) + selectFields;
        QFilter baseFilter = new QFilter("endperiod", "=", 999999);//当前期间主表标识固定为999999
        // The dimension conditions, then the quantity and account-type conditions, are ANDed onto
        // the same baseFilter, which every per-record filter below joins.
        setBalanceQfilterParam(dimensions, baseFilter);
        if (isNewBalance) {
            baseFilter.and("baseqty_bal", "!=", 0);//期末数量不等于0
            baseFilter.and("costsubelement", "=", 773175233367685120L);
        } else {
            baseFilter.and("periodendqty", "!=", 0);//期末数量不等于0
        }
        baseFilter.and("accounttype", "=", "D"); //核算体系为明细表
        baseFilter.and("invtype.isforwardamount", "=", Boolean.TRUE);//结存数量，只抓结存数量=是的
        Date nowTime = TimeServiceHelper.now();

        QFilter costtypeorgFilter = new QFilter("costtype", "=", costTypeId);
        costtypeorgFilter.and("bizstatus", "=", "1");
        costtypeorgFilter.and("effectdate", "<=", nowTime);
        costtypeorgFilter.and("invaliddate", ">", nowTime);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "costaccount,calorg,storageorgunit", costtypeorgFilter.toArray());

        // With no enabled, in-effect setup record, null is returned rather than an empty data set.
        if (null == infos || infos.length <= 0) {
            return null;
        }

        // These three lists are filled in step, one entry per setup record: the ORM input, the
        // split filter string and the grouping columns. The split loop below pairs them by index.
        List<OrmInput> billIOs = new ArrayList<>(infos.length);
        List<String> balanceSplitFilters = new ArrayList<>(4);
        List<Set<String>> diffalloccolsList = new ArrayList<>(4);
        for (DynamicObject info : infos) {
            DynamicObject costaccount = info.getDynamicObject("costaccount");
            // infoQFilter selects the record's rows for reading, and balanceSplitFilter later
            // picks them back out of the merged data set. The split filter never includes calorg,
            // so without multi-factory accounting it separates rows by cost account alone.
            QFilter infoQFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
            QFilter balanceSplitFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
            DynamicObject calorg = info.getDynamicObject("calorg");

            Long calorgid = calorg.getLong("id");
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            if (!multifactoryaccountFlag) {
                infoQFilter.and("calorg", "=", calorg.getPkValue());
            } else {
                DynamicObject storageorg = info.getDynamicObject("storageorgunit");
                if (storageorg != null) {
                    infoQFilter.and("storageorgunit", "=", storageorg.getPkValue());
                    balanceSplitFilter.and("storageorgunit", "=", storageorg.getPkValue());
                }
            }

            balanceSplitFilters.add(balanceSplitFilter.toString());

            // The grouping columns always hold calorg and material, plus the comma-separated names
            // from the organization's diffalloccols parameter with blanks dropped; for example,
            // "lot,,project" adds lot and project.
            Object diffalloccols = ParamsHelper.getAppParam(calorg.getLong("id"), "diffalloccols");
            Set<String> diffalloccolSet = new HashSet<>(4);
            diffalloccolSet.add("calorg");
            diffalloccolSet.add("material");
            if (diffalloccols != null && StringUtils.isNotEmpty(diffalloccols.toString())) {
                for (String s : diffalloccols.toString().split(",")) {
                    if (StringUtils.isNotEmpty(s)) {
                        diffalloccolSet.add(s);
                    }
                }
            }
            diffalloccolsList.add(diffalloccolSet);

            infoQFilter.and(baseFilter);
            OrmInput billIO = new OrmInput(getClass().getName(), entityName,
                    selectFields, new QFilter[]{infoQFilter});
            billIOs.add(billIO);
        }

        Algo algo = Algo.create(getClass().getName());
        DataSet balanceDataSet = null;
        if (billIOs != null && billIOs.size() > 0) {
            // All per-record inputs are read into one data set, then split back apart so that each
            // part can be grouped by its own organization's columns; the i-th split is paired with
            // the i-th column set.
            balanceDataSet = algo.createDataSet(
                    billIOs.toArray(new OrmInput[billIOs.size()]));

            DataSet[] dataSets = balanceDataSet.splitByFilter(balanceSplitFilters.toArray(new String[0]), false);
            DataSet dataSet0 = null;
            List<DataSet> dataSetList = new ArrayList<>(4);
            for (int i = 0; i < dataSets.length; i++) {
                DataSet dataSet = dataSets[i];
                Set<String> diffalloccolSet = diffalloccolsList.get(i);
                // Each split is grouped on its columns and summed, and only groups whose zeroline
                // total is 0 are kept. The left join followed by "zeroline is null" then keeps
                // just the original rows whose group is not among those groups.
                DataSet dataSetCopy = dataSet.copy().
                        groupBy(diffalloccolSet.toArray(new String[0])).
                        sum("periodendqty" ,"zeroline").finish();
                dataSetCopy = dataSetCopy.where("zeroline = 0");

                JoinDataSet joinDataSet = dataSet.join(dataSetCopy, JoinType.LEFT);
                for (String s : diffalloccolSet) {
                    joinDataSet.on(s, s);
                }
                dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{"zeroline"}).finish()
                        .where("zeroline is null");
                // The first filtered split becomes the base and the rest are unioned onto it; with
                // a single setup record, that first split is returned as it is.
                if (dataSet0 == null) {
                    dataSet0 = dataSet;
                } else {
                    dataSetList.add(dataSet);
                }
            }
            if (dataSetList.isEmpty()) {
                balanceDataSet = dataSet0;
            } else {
                if (dataSet0 != null) {
                    balanceDataSet = dataSet0.union(dataSetList.toArray(new DataSet[0]));
                }
            }
        }

        return balanceDataSet;
    }

    /**
     * 期末存货成本信息取数参数collect处理
     * @param dimensions map的key：material，mversion，assist，project，tracknumber，configuredcode，lot
     * @param baseFilter qfilter基本条件
     */
    private void setBalanceQfilterParam(List<Map<String, Object>> dimensions, QFilter baseFilter) {
        // Values are pooled across all dimension maps, one set per key, and each non-empty set
        // becomes an independent "in" condition. For example, maps {material A, lot L1} and
        // {material B, lot L2} give material in {A,B} and lot in {L1,L2}, which also matches A
        // with L2. A key missing from every map adds no condition.
        Set<Object> materialSet = new HashSet<>(16);
        Set<Object> mversionSet = new HashSet<>(16);
        Set<Object> assistSet = new HashSet<>(16);
        Set<Object> projectSet = new HashSet<>(16);
        Set<Object> tracknumberSet = new HashSet<>(16);
        Set<Object> configuredcodeSet = new HashSet<>(16);
        Set<Object> lotSet = new HashSet<>(16);
        for (Map<String, Object> param : dimensions) {
            Object material = param.get("material");
            if (material != null) {
                materialSet.add(material);
            }

            Object mversion = param.get("mversion");
            if (mversion != null) {
                mversionSet.add(mversion);
            }

            Object assist = param.get("assist");
            if (assist != null) {
                assistSet.add(assist);
            }

            Object project = param.get("project");
            if (project != null) {
                projectSet.add(project);
            }

            Object tracknumber = param.get("tracknumber");
            if (tracknumber != null) {
                tracknumberSet.add(tracknumber);
            }

            Object configuredcode = param.get("configuredcode");
            if (configuredcode != null) {
                configuredcodeSet.add(configuredcode);
            }

            Object lot = param.get("lot");
            // Null and empty lot strings are ignored, so on their own they never restrict the lot
            // column.
            if (lot != null && !StringUtils.isEmpty(String.valueOf(lot))) {
                lotSet.add(lot);
            }

        }

        if (materialSet != null && materialSet.size() > 0) {
            baseFilter.and("material", "in", materialSet);
        }
        if (mversionSet != null && mversionSet.size() > 0) {
            baseFilter.and("mversion", "in", mversionSet);
        }
        if (assistSet != null && assistSet.size() > 0) {
            baseFilter.and("assist", "in", assistSet);
        }
        if (projectSet != null && projectSet.size() > 0) {
            baseFilter.and("project", "in", projectSet);
        }
        if (tracknumberSet != null && tracknumberSet.size() > 0) {
            baseFilter.and("tracknumber", "in", tracknumberSet);
        }
        if (configuredcodeSet != null && configuredcodeSet.size() > 0) {
            baseFilter.and("configuredcode", "in", configuredcodeSet);
        }
        if (lotSet != null && lotSet.size() > 0) {
            baseFilter.and("lot", "in", lotSet);
        }
    }

    /**
     * 触发成本更新
     * costTypeId 成本类型
     * maps 维度的键值对，key包含materialid、matverisoinid、auxpropid、project、tracknumber、configuredcode、lot
     */
    @Override
    public Map<String, Object> updateCost(Long costTypeId, Set<Map<String, Object>> maps) {
        // The cost update runs before the quantity query; its result map is consulted only
        // afterwards, to decide the final result.
        Map<String, Object> updateCostResultMap = new CalCostUpdateHelper(costTypeId, maps).updateCost();

        List<Map<String, Object>> params = new ArrayList<>(16);
        for (Map<String, Object> param : maps) {
            // Renames the caller's output-style keys (materialid, matverisoinid, auxpropid) to the
            // balance column names that setBalanceQfilterParam reads; project, tracknumber,
            // configuredcode and lot keep their names.
            Map<String, Object> keyCols = new HashMap<>(7);
            keyCols.put("material", param.get("materialid"));
            keyCols.put("mversion", param.get("matverisoinid"));
            keyCols.put("assist", param.get("auxpropid"));
            keyCols.put("project", param.get("project"));
            keyCols.put("tracknumber", param.get("tracknumber"));
            keyCols.put("configuredcode", param.get("configuredcode"));
            keyCols.put("lot", param.get("lot"));
            params.add(keyCols);
        }
        Map<String, Object> map = getMaterialQty(costTypeId, params);
        // A failed update forces result 0 even when the quantity query succeeded. The update
        // message comes first, followed by the query message when there is one.
        if ("0".equals(updateCostResultMap.get("result"))) {
            map.put("result", "0");
            String msg = (String) map.get("msg");
            String updateCostResultMsg = (String) updateCostResultMap.get("msg");
            msg = StringUtils.isEmpty(msg) ? updateCostResultMsg : updateCostResultMsg + "\\r\\n" + msg;
            map.put("msg", msg);
        }
        // effectivetime is a Date taken after both the update and the query have finished.
        map.put("effectivetime", TimeServiceHelper.now());
        return map;
    }

    /*
     * 启动服务：恢复成本类型下各核算组织的业务单据同步
     */
    @Override
    public Map<String, String> startSyncBizBill(Long costTypeid, Set<Long> matids) {
        logger.info("----------成本传入参数：启动服务" + costTypeid + "\n" + matids);
        return modifyStopSyncBizBill(costTypeid, matids, Boolean.FALSE);
    }

    /**
     * Returns the materials whose configured key columns include at least one column outside the
     * parameter dimension list. With a parameter list of "material,lot", a material mapped to
     * "material,lot,project" is returned and one mapped to "lot" is not. Materials with an empty
     * value are skipped.
     */
    @Override
    public Set<Long> checkCaldimensioncols(Long costTypeId, Map<Long, String> matKeycols) {
        logger.info("CalCostUpdateServiceImpl checkCaldimensioncols-成本传入参数："+costTypeId +","+matKeycols);
        Set<Long> materialSet = new HashSet<>(16);
        //其中matKeycols为物料和自定义配置的计算汇总维度集合
        //从参数查询核算维度
        String caldimensionFieldsStr = CommonSettingHelper.getCalDimensionStr();//参数默认维度集合
        //将参数维度转为set
        Set<String> caldimensionFieldSet = new HashSet<>(16);
        // An empty parameter list leaves this set empty, so every material with at least one
        // non-blank key column is returned.
        if (!StringUtils.isEmpty(caldimensionFieldsStr)) {
            String[] caldimensionFieldsStrs = caldimensionFieldsStr.split(",");
            if(caldimensionFieldsStrs!=null && caldimensionFieldsStrs.length!=0){
                for (String caldimensionField : caldimensionFieldsStrs) {
                    if (!StringUtils.isEmpty(caldimensionField)){
                        caldimensionFieldSet.add(caldimensionField);
                    }
                }
            }
        }
        for (Map.Entry<Long, String> matKeycol : matKeycols.entrySet()) {
            Long materialid = matKeycol.getKey();//物料
            String matKeyColStr = matKeycol.getValue();//该物料对应的计算汇总维度集合
            if (StringUtils.isEmpty(matKeyColStr)) {
                continue;
            }
            String[] matKeyColStrs = matKeyColStr.split(",");
            if(null!=matKeyColStrs && matKeyColStrs.length!=0){
                //将物料对应的计算汇总维度集合转为set
                Set<String> keyColsset = new HashSet<>(16);
                for (String matKeyCol : matKeyColStrs) {
                    if (!StringUtils.isEmpty(matKeyCol)){
                        keyColsset.add(matKeyCol);
                    }
                }

                //物料对应维度必须全部在参数维度集合内，否则加入set
                logger.info("CalCostUpdateServiceImpl checkCaldimensioncols caldimensionFieldSet:"+caldimensionFieldSet +",keyColsset:"+keyColsset);
                if (!caldimensionFieldSet.containsAll(keyColsset)){
                    materialSet.add(materialid);
                }
            }

        }
        return materialSet;
    }
}
