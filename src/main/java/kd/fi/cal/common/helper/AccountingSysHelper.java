package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost accounting systems (cal_bd_accountingsys): each entry gives an owner org a cost account. */
public class AccountingSysHelper {
    /** Column costaccount: the cost accounts of the accounting systems those orgs own. */
    public static DataSet getAccountingSysCostaccountDataSetByOwners(Set<Long> owners) {
        // distinct returns a cost account named in several entries or systems only once. The data
        // set is named after this class.
        return QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_accountingsys",
                "entryentity.costaccount as costaccount", new QFilter("entryentity.owner", "in", owners).toArray(), null).distinct();
    }
}
