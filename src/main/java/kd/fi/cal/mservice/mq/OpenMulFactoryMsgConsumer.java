/*
 * Handles a message about an accounting organization's settings. When multi-factory accounting is
 * switched on, it links each of that organization's cost accounts to a cost-type relation per
 * storage org. A first pass checks the org of every cost account: an org without function "05" and
 * with no storage orgs sets an error flag, and then nothing is written. Otherwise, for each
 * account that already has relations, the org-wide relation is closed by batch SQL and relation
 * rows are saved for storage orgs not yet linked. The message is acknowledged on every path,
 * including early returns and caught errors.
 */
package kd.fi.cal.mservice.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * description: 基础资料里的核算组织-单据扩展信息,启用多工厂核算时，给传过来的核算组织添加成本类型组织关系
 */
public class OpenMulFactoryMsgConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(OpenMulFactoryMsgConsumer.class);
    /**
     * Parameter order is the new invalid date first, then account, org, effect date, old invalid
     * date and storage org; the arrays built below follow this order.
     */
    private static final String UPDATE_SQL = "update t_cal_costtypeorg set finvaliddate=? where fcostaccountid=? and fcalorgid=? and feffectdate=? and finvaliddate=? and fstorageorgunitid=?";

    @Override
    public void onMessage(Object paramObject, String paramString, boolean paramBoolean, MessageAcker paramMessageAcker) {
        logger.info("OpenMulFactoryMsgConsumer-开始消费消息");
        try {
            // The payload is a map carrying orgId and data, where data is JSON text holding the
            // changed setting values.
            Map<String, Object> paramMap = (Map) paramObject;
            if (null == paramMap) {
                return;
            }
            Object orgId = paramMap.get("orgId");
            if (null == orgId) {
                return;
            }
            Object data = paramMap.get("data");
            if (null == data) {
                return;
            }
            Map<String, Object> dataMap = (Map<String, Object>) JSONObject.parseObject(String.valueOf(data), Map.class);
            if (null == dataMap || !dataMap.containsKey("multifactoryaccount")) {
                return;
            }
            // The value is unboxed as a Boolean, so a false value, or anything other than a true
            // flag, ends processing here.
            boolean multifactoryaccount = (Boolean) dataMap.get("multifactoryaccount");
            if (!multifactoryaccount) {
                return;
            }
            QFilter costAccountFilter = new QFilter("calorg", "=", orgId);
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,costtype", costAccountFilter.toArray());
            boolean errorFlag = false;
            for (DynamicObject dynamicObject : costAccounts) {
                Long calorgid = dynamicObject.getLong("calorg");
                // Orgs that pass this function check need no storage-org lookup; only the others
                // must have storage orgs mapped.
                boolean storageorgflag = OrgUnitServiceHelper.checkOrgFunction(calorgid, "05");
                if (!storageorgflag) {
                    List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgid);
                    if (null != orgList && orgList.size() != 0) {
                        continue;
                    }
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(calorgid, "bos_org");
                    String name = null;
                    if (org != null) {
                        name = org.getString("name");
                    }
                    String msg = String.format(ResManager.loadKDString("%1$s核算组织“多工厂核算”修改失败，核算组织不存在对应的库存组织",
                            "CalCosttypeOrgRelationSynMultifactoryOp_0", "fi-cal-mservice", new Object[0]), name);
                    logger.info("OpenMulFactoryMsgConsumer：" + msg);
                    // The loop keeps going after a failure so every failing org is logged, but one
                    // failure blocks all writes for the message.
                    errorFlag = true;
                }
            }
            if (!errorFlag) {
                List<Object[]> updateList = new ArrayList<>(16);
                List<DynamicObject> insertList = new ArrayList<>(16);
                Date nowTime = TimeServiceHelper.now();
                for (DynamicObject dynamicObject : costAccounts) {
                    Long costaccountId = dynamicObject.getLong("id");
                    Long calorgid = dynamicObject.getLong("calorg");
                    QFilter filter = new QFilter("costaccount", "=", costaccountId);
                    filter.and("calorg", "=", calorgid);
                    // Accounts without any existing relation are skipped; otherwise the cost type
                    // of the first relation row is reused for the new rows.
                    DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "costtype", filter.toArray());
                    if (null == infos || infos.length == 0) {
                        continue;
                    }
                    // Closes the existing relation with storage org id 0 and the same effect and
                    // invalid bounds that the new rows get, by setting its invalid date to now.
                    updateList.add(new Object[]{nowTime, costaccountId, calorgid, DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0), DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59), 0L});
                    List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgid);
                    for (Long storageorgid : orgList) {
                        QFilter qFilter = new QFilter("costaccount", "=", costaccountId);
                        qFilter.and("calorg", "=", calorgid);
                        qFilter.and("storageorgunit", "=", storageorgid);
                        // A storage org already linked to this account and org is skipped, so
                        // repeating the message does not duplicate rows.
                        DynamicObject[] reInfo = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "id", qFilter.toArray());
                        if (reInfo != null && reInfo.length > 0) {
                            continue;
                        }
                        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
                        info.set("costaccount", costaccountId);
                        info.set("calorg", calorgid);
                        info.set("storageorgunit", storageorgid);
                        // New rows are saved with bizstatus "1", confirmed now, and carry the same
                        // fixed bounds that the update above matches on.
                        info.set("costtype", infos[0].getDynamicObject("costtype").getPkValue());
                        info.set("bizstatus", "1");
                        info.set("confirmdate", nowTime);
                        info.set("effectdate", DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0));
                        info.set("invaliddate", DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59));
                        insertList.add(info);
                    }
                }
                // The batch update runs before the insert, and each write is skipped when its list
                // is empty.
                if (updateList.size() > 0) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL, updateList);
                }
                if (insertList.size() > 0) {
                    SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
                }
                return;
            }
        } catch (Exception e) {
            // Errors are logged only, to at most 1000 characters, and not rethrown, so the message
            // is still acknowledged and not redelivered.
            logger.error("OpenMulFactoryMsgConsumer：" + CommonUtils.getLogMessage(e, 1000));
        } finally {
            paramMessageAcker.ack(paramString);
        }
    }


}
