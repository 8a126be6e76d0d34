package kd.bos.entity.cache;

/** Stand-in for the host platform: the data centre (account) id, taken from the setting kd.host.acctid. */
public class CacheKeyUtil {
    public static String getAcctId() {
        return System.getProperty("kd.host.acctid", "1");
    }
}
