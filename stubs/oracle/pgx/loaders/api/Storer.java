// Stand-in for the graph runtime's Storer: what writes a graph back in a format.
package oracle.pgx.loaders.api;

public interface Storer {
}
