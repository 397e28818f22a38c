// Stand-in for the graph runtime's vertex id types.
package oracle.pgx.common.types;

public enum IdType {
    INTEGER, LONG, STRING
}
