import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.pool.OracleDataSource;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.db.rdf.RdfLoader;
import oracle.pgx.loaders.db.rdf.RdfLoaderFacade;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A model in the MariaDB stand-in (stubs/mariadb.sh), made anew by each test, and the graph that
 * the loader builds from it. Value ids are shared by all models in MDSYS.RDF_VALUE$, so each test
 * takes ids of its own.
 */
final class TestModel {
    static final String URL = "jdbc:mariadb://localhost:3306/rdf";

    final String name;
    private final Map<Long, Integer> objTypes = new HashMap<>();

    GmGraph graph;
    final PropertyMap props = new PropertyMap();
    final ObjectHolder<GmSetProperty<String>> labels = new ObjectHolder<>();
    final ObjectHolder<GmStringProperty> edgeLabels = new ObjectHolder<>();

    TestModel(String name) throws SQLException {
        this.name = name;
        update("CALL create_rdf_model(?)", name);
    }

    /** The stand-in's database, keeping each connection that it opens. */
    static final class RecordingDataSource extends OracleDataSource {
        final List<Connection> opened = new ArrayList<>();

        RecordingDataSource() {
            setURL(URL);
            setUser("rdf");
            setPassword("rdf");
        }

        @Override
        public Connection getConnection() throws SQLException {
            Connection conn = super.getConnection();
            opened.add(conn);
            return conn;
        }
    }

    /** A URI in MDSYS.RDF_VALUE$ alone. */
    TestModel value(long id, String uri) throws SQLException {
        update("REPLACE INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE) VALUES (?, ?, 'UR')", id, uri);
        objTypes.put(id, RdfLoader.OBJ_URI);
        return this;
    }

    /** A URI in MDSYS.RDF_VALUE$ and the model's subjects and objects. */
    TestModel uri(long id, String uri) throws SQLException {
        update("INSERT INTO " + name + "_sub_obj VALUES (?, ?, NULL)", id, uri);
        return value(id, uri);
    }

    TestModel blank(long id, String label) throws SQLException {
        update("REPLACE INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE) VALUES (?, ?, 'BN')", id, label);
        update("INSERT INTO " + name + "_sub_obj VALUES (?, ?, NULL)", id, label);
        objTypes.put(id, RdfLoader.OBJ_BLANK);
        return this;
    }

    TestModel predicate(long id, String uri) throws SQLException {
        update("INSERT INTO " + name + "_pred VALUES (?, ?)", id, uri);
        return this;
    }

    /** type: one of RdfLoader's OBJ_* literal codes. */
    TestModel literal(long id, String lexical, int type) throws SQLException {
        update("INSERT INTO " + name + "_obj_lit VALUES (?, ?, ?)", id, lexical, type);
        objTypes.put(id, type);
        return this;
    }

    TestModel triple(long sub, long pred, long obj) throws SQLException {
        update("INSERT INTO " + name + "_part VALUES (?, ?, ?, ?)", sub, pred, obj, objTypes.get(obj));
        return this;
    }

    private static void update(String sql, Object... params) throws SQLException {
        try (Connection conn = DriverManager.getConnection(URL, "rdf", "rdf"); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.execute();
        }
    }

    /** The graph config of this model: connection by URL, then the given keys. */
    String config(String keys) {
        return "{\"name\": \"" + name + "\", \"format\": \"rdf\", \"jdbc_url\": \"" + URL
                + "\", \"username\": \"rdf\", \"password\": \"rdf\"" + (keys.isEmpty() ? "" : ", " + keys) + "}";
    }

    Loader loader(String config) throws Exception {
        return new RdfLoaderFacade().getLoader(new TaskContext(), Collections.emptyList(), RdfExample.readConfig(config));
    }

    /** Loads the graph as the config says, as the runtime does, and closes the loader. */
    TestModel load(String config) throws Exception {
        try (Loader loader = loader(config)) {
            graph = loader.loadGraphAndProperties(props, new PropertyMap(), labels, edgeLabels);
        }
        return this;
    }

    List<Object> keys() {
        List<Object> keys = new ArrayList<>();
        for (int v = 0; v < graph.numVertices(); v++) {
            keys.add(graph.getVertexKey(v));
        }
        return keys;
    }

    /** Each edge as "source -> destination", with " label" when edge labels are loaded; sorted. */
    List<String> edges() {
        List<String> edges = new ArrayList<>();
        for (int v = 0; v < graph.numVertices(); v++) {
            for (long e = graph.getBegin(v); e < graph.getBegin(v + 1); e++) {
                edges.add(graph.getVertexKey(v) + " -> " + graph.getVertexKey(graph.getNodeIdx(e))
                        + (edgeLabels.get() == null ? "" : " " + edgeLabels.get().get(e)));
            }
        }
        Collections.sort(edges);
        return edges;
    }

    /** The value of a property at the vertex of a key. */
    Object prop(String name, Object key) {
        return props.get(name).get(keys().indexOf(key));
    }
}
