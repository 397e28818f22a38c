// Stand-in for the graph runtime's AbstractLoaderFacade: how the runtime finds the loader of a format.
package oracle.pgx.loaders;

import java.util.List;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public abstract class AbstractLoaderFacade {
    protected abstract Format getFormat();

    public boolean matches(GraphConfig config) {
        return config.getFormat() == getFormat();
    }

    public abstract Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config);

    public abstract Storer getStorer(TaskContext origin, GraphConfig config);

    public abstract FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation location);
}
