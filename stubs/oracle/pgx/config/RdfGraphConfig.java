// Stand-in for the graph runtime's RDF graph config; the example reads it from a JSON file.
package oracle.pgx.config;

import java.util.List;

import oracle.pgx.common.types.IdType;

public class RdfGraphConfig extends GraphConfig {
    private String name;
    private String jdbcUrl;
    private String username;
    private String password;
    private String dataSourceId;
    private IdType vertexIdType = IdType.LONG;
    private List<RdfGraphPrefixConfig> prefixes = List.of();
    private List<String> vertexLabelPredicates = List.of();
    private List<GraphPropertyConfig> vertexProps = List.of();
    private boolean loadVertexLabels;
    private boolean loadEdgeLabel;
    private boolean blackListMode = true;
    private List<String> ignoredPredicates = List.of();
    private List<String> acceptedPredicates = List.of();
    private ErrorHandlingConfig errorHandling = new ErrorHandlingConfig();

    public String getName() {
        return name;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public IdType getVertexIdType() {
        return vertexIdType;
    }

    public List<RdfGraphPrefixConfig> getPrefixes() {
        return prefixes;
    }

    public List<String> getVertexLabelPredicates() {
        return vertexLabelPredicates;
    }

    public List<GraphPropertyConfig> getVertexProps() {
        return vertexProps;
    }

    public boolean isVertexLabelsLoadingEnabled() {
        return loadVertexLabels;
    }

    public boolean isEdgeLabelLoadingEnabled() {
        return loadEdgeLabel;
    }

    public boolean isBlackListMode() {
        return blackListMode;
    }

    public List<String> getIgnoredPredicates() {
        return ignoredPredicates;
    }

    public List<String> getAcceptedPredicates() {
        return acceptedPredicates;
    }

    public ErrorHandlingConfig getErrorHandling() {
        return errorHandling;
    }
}
