/*
 * Tests the report-formula service through the host dispatcher: the formula definition it
 * publishes, end-of-period quantity and actual-cost sums in both balance models, and the errors it
 * passes on. Each case seeds a period and balances, sends a formula name and JSON parameters to
 * dispatchCal, and reads the reply's "value".
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class Cal4BcmRptFormulaServiceTest extends CalTest {

    /**
     * The reply is JSON text, and getBigDecimal keeps its scale, so 8 and 8.00 would not be equal
     * here.
     */
    static BigDecimal calc(String formula, String params) {
        return JSON.parseObject((String) invoke("Cal4BcmRptFormulaService", "dispatchCal", formula, params)).getBigDecimal("value");
    }

    @Test
    void formulaDefListsBothFilesRaw() {
        JSONObject def = JSON.parseObject((String) invoke("Cal4BcmRptFormulaService", "getFormulaDef"));
        List<String> names = JSON.parseArray(def.getString("formula_def_list")).stream()
            .map(f -> ((JSONObject) f).getString("name")).collect(Collectors.toList());
        assertEquals(List.of("CAL_ENDQTY", "CAL_ENDACTUALCOST"), names);
        assertEquals(names, JSON.parseArray(def.getString("formula_catalog_list")).getJSONObject(0).getJSONArray("formulas"));
    }

    @Test
    void eachFormulaSumsTheBalanceRowsValidAtPeriodEnd() {
        sql("insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (1, 2026, 3, '2026-03-01', '2026-03-31 23:59:59')",
            "insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterial, fperiod, fendperiod, fperiodendqty) values"
                + " (40, 10, 20, 100, 202602, 202604, 5), (41, 10, 20, 101, 202603, 999999, 3), (42, 10, 20, 100, 202601, 202603, 7),"
                + " (43, 11, 20, 100, 202603, 999999, 9), (44, 10, 21, 100, 202603, 999999, 9), (45, 10, 20, 100, 202604, 999999, 9)",
            "insert into t_cal_balance_detail (fentryid, fid, fsub_periodendactualcost) values (50, 40, 10), (51, 40, 2), (52, 41, 30), (53, 42, 70)");
        // The object is left unclosed so each call can close it or first add a material; the date
        // falls in period 3 of 2026, stored as 202603.
        String params = "{\"calorg\": 10, \"costaccount\": 20, \"date\": \"2026-03-15\"";
        // Only rows 40 (5) and 41 (3) count, giving 8: row 42 ends at 202603, rows 43 and 44 are
        // another org or account, and row 45 starts at 202604.
        assertEquals(new BigDecimal("8"), calc("CAL_ENDQTY", params + "}"));
        // Details of the counted rows give 10 + 2 + 30 = 42; entry 53 of row 42 stays out.
        assertEquals(new BigDecimal("42"), calc("CAL_ENDACTUALCOST", params + "}"));
        // Material 100 leaves only row 40: quantity 5 and cost 10 + 2 = 12.
        assertEquals(new BigDecimal("5"), calc("CAL_ENDQTY", params + ", \"material\": 100}"));
        assertEquals(new BigDecimal("12"), calc("CAL_ENDACTUALCOST", params + ", \"material\": 100}"));
    }

    @Test
    void newBalanceModelCountsTheQuantityOncePerKeyAndPrintsPlainNumbers() {
        param("isnewbalance", "true");
        sql("insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (1, 2026, 3, '2026-03-01', '2026-03-31 23:59:59')",
            "insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterial, fcostelement, fperiod, fbaseqty_bal, factualcost_bal) values"
                + " (60, 10, 20, 100, 1, 202603, 5, 30), (61, 10, 20, 100, 2, 202603, 5, 20), (62, 10, 20, 101, 1, 202603, 3, 9)");
        String params = "{\"calorg\": 10, \"costaccount\": 20, \"date\": \"2026-03-15\"";
        // Material 100 has one row per cost element, each with quantity 5; counted once plus 3 for
        // material 101 gives 8, not 13.
        assertEquals(new BigDecimal("8"), calc("CAL_ENDQTY", params + "}"));
        // Element costs 30 + 20 = 50 must appear in the raw reply as a plain 50.
        assertEquals("{\"formula\":\"CAL_ENDACTUALCOST\",\"value\":50}", invoke("Cal4BcmRptFormulaService", "dispatchCal", "CAL_ENDACTUALCOST", params + ", \"material\": 100}"));
    }

    @Test
    void badDateAndUnknownFormulaReachTheCaller() {
        assertThrows(ParseException.class, () -> calc("CAL_ENDQTY", "{\"calorg\": 10, \"costaccount\": 20, \"date\": \"March\"}"));
        assertThrows(KDBizException.class, () -> calc("NO_SUCH", "{}"));
    }
}
