/*
 * Keeps a reusable set of JDBC connections from one DataSource and tracks which graph configs
 * refer to it. Callers take connections in batches with acquire and hand the same array back with
 * release. Both are synchronized and move connections between the free queue and the used set,
 * opening new connections only when the queue runs short. The reference set is separate
 * bookkeeping: numReferences lets an owner decide when the pool is no longer needed, and close
 * then shuts every connection, whether free or still in use.
 */
package oracle.pgx.loaders.db.rdf;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.sql.DataSource;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PgRdbmsGraphConfig;
import oracle.pgx.config.RdfGraphConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pooling of jdbc resources
 *
 */
public final class ConnectionPool {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionPool.class);

    private final DataSource dataSource;

    /**
     * Free connections are handed out in FIFO order.
     */
    private final Queue<Connection> free;
    private final Set<Connection> used;
    /**
     * Holds configs of both kinds in one set, so a config added twice counts once and
     * numReferences reports distinct configs.
     */
    private final Set<GraphConfig> references;

    public int freeSize() {
        return free.size();
    }

    public int usedSize() {
        return used.size();
    }

    public ConnectionPool(DataSource dataSource) throws SQLException {
        this.dataSource = dataSource;
        this.free = new LinkedList<>();
        this.used = new HashSet<>();
        this.references = new HashSet<>();
    }

    public void addReference(PgRdbmsGraphConfig cfg) {
        references.add(cfg);
    }

    public boolean removeReference(PgRdbmsGraphConfig cfg) {
        return references.remove(cfg);
    }

    public void addReference(RdfGraphConfig cfg) {
        references.add(cfg);
    }


    public boolean removeReference(RdfGraphConfig cfg) {
        return references.remove(cfg);
    }

    public int numReferences() {
        return references.size();
    }

    /**
     * Opens a connection outside the pool's bookkeeping with autocommit off, so work on it runs in
     * a transaction that the caller must commit or roll back.
     */
    public Connection open() throws SQLException {
        Connection conn = dataSource.getConnection();
        conn.setAutoCommit(false);
        return conn;
    }

    public synchronized Connection[] acquire(int size) throws SQLException {
        // Opens only the shortfall: with 2 free and size 5, three are opened and all five then
        // come from the queue.
        if (free.size() < size) {
            int open = size - free.size();
            LOG.debug("opening " + open + " new connections");
            for (int i = 0; i < open; i++) {
                free.add(open());
            }
            assert free.size() == size;
        }

        Connection[] connections = new Connection[size];
        for (int i = 0; i < size; i++) {
            connections[i] = free.poll();
            used.add(connections[i]);
        }
        LOG.debug("acquired " + connections.length + " connections");
        return connections;
    }

    /**
     * Each connection must have come from acquire and must not have been released already; the
     * asserts check this only when assertions are enabled.
     */
    public synchronized void release(Connection[] connections) {
        for (Connection connection : connections) {
            assert !free.contains(connection);
            free.add(connection);
            boolean contains = used.remove(connection);
            assert contains;
        }
        LOG.debug("released " + connections.length + " connections");
    }

    public void close() throws SQLException {
        try {
            int freeConnections = freeSize();
            int usedConnections = usedSize();
            // Closes in-use connections as well, so close should follow release by every borrower;
            // a warning records any that were still out.
            AutoCloseableHelper.closeAll(SQLException.class, free, used);
            LOG.debug("closed " + freeConnections + " free connections");
            if (usedConnections > 0) {
                LOG.warn("closed " + usedConnections + " used connections");
            }
        } finally {
            // Clearing in finally empties both collections even if closing threw.
            free.clear();
            used.clear();
        }
    }
}
