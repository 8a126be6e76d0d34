/*
 * Tests the cost price service: prices from balances or the latest inbound record, with and
 * without price schemes, the bill field mappings, the check-then-update of record prices,
 * day-average prices and cached period-begin data sets. Most cases share seed(), whose numbers
 * give each source a distinct price.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CostPriceTest extends CalTest {

    /** Material 100 of org 10: balance average 4 (old model) or 6 (new), latest inbound price 7; material 101 only a record at 9. */
    static void seed() {
        // Material 100: warehouse 1 has cost 10 + 10 and warehouse 2 cost 20, each quantity 5, so
        // 40 / 10 = 4; in t_cal_bal the element rows give 20 + 10 = 30 over quantity 5, so 6.
        // Inbound records up to the asked date for material 100 are R1 (unit 2) and R2 (unit 7,
        // latest); R3 is later and R4 is outbound.
        sql("insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, fperiod, fperiodendqty) values"
                + " (40, 10, 20, 100, 1, 202601, 5), (41, 10, 20, 100, 2, 202601, 5), (42, 10, 20, 100, 3, 202603, 0)",
            "insert into t_cal_balance_detail (fentryid, fid, fcostelement, fsub_periodendactualcost) values (50, 40, 1, 10), (51, 40, 2, 10), (52, 41, 1, 20)",
            "insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterial, fcostelement, fbaseqty_bal, factualcost_bal) values"
                + " (60, 10, 20, 100, 1, 5, 20), (61, 10, 20, 100, 2, 5, 10)",
            "insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcalbilltype, fbookdate, fisvoucher) values (500, 'R1', 10, 'IN', '2026-03-01', false),"
                + " (501, 'R2', 10, 'IN', '2026-03-05', true), (502, 'R3', 10, 'IN', '2026-04-01', false), (503, 'R4', 10, 'OUT', '2026-03-06', false)",
            "insert into t_cal_calcostrecord_entry (fentryid, fid, fbizbillentryid, fmaterial, fbaseqty, funitactualcost, factualcost) values"
                + " (510, 500, 71, 101, 1, 9, 9), (511, 501, 72, 100, 2, 7, 14), (512, 502, 73, 100, 1, 8, 8), (513, 503, 74, 100, 1, 1, 1),"
                + " (514, 500, 75, 100, 2, 2, 4)");
    }

    static Map<Object, Map<String, Object>> entries(long... materials) {
        Map<Object, Map<String, Object>> params = new HashMap<>();
        for (long material : materials) {
            // Each key asks for org 10 at the end of the March period; the key is echoed back in
            // the result.
            params.put("k" + material, Map.of("calorg", 10L, "material", material, "date", "2026-03-31"));
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    static Map<Object, Object> prices(Object result) {
        Map<Object, Object> prices = new HashMap<>();
        ((Map<Object, Map<String, Object>>) result).forEach((k, v) -> prices.put(k, ((BigDecimal) v.get("price")).toPlainString()));
        return prices;
    }

    @Test
    void pricesWithoutSchemesTryBalanceThenLatestInbound() {
        seed();
        // Material 101 has no balance, so it falls back to its latest inbound price 9.
        assertEquals(Map.of("k100", "4", "k101", "9"), prices(invoke("CalCostPriceService", "getPrice", entries(100, 101))));
        assertEquals(Map.of("k100", "4"), prices(invoke("CalCostPriceService", "getPrice4ExtSys", "X", entries(100))));
        param("isnewbalance", "true");
        // The new model gives 30 / 5 = 6.
        assertEquals(Map.of("k100", "6"), prices(invoke("CalCostPriceService", "getPrice", entries(100))));
        // Empty input and an empty external system id both return null.
        assertNull(invoke("CalCostPriceService", "getPrice", new HashMap<>()));
        assertNull(invoke("CalCostPriceService", "getPrice4ExtSys", "", entries(100)));
    }

    @Test
    void schemeOfThePriceObjectGivesSourceOrderInBatches() {
        seed();
        // Scheme lookup is switched on and keys are priced in batches of two, so the three keys
        // below take two batches.
        param("costprice_scm_new", "true");
        param("costprice_scm_size", "2");
        // Scheme 1 for object G tries B then A; scheme 2 for X uses only A; scheme 3 is disabled.
        sql("insert into t_cal_pricescheme (fid, fpriceobject, fenable) values (1, 'G', '1'), (2, 'X', '1'), (3, 'X', '0')",
            "insert into t_cal_pricescheme_entry (fentryid, fid, fseq, fpricesource) values (1, 1, 1, 'B'), (2, 1, 2, 'A'), (3, 2, 1, 'A')");
        // G's order yields 7 for material 100 over its balance 4, so B is the latest inbound
        // price; k102 repeats material 100 in the second batch and gets 7 too.
        assertEquals(Map.of("k100", "7", "k101", "9", "k102", "7"), prices(invoke("CalCostPriceService", "getPrice", Map.of(
            "k100", entries(100).get("k100"), "k101", entries(101).get("k101"), "k102", entries(100).get("k100")))));
        // X uses only A, the balance average: material 100 gets 4 and material 101, with no
        // balance, gets no entry.
        assertEquals(Map.of("k100", "4"), prices(invoke("CalCostPriceService", "getPrice4ExtSys", "X", entries(100, 101))));
    }

    @Test
    void fieldMappingsAreInverse() {
        sql("insert into t_cal_fieldmapsetting (fid, fbilltype) values (1, 'im_purinbill'), (2, 'im_saloutbill')",
            "insert into t_cal_fieldmapsetting_entry (fentryid, fid, fcalfield, fbizfield) values (1, 1, 'baseqty', 'qty'), (2, 1, 'material', 'materialid')");
        // Only bill types with mapping entries appear: im_saloutbill has none and x is unknown.
        assertEquals(Map.of("im_purinbill", Map.of("baseqty", "qty", "material", "materialid")),
            invoke("CalCostPriceService", "getBillFields", Set.of("im_purinbill", "x")));
        // The same pairs with key and value swapped.
        assertEquals(Map.of("im_purinbill", Map.of("qty", "baseqty", "materialid", "material")),
            invoke("CalCostPriceService", "getBizBillFields", Set.of("im_purinbill")));
    }

    @Test
    void checkThenUpdateCostRecordPrices() {
        seed();
        List<Map<String, Object>> params = List.of(Map.of("bizbillentryid", 71L, "price", 3), Map.of("bizbillentryid", 72L, "price", 3),
            Map.of("bizbillentryid", 79L, "price", 3));
        // Entries 72 (record R2, vouchered) and 79 (no record) fail; 71 passes alone below.
        Map<?, ?> check = (Map<?, ?>) invoke("CalCostPriceService", "checkBizLegality", params);
        assertEquals(false, check.get("success"));
        assertEquals(2, ((List<?>) check.get("message")).size());
        assertEquals(true, ((Map<?, ?>) invoke("CalCostPriceService", "checkBizLegality", params.subList(0, 1))).get("success"));
        invoke("CalCostPriceService", "updateCalCostRecord", params.subList(0, 1));
        // Entry 510 has quantity 1, so price 3 sets unit cost 3 and cost 1 × 3 = 3.
        assertEquals(List.of(Map.of("p", 3L, "c", 3L)), rows("select cast(funitactualcost as bigint) p, cast(factualcost as bigint) c from t_cal_calcostrecord_entry where fentryid = 510"));
    }

    @Test
    void dayAveragePriceWeighsInboundRecordsUpToTheDate() {
        seed();
        // Keys are org_material. Material 100: R1 (quantity 2, cost 4) and R2 (quantity 2, cost
        // 14) give 18 / 4 = 4.5; R3 is after the date and R4 outbound. Material 101: 9 / 1 = 9.
        Object prices = invoke("CalCostPriceService", "getDayAvgPrice", Set.of(10L), Timestamp.valueOf("2026-03-31 00:00:00"), Set.of(100L, 101L), null);
        assertEquals(Map.of("10_100", new BigDecimal("4.5"), "10_101", new BigDecimal("9")), prices);
    }

    @Test
    void periodBeginPricesInBothModels() {
        seed();
        // Period 1 is period 3 of 2026.
        sql("insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (1, 2026, 3)");
        // Detail rows per warehouse and cost element come from the 202601 balances; row 42 of
        // period 202603, quantity 0, gives no row.
        Object detail = invoke("CalCostPriceService", "getPeriodBeginCostPriceByCache", 20L, 1L, null, Set.of(100L), true);
        assertEquals(List.of("1:1:5.0000000000:10.0000000000", "1:2:5.0000000000:10.0000000000", "2:1:5.0000000000:20.0000000000"),
            DataRangeServicesTest.cached(detail, "warehouse", "costelement", "baseqty", "actualcost"));
        // Summed per warehouse, warehouse 1 keeps quantity 5 while its costs 10 + 10 add to 20.
        Object summed = invoke("CalCostPriceService", "getPeriodBeginCostPriceByCache", 20L, 1L, Set.of(), null, false);
        assertEquals(List.of("1:5.0000000000:20.0000000000", "2:5.0000000000:20.0000000000"),
            DataRangeServicesTest.cached(summed, "warehouse", "baseqty", "actualcost"));
        param("isnewbalance", "true");
        // The new-model rows carry no warehouse and give one row: quantity 5, cost 20 + 10 = 30.
        Object newModel = invoke("CalCostPriceService", "getPeriodBeginCostPriceByCache", 20L, 1L, null, null, false);
        assertEquals(List.of("5.0000000000:30.0000000000"), DataRangeServicesTest.cached(newModel, "baseqty", "actualcost"));
        // Cost account 0 yields null instead of a cache id.
        assertNull(invoke("CalCostPriceService", "getPeriodBeginCostPriceByCache", 0L, 1L, null, null, false));
    }
}
