package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/** Stand-in for the host platform: a transaction scope; the outermost handle commits or rolls back. */
public class TXHandle implements AutoCloseable {
    private final Object[] tx;
    private final boolean owner;

    TXHandle(Object[] tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx[1] = Boolean.TRUE;
    }

    @Override
    public void close() {
        if (!owner) {
            return;
        }
        Connection c = (Connection) tx[0];
        try {
            if (Boolean.TRUE.equals(tx[1])) {
                c.rollback();
            } else {
                c.commit();
            }
            c.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DB.TXS.get().remove(tx);
        }
    }
}
