/*
 * Runs group record services against rows seeded with SQL and checks what ends up in the database.
 * The first test reads group records through cached datasets chosen by a map of cost account to
 * material set. The other tests seed one business bill with in and out cal bill entries and four
 * group records. They then run CalGroupCompletedBatchDoService with one of three parameter shapes
 * and compare the single snapshot row built by state() with the expected flags.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.kdtx.common.CommonParam;

class GroupRecordTest extends CalTest {

    @Test
    void groupRecordDataSetHoldsEachAccountsMaterials() {
        sql("insert into t_cal_bizgrouprecord (fid, fcostaccountid, fmaterial, fiscompleted) values"
            + " (1, 20, 100, false), (2, 20, 101, false), (3, 21, 100, true), (4, 21, 101, false), (5, 22, 100, false)");
        // Records 1 and 2 match account 20 with materials 100 and 101, and record 3 matches
        // account 21 with 100; record 4 (account 21, material 101) and record 5 (account 22) are
        // left out.
        Map<Long, Set<Object>> materials = Map.of(20L, Set.of(100L, 101L), 21L, Set.of(100L));
        Object cacheId = invoke("CalGroupRecordService", "getGroupRecordDS", materials, "id,costaccount,material");
        assertEquals(List.of("1:20:100", "2:20:101", "3:21:100"), DataRangeServicesTest.cached(cacheId, "id", "costaccount", "material"));
        // Adding iscompleted false and material 100 keeps only record 1, since record 3 is
        // completed and record 2 is material 101.
        cacheId = invoke("CalGroupRecordService", "getGroupRecordDSWithParam", materials, "id", Map.of("iscompleted", false, "material", List.of(100L)));
        assertEquals(List.of("1"), DataRangeServicesTest.cached(cacheId, "id"));
    }

    /** Business bill 70: entries 71 (in and out cal entries not last), 72 (last), 73 (already last). */
    static void seedTransfer() {
        sql("insert into t_cal_incalbill (fid, fbizbillid) values (80, 70)",
            "insert into t_cal_incalbill_entry (fentryid, fid, fbizbillentryid, fislastentry) values (81, 80, 71, false), (82, 80, 72, true), (83, 80, 73, true)",
            "insert into t_cal_outcalbill (fid, fbizbillid) values (90, 70)",
            "insert into t_cal_outcalbill_entry (fentryid, fid, fbizbillentryid, fislastentry) values (91, 90, 71, false)",
            "insert into t_cal_bizgrouprecord (fid, fincalentryid, foutcalentryid, fiscompleted, fischargeoffcompleted) values"
                + " (1, 81, 0, false, false), (2, 0, 91, false, false), (3, 82, 0, true, false), (4, 83, 0, false, true)");
    }

    static void execute(Map<Object, Object> values) throws Exception {
        CommonParam param = new CommonParam();
        param.putAll(values);
        new CalGroupCompletedBatchDoService().execute(param, null);
    }

    /**
     * The expected strings read booleans as TRUE or FALSE; records lists each group record as
     * completed/charge-off in fid order.
     */
    static List<Map<String, Object>> state() {
        return rows("select (select listagg(fislastentry, ',') within group (order by fentryid) from t_cal_incalbill_entry) as inlast,"
            + " (select fislastentry from t_cal_outcalbill_entry) as outlast,"
            + " listagg(fiscompleted || '/' || fischargeoffcompleted, ',') within group (order by fid) as records from t_cal_bizgrouprecord");
    }

    static List<Map<String, Object>> state(String inLast, boolean outLast, String records) {
        return List.of(Map.of("inlast", inLast, "outlast", outLast, "records", records));
    }

    @Test
    void entryIdShapeCompletesBothCalBillsAndTheirGroupRecords() throws Exception {
        seedTransfer();
        // In entries 81 and 83 and out entry 91 become last, and 82 stops being last. Records 1
        // and 2 become completed and record 3 loses completed, while record 4 stays FALSE even
        // though its entry 73 is in the true set.
        execute(Map.of("id", Set.of(70L), "trueentryid", Set.of(71L, 73L), "falseentryid", Set.of(72L)));
        assertEquals(state("TRUE,FALSE,TRUE", true, "TRUE/FALSE,TRUE/FALSE,FALSE/FALSE,FALSE/TRUE"), state());
    }

    @Test
    void plainMapShapeWorksWithoutBillIds() throws Exception {
        seedTransfer();
        execute(Map.of(71L, true, 72L, false));
        assertEquals(state("TRUE,FALSE,TRUE", true, "TRUE/FALSE,TRUE/FALSE,FALSE/FALSE,FALSE/TRUE"), state());
    }

    @Test
    void chargeOffShapeOnlyFlipsChargeOffFlags() throws Exception {
        seedTransfer();
        // Record 1 gains the charge-off flag and record 4 loses it, while the last-entry and
        // completed flags stay as seeded.
        execute(Map.of("trueid", Set.of(1L), "falseid", Set.of(4L)));
        assertEquals(state("FALSE,TRUE,TRUE", false, "FALSE/TRUE,FALSE/FALSE,TRUE/FALSE,FALSE/FALSE"), state());
    }

    @Test
    void chargeOffWithoutFalseIdsChangesOnlyTheNamedRecords() throws Exception {
        seedTransfer();
        // Record 3 gains the charge-off flag, and record 4 keeps its own because no falseid set is
        // given.
        execute(Map.of("trueid", Set.of(3L)));
        assertEquals(state("FALSE,TRUE,TRUE", false, "FALSE/FALSE,FALSE/FALSE,TRUE/TRUE,FALSE/TRUE"), state());
    }
}
