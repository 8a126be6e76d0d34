package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Difference bills for balances off their standard cost. */
public class RepairStandardCostHelper {
    public RepairStandardCostHelper(Long calorgId) {
    }

    public DataSet getBalanceDataSet(Long costaccountId, DynamicObject period, Set<Long> calrangeIds, Set<Long> materialIds, QFilter balanceFilter,
            Long calorgId, Set<Long> storageOrgIds, Set<String> allocDimKeyCols, String allDims) {
        throw new UnsupportedOperationException("GAPS §10");
    }

    public DataSet getMatCostInfoDataSet(Long calorgId, Set<Long> materialIds, DynamicObject period, Long costaccountId, QFilter costFilter,
            Set<Long> storageOrgIds, DataSet balanceDataSet, String groupFields) {
        throw new UnsupportedOperationException("GAPS §10");
    }

    public void createDiffBill(DataSet balanceDataSet, DataSet allDataSet, Long calorgId, Long costaccountId, Date date, String groupFields) {
        throw new UnsupportedOperationException("GAPS §10");
    }
}
