/*
 * Runs bill sync end to end. sync loads the bills by id, hands them with an action to the
 * bill-sync service, and returns how much MQFactory.SIGNED grew during the call. The seed maps a
 * purchase-in bill's org, business date and entry material, quantity and amount onto cost record
 * fields. record() reads back the resulting cost record joined to its entry, together with the
 * summed period-end quantity of all balances.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BillSyncTest extends CalTest {

    /** Purchase-in bill 70 of org 10 (entry 71: material 100, qty 5, amount 50), mapped to cost records of cost account 20. */
    static void seed() {
        sql("insert into t_cal_costaccount (fid, fcalorgid) values (20, 10)",
            "insert into t_im_bill (fid, fbillno, forgid, fbizdate) values (70, 'IN70', 10, '2026-03-05')",
            "insert into t_im_bill_entry (fentryid, fid, fmaterial, fqty, famount) values (71, 70, 100, 5, 50)",
            "insert into t_cal_fieldmapsetting (fid, fbilltype) values (1, 'im_purinbill')",
            "insert into t_cal_fieldmapsetting_entry (fentryid, fid, fcalfield, fbizfield) values (1, 1, 'calorg', 'org'), (2, 1, 'bookdate', 'bizdate'),"
                + " (3, 1, 'entry.material', 'billentry.material'), (4, 1, 'entry.baseqty', 'billentry.qty'), (5, 1, 'entry.actualcost', 'billentry.amount')");
    }

    /**
     * Only id is loaded from the bills. The params map is passed on, so the caller can later read
     * values that the handling puts in it, such as errorTimes.
     */
    static int sync(String action, String entity, List<Long> ids, Map<String, Object> params) {
        int before = MQFactory.SIGNED.size();
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "in", ids).toArray());
        invoke("CalBizService", "doService", action, params, bills);
        return MQFactory.SIGNED.size() - before;
    }

    static int sync(String action, String entity, long id) {
        return sync(action, entity, List.of(id), new HashMap<>());
    }

    static Object record() {
        return rows("select fbillstatus st, fcalorgid org, fcostaccountid acc, fbookdate d, fmaterial m, cast(fbaseqty as bigint) q, cast(factualcost as bigint) c,"
            + " (select cast(sum(fperiodendqty) as bigint) from t_cal_balance) bal from t_cal_calcostrecord r join t_cal_calcostrecord_entry e on e.fid = r.fid"
            + " where fbizbillid = 70 and fbizentityobject = 'im_purinbill' and fbizbillentryid = 71");
    }

    /**
     * Builds the expected row for bill 70, entry 71: org 10, account 20, material 100, quantity 5,
     * cost 50. A null balance means no balance row exists, since a sum over no rows is null.
     */
    static List<Map<String, Object>> record(String status, Long balance) {
        Map<String, Object> row = new HashMap<>(Map.of("st", status, "org", 10L, "acc", 20L, "d", Timestamp.valueOf("2026-03-05 00:00:00"),
            "m", 100L, "q", 5L, "c", 50L));
        row.put("bal", balance);
        return List.of(row);
    }

    @Test
    void submitAuditUnauditUnsubmitFollowTheBill() {
        seed();
        // The first submit adds one message. Submitting again still leaves a single record with
        // status A.
        assertEquals(1, sync("submit", "im_purinbill", 70));
        sync("submit", "im_purinbill", 70);
        assertEquals(record("A", null), record());
        sync("audit", "im_purinbill", 70);
        // Audit sets status C and puts quantity 5 into the balance. Unaudit goes back to A and
        // leaves the balance at 0, and unsubmit removes the record.
        assertEquals(record("C", 5L), record());
        sync("unaudit", "im_purinbill", 70);
        assertEquals(record("A", 0L), record());
        sync("unsubmit", "im_purinbill", 70);
        assertEquals(List.of(), record());
        // im_initbill has no mapping setting, so nothing is added and no record appears.
        assertEquals(0, sync("submit", "im_initbill", 70));
        assertEquals(List.of(), record());
    }

    @Test
    void reestimateAddsTheDifferenceAndUnreestimateRemovesIt() {
        seed();
        sync("audit", "im_purinbill", 70);
        sql("insert into t_ap_busbill (fid, fbillno, forgid) values (300, 'AP300', 10)",
            "insert into t_ap_busbill_entry (fentryid, fid, fe_srcbillentryid, fe_amount) values (301, 300, 71, 60)");
        // The payable amount 60 against the recorded cost 50 gives an adjustment of 10, with
        // create type H, source 300 and status C. Unreestimate removes it again.
        sync("reestimate", "ap_busbill", 300);
        assertEquals(List.of(Map.of("ty", "H", "st", "C", "src", 300L, "m", 100L, "amt", 10L)),
            rows("select fcreatetype ty, fbillstatus st, fsrcbillid src, fmaterial m, cast(fadjustamt as bigint) amt from t_cal_costadjustbill b"
                + " join t_cal_costadjustbill_entry e on e.fid = b.fid"));
        sync("unreestimate", "ap_busbill", 300);
        assertEquals(0L, value("select count(*) from t_cal_costadjustbill"));
    }

    @Test
    void writeOffsAddTheirVerifiedQuantity() {
        seed();
        sync("audit", "im_purinbill", 70);
        // Record 80 verifies quantity 2 and record 81 verifies quantity 1 of entry 71, so the two
        // write-offs add up to 3 on the cost record entry.
        sql("insert into t_wf_record (fid, fbillno, fwfnumber, fbillentryid, fverifyqty) values (80, 'WF80', 'M80', 71, 2), (81, 'WF81', 'M81', 71, 1)",
            "insert into t_wf_record_entry (fentryid, fid) values (82, 80), (83, 80)");
        sync("purwriteoff", "ap_verifyrecord", 80);
        sync("materialwriteoff", "im_materialwriteoff", 81);
        assertEquals(3L, value("select cast(fverifyqty as bigint) from t_cal_calcostrecord_entry"));
    }

    @Test
    void aFailingBillOrRecordUndoesTheWholeAction() {
        seed();
        sql("insert into t_im_bill (fid, forgid) values (73, 13)", "insert into t_im_bill_entry (fentryid, fid, fmaterial, fqty) values (731, 73, 100, 1)");
        // Bill 73 belongs to org 13, which has no cost account, so the whole audit fails and bill
        // 70 is not written either.
        sync("audit", "im_purinbill", List.of(70L, 73L), new HashMap<>());
        assertEquals(List.of(), record());
        sync("audit", "im_purinbill", 70);
        sql("insert into t_wf_record (fid, fbillentryid, fverifyqty) values (80, 71, 2), (81, 79, 1)", "insert into t_wf_record_entry (fentryid, fid) values (82, 80), (83, 81)");
        // Record 81 points at entry 79, which has no cost record, so record 80's quantity 2 is
        // undone too and the verified quantity stays 0.
        sync("purwriteoff", "ap_verifyrecord", List.of(80L, 81L), new HashMap<>());
        assertEquals(0L, value("select cast(fverifyqty as bigint) from t_cal_calcostrecord_entry"));
    }

    @Test
    void systemFailuresRetryFiveTimesBusinessOnesNot() {
        seed();
        Map<String, Object> params = new HashMap<>();
        // An unknown action counts as a system failure. The first try plus five retries give six
        // messages and leave errorTimes at 6 in the params.
        assertEquals(6, sync("bogus", "im_purinbill", List.of(70L), params));
        assertEquals(6, params.get("errorTimes"));
        sql("insert into t_ap_busbill (fid, forgid) values (300, 10)", "insert into t_ap_busbill_entry (fentryid, fid, fe_srcbillentryid) values (301, 300, 79)");
        // A payable entry whose source entry 79 has no cost record is a business failure, so only
        // the first message is sent.
        assertEquals(1, sync("reestimate", "ap_busbill", 300));
    }
}
