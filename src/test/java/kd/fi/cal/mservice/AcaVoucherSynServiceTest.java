/*
 * Calls the voucher sync service by its service name against seeded rows. The seed holds one
 * period, one ledger voucher 700 in it, three cost records of cost account 20, and voucher links
 * of sources E and A. Each call returns one status per entry, in order, with 1 for applied and 0
 * for skipped, which statuses renders as billNo:status. Operate type "0" writes a voucher back
 * onto a record and "1" removes it.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AcaVoucherSynServiceTest extends CalTest {

    /**
     * Record 500 has no voucher yet. Record 501 has voucher 701 with a source E link, and record
     * 502 has voucher 702 with a source A link. Only voucher 700 exists in the ledger table.
     */
    static void seed() {
        sql("insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (800, 2026, 3)",
            "insert into t_gl_voucher (fid, fperiodid, fcreatetime) values (700, 800, '2026-03-05 10:00:00')",
            "insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fbizbillid, fvouchertype, fisfivoucher, ffivoucherid, fbookdate)"
                + " values (500, 10, 20, 900, 'T1', false, 0, '2026-03-01'), (501, 10, 20, 901, 'T1', true, 701, '2026-03-01'),"
                + " (502, 10, 20, 902, 'T1', true, 702, '2026-03-01')",
            "insert into t_cal_voucher (fid, fcostrecordid, fvouchersource) values (600, 501, 'E'), (601, 502, 'A')");
    }

    static Map<String, String> entry(String billNo, String bizBillId, String voucherId, String voucherNum) {
        Map<String, String> map = new HashMap<>();
        map.put("billNo", billNo);
        map.put("bizBillId", bizBillId);
        map.put("voucherId", voucherId);
        map.put("voucherNum", voucherNum);
        return map;
    }

    @SuppressWarnings("unchecked")
    static List<String> statuses(String type, Map<String, String>... entries) {
        // Cost account 20 is always passed, matching the seeded records.
        List<Map<String, String>> result = (List<Map<String, String>>) invoke("AcaVoucherSynService", "voucherSynProcess", type, 20L, List.of(entries));
        return result.stream().map(m -> m.get("billNo") + ":" + m.get("status")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void createWritesTheVoucherBackOnce() {
        seed();
        // Voucher 799 does not exist, so the only entry is skipped.
        assertEquals(List.of("B0:0"), statuses("0", entry("B0", "900", "799", "V0")));
        // B1 applies to record 500 and B2 names an unknown business bill. B3's record 501 already
        // has voucher 701, so it is skipped and 701 stays, as checked below.
        assertEquals(List.of("B1:1", "B2:0", "B3:0"), statuses("0", entry("B1", "900", "700", "V1"), entry("B2", "999", "700", "V2"),
            entry("B3", "901", "700", "V3")));
        assertEquals(List.of(Map.of("fisfivoucher", true, "fisvoucher", true, "ffivoucherid", 700L, "ffivouchernum", "V1")),
            rows("select fisfivoucher, fisvoucher, ffivoucherid, ffivouchernum from t_cal_calcostrecord where fid = 500"));
        // The new link row takes year, period number and period id from the voucher's period, the
        // voucher's create time, source E, and the sent voucher number.
        assertEquals(List.of(Map.of("fyear", 2026, "fperiod", 3, "fperiodid", 800L, "fvouchersource", "E", "fvouchernum", "V1",
                "fcreatetime", Timestamp.valueOf("2026-03-05 10:00:00"))),
            rows("select fyear, fperiod, fperiodid, fvouchersource, fvouchernum, fcreatetime from t_cal_voucher where fcostrecordid = 500"));
        assertEquals(701L, value("select ffivoucherid from t_cal_calcostrecord where fid = 501"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void deleteResetsOnlyVouchersOfSourceE() {
        seed();
        // B1 clears record 501, whose link has source E. B3 on record 500, which has no voucher,
        // also reports 1. B2 on record 502 with source A is skipped, so only link 601 remains.
        assertEquals(List.of("B1:1", "B2:0", "B3:1"), statuses("1", entry("B1", "901", null, "V1"), entry("B2", "902", null, "V2"),
            entry("B3", "900", null, "V3")));
        assertEquals(List.of(Map.of("fisfivoucher", false, "ffivoucherid", 0L)), rows("select fisfivoucher, ffivoucherid from t_cal_calcostrecord where fid = 501"));
        assertEquals(List.of(Map.of("fid", 601L)), rows("select fid from t_cal_voucher"));
        assertEquals(true, value("select fisfivoucher from t_cal_calcostrecord where fid = 502"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void missingRequiredValueReturnsOneErrorAndTouchesNothing() {
        seed();
        // When any entry lacks a voucher number, the whole call returns a single entry with null
        // billNo and status 0, and B1 is not written either.
        assertEquals(List.of("null:0"), statuses("0", entry("B1", "900", "700", "V1"), entry("B2", "901", "700", null)));
        assertEquals(false, value("select fisfivoucher from t_cal_calcostrecord where fid = 500"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void calculationModelBRecomputesTouchedBalancesInBothModels() {
        seed();
        param("calculateout_model", "B");
        // Record 510 brings in quantity 5 at cost 50 on sub-element 2, plus cost 7 with no
        // quantity on sub-element 3. Record 511 takes out quantity 2 at cost 20.
        sql("insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fbizbillid, fcalbilltype, fbookdate) values"
                + " (510, 10, 20, 910, 'IN', '2026-03-01'), (511, 10, 20, 911, 'OUT', '2026-03-02')",
            "insert into t_cal_calcostrecord_entry (fentryid, fid, fmaterial, fcostelement, fcostsubelement, fbaseqty, factualcost) values"
                + " (520, 510, 100, 1, 2, 5, 50), (521, 511, 100, 1, 2, 2, 20), (522, 510, 100, 1, 3, 0, 7)");
        // Running the write-back twice, with the voucher flag reset in between, shows that
        // recomputing does not double the balance.
        for (int run = 0; run < 2; run++) {
            assertEquals(List.of("B1:1"), statuses("0", entry("B1", "910", "700", "V" + run)));
            sql("update t_cal_calcostrecord set fisfivoucher = false where fid = 510");
        }
        // The end quantity is 5 minus 2, which is 3. Cost on sub-element 2 is 50 minus 20, which
        // is 30, and sub-element 3 keeps 7. The open balance row has end period 999999.
        assertEquals(List.of(Map.of("fperiodendqty", new BigDecimal("3.0000000000"), "fperiod", 202603)),
            rows("select fperiodendqty, fperiod from t_cal_balance where fmaterial = 100 and fendperiod = 999999"));
        assertEquals(List.of(Map.of("fcostsubelement", 2L, "cost", new BigDecimal("30.0000000000")), Map.of("fcostsubelement", 3L, "cost", new BigDecimal("7.0000000000"))),
            rows("select fcostsubelement, fsub_periodendactualcost as cost from t_cal_balance_detail order by fcostsubelement"));

        param("isnewbalance", "true");
        assertEquals(List.of("B1:1"), statuses("0", entry("B1", "910", "700", "V2")));
        // In the new model the key's quantity 3 is repeated on each sub-element row. This is why
        // the formula calculator keeps one quantity per key.
        assertEquals(List.of(Map.of("fbaseqty_bal", new BigDecimal("3.0000000000"), "factualcost_bal", new BigDecimal("30.0000000000")),
                Map.of("fbaseqty_bal", new BigDecimal("3.0000000000"), "factualcost_bal", new BigDecimal("7.0000000000"))),
            rows("select fbaseqty_bal, factualcost_bal from t_cal_bal where fmaterial = 100 and fendperiod = 999999 order by fcostsubelement"));
    }
}
