/*
 * Loads the schemes that match the caller's filter and uses only the first one loaded. That
 * scheme's price sources are passed in entry order to CostPrice4SCMHelper.getPrices.
 */
package kd.fi.cal.business.costprice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Cost prices by price scheme (cal_pricescheme): the first matching scheme lists its price sources in order. */
public class CostPrice4Others {
    public Map<Object, Map<String, Object>> getPriceFromEntryParmsMap(Map<Object, Map<String, Object>> params, QFilter schemeFilter) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("cal_pricescheme", "id", schemeFilter.toArray());
        List<String> sources = new ArrayList<>();
        // With no matching scheme the source list is empty, so no key gets a price and the result
        // is empty.
        if (schemes.length > 0) {
            for (DynamicObject entry : schemes[0].getDynamicObjectCollection("entryentity")) {
                sources.add(entry.getString("pricesource"));
            }
        }
        return CostPrice4SCMHelper.getPrices(params, sources);
    }
}
