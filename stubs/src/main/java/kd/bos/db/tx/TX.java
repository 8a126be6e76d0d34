package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/** Stand-in for the host platform: required() joins the thread's transaction, requiresNew() opens its own. */
public class TX {
    public static TXHandle required() {
        Object[] tx = DB.TXS.get().peek();
        return tx != null ? new TXHandle(tx, false) : requiresNew();
    }

    public static TXHandle requiresNew() {
        try {
            Connection c = DB.open();
            c.setAutoCommit(false);
            Object[] tx = {c, Boolean.FALSE};
            DB.TXS.get().push(tx);
            return new TXHandle(tx, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
