package kd.fi.cal.mservice;

import java.io.IOException;
import java.text.ParseException;

/** Calculates one report formula of the formula list. */
public class Cal4BcmRptFormulaCalculator {
    public String getResultJson(String formulaName, String paramJson) throws ParseException, IOException {
        throw new UnsupportedOperationException("GAPS §3");
    }
}
