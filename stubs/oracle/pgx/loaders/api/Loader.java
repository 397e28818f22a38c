// Stand-in for the graph runtime's Loader: what the runtime calls on the loader that a facade gives.
package oracle.pgx.loaders.api;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public interface Loader extends AutoCloseable {
    GmGraph loadGraphAndProperties(PropertyMap nodeProps, PropertyMap edgeProps,
            ObjectHolder<GmSetProperty<String>> nodeLabel, ObjectHolder<GmStringProperty> edgeLabel)
            throws LoaderException;

    String getDataSourceVersion() throws LoaderException;

    @Override
    void close();
}
