/*
 * Drives RdfLoader end to end through RdfLoaderFacade against TestModel's database. Each test
 * builds a model of URIs, predicates, literals and triples, loads it with a JSON config, then
 * compares vertex keys, sorted edge strings, property values and labels. The configs cover
 * predicate filtering in black- and white-list mode, refused inputs, the facade's storer, detector
 * and versions, typed property defaults, vertex and edge labels, string ids and data sources
 * looked up by JNDI. Every test uses its own model name and its own ids.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;

import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.db.rdf.RdfLoader;
import oracle.pgx.loaders.db.rdf.RdfLoaderFacade;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.BitmapPooledStringSetProperty;

import org.junit.jupiter.api.Test;

/**
 * Each job of the loader, through RdfLoaderFacade as the runtime calls it.
 */
class RdfLoaderTest {

    /** a knows b and c, b knows c, a likes b; c is only a destination. */
    private static TestModel topology(String name) throws SQLException {
        return new TestModel(name)
                .uri(101, "http://t/a").uri(102, "http://t/b").uri(103, "http://t/c")
                .predicate(110, "http://t/knows").predicate(111, "http://t/likes")
                .triple(101, 110, 102).triple(101, 110, 103).triple(101, 111, 102).triple(102, 110, 103);
    }

    @Test
    void blackListModeMakesEdgesOfAllButTheIgnoredPredicates() throws Exception {
        TestModel model = topology("blacklist");
        // URIs are named in angle brackets, the form in which the loader writes them, as the page
        // property and the labels show below. Black-list mode is the default, so every predicate
        // not listed makes edges.
        model.load(model.config("\"ignored_predicates\": [\"<http://t/likes>\"]"));
        assertEquals(List.of(101L, 102L, 103L), model.keys());
        // Only "a likes b" is dropped, which leaves the three knows triples. edges() sorts, so the
        // order in which edges are loaded does not matter.
        assertEquals(List.of("101 -> 102", "101 -> 103", "102 -> 103"), model.edges());
        // c, at index 2, has no out-edges: its begin equals that of the next index, which here is
        // the end of the edge array.
        assertEquals(model.graph.getBegin(2), model.graph.getBegin(3));
    }

    @Test
    void whiteListModeMakesEdgesOfTheAcceptedPredicatesNamedByPrefix() throws Exception {
        TestModel model = topology("whitelist");
        model.load(model.config("\"black_list_mode\": false, \"accepted_predicates\": [\"t:likes\"], "
                + "\"prefixes\": [{\"prefix\": \"t\", \"value\": \"http://t/\"}]"));
        assertEquals(List.of("101 -> 102"), model.edges());
    }

    @Test
    void badModelNameAndIntegerIdsAreRefused() throws Exception {
        TestModel model = topology("refused");
        PropertyMap props = new PropertyMap();
        // Two configs that must fail: a model name containing ';', and integer vertex ids, where
        // only long and string are accepted.
        for (String config : List.of(model.config("").replace("refused", "refused;drop"),
                model.config("\"vertex_id_type\": \"integer\""))) {
            try (Loader loader = model.loader(config)) {
                // Both are refused by loadGraphAndProperties, not when the loader is made. Null
                // holders are passed because no labels are requested.
                assertThrows(IllegalArgumentException.class,
                        () -> loader.loadGraphAndProperties(props, new PropertyMap(), null, null));
            }
        }
    }

    @Test
    void loaderGivesVersionsAStorerNoDetectorAndClosesItsConnections() throws Exception {
        TestModel.RecordingDataSource dataSource = new TestModel.RecordingDataSource();
        // Binding the recording data source under a JNDI name lets data_source_id reach it, so the
        // test sees every connection the loader opens.
        new InitialContext().rebind("recording", dataSource);
        TestModel model = topology("contract");
        String config = model.config("\"data_source_id\": \"recording\"");
        RdfLoaderFacade facade = new RdfLoaderFacade();
        assertNotNull(facade.getStorer(new TaskContext(), RdfExample.readConfig(config)));
        assertNull(facade.getFormatDetector(null));
        Loader loader = model.loader(config);
        // Two calls must give different versions.
        assertNotEquals(loader.getDataSourceVersion(), loader.getDataSourceVersion());
        loader.loadGraphAndProperties(new PropertyMap(), new PropertyMap(), null, null);
        assertFalse(dataSource.opened.isEmpty());
        // Closed by hand rather than by try-with-resources, so that every connection opened during
        // the load can be checked as closed afterwards.
        loader.close();
        for (Connection conn : dataSource.opened) {
            assertTrue(conn.isClosed());
        }
    }

    @Test
    void vertexPropertiesGetTheirTypedValuesOrDefaults() throws Exception {
        TestModel model = new TestModel("props")
                .uri(201, "http://t/a").uri(202, "http://t/b").uri(203, "http://t/page/a")
                .literal(211, "true", RdfLoader.OBJ_TYPED_BOOLEAN).literal(212, "42", RdfLoader.OBJ_TYPED_INTEGER)
                .literal(213, "9000000000", RdfLoader.OBJ_TYPED_LONG).literal(214, "2.5", RdfLoader.OBJ_TYPED_DOUBLE)
                .literal(215, "2020-02-29", RdfLoader.OBJ_TYPED_DATE).literal(216, "Ann", RdfLoader.OBJ_PLAIN_STRING)
                .literal(217, "Anna", RdfLoader.OBJ_PLAIN_STRING);
        // Predicate ids follow array order: flag is 221, name is 226, page is 227 and knows is
        // 228.
        String[] names = {"flag", "n", "big", "x", "day", "name", "page", "knows"};
        for (int i = 0; i < names.length; i++) {
            model.predicate(221 + i, "http://t/" + names[i]);
        }
        model.triple(201, 221, 211).triple(201, 222, 212).triple(201, 223, 213).triple(201, 224, 214)
                .triple(201, 225, 215).triple(201, 226, 216).triple(201, 226, 217).triple(201, 227, 203)
                .triple(202, 228, 201);
        model.load(model.config("\"vertex_props\": ["
                + "{\"name\": \"<http://t/flag>\", \"type\": \"boolean\", \"default\": \"true\"}, "
                + "{\"name\": \"<http://t/n>\", \"type\": \"integer\", \"default\": \"7\"}, "
                + "{\"name\": \"<http://t/big>\", \"type\": \"long\"}, "
                + "{\"name\": \"<http://t/x>\", \"type\": \"double\"}, "
                + "{\"name\": \"<http://t/day>\", \"type\": \"date\", \"default\": \"2001-02-03\"}, "
                + "{\"name\": \"<http://t/name>\", \"type\": \"string\", \"default\": \"none\"}, "
                + "{\"name\": \"<http://t/page>\", \"type\": \"string\"}]"));
        List<Object> a = new ArrayList<>();
        List<Object> b = new ArrayList<>();
        // The expected lists below assume that props keeps the order of vertex_props in the
        // config.
        for (String name : model.props.keySet()) {
            a.add(model.prop(name, 201L));
            b.add(model.prop(name, 202L));
        }
        // Of name's two values, Ann is expected. The page object 203, a URI, is stored as its text
        // in angle brackets.
        assertEquals(List.of(true, 42, 9000000000L, 2.5, java.sql.Date.valueOf("2020-02-29"), "Ann",
                "<http://t/page/a>"), a);
        // 202 has none of these triples, so it gets each configured default (true, 7, 2001-02-03,
        // none), and 0L and 0.0 for big and x, which have no default.
        assertEquals(List.of(true, 7, 0L, 0.0, java.sql.Date.valueOf("2001-02-03"), "none"), b.subList(0, 6));
        // page has no default, so a string property without one stays null.
        assertNull(b.get(6));
    }

    @Test
    void verticesAndEdgesKeepTheirOwnLabels() throws Exception {
        // 1055, 1087 and 1119 lie in partition p32, the last; 1001 is only a destination, and the
        // semi-sort puts 1040's edge to it after the one to 1087
        TestModel model = new TestModel("labels")
                .uri(1040, "http://t/a").uri(1055, "http://t/b").uri(1087, "http://t/c").uri(1119, "http://t/d")
                .uri(1001, "http://t/e").value(1301, "http://t/L1").value(1302, "http://t/L2")
                .predicate(1310, "http://t/type").predicate(1311, "http://t/pa").predicate(1312, "http://t/pb")
                .triple(1040, 1310, 1302).triple(1040, 1311, 1087).triple(1040, 1312, 1001)
                .triple(1055, 1310, 1301).triple(1087, 1310, 1301).triple(1087, 1310, 1302)
                .triple(1119, 1311, 1040);
        // With this config, type triples become vertex labels instead of edges, and each edge's
        // label is its predicate URI.
        model.load(model.config("\"load_vertex_labels\": true, \"load_edge_label\": true, "
                + "\"vertex_label_predicates\": [\"<http://t/type>\"]"));
        // Keys are not in id order: 1001, the lowest id, comes last.
        assertEquals(List.of(1040L, 1055L, 1087L, 1119L, 1001L), model.keys());
        assertInstanceOf(BitmapPooledStringSetProperty.class, model.labels.get());
        List<Set<String>> labels = new ArrayList<>();
        for (int v = 0; v < model.graph.numVertices(); v++) {
            labels.add(model.labels.get().get(v));
        }
        // 1087 has both type triples, so it gets both labels. 1119 and 1001 have no type triple
        // and get empty sets, not null.
        assertEquals(List.of(Set.of("<http://t/L2>"), Set.of("<http://t/L1>"), Set.of("<http://t/L1>", "<http://t/L2>"),
                Set.of(), Set.of()), labels);
        // No edge comes from a type triple, and 1055 has only a type triple, so it has no
        // out-edges.
        assertEquals(List.of("1040 -> 1001 <http://t/pb>", "1040 -> 1087 <http://t/pa>", "1119 -> 1040 <http://t/pa>"),
                model.edges());
    }

    @Test
    void stringIdsAreTheUrisAndBlankNodeNames() throws Exception {
        // the label URI lies in MDSYS.RDF_VALUE$ alone
        TestModel model = new TestModel("strings")
                .uri(501, "http://t/s").blank(502, "_:b").uri(503, "http://t/o").value(504, "http://t/L")
                .predicate(510, "http://t/link").predicate(511, "http://t/type")
                .triple(501, 510, 502).triple(501, 511, 504).triple(502, 510, 503);
        // With string ids, a URI vertex is keyed by its text in angle brackets and a blank node by
        // its own name.
        model.load(model.config("\"vertex_id_type\": \"string\", \"load_vertex_labels\": true, "
                + "\"vertex_label_predicates\": [\"<http://t/type>\"]"));
        assertEquals(List.of("<http://t/s>", "_:b", "<http://t/o>"), model.keys());
        assertEquals(List.of("<http://t/s> -> _:b", "_:b -> <http://t/o>"), model.edges());
        assertEquals(Set.of("<http://t/L>"), model.labels.get().get(0));
    }

    @Test
    void dataSourceIdIsLookedUpByJndi() throws Exception {
        TestModel model = topology("jndi");
        model.load(model.config(""));
        List<Object> keys = model.keys();
        List<String> edges = model.edges();
        // jdbc_url is broken here, so the same graph has to come through the data source bound as
        // rdf/example.
        model.load(model.config("\"data_source_id\": \"rdf/example\"").replace(TestModel.URL, "jdbc:none"));
        assertEquals(keys, model.keys());
        assertEquals(edges, model.edges());
        // A binding that is not a data source.
        new InitialContext().rebind("text", "not a data source");
        for (String id : List.of("rdf/none", "text")) {
            // An unbound name and a binding of the wrong kind are both refused as soon as the
            // loader is made.
            assertThrows(IllegalArgumentException.class,
                    () -> model.loader(model.config("\"data_source_id\": \"" + id + "\"")));
        }
    }
}
