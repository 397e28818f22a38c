/*
 * Plugs the RDF format into the loader framework: it answers for Format.RDF and hands out a
 * database-backed RdbmsRdfLoader for a matching config. The storer is a plain AbstractStorer with
 * no overrides, and no format detector is offered.
 */
package oracle.pgx.loaders.db.rdf;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RdfGraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.AbstractStorer;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public class RdfLoaderFacade extends AbstractLoaderFacade {

    @Override
    protected Format getFormat() {
        return Format.RDF;
    }

    @Override
    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        // The cast below relies on matches having accepted the config; this check runs only with
        // assertions enabled.
        assert matches(config);
        return new RdbmsRdfLoader(origin, listeners, (RdfGraphConfig) config);
    }

    @Override
    public Storer getStorer(TaskContext origin, GraphConfig config) {
        assert matches(config);
        return new AbstractStorer(origin, config) {
        };
    }

    @Override
    @Nullable
    public FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation location) {
        // Returning null means this facade offers no detector for any location.
        return null;
    }
}
