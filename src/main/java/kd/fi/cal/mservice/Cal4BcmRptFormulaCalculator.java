/*
 * Reads the formula list resource and picks the definition whose name matches. It then finds the
 * period that contains the "date" param and sums one balance column over the matching balance rows
 * into a JSON answer of formula name and value. The period is coded as year times 100 plus period
 * number, and a balance row counts when it starts in or before that period and ends after it.
 * Whether the new balance model is on decides which entity and which column are read.
 */
package kd.fi.cal.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

import org.apache.commons.io.IOUtils;

/**
 * Calculates one formula of resources/calformula/cal_formula_list.json: the sum of the formula's
 * balance field, in the balance model that CalBalanceModelHelper selects, over the balance rows of
 * a costing org and cost account (optionally one material) that are valid at the end of the period
 * of the given date.
 */
public class Cal4BcmRptFormulaCalculator {

    /**
     * Every definition is scanned, and a later one with the same name replaces an earlier one. An
     * unknown name ends in a KDBizException, and a date not in yyyy-MM-dd form throws
     * ParseException.
     */
    public String getResultJson(String formulaName, String paramJson) throws ParseException, IOException {
        JSONObject formula = null;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/calformula/cal_formula_list.json")) {
            for (Object def : JSON.parseArray(IOUtils.toString(in, "UTF-8"))) {
                if (((JSONObject) def).getString("name").equals(formulaName)) {
                    formula = (JSONObject) def;
                }
            }
        }
        if (formula == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式%s不存在", "Cal4BcmRptFormulaCalculator_0", "fi-cal-mservice"), formulaName));
        }
        JSONObject params = JSON.parseObject(paramJson);
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(params.getString("date"));
        QFilter periodFilter = new QFilter("begindate", "<=", date);
        periodFilter.and("enddate", ">=", date);
        // If several periods cover the date, the first row returned is used.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "periodyear,periodnumber", periodFilter.toArray());
        if (periods.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期%s没有对应的期间", "Cal4BcmRptFormulaCalculator_1", "fi-cal-mservice"), params.getString("date")));
        }
        // Year 2 with number 11 gives 211, which is below year 3 with number 1 (301). Comparisons
        // therefore follow period order as long as period numbers stay below 100.
        int period = periods.get(0).getInt("periodyear") * 100 + periods.get(0).getInt("periodnumber");
        QFilter filter = new QFilter("calorg", "=", params.getLong("calorg"));
        filter.and("costaccount", "=", params.getLong("costaccount"));
        filter.and("period", "<=", period);
        filter.and("endperiod", ">", period);
        // The material filter applies only when the param is present and not null. Otherwise all
        // materials of the org and cost account are summed.
        if (params.get("material") != null) {
            filter.and("material", "=", params.getLong("material"));
        }
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        String field = formula.getString(isNewBalance ? "balfield" : "field") + " as value";
        // cal_bal repeats a key's quantity on each cost element row: it counts once per key.
        boolean perKey = isNewBalance && formula.getBooleanValue("perkey");
        String[] dims = new BalanceDimFieldParser().getBalanceFields(true, true).toArray(new String[0]);
        // The new model always reads cal_bal with the formula's balfield. The old model reads the
        // formula's own entity and field.
        DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), isNewBalance ? "cal_bal" : formula.getString("entity"),
                (perKey ? String.join(",", dims) + "," : "") + field, filter.toArray(), null);
        if (perKey) {
            // Grouping by every balance dimension and taking the max keeps one quantity per key. A
            // key with quantity 3 repeated on two cost element rows adds 3, not 6.
            rows = rows.groupBy(dims).max("value").finish();
        }
        BigDecimal value = BigDecimal.ZERO;
        // No matching rows leave the sum at zero.
        for (Row row : rows) {
            value = value.add(row.getBigDecimal("value"));
        }
        JSONObject result = new JSONObject();
        result.put("formula", formulaName);
        // stripTrailingZeros turns 30.0000000000 into 3E+1. Rebuilding it from the plain string
        // "30" keeps the exponent form out of the JSON.
        result.put("value", new BigDecimal(value.stripTrailingZeros().toPlainString()));
        return result.toJSONString();
    }
}
