/*
 * Serves a cost-accounting formula service. dispatchCal passes the formula name and parameter JSON
 * to a new Cal4BcmRptFormulaCalculator for each call and returns its result unchanged.
 * getFormulaDef reads two JSON definition files from the classpath as UTF-8 text and returns them
 * together as one JSON map.
 */
package kd.fi.cal.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.mservice.api.Cal4BcmRptFormulaService;

import org.apache.commons.io.IOUtils;

/**
 * 核算成本公式服务，提供成本公式配置列表信息，以及公式计算服务
 */
public class Cal4BcmRptFormulaServiceImpl implements Cal4BcmRptFormulaService {
    /*
    调度公式计算
    */
    @Override
    public String dispatchCal(String formulaName, String paramJson) throws ParseException, IOException {
        Cal4BcmRptFormulaCalculator calculator = new Cal4BcmRptFormulaCalculator();
        return calculator.getResultJson(formulaName, paramJson);
    }

    /*
    获取公式列表，返回的是解析后的公式定义文件（2个json文件，一个是json公式定义列表文件，请参考 resources/calformula下的 cal_formula_list.json ，另一个是公式分组显示的json文件，
    请参考 resources/calformula下的 cal_formula_catalog_list.json ）
    */
    @Override
    public String getFormulaDef() throws ParseException, IOException {
        // Each stream is closed in its own finally block, so the first file is released before the
        // second one is opened.
        InputStream formula_def_list = null ;
        InputStream formula_catalog_list = null ;
        String formula_def ;
        try {
            formula_def_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/calformula/cal_formula_list.json");
            formula_def = IOUtils.toString(formula_def_list, "UTF-8");
        } finally {
            if(formula_def_list != null){
                formula_def_list.close();
            }
        }
        String formula_catalog ;
        try {
            formula_catalog_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/calformula/cal_formula_catalog_list.json");
            formula_catalog = IOUtils.toString(formula_catalog_list, "UTF-8");
        } finally {
            if(formula_catalog_list != null){
                formula_catalog_list.close();
            }
        }
        Map<String, String> configMap = new HashMap<>();
        // Both entries are added only when both files have text. If either is empty, the result is
        // an empty serialized map, not a partial one.
        if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
            configMap.put("formula_catalog_list", formula_catalog);
            configMap.put("formula_def_list", formula_def);
        }

        // The map values are the raw file texts, stored as strings under the keys
        // formula_catalog_list and formula_def_list.
        String configStr = SerializationUtils.toJsonString(configMap);

        return configStr;
    }
}
