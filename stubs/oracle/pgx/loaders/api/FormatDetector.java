// Stand-in for the graph runtime's FormatDetector: tells a graph's format from its location.
package oracle.pgx.loaders.api;

import oracle.pgx.loaders.location.GraphLocation;

public interface FormatDetector<T extends GraphLocation> {
}
