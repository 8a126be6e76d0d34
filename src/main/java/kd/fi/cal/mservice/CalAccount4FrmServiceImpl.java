/*
 * Maps a DAP dataset request to cache ids by choosing an accounting handler from the billType
 * entry of the parameter map. Actual-cost bill types use CostRecordAccount4Frm, and adjustment or
 * standard-cost-difference types use AdjustStdDiffAccount4Frm. Any other type falls back to the
 * static AbstractAccount4Frm.getCacheId. A null or empty map returns null.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.account.AbstractAccount4Frm;
import kd.fi.cal.business.account.AdjustStdDiffAccount4Frm;
import kd.fi.cal.business.account.CostRecordAccount4Frm;
import kd.fi.cal.mservice.api.CalAccount4FrmService;

/**
 * 核算成本DAP数据集侧解析配置到数据范围服务
 */
public class CalAccount4FrmServiceImpl implements CalAccount4FrmService {

    private static final Log logger = LogFactory.getLog(CalAccount4FrmService.class);

    @Override
    public Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap) {
        logger.info(String.valueOf(paramMap));
        if (paramMap == null || paramMap.isEmpty()){
            logger.error("数据为空"+ paramMap);
            return null;
        }
        // A missing billType gives null, which matches neither branch below and so takes the
        // static fallback.
        String billType = (String) paramMap.get("billType");
        AbstractAccount4Frm account4Frm = null;
        // 实际成本分录
        if("cal_costrecord_subentity".equals(billType) || "cal_costrecord".equals(billType)){
            account4Frm = new CostRecordAccount4Frm(paramMap);
            // 调整差异分录
        }else if ("cal_costadjust_subentity".equals(billType) || "cal_stdcostdiffbill".equals(billType) || "cal_costadjustbill".equals(billType)){
            account4Frm = new AdjustStdDiffAccount4Frm(paramMap);
        }
        if (account4Frm == null){
            return AbstractAccount4Frm.getCacheId(paramMap);
        }
        return account4Frm.getCacheId();
    }
}
