/*
 * Checks how a cal_sort message groups cost domains linked by group records and numbers them
 * within each group. It covers the daily_sort parameter off and on, and payloads that are null, a
 * set of domain ids or a string.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;

class SortMsgConsumerTest extends CalTest {

    static String publish(Object payload) {
        int before = MQFactory.SIGNED.size();
        MQFactory.get().createSimplePublisher("fi", "cal_sort").publish(payload);
        return MQFactory.SIGNED.get(before).split(":")[0];
    }

    static String domains() {
        return (String) value("select listagg(fid || ':' || fgroupnumber || '/' || fseq, ',') within group (order by fid) from t_cal_costdomain");
    }

    /** Chain 2 -> 1 -> 3, cycle 4 <-> 5 (one record linking a domain to itself), 6 alone. */
    static void seed() {
        sql("insert into t_cal_costdomain (fid) values (1), (2), (3), (4), (5), (6)",
            "insert into t_cal_bizgrouprecord (fid, foutcostdomain, fincostdomain) values (1, 2, 1), (2, 1, 3), (3, 5, 4), (4, 4, 5), (5, 6, 6), (6, 0, 6)");
    }

    @Test
    void dailySortGroupsAndOrdersAllDomains() {
        seed();
        param("daily_sort", "true");
        assertEquals("ack", publish(null));
        // The chain 2, 1, 3 becomes group 1 in that order and the cycle 4, 5 becomes group 2.
        // Domain 6, linked only to itself or to domain 0, forms group 3 alone.
        assertEquals("1:1/2,2:1/1,3:1/3,4:2/1,5:2/2,6:3/1", domains());
    }

    @Test
    void keysSortOnlyTheirGroupsAndParameterOffChangesNothing() {
        seed();
        assertEquals("ack", publish(null));
        assertEquals("1:0/0,2:0/0,3:0/0,4:0/0,5:0/0,6:0/0", domains());
        param("daily_sort", "true");
        sql("update t_cal_costdomain set fgroupnumber = case when fid < 4 then 1 when fid < 6 then 2 else 3 end");
        assertEquals("ack", publish(Set.of(5L)));
        // Key 5 renumbers only group 2; groups 1 and 3 keep sequence 0.
        assertEquals("1:1/0,2:1/0,3:1/0,4:2/1,5:2/2,6:3/0", domains());
        assertEquals("deny", publish("5"));
    }

    @Test
    void aCycleComesBeforeTheDomainsItFeeds() {
        sql("insert into t_cal_costdomain (fid) values (17), (18), (19), (20)",
            "insert into t_cal_bizgrouprecord (fid, foutcostdomain, fincostdomain) values (1, 20, 18), (2, 18, 19), (3, 19, 18), (4, 19, 17)");
        param("daily_sort", "true");
        publish(null);
        // Domain 20 feeds the cycle 18 and 19, which feeds 17, so the cycle takes sequences 2 and
        // 3 between them.
        assertEquals("17:1/4,18:1/2,19:1/3,20:1/1", domains());
    }
}
