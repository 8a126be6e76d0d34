/*
 * Tests services that return cache ids of data sets: bill ranges for accounting by bill type, and
 * the vouchers of standard cost difference bills that stem from AP bills. cached() reads such a
 * data set as sorted colon-joined field values and is also used by CostPriceTest.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;

class DataRangeServicesTest extends CalTest {

    static List<String> cached(Object cacheId, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : Algo.getCacheDataSet((String) cacheId)) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                // Values are joined with colons; a null value appears as the text null.
                sb.append(sb.length() == 0 ? "" : ":").append(row.get(f));
            }
            rows.add(sb.toString());
        }
        // Cache order is not fixed, so rows are sorted before comparing.
        rows.sort(null);
        return rows;
    }

    @SuppressWarnings("unchecked")
    static List<String> range(String billType) {
        Map<String, Object> params = new HashMap<>(Map.of("billType", billType, "selectFields", "id,billno", "calOrgIds", List.of(10L),
            "beginDate", "2026-03-01", "endDate", "2026-03-31"));
        // Only the first cache id of the returned set is read.
        return cached(((Set<String>) invoke("CalAccount4FrmService", "getAccountDapDataSetCacheId", params)).iterator().next(), "billno");
    }

    @Test
    void eachBillTypeBranchCachesItsRange() {
        // The same four rows go into each table: C1 audited, org 10, March; A1 not audited; C2 in
        // April; C3 in org 11.
        String rows = " (1, 'C1', 'C', 10, '2026-03-05'), (2, 'A1', 'A', 10, '2026-03-05'), (3, 'C2', 'C', 10, '2026-04-05'), (4, 'C3', 'C', 11, '2026-03-05')";
        for (String table : new String[]{"t_cal_calcostrecord", "t_cal_stdcostdiffbill", "t_cal_costupdateapplybill"}) {
            sql("insert into " + table + " (fid, fbillno, fbillstatus, fcalorgid, fbookdate) values" + rows);
        }
        // Cost records and difference bills keep only audited bills of org 10 in March.
        assertEquals(List.of("C1"), range("cal_costrecord_subentity"));
        assertEquals(List.of("C1"), range("cal_stdcostdiffbill"));
        // Cost update apply bills also include A1, so status does not filter this type.
        assertEquals(List.of("A1", "C1"), range("cal_costupdateapplybill"));
        // Empty parameters give null.
        assertNull(invoke("CalAccount4FrmService", "getAccountDapDataSetCacheId", new HashMap<>()));
    }

    static Object vouchers() {
        return invoke("CalApBill2StdBillVoucherService", "getDataSetCacheId", Map.of("ap_busbill", Set.of(300L, 301L)));
    }

    @Test
    void apBillsFindTheirDifferenceBillVouchers() {
        // AP 300 belongs to org 10, whose account is 20; AP 301 belongs to org 11, whose account
        // is 21.
        sql("insert into t_ap_busbill (fid, forgid, fbookdate) values (300, 10, '2026-03-10'), (301, 11, '2026-03-02')",
            "insert into t_cal_accountingsys (fid) values (1), (2)",
            "insert into t_cal_accountingsys_entry (fentryid, fid, fownerid, fcostaccountid) values (1, 1, 10, 20), (2, 2, 11, 21), (3, 2, 12, 22)",
            "insert into t_cal_stdcostdiffbill (fid, fcostaccountid, fbookdate, fisvoucher, fvoucherid, fischargeoff) values"
                + " (400, 20, '2026-03-15', true, 900, false), (401, 20, '2026-03-15', true, 901, false), (402, 20, '2026-03-15', true, 902, true),"
                + " (403, 21, '2026-03-15', false, 0, false), (404, 22, '2026-03-15', true, 904, false), (405, 20, '2026-03-01', true, 905, false)",
            "insert into t_cal_stdcostdiffbill_entry (fentryid, fid, fsrcbillid, fowner, fgroupdiffbillid) values"
                + " (1, 400, 300, 10, 0), (2, 400, 300, 10, 0), (3, 401, 300, 99, 0), (4, 402, 300, 10, 0), (5, 403, 301, 11, 450), (6, 404, 300, 10, 0),"
                + " (7, 405, 300, 10, 0)",
            "insert into t_cal_costdiffgroupbill (fid, fisvoucher, fvoucherid) values (450, true, 950)");
        // Only bill 400 matches: 401's entry has owner 99, 402 is a charge-off, 403 has no
        // voucher, 404's account 22 belongs to owner 12, and 405 differs from 400 only in its
        // earlier book date. Its two entries give one row.
        assertEquals(List.of("300:900"), cached(vouchers(), "apbillid", "voucherid"));
        param("isgroupdiffbill", "true");
        // With group difference bills on, AP 301 takes voucher 950 of group bill 450, named in
        // bill 403's entry.
        assertEquals(List.of("300:900", "301:950"), cached(vouchers(), "apbillid", "voucherid"));
        // An empty map gives null.
        assertNull(invoke("CalApBill2StdBillVoucherService", "getDataSetCacheId", Map.of()));
    }
}
