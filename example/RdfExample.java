// The runtime's part in loading an RDF graph, and no more: reads a graph config (JSON), has the RDF
// loader build the graph from the database and prints it.
// Run: mvn -q compile exec:exec [-Dgraph=example/graph.json]
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.RdfGraphConfig;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.db.rdf.RdfLoaderFacade;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class RdfExample {
    private RdfExample() {
    }

    /**
     * The config path comes from args[0]. The loader fills nodeProps and the two holders, and
     * everything is printed per vertex first, then per edge.
     */
    public static void main(String[] args) throws Exception {
        RdfGraphConfig cfg = readConfig(Files.readString(Path.of(args[0])));
        PropertyMap nodeProps = new PropertyMap();
        // A holder's get() stays null until the loader sets it, which is why labels are printed
        // only after a null check.
        ObjectHolder<GmSetProperty<String>> nodeLabel = new ObjectHolder<>();
        ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();
        // Closing the loader at the end of the block releases its database connections, also when
        // loading or printing throws.
        try (Loader loader = new RdfLoaderFacade().getLoader(new TaskContext(), Collections.emptyList(), cfg)) {
            // The second map is passed in empty and is not read here.
            GmGraph graph = loader.loadGraphAndProperties(nodeProps, new PropertyMap(), nodeLabel, edgeLabel);
            System.out.println(graph.numVertices() + " vertices, " + graph.numEdges() + " edges");
            for (int v = 0; v < graph.numVertices(); v++) {
                StringBuilder line = new StringBuilder("vertex " + graph.getVertexKey(v));
                if (nodeLabel.get() != null) {
                    line.append(" labels ").append(nodeLabel.get().get(v));
                }
                for (String name : nodeProps.keySet()) {
                    line.append(' ').append(name).append('=').append(nodeProps.get(name).get(v));
                }
                System.out.println(line);
            }
            for (int v = 0; v < graph.numVertices(); v++) {
                // The out-edges of v are the indices from getBegin(v) up to getBegin(v + 1), so
                // the last vertex reads getBegin(numVertices()). getNodeIdx(e) is the
                // destination's vertex index. A vertex with no out-edges has getBegin(v) equal to
                // getBegin(v + 1), and the loop body never runs.
                for (long e = graph.getBegin(v); e < graph.getBegin(v + 1); e++) {
                    System.out.println("edge " + graph.getVertexKey(v) + " -> " + graph.getVertexKey(graph.getNodeIdx(e))
                            + (edgeLabel.get() == null ? "" : " " + edgeLabel.get().get(e)));
                }
            }
        }
    }

    /**
     * Keys in snake_case, enum values in any case.
     */
    static RdfGraphConfig readConfig(String json) throws IOException {
        // SNAKE_CASE maps keys such as jdbc_url onto fields such as jdbcUrl. Field visibility ANY
        // fills private fields in config classes that have no setters. Case-insensitive enums let
        // "rdf" and "long" match RDF and LONG.
        return JsonMapper.builder()
                .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                .build()
                .readValue(json, RdfGraphConfig.class);
    }
}
