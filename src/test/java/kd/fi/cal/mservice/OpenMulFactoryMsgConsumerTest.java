/*
 * Publishes a message that switches costing org 10 to multi-factory accounting, then checks how
 * its open cost-type-org row 30 is replaced by rows per storage org.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;

class OpenMulFactoryMsgConsumerTest extends CalTest {

    /**
     * Returns the text before the first colon of the entry that MQFactory.SIGNED gains at index
     * before; the tests expect it to be ack.
     */
    static String publish(long orgId) {
        int before = MQFactory.SIGNED.size();
        MQFactory.get().createSimplePublisher("fi", "cal_orgmulfactory").publish(Map.of("orgId", orgId, "data", "{\"multifactoryaccount\":true}"));
        return MQFactory.SIGNED.get(before).split(":")[0];
    }

    /** Costing org 10 with cost account 20 under cost type 7, open-ended; orgs given as (id, functions, accounting org). */
    static void seed(String orgs) {
        sql("insert into t_org_org (fid, ffunctions, faccountingorgid) values " + orgs,
            "insert into t_cal_costaccount (fid, fcalorgid, fcosttypeid) values (20, 10, 7)",
            "insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fcosttypeid, feffectdate, finvaliddate)"
                + " values (30, 20, 10, 7, '2000-01-01 00:00:00', '2999-12-31 23:59:59')");
    }

    @Test
    void switchingOnClosesTheOpenRowAndAddsOnePerStorageOrg() {
        // Orgs 11 and 12 have functions 05 under accounting org 10, so each gets a row; org 13
        // belongs to org 99 and gets none.
        seed("(10, '01', 0), (11, '05', 10), (12, '05', 10), (13, '05', 99)");
        assertEquals("ack", publish(10));
        assertEquals(1L, value("select count(*) from t_cal_costtypeorg where fid = 30 and finvaliddate < '2999-01-01'"));
        assertEquals("11,12", value("select listagg(fstorageorgunitid, ',') within group (order by fstorageorgunitid) from t_cal_costtypeorg"
            + " where fcosttypeid = 7 and fid <> 30 and finvaliddate = '2999-12-31 23:59:59'"));
    }

    @Test
    void costingOrgWithoutStorageOrgWritesNothing() {
        seed("(10, '01', 0)");
        assertEquals("ack", publish(10));
        // Only the seeded row 30 stays open-ended.
        assertEquals(1L, value("select count(*) from t_cal_costtypeorg where finvaliddate = '2999-12-31 23:59:59'"));
    }
}
