// Stand-in for the graph runtime's AbstractLoader: the factory of arrays and the graph building flags.
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class AbstractLoader implements Loader {
    private final DataStructureFactory dataStructureFactory = new DataStructureFactory();

    /** Sort each vertex's out-edges by destination. */
    protected boolean doSemiSort = true;

    /** Build the in-edges too. */
    protected boolean createReverseEdges = true;

    protected AbstractLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
    }

    public DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }
}
