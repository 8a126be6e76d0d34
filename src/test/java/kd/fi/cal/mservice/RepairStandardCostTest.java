/*
 * Seeds balances for cost account 20 in period 1 (year 2026, period 3), then checks the difference
 * entries RepairStandardCostService writes for materials whose standard cost differs from their
 * current unit cost. With repair_standard_model set to 1 the entries go to a standard cost
 * difference bill; otherwise they go to a cost adjustment bill. Setting isnewbalance reads the
 * same data from t_cal_bal and expects the same entries.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class RepairStandardCostTest extends CalTest {

    /** Material 100 (2 + 3 at standard cost 25, current unit cost 6: 5 short), material 101 on standard, 102 without cost info. */
    static void seed() {
        sql("insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate) values (1, 2026, 3, '2026-03-01')",
            "insert into t_cal_costaccount (fid, fcalorgid, fcosttypeid) values (20, 10, 7)",
            "insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, fperiod, fendperiod, fperiodendqty) values"
                + " (40, 10, 20, 100, 1, 202602, 999999, 2), (41, 10, 20, 100, 2, 202603, 999999, 3), (42, 10, 20, 101, 1, 202601, 999999, 1),"
                + " (43, 10, 20, 102, 1, 202601, 999999, 1), (44, 10, 20, 100, 1, 202604, 999999, 9)",
            "insert into t_cal_balance_detail (fentryid, fid, fcostelement, fcostsubelement, fsub_periodendstandardcost) values"
                + " (50, 40, 1, 2, 10), (51, 41, 1, 2, 15), (52, 42, 1, 2, 4), (53, 43, 1, 2, 8), (54, 44, 1, 2, 1)",
            "insert into t_cad_matcostinfo (fid, fcosttypeid, fmaterial, fcostelement, fcostsubelement, funitcost) values (1, 7, 100, 1, 2, 6), (2, 7, 101, 1, 2, 4)");
    }

    static void repair(Long orgId, Long periodId) {
        invoke("RepairStandardCostService", "repairStandardCostCreateDiffBill", orgId, 20L, periodId, Set.of(), Set.of(100L, 101L, 102L),
            Set.of("material"), "material,warehouse");
    }

    static List<Map<String, Object>> entries(String table) {
        // Casting the amount to bigint lets the rows compare with the Long values in EXPECTED, and
        // ordering by bill and then balance id fixes the entry order.
        return rows("select fbillstatus st, fbookdate d, fmaterial m, fbalanceid b, cast(fadjustamt as bigint) amt from " + table
            + " b join " + table + "_entry e on e.fid = b.fid order by b.fid, e.fbalanceid");
    }

    /**
     * The amounts equal quantity times unit cost 6 less standard cost: balance 40 gives 2 × 6 − 10
     * = 2, and balance 41 gives 3 × 6 − 15 = 3. Balance 44 (period 202604) gets no entry. Material
     * 101 (1 × 4 − 4 = 0) gets none either, and 102 has no cost info.
     */
    static final List<Map<String, Object>> EXPECTED = List.of(
        Map.of("st", "C", "d", Timestamp.valueOf("2026-03-01 00:00:00"), "m", 100L, "b", 40L, "amt", 2L),
        Map.of("st", "C", "d", Timestamp.valueOf("2026-03-01 00:00:00"), "m", 100L, "b", 41L, "amt", 3L));

    @Test
    void newModelWritesOneStandardCostDifferenceBill() {
        seed();
        param("repair_standard_model", "1");
        repair(10L, 1L);
        assertEquals(EXPECTED, entries("t_cal_stdcostdiffbill"));
        assertEquals(0L, value("select count(*) from t_cal_costadjustbill"));
    }

    @Test
    void otherModelWritesOneCostAdjustmentBillInEitherBalanceModel() {
        seed();
        repair(10L, 1L);
        assertEquals(EXPECTED, entries("t_cal_costadjustbill"));
        // Clears the bill, then copies every balance row into t_cal_bal with cost element 1,
        // sub-element 2, its end quantity and its detail's standard cost.
        sql("delete from t_cal_costadjustbill_entry", "delete from t_cal_costadjustbill",
            "insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterial, fwarehouse, fperiod, fcostelement, fcostsubelement, fbaseqty_bal, fstandardcost_bal)"
                + " select fid, 10, 20, fmaterial, fwarehouse, fperiod, 1, 2, fperiodendqty, (select fsub_periodendstandardcost from t_cal_balance_detail d where d.fid = b.fid) from t_cal_balance b");
        param("isnewbalance", "true");
        repair(10L, 1L);
        assertEquals(EXPECTED, entries("t_cal_costadjustbill"));
    }

    @Test
    void nothingToRepairOrBadInput() {
        seed();
        sql("delete from t_cad_matcostinfo");
        // Without cost info, and then without balances, no bill is written.
        repair(10L, 1L);
        sql("delete from t_cal_balance");
        repair(10L, 1L);
        assertEquals(0L, value("select count(*) from t_cal_costadjustbill"));
        // A null org fails with this message, and period 99, which is not in t_bd_period, also
        // throws KDBizException.
        assertEquals("RepairStandardCostServiceImpl.repairStandardCostCreateDiffBill throw exception",
            assertThrows(KDBizException.class, () -> repair(null, 1L)).getMessage());
        assertThrows(KDBizException.class, () -> repair(10L, 99L));
    }
}
