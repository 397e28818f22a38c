// Stand-in for the graph runtime's GmProperty: one value per vertex or edge.
package oracle.pgx.runtime.property;

public interface GmProperty {
    long size();

    Object get(long index);
}
