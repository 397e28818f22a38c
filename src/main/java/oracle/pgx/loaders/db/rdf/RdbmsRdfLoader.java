/*
 * Loads an RDF graph from database tables by giving each stage of the inherited RdfLoader flow a
 * database-backed component. The constructor builds one ConnectionPool, from either a JNDI data
 * source or the connection settings in the config. That pool is shared by the URI store, the
 * literal loader, the predicate loader and every triples partition. close shuts the parent loader
 * before the pool, so the components finish with their connections first.
 */
package oracle.pgx.loaders.db.rdf;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.RdfGraphConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RdbmsRdfLoader extends RdfLoader {
    private static final Logger LOG = LoggerFactory.getLogger(RdbmsRdfLoader.class);

    /**
     * Created in the constructor and closed in close; every component set up below borrows from
     * it.
     */
    private ConnectionPool connPool;

    public RdbmsRdfLoader(TaskContext origin, List<GraphBuilderListener> listeners, RdfGraphConfig cfg) {
        super(origin, listeners, cfg);
        try {
            DataSource dataSource = getDataSource();
            this.connPool = new ConnectionPool(dataSource);
        } catch (SQLException e) {
            // A failure to set up the data source surfaces as an unchecked exception, so the
            // loader is never built without a pool.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected RdfUriStore setUpUriStore() throws LoaderException {
        RdfUriStore uriStore = RdfUriStore.forRdbms(graph, connPool, cfg.getVertexIdType());
        // The URI store is filled right away from the tables named after the graph config.
        uriStore.loadUris(cfg.getName());
        return uriStore;
    }

    @Override
    protected RdfLiteralLoader setUpLiteralLoader() {
        return RdfLiteralLoader.forRdbms(cfg.getName(), connPool);
    }

    @Override
    protected RdfPredicateLoader setUpPredicateLoader() {
        return RdfPredicateLoader.forRdbms(cfg.getName(), connPool);
    }

    @Override
    protected List<TriplesPartition> setUpTriplesPartitions(int numPartitions) {
        List<TriplesPartition> triplesPartitions = new ArrayList<>(numPartitions);
        for (int i = 0; i < numPartitions; i++) {
            // Partition numbers start at 1, so with 4 partitions they are 1 to 4.
            triplesPartitions.add(TriplesPartition.forRdbms(this, cfg, rules, i + 1, connPool));
        }
        return triplesPartitions;
    }

    @Override
    public void close() {
        super.close();

        try {
            connPool.close();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getDataSourceVersion() throws LoaderException {
        // dummy version that differs on every call
        return String.valueOf(System.nanoTime());
    }

    private DataSource getDataSource() throws SQLException {
        // A configured data source id wins; the JDBC URL, user and password are read only when no
        // id is set.
        if (cfg.getDataSourceId() != null) {
            return lookupDataSource(cfg.getDataSourceId());
        }
        return createDataSource(cfg.getJdbcUrl(), cfg.getUsername(), cfg.getPassword());
    }

    private static DataSource lookupDataSource(String dataSourceId) {
        try {
            Object ds = new InitialContext().lookup(dataSourceId);
            // An object bound under the name that is not a DataSource is rejected, with its actual
            // class in the message.
            if (!(ds instanceof DataSource)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("EXPECTED_ORACLE_DATASOURCE", dataSourceId, ds.getClass(), DataSource.class));
            }
            return (DataSource) ds;
        } catch (NamingException e) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("DATASOURCE_NOT_FOUND", dataSourceId), e);
        }
    }

    private static DataSource createDataSource(String url, String user, String pass) throws SQLException {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL(url);
        dataSource.setUser(user);
        dataSource.setPassword(pass);
        // Uses the Oracle thin JDBC driver.
        dataSource.setDriverType("thin");
        return dataSource;
    }
}
