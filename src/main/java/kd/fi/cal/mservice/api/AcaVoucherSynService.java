package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Map;

/** Syncs ledger vouchers back onto cost records. */
public interface AcaVoucherSynService {
    /**
     * operateType "0" writes vouchers back, "1" resets them; each result map carries billNo and
     * status.
     */
    List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> paramList);
}
