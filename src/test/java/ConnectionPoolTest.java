/*
 * Checks ConnectionPool's bookkeeping over a RecordingDataSource. acquire(2) opens two connections
 * and release gives them back. acquire(3) then reuses both and opens only the one still missing,
 * so three are opened in all. Releasing one leaves one free and two used, and close empties both
 * sides and closes every connection that was opened.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import oracle.pgx.loaders.db.rdf.ConnectionPool;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

    @Test
    void acquireOpensTheShortfallReleaseGivesBackAndCloseEmptiesBothSides() throws Exception {
        TestModel.RecordingDataSource dataSource = new TestModel.RecordingDataSource();
        ConnectionPool pool = new ConnectionPool(dataSource);
        Connection[] two = pool.acquire(2);
        pool.release(two);
        Connection[] three = pool.acquire(3);
        assertEquals(3, dataSource.opened.size());
        assertTrue(List.of(three).containsAll(List.of(two)));
        pool.release(new Connection[] {three[0]});
        assertEquals(1, pool.freeSize());
        assertEquals(2, pool.usedSize());
        pool.close();
        assertEquals(0, pool.freeSize() + pool.usedSize());
        for (Connection conn : dataSource.opened) {
            assertTrue(conn.isClosed());
        }
    }
}
