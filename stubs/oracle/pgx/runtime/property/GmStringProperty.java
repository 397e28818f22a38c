// Stand-in for the graph runtime's GmStringProperty: one string per vertex or edge.
package oracle.pgx.runtime.property;

public interface GmStringProperty extends GmProperty {
    @Override
    String get(long index);

    void set(long index, String value);
}
