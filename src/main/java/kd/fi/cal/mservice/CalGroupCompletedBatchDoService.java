/*
 * Applies a transfer-completion result to cost bills as an eventual-consistency step. The
 * parameter comes in one of three shapes. With an id key, it carries business bill ids plus true
 * and false entry id sets; with a trueid key, it carries charge-off id sets that go straight to
 * the charge-off group record update. Otherwise, each map entry is a business entry id flagged
 * true or false. The entry ids are matched against inbound and outbound cost bill entries and
 * updated through GroupCompletedHelper, and the affected cost entry ids feed the group record
 * update.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupCompletedHelper;

/**
 * 调拨完成最终一致性处理
 */
public class CalGroupCompletedBatchDoService extends EventualConsistencyService {
    private static Log log = LogFactory.getLog(CalGroupCompletedBatchDoService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        log.info("调拨完成最终一致性接口"+param+lastReturn);
        Set<Long> bizbillids = new HashSet<>();
        Set<Long> trueEntryIds = new HashSet<>();
        Set<Long> falseEntryIds = new HashSet<>();
        //核转完成参数
        Set<Long> chargeoffTrueIds = new HashSet<>();
        Set<Long> chargeoffFalseIds = new HashSet<>();
        boolean isChargeoff = false;
        Map<Long, Boolean> paramMap = ((CommonParam) param).getAll();
        if (paramMap.containsKey("id")) {
            bizbillids = (Set<Long>) ((CommonParam) param).get("id");
            trueEntryIds = (Set<Long>) ((CommonParam) param).get("trueentryid");
            falseEntryIds = (Set<Long>) ((CommonParam) param).get("falseentryid");
        } else if (paramMap.containsKey("trueid")){
            isChargeoff = true;
            chargeoffTrueIds = (Set<Long>) ((CommonParam) param).get("trueid");
            chargeoffFalseIds = (Set<Long>) ((CommonParam) param).get("falseid");
        } else {
            // Each key is a business entry id; a true value puts it in the true set and a false
            // value in the false set.
            for (Map.Entry<Long, Boolean> entry : paramMap.entrySet()) {
                if (entry.getValue()) {
                    trueEntryIds.add(entry.getKey());
                } else {
                    falseEntryIds.add(entry.getKey());
                }
            }
        }
        if (isChargeoff) {
            GroupCompletedHelper.updateGroupRecord4Chargeoff(chargeoffTrueIds, chargeoffFalseIds);
            return null;
        }
        Set<Long> trueCalEntryIds = new HashSet<>(16);
        Set<Long> falseCalEntryIds = new HashSet<>(16);
        DynamicObject[] calBillArr = null;
        String selectProperties = "entry.id,entry.bizbillentryid,entry.islastentry,bizbillid,id";

        //变更成本单据变更标记
        if (!trueEntryIds.isEmpty()) {
            // True entries only match cost bill entries with islastentry 0, and false entries only
            // those with 1. Each filter is applied to both inbound and outbound cost bills, and
            // the cost entry ids returned for both are merged.
            QFilter filter = new QFilter("entry.bizbillentryid", "in", trueEntryIds);
            filter.and("entry.islastentry", "=", "0");
            // Bill ids narrow the match only in the id-keyed shape; in the map shape the set stays
            // empty and no bill id condition is added.
            if (bizbillids != null && !bizbillids.isEmpty()) {
                filter.and("bizbillid", "in", bizbillids);
            }
            calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
            if (calBillArr != null && calBillArr.length > 0) {
                trueCalEntryIds = GroupCompletedHelper.updateCalBill(trueEntryIds, true, calBillArr);
            }
            calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
            if (calBillArr != null && calBillArr.length > 0) {
                trueCalEntryIds.addAll(GroupCompletedHelper.updateCalBill(trueEntryIds, true, calBillArr));
            }
        }

        if (!falseEntryIds.isEmpty()) {
            QFilter filter = new QFilter("entry.bizbillentryid", "in", falseEntryIds);
            filter.and("entry.islastentry", "=", "1");
            if (bizbillids != null && !bizbillids.isEmpty()) {
                    filter.and("bizbillid", "in", bizbillids);
            }
            calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
            if (calBillArr != null && calBillArr.length > 0) {
                falseCalEntryIds = GroupCompletedHelper.updateCalBill(falseEntryIds, false, calBillArr);
            }
            calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
            if (calBillArr != null && calBillArr.length > 0) {
                falseCalEntryIds.addAll(GroupCompletedHelper.updateCalBill(falseEntryIds, false, calBillArr));
            }
        }
        // Called even when both sets are empty, for example when no cost bill entry matched.
        GroupCompletedHelper.updateGroupRecord(trueCalEntryIds, falseCalEntryIds);
        return null;
    }
}
