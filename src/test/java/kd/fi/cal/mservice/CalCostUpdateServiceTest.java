/*
 * Tests the cost-update service's dimension check and its current-quantity query for a cost type.
 * seedBalances is also used by CostUpdateTest; getMaterialQty is read once from the old balance
 * tables and once with isnewbalance set.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CalCostUpdateServiceTest extends CalTest {

    /** Cost type 7 is in force for cost account 20 of costing org 10; material 100 has two balance rows. */
    static void seedBalances() {
        // Cost type 7 reaches these balances only through costtypeorg row 30 (account 20, org 10,
        // open date range); no row links any other cost type, which is why type 8 later finds
        // nothing.
        sql("insert into t_org_org (fid, fname, ffunctions) values (10, 'org10', '01')",
            "insert into t_bd_invtype (fid, fisforwardamount) values (1, true), (2, false)",
            "insert into t_cal_costaccount (fid, fcalorgid, fenablestandardcost) values (20, 10, true)",
            "insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fcosttypeid, fbizstatus, feffectdate, finvaliddate)"
                + " values (30, 20, 10, 7, '1', '2000-01-01', '2999-12-31')",
            "insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, finvtypeid, fperiodendqty) values"
                + " (40, 10, 20, 100, 1, 1, 5), (41, 10, 20, 100, 2, 1, 3), (42, 10, 20, 101, 1, 2, 9)",
            "insert into t_cal_balance_detail (fentryid, fid, fcostelement, fcostsubelement) values (50, 40, 1, 1), (51, 40, 1, 2), (52, 41, 1, 1)",
            "insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, finvtypeid, fcostsubelement, fbaseqty_bal) values"
                + " (60, 10, 20, 100, 1, 1, 773175233367685120, 4), (61, 10, 20, 100, 1, 1, 2, 4)");
    }

    @SuppressWarnings("unchecked")
    static Map<Long, BigDecimal> qtyByWarehouse(Map<String, Object> result) {
        // stripTrailingZeros lets a stored 5.0000 equal new BigDecimal("5"); a warehouse seen
        // twice would make toMap throw IllegalStateException.
        return ((Set<Map<String, Object>>) result.get("resultset")).stream().collect(Collectors.toMap(
            m -> (Long) m.get("warehouseid"), m -> ((BigDecimal) m.get("qty")).stripTrailingZeros()));
    }

    @Test
    void checkCaldimensioncolsReportsMaterialsOutsideTheParameter() {
        // The empty entry between the commas adds no column; material 2 is reported because
        // warehouse is not in the list, and material 3 with no columns is not.
        param("caldimension", "material,lot,,project");
        Map<Long, String> matKeycols = Map.of(1L, "material,lot", 2L, "material,warehouse", 3L, "");
        assertEquals(Set.of(2L), invoke("CalCostUpdateService", "checkCaldimensioncols", 7L, matKeycols));
    }

    @Test
    @SuppressWarnings("unchecked")
    void getMaterialQtyReadsCurrentBalancesInBothModels() {
        seedBalances();
        List<Map<String, Object>> dims = List.of(Map.of("material", 100L));
        Map<String, Object> old = (Map<String, Object>) invoke("CalCostUpdateService", "getMaterialQty", 7L, dims);
        assertEquals("1", old.get("result"));
        // Material 101 is outside the requested dims, so only warehouses 1 (5) and 2 (3) of
        // material 100 appear.
        assertEquals(Map.of(1L, new BigDecimal("5"), 2L, new BigDecimal("3")), qtyByWarehouse(old));

        param("isnewbalance", "true");
        Map<String, Object> now = (Map<String, Object>) invoke("CalCostUpdateService", "getMaterialQty", 7L, dims);
        // Bal rows 60 and 61 share material 100 and warehouse 1 with quantity 4 each but differ in
        // sub-element, and the result is 4, not 8.
        assertEquals(Map.of(1L, new BigDecimal("4")), qtyByWarehouse(now));

        // Cost type 8 has no costtypeorg row, so the call reports result "0".
        assertEquals("0", ((Map<String, Object>) invoke("CalCostUpdateService", "getMaterialQty", 8L, dims)).get("result"));
    }
}
