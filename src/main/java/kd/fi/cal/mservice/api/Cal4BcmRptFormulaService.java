package kd.fi.cal.mservice.api;

import java.io.IOException;
import java.text.ParseException;

/** Cost formulas for consolidation reports: the formula list and their calculation. */
public interface Cal4BcmRptFormulaService {
    /**
     * dispatchCal takes a formula name and JSON params and returns JSON.
     */
    String dispatchCal(String formulaName, String paramJson) throws ParseException, IOException;

    String getFormulaDef() throws ParseException, IOException;
}
