/*
 * Consumes cost-accounting service messages. It reads the action name, bills and params from a
 * ServiceMessageInfo, rebuilds the bills from the serialized copy in params, and runs them through
 * CalProcessHandle. A KDBizException ends processing quietly. Any other error is logged and the
 * action is re-dispatched to CalBizService doService, with an error count kept in params. The
 * message is acknowledged once the handling in the try block ends, whether it succeeded or not.
 */
package kd.fi.cal.mservice.mq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.business.service.CalProcessHandle;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;

/**
 * description:核算管理 消息消费者
 */
public class ServiceMsgConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(ServiceMsgConsumer.class);
    private static final String DLOCK_KEY = "fi-cal-billsynclock";

    /**
     * 消息消费接口
     *
     * @param paramObject  要处理的消息数据
     * @param paramString  消息id，可以用于幂等验证
     * @param paramBoolean 是否批量消费。如果true即批量消费，paramObject即消息数据列表
     * @param paramMessageAcker 消息签收器
     */
    @Override
    public void onMessage(Object paramObject, String paramString, boolean paramBoolean, MessageAcker paramMessageAcker) {
        long startTime = System.currentTimeMillis();
        logger.info("ServiceMsgConsumer-开始消费消息");
        //1.获取消息参数
        ServiceMessageInfo msgInfo = (ServiceMessageInfo) paramObject;
        //action操作名称
        String actionName = msgInfo.getActionName();
        logger.info("ServiceMsgConsumer-actionName为：" + actionName);
        //动态对象参数（单据动态体明细等）
        DynamicObject[] bizBills = msgInfo.getBizBills();
        //表单其他参数,比如单据唯一标识字段
        Map params = msgInfo.getParams();
        // This runs before the try block, so the handler and any re-dispatch get the rebuilt
        // bills, and params without the "bills" entry.
        bizBills = replaceBizBillDycs(bizBills, params);
        try {
            //2.处理器来处理实体业务逻辑
            CalProcessHandle handle = new CalProcessHandle(actionName, params, bizBills);
            handle.handle();
        }catch (Throwable e) {
            // Business exceptions are not retried; the finally block still logs the elapsed time
            // and acknowledges the message.
            if (e instanceof KDBizException) {
                return;
            }
            logger.error("ServiceMsgConsumer-消费消息时系统报错：" + CommonUtils.getLogMessage(e, 1000));

            // The count travels inside params. With no count it becomes 1 and the action is
            // dispatched again; a params already holding 5 becomes 6 and the message is dropped
            // after logging.
            int errorTimes = 0;
            String errorTimesKey = "errorTimes";
            if (params == null)
                params = new HashMap<>(16);
            if (params.get(errorTimesKey) != null) {
                errorTimes = (int) params.get(errorTimesKey);
            }
            errorTimes++;
            params.put(errorTimesKey, errorTimes);
            if (errorTimes <= 5) {
                // Passes the same action name, the updated params and the rebuilt bills, so a
                // retry starts from the same input plus the new count.
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                        new Object[]{actionName, params, bizBills});
            }
        } finally {
            logger.info("ServiceMsgConsumer-结束消费消息,总耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            paramMessageAcker.ack(paramString);
        }
    }

    @Override
    public String getRouteKey() {
        return "cal";
    }

    /**
     * The first incoming bill only supplies the entity type; the returned array is built from the
     * "bills" text in params, not from the incoming objects.
     */
    private DynamicObject[] replaceBizBillDycs(DynamicObject[] bizBills, Map params) {
        if (bizBills == null || bizBills.length == 0)
            return bizBills;
        String billsString = (String) params.get("bills");
        List<DynamicObject> newBizDycs = new ArrayList<>(16);
        DynamicObjectType entityType = bizBills[0].getDynamicObjectType();
        // With "dyctomap", "bills" is a JSON list of field-value maps. The listed keys are passed
        // as the non-entry field keys and "entry" as the entry name.
        if (params.containsKey("dyctomap")) {
            //过滤分录字段
            String wfRecordFields = "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus,createtime,auditor,modifytime,auditdate,org,e_billid,e_billentryid,e_billno,e_billtype";
            Set<String> noEntryFieldKeys = new HashSet<>(Arrays.asList(wfRecordFields.split(",")));
            List<Map<String, Object>> billFieldValueMaps = (List<Map<String, Object>>) SerializationUtils.fromJsonString(billsString, List.class);
            DynamicObject[] billDycs = DynamicObjectUtils.mapsToDycs(billFieldValueMaps, entityType.getName(), noEntryFieldKeys, new String[]{"entry"});
            newBizDycs.addAll(Arrays.asList(billDycs));
        } else if (params != null && bizBills != null && bizBills.length > 0 && billsString != null) {
            // Without "dyctomap", "bills" is deserialized straight into objects of the first
            // bill's entity type.
            Object[] bills = DynamicObjectSerializeUtil.deserialize(billsString, entityType);
            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = (DynamicObject) bills[i];
                newBizDycs.add(bill);
            }
        }
        bizBills = newBizDycs.toArray(new DynamicObject[0]);
        // The serialized text is removed once the objects are rebuilt, so it is not forwarded to
        // the handler or with a re-dispatch.
        params.remove("bills");
        return bizBills;
    }

}
