/*
 * Loads the model's predicate table into two maps, id to name and name to id, so that triples can
 * be resolved by id and rules by name. loadPredicates drains the iterator from retrieve, stores
 * each name in a string pool, records both directions and then calls cleanUpRetrieve. The database
 * subclass formats a query on the model's predicate table, wraps each name in angle brackets and
 * holds one pooled connection until cleanup. Lookups such as getPredicateUriId give real answers
 * only after loadPredicates has run.
 */
package oracle.pgx.loaders.db.rdf;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Formatter;
import java.util.Iterator;

import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.string.StringPool;

/**
 * A Loader for the predicate objects.
 */
public abstract class RdfPredicateLoader {

    public static RdfPredicateLoader forRdbms(String modelName,
                                                                  ConnectionPool connPool) {
        return new RdbmsRdfPredicateLoader(modelName, connPool);
    }

    /**
     * One predicate row: its id and its name, already in angle brackets.
     */
    protected static class Predicate {

        private final long predId;
        private final String pred;

        public Predicate(long predId, String pred) {
            this.predId = predId;
            this.pred = pred;
        }

        public long getPredId() {
            return predId;
        }

        public String getPred() {
            return pred;
        }
    }

    protected abstract Iterator<Predicate> retrieve()
            throws LoaderException;

    protected abstract void cleanUpRetrieve() throws LoaderException;

    protected StringPool stringPool = StringPool.createPoolAllStringPool();
    /**
     * Both maps hold the pooled instance of a name, so the two directions share one string.
     */
    protected final Long2ObjectMap<String> id2String = new Long2ObjectOpenHashMap<>();
    protected final Object2LongMap<String> string2Id = new Object2LongOpenHashMap<>();

    /**
     * The connection is released only after the iterator is exhausted or loading has failed, so it
     * stays held for the whole scan.
     */
    public void loadPredicates()
            throws LoaderException {
        try {
            Iterator<Predicate> iterator = retrieve();
            while (iterator.hasNext()) {
                Predicate pred = iterator.next();
                String pooledString = stringPool.store(pred.getPred());
                id2String.put(pred.getPredId(), pooledString);
                // If two ids have the same name, the later row wins in string2Id while both ids
                // stay in id2String.
                string2Id.put(pooledString, pred.getPredId());
            }
        } finally {
            cleanUpRetrieve();
        }
    }

    String getPredicate(long uriId) {
        // An unknown id gives null.
        return id2String.get(uriId);
    }

    long getPredicateUriId(String predicate) {
        // An unknown name gives the map's default value 0 instead of failing.
        return string2Id.get(predicate);
    }

    long getNumPredicates() {
        // Counts distinct ids, not rows read.
        return id2String.size();
    }

    StringPool getStringPool() {
        return stringPool;
    }

    void setStringPool(StringPool stringPool) {
        // Strings already stored stay in the maps; only later loads use the new pool.
        this.stringPool = stringPool;
    }

    private static final class RdbmsRdfPredicateLoader extends RdfPredicateLoader {

        /**
         * For model M this reads M_pred with a parallel hint of 32.
         */
        private static final String PREDICATE_QUERY_STMT_FORMAT_STRING = "select /*+ parallel(%d) */ * from %s_pred";
        private static final int FETCH_SIZE = 10000;
        private static final int DOP = 32;

        private final String modelName;
        private final ConnectionPool connPool;
        private Connection[] conn;
        private ResultSet rs;

        public RdbmsRdfPredicateLoader(String modelName, ConnectionPool connPool) {
            this.modelName = modelName;
            this.connPool = connPool;
            this.conn = null;
            this.rs = null;
        }

        @Override
        protected Iterator<Predicate> retrieve()
                throws LoaderException {
            // The model name is spliced into the SQL text, so it must pass the sanitization
            // pattern first.
            if (!Constants.STRING_SANITIZATION_REGEX_PATTERN.matcher(modelName).matches()) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TABLE_NAME", modelName));
            }
            try {
                conn = connPool.acquire(1);
                Formatter formatter = new Formatter();
                String predicateQueryStmtString = formatter.format(
                        PREDICATE_QUERY_STMT_FORMAT_STRING,
                        DOP,
                        modelName).toString();
                formatter.close();

                Statement stmt = conn[0].createStatement();
                rs = stmt.executeQuery(predicateQueryStmtString);
                rs.setFetchSize(FETCH_SIZE);
                return new Iterator<Predicate>() {
                    private ResultSet rs;

                    @Override
                    public boolean hasNext() {
                        try {
                            // hasNext advances the cursor, so it must be called once before each
                            // next.
                            return rs.next();
                        } catch (SQLException e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }

                    @Override
                    public Predicate next() {
                        try {
                            // The brackets make the name match the form RdfRule produces when it
                            // expands a prefixed name.
                            return new Predicate(rs.getLong(1), "<" + rs.getString(2) + ">");
                        } catch (SQLException e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                    public Iterator<Predicate> init(ResultSet rs) {
                        this.rs = rs;
                        return this;
                    }
                }.init(rs);
            } catch (SQLException e) {
                throw new LoaderException(e.getMessage(), e);
            }
        }

        @Override
        protected void cleanUpRetrieve()
                throws LoaderException {
            try {
                // conn stays null if retrieve never acquired a connection, and then nothing is
                // released. rs stays null if the query failed.
                if (conn != null) {
                    if (rs != null) {
                        rs.getStatement().close();
                    }
                    connPool.release(conn);
                }
            } catch (SQLException e) {
                throw new LoaderException(e.getMessage(), e);
            }
        }
    }
}
