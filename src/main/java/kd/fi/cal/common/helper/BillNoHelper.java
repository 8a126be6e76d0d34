package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

/** Bill numbers from the platform's numbering rules (t_bas_coderule); "" where the entity has no rule. */
public class BillNoHelper {
    public String getBillNo(String entity) {
        List<Object[]> rule = new ArrayList<>(1);
        QueryServiceHelper.select("select fprefix, fnextno from t_bas_coderule where fentity = ?", Collections.singletonList(entity),
                rs -> rule.add(QueryServiceHelper.row(rs).getValues().values().toArray()));
        if (rule.isEmpty()) {
            return "";
        }
        DB.update("update t_bas_coderule set fnextno = fnextno + 1 where fentity = ?", entity);
        return rule.get(0)[0] + String.format("%06d", (Long) rule.get(0)[1]);
    }
}
