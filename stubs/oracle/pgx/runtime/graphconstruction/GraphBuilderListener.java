// Stand-in for the graph runtime's GraphBuilderListener: told of graph building steps.
package oracle.pgx.runtime.graphconstruction;

public interface GraphBuilderListener {
}
