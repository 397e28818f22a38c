// Stand-in for the graph runtime's GmSetProperty: one set of values per vertex.
package oracle.pgx.runtime.property;

import java.util.Set;

public interface GmSetProperty<T> extends GmProperty {
    @Override
    Set<T> get(long index);
}
