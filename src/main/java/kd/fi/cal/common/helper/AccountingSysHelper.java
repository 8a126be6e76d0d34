package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.algo.DataSet;

/** Cost accounting systems and their cost accounts. */
public class AccountingSysHelper {
    public static DataSet getAccountingSysCostaccountDataSetByOwners(Set<Long> owners) {
        throw new UnsupportedOperationException("GAPS §5");
    }
}
