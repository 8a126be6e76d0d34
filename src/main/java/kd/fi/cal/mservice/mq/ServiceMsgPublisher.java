/*
 * Prepares a cost-service message and pushes it to a named queue in the "fi" group. When the
 * message carries bills, publish picks a label for the log and may skip initial bills on submit or
 * unsubmit. It then reduces the bills with a helper chosen by the action, and setBillSerStr stores
 * a serialized copy in the message params under "bills". Finally the whole payload goes out
 * through a publisher that is opened for this one call and closed in a finally block.
 */
package kd.fi.cal.mservice.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;

public class ServiceMsgPublisher {
    private static final Log logger = LogFactory.getLog(ServiceMsgPublisher.class);

    public void publish(String queueName, Object payload) {
        ServiceMessageInfo msg = (ServiceMessageInfo) payload;
        String actionName = msg.getActionName();
        // Only used to drop initial-stock bills on submit or unsubmit; audit and other actions on
        // those bills are still published.
        boolean submitOrUnSubmit = ActionEnum.SUBMIT.getValue().equals(actionName) || ActionEnum.UN_SUBMIT.getValue().equals(actionName);
        // Only a label for the log line below; it stays "no_bill" when the message has no bills.
        String billno = "no_bill";
        if (msg.getBizBills() != null && msg.getBizBills().length > 0) {
            // Material write-off messages are labelled by the "wfnumber" field of the first bill;
            // every other action uses "billno".
            if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
                billno = msg.getBizBills()[0].getString("wfnumber");
            } else {
                billno = msg.getBizBills()[0].getString("billno");
            }
            DynamicObjectType type = msg.getBizBills()[0].getDynamicObjectType();
            // Returning here means nothing is published at all for this message, not even the
            // unparsed bills.
            if ("im_initbill".equals(type.getName()) && submitOrUnSubmit) {
                return;
            }
            DynamicObject[] billArr = msg.getBizBills();
            // Actions that match none of these branches keep the original bill array unchanged
            // before serialization.
            if (ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.UN_AUDIT.getValue().equals(actionName)
                    || ActionEnum.SUBMIT.getValue().equals(actionName) || ActionEnum.UN_SUBMIT.getValue().equals(actionName)) {
                billArr = new SyncSimpleDycHelper().parse(billArr);
            } else if (isEstimateAdjust(actionName)) {
                billArr = new SyncSimpleDycHelper().parseParseEstimate(billArr);
            } else if (isWriteOff(actionName)) {
                billArr = new SyncSimpleDycHelper().parseWriteOffDyc(billArr);
            }
            // Serializes the reduced array, so the "bills" param reflects the parsed bills and not
            // the originals.
            setBillSerStr(msg, actionName, type, billArr);
            msg.setBizBills(billArr);
        }
        logger.info("ServiceMsgPublisher-开始push队列：" + billno + queueName);
        // A new publisher is created on each call, and the finally block closes it whether
        // publishing succeeds or throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", queueName);
        try {
            pub.publish(payload);
        } catch (Exception e) {
            logger.info("ServiceMsgPublisher-push队列出现异常：" + e.getClass().getName());
            logger.error("ServiceMsgPublisher-push队列出现异常：", e);
            // Rethrown after logging so that the caller sees that the push failed.
            throw e;
        } finally {
            logger.info("ServiceMsgPublisher-结束push队列");
            pub.close();
        }

    }

    /**
     * Creates the params map if it is absent, so the put calls below cannot hit a null map.
     */
    private void setBillSerStr(ServiceMessageInfo msg, String actionName, DynamicObjectType entityType, DynamicObject[] billArr) {
        if (msg.getParams() == null) {
            Map map = new HashMap<>(16);
            msg.setParams(map);
        }
        String billSerStr = "";
        boolean isWF = isWriteOff(actionName);
        if (isWF) {
            // Write-off bills are flattened to maps with only these header fields plus the rows of
            // the "entry" entry.
            String wfRecordFields = "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus,createtime,auditor,modifytime,auditdate,org,e_billid,e_billentryid,e_billno,e_billtype";
            Set<String> noEntryFieldKeys = new HashSet<>(Arrays.asList(wfRecordFields.split(",")));
            List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(billArr, noEntryFieldKeys, new String[]{"entry"});
            billSerStr = SerializationUtils.toJsonString(billFieldValueMaps);
            // Flags that "bills" holds JSON maps rather than serialized dynamic objects.
            msg.getParams().put("dyctomap", "true");
            msg.setBizBills(null);
        } else {
            billSerStr = DynamicObjectSerializeUtil.serialize(billArr, entityType);
        }
        msg.getParams().put("bills", billSerStr);
    }

    /**
     * actionName must not be null, because equals is called on it directly.
     */
    private boolean isWriteOff(String actionName) {
        boolean purWf = actionName.equals(ActionEnum.PUR_WRITEOFF.getValue());
        boolean salWf = actionName.equals(ActionEnum.SALE_WRITEOFF.getValue());
        return purWf || salWf;
    }

    /**
     * Like isWriteOff, this dereferences actionName, so a null action throws here.
     */
    private boolean isEstimateAdjust(String actionName) {
        boolean estimateAdjust = actionName.equals(ActionEnum.REESTIMATE.getValue());
        boolean un_estimateAdjust = actionName.equals(ActionEnum.UN_REESTIMATE.getValue());
        return estimateAdjust || un_estimateAdjust;
    }
}
