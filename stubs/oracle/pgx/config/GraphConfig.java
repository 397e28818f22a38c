// Stand-in for the graph runtime's graph config: what every format has.
package oracle.pgx.config;

public abstract class GraphConfig {
    private Format format;

    public Format getFormat() {
        return format;
    }
}
