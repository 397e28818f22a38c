// Stand-in for the graph runtime's RDF prefix config: prefix "ex" with value "http://ex/" stands for that URI start.
package oracle.pgx.config;

public class RdfGraphPrefixConfig {
    private String prefix;
    private String value;

    public String getPrefix() {
        return prefix;
    }

    public String getValue() {
        return value;
    }
}
