/*
 * Tests creating and deleting cost adjustment bills. Creation turns fee lines keyed by business
 * bill entry into audited bills grouped by the cost account of the matching cost record, and fails
 * as a whole when a line has no record. Deletion of the purchase-estimate bills of AP bill 300 is
 * checked under a foreign lock, with an unaudited bill, and after both are cleared.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.service.SyncLockHelper;

class CostAdjustTest extends CalTest {

    static void seedRecords() {
        // Business entry 71 maps to record 500 in account 20 and 72 to record 501 in account 21;
        // 79 has no record.
        sql("insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid) values (500, 10, 20), (501, 10, 21)",
            "insert into t_cal_calcostrecord_entry (fentryid, fid, fbizbillentryid, fmaterial, fwarehouse, fcostelement) values"
                + " (510, 500, 71, 100, 1, 3), (511, 501, 72, 101, 2, 3)");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> create(String type, Map<String, Object>... lines) {
        // Set.of rejects equal elements, so two identical lines in one call throw
        // IllegalArgumentException before dispatch.
        return (Map<String, Object>) invoke("CalCostAdjustBillService", "createBill", Map.of("createtype", type, "params", Set.of(lines)));
    }

    static Map<String, Object> line(long bizEntryId, int amount) {
        // Every line points to source AP bill 300.
        return Map.of("bizbillentryid", bizEntryId, "amount", amount, "srcbillid", 300L, "srcbillentity", "ap_busbill");
    }

    @Test
    @SuppressWarnings("unchecked")
    void feeLinesBecomeAuditedBillsPerCostAccount() {
        seedRecords();
        Map<String, Object> result = create("F", line(71, 10), line(72, 5));
        assertEquals(true, result.get("success"));
        assertEquals(2, ((Set<Long>) result.get("costAdjustBillIds")).size());
        // Material, warehouse, cost element and record entry come from the cost record entry, the
        // amount from the line; each bill is saved as C with the requested type.
        assertEquals(List.of(Map.of("acc", 20L, "st", "C", "ty", "F", "mat", 100L, "wh", 1L, "ce", 3L, "rec", 510L, "amt", 10L),
                Map.of("acc", 21L, "st", "C", "ty", "F", "mat", 101L, "wh", 2L, "ce", 3L, "rec", 511L, "amt", 5L)),
            rows("select fcostaccountid acc, fbillstatus st, fcreatetype ty, fmaterial mat, fwarehouse wh, fcostelement ce, fcostrecordentryid rec,"
                + " cast(fadjustamt as bigint) amt from t_cal_costadjustbill b join t_cal_costadjustbill_entry e on e.fid = b.fid order by acc"));
        // Type G also creates a bill, and only this one carries type G.
        assertEquals(true, create("G", line(71, 1)).get("success"));
        assertEquals(1L, value("select count(*) from t_cal_costadjustbill where fcreatetype = 'G'"));
    }

    @Test
    void lineWithoutCostRecordFailsAndRollsBack() {
        seedRecords();
        Map<String, Object> result = create("F", line(71, 10), line(79, 5));
        assertEquals(false, result.get("success"));
        assertTrue(((String) result.get("errMsg")).contains("79"));
        assertEquals(0L, value("select count(*) from t_cal_costadjustbill"));
        // Type X reports success but creates nothing and returns no id set.
        Map<String, Object> other = create("X", line(71, 10));
        assertEquals(true, other.get("success"));
        assertNull(other.get("costAdjustBillIds"));
        assertEquals(0L, value("select count(*) from t_cal_costadjustbill"));
    }

    static void seedEstimates(String status) {
        // Bill 600 (type H, given status) and diff bill 610 are the estimate bills from AP 300,
        // each with a buffer-pool row; bill 601 of type F shares the source and must survive.
        sql("insert into t_ap_busbill (fid, fbillno) values (300, 'AP300')",
            "insert into t_cal_costadjustbill (fid, fbillstatus, fcreatetype) values (600, '" + status + "', 'H'), (601, 'C', 'F')",
            "insert into t_cal_costadjustbill_entry (fentryid, fid, fsrcbillid) values (1, 600, 300), (2, 601, 300)",
            "insert into t_cal_stdcostdiffbill (fid, fbillstatus, fcreatetype) values (610, 'C', 'H')",
            "insert into t_cal_stdcostdiffbill_entry (fentryid, fid, fsrcbillid) values (3, 610, 300)",
            "insert into t_cal_intimebufferpool (fid, fbillentity, fbillid) values (1, 'cal_costadjust_subentity', 600), (2, 'cal_stdcostdiffbill', 610)");
    }

    static String remaining() {
        // Counts as adjust bills/diff bills/pool rows; the seed gives 2/1/2.
        return value("select count(*) from t_cal_costadjustbill") + "/" + value("select count(*) from t_cal_stdcostdiffbill")
            + "/" + value("select count(*) from t_cal_intimebufferpool");
    }

    static SyncLockHelper lockAp300() {
        return new SyncLockHelper("test", BusinessDataServiceHelper.load("ap_busbill", "id,billno", new QFilter("id", "=", 300L).toArray()));
    }

    @Test
    void deleteRemovesOnlyPurchaseEstimateBillsAndReleasesTheLock() {
        seedEstimates("C");
        invoke("CalCostAdjustDeleteService", "deleteCostAdjust", Set.of(300L));
        // Bills 600 and 610 and both pool rows go; 601 of type F stays.
        assertEquals("1/0/0", remaining());
        // Repeating the call finds nothing left to delete and does not throw.
        invoke("CalCostAdjustDeleteService", "deleteCostAdjust", Set.of(300L));
        assertEquals("1/0/0", remaining());
    }

    @Test
    void lockedBillOrUnauditFailureDeletesNothing() {
        seedEstimates("C");
        // Closing the try block releases the lock taken here.
        try (SyncLockHelper other = lockAp300()) {
            other.setNoRetry(true);
            other.lock();
            // The delete cannot lock AP300 and throws with its bill number.
            KDBizException e = assertThrows(KDBizException.class, () -> invoke("CalCostAdjustDeleteService", "deleteCostAdjust", Set.of(300L)));
            assertTrue(e.getMessage().contains("AP300"));
        }
        assertEquals("2/1/2", remaining());
        sql("update t_cal_costadjustbill set fbillstatus = 'A' where fid = 600");
        assertFalse(assertThrows(KDBizException.class, () -> invoke("CalCostAdjustDeleteService", "deleteCostAdjust", Set.of(300L)))
            .getMessage().isEmpty());
        // Status A on bill 600 fails the delete, and 610 of the same source is not deleted either.
        assertEquals("2/1/2", remaining());
        sql("update t_cal_costadjustbill set fbillstatus = 'C' where fid = 600");
        // Once 600 is back to C the same call succeeds.
        invoke("CalCostAdjustDeleteService", "deleteCostAdjust", Set.of(300L));
        assertEquals("1/0/0", remaining());
    }
}
