// Stand-in for the graph runtime's GraphLocation: where a graph lies.
package oracle.pgx.loaders.location;

public interface GraphLocation {
}
