/*
 * Maps the simple names of service interfaces to implementation class names and builds a new
 * instance by reflection on each call, so callers never share an instance. The map is filled once
 * in the static block and is only read afterwards.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the cal micro-services: the platform's dispatch asks it for a service by the simple
 * name of its interface and gets a new instance of the implementation.
 */
public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("AcaVoucherSynService", "kd.fi.cal.mservice.AcaVoucherSynServiceImpl");
        SERVICES.put("Cal4BcmRptFormulaService", "kd.fi.cal.mservice.Cal4BcmRptFormulaServiceImpl");
        SERVICES.put("CalAccount4FrmService", "kd.fi.cal.mservice.CalAccount4FrmServiceImpl");
        SERVICES.put("CalApBill2StdBillVoucherService", "kd.fi.cal.mservice.CalApBill2StdBillVoucherServiceImpl");
        SERVICES.put("CalCostAdjustBillService", "kd.fi.cal.mservice.CalCostAdjustBillServiceImpl");
        SERVICES.put("CalCostAdjustDeleteService", "kd.fi.cal.mservice.CalCostAdjustDeleteServiceImpl");
        SERVICES.put("CalCostPriceService", "kd.fi.cal.mservice.CalCostPriceServiceImpl");
        SERVICES.put("CalCostUpdateService", "kd.fi.cal.mservice.CalCostUpdateServiceImpl");
        SERVICES.put("CalGroupRecordService", "kd.fi.cal.mservice.CalGroupRecordServiceImpl");
        SERVICES.put("RepairStandardCostService", "kd.fi.cal.mservice.RepairStandardCostServiceImpl");
        SERVICES.put("CalBizService", "kd.fi.cal.mservice.CalBizServiceImpl");
    }

    /**
     * An unknown name throws IllegalArgumentException. A listed class that cannot be loaded or has
     * no callable no-arg constructor comes out as an IllegalStateException wrapping the reflective
     * cause. Each new service needs an entry above with its fully qualified class name.
     */
    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service " + serviceName);
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
