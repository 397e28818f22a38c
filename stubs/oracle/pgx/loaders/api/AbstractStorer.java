// Stand-in for the graph runtime's AbstractStorer: a storer for one graph config.
package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.TaskContext;

public abstract class AbstractStorer implements Storer {
    protected AbstractStorer(TaskContext origin, GraphConfig config) {
    }
}
