// Stand-in for the graph runtime's graph formats.
package oracle.pgx.config;

public enum Format {
    RDF
}
