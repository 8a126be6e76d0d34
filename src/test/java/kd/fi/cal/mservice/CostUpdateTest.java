/*
 * Tests the cost-update service's stop and start of business bill sync and its standard cost
 * update. updateCost writes cost update apply bills numbered by a code rule and adds quantity
 * times price difference to the standard cost of matching balances; seedPolicy adds the currency
 * precision, policy and code rule this needs.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CostUpdateTest extends CalTest {

    @Test
    @SuppressWarnings("unchecked")
    void stopAndStartWriteTheSettingPerOrg() {
        CalCostUpdateServiceTest.seedBalances();
        // Org 11 is a costing org with storage org 12 under it, linked to cost type 7 through
        // account 21, and has multifactoryaccount on.
        sql("insert into t_org_org (fid, ffunctions, faccountingorgid) values (11, '01', 0), (12, '05', 11)",
            "insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, feffectdate, finvaliddate)"
                + " values (31, 21, 11, 12, 7, '2000-01-01', '2999-12-31')",
            "insert into t_bas_appparam (fappid, forgid, fkey, fvalue, ftype) values ('/KIUHEXROK3D', 11, 'multifactoryaccount', 'true', 'Boolean')");
        // Stopping writes one D row per costing org for material 100: org 10 with storage org 0
        // and org 11 with storage org 12.
        Map<String, String> stop = (Map<String, String>) invoke("CalCostUpdateService", "stopSyncBizBill", 7L, Set.of(100L));
        assertEquals("1", stop.get("result"));
        assertEquals(List.of(Map.of("o", 10L, "s", 0L, "stop", true), Map.of("o", 11L, "s", 12L, "stop", true)),
            rows("select fcalorgid o, fstorageorgunitid s, fisstop stop from t_cal_stopsyncsetting where fmaterial = 100 and ftype = 'D' order by o"));
        // The returned time is epoch milliseconds and equals the modify time of both rows.
        assertEquals(2L, value("select count(*) from t_cal_stopsyncsetting where fmodifytime = '" + new Timestamp(Long.parseLong(stop.get("time"))) + "'"));
        invoke("CalCostUpdateService", "startSyncBizBill", 7L, Set.of(100L));
        // Starting clears fisstop on those rows.
        assertEquals(0L, value("select count(*) from t_cal_stopsyncsetting where fisstop"));
    }

    static Map<String, Object> price(Object element, String oldPrice, String newPrice) {
        // A mutable copy, so a test can add a lot key.
        return new HashMap<>(Map.of("materialid", 100L, "elementid", 1L, "subelementid", element, "oldprice", new BigDecimal(oldPrice),
            "newprice", new BigDecimal(newPrice), "updatebillid", 5L, "effectdate", Timestamp.valueOf("2026-03-10 15:00:00")));
    }

    static void seedPolicy() {
        CalCostUpdateServiceTest.seedBalances();
        // Amount precision 2 applies to every balance through policy 1; bill numbers start at
        // CB000001.
        sql("insert into t_bd_currency (fid, famtprecision) values (1, 2)", "insert into t_cal_calpolicy (fid, fcurrencyid) values (1, 1)",
            "update t_cal_balance set fcalpolicyid = 1", "update t_cal_bal set fcalpolicyid = 1",
            "insert into t_bas_coderule (fentity, fprefix, fnextno) values ('cal_costupdateapplybill', 'CB', 1)");
    }

    @Test
    @SuppressWarnings("unchecked")
    void updateCostBillsTheDifferenceOntoStandardCost() {
        seedPolicy();
        // Sub-element 1 rises by 1 and sub-element 2 by 0.0001.
        Map<String, Object> result = (Map<String, Object>) invoke("CalCostUpdateService", "updateCost", 7L, Set.of(price(1L, "2", "3"), price(2L, "1.001", "1.0011")));
        assertEquals("1", result.get("result"));
        assertNotNull(result.get("effectivetime"));
        assertEquals(2, ((Set<?>) result.get("resultset")).size());
        // One bill with the time cut from its book date; warehouse 1 differs by 5 × 1 = 5 and
        // warehouse 2 by 3 × 1 = 3.
        assertEquals(List.of(Map.of("no", "CB000001", "st", "C", "d", Timestamp.valueOf("2026-03-10 00:00:00"), "src", 5L, "wh", 1L, "diff", 5L),
                Map.of("no", "CB000001", "st", "C", "d", Timestamp.valueOf("2026-03-10 00:00:00"), "src", 5L, "wh", 2L, "diff", 3L)),
            rows("select fbillno no, fbillstatus st, fbookdate d, fsrcbillid src, fwarehouse wh, cast(fcostdiff as bigint) diff"
                + " from t_cal_costupdateapplybill b join t_cal_costupdateapplybill_entry e on e.fid = b.fid order by wh"));
        // Each detail gets quantity times difference: entry 50 gets 5, 52 gets 3, and 51's 5 ×
        // 0.0001 is below 1 and shows as 0 after the cast.
        assertEquals(List.of(Map.of("e", 50L, "c", 5L), Map.of("e", 51L, "c", 0L), Map.of("e", 52L, "c", 3L)),
            rows("select fentryid e, cast(fsub_periodendstandardcost as bigint) c from t_cal_balance_detail order by e"));

        sql("update t_cal_balance set flot = 'L1' where fid = 41");
        Map<String, Object> lot = price(1L, "3", "5");
        lot.put("lot", "L1");
        // With lot L1 only balance 41 matches: entry 52 goes from 3 to 3 + 3 × 2 = 9.
        assertEquals("1", ((Map<String, Object>) invoke("CalCostUpdateService", "updateCost", 7L, Set.of(lot))).get("result"));
        assertEquals(9L, value("select cast(fsub_periodendstandardcost as bigint) from t_cal_balance_detail where fentryid = 52"));

        param("isnewbalance", "true");
        // Row 60 now matches element 1 and sub-element 1.
        sql("update t_cal_bal set fcostelement = 1, fcostsubelement = 1 where fid = 60");
        invoke("CalCostUpdateService", "updateCost", 7L, Set.of(price(1L, "2", "3")));
        // Quantity 4 × difference 1 = 4.
        assertEquals(4L, value("select cast(fstandardcost_bal as bigint) from t_cal_bal where fid = 60"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void entryCapSplitsBillsAndFailedSaveRollsBack() {
        seedPolicy();
        // A cap of one entry per bill for org 10 splits the two warehouse entries into two bills.
        sql("insert into t_bas_appparam (fappid, forgid, fkey, fvalue, ftype) values ('/KIUHEXROK3D', 10, 'maxnumberentries', '1', 'Integer')");
        invoke("CalCostUpdateService", "updateCost", 7L, Set.of(price(1L, "2", "3")));
        assertEquals(2L, value("select count(*) from t_cal_costupdateapplybill"));

        // Resetting the next number makes the next bill reuse CB000001.
        sql("update t_bas_coderule set fnextno = 1");
        Map<String, Object> failed = (Map<String, Object>) invoke("CalCostUpdateService", "updateCost", 7L, Set.of(price(1L, "3", "4")));
        // The duplicate number fails the save; the reply carries result "0" and the database
        // error.
        assertEquals("0", failed.get("result"));
        assertTrue(((String) failed.get("msg")).toLowerCase().contains("unique"));
        // Nothing from the failed call persists: still two bills, and entry 50 keeps 5 instead of
        // 5 + 5 × 1 = 10.
        assertEquals(2L, value("select count(*) from t_cal_costupdateapplybill"));
        assertEquals(5L, value("select cast(fsub_periodendstandardcost as bigint) from t_cal_balance_detail where fentryid = 50"));
    }
}
