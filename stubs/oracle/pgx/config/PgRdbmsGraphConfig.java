// Stand-in for the graph runtime's config of property graphs in a database; the connection pool takes references to it.
package oracle.pgx.config;

public class PgRdbmsGraphConfig extends GraphConfig {
}
