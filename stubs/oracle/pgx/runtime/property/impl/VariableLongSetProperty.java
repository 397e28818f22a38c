// Stand-in for the graph runtime's VariableLongSetProperty: a set of longs per vertex in CSR form.
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;

/**
 * The values of vertex v lie in value[begin[v], begin[v + 1]).
 */
public class VariableLongSetProperty {
    private final LongBigArrayBigList begin = new LongBigArrayBigList();
    private final LongBigArrayBigList value = new LongBigArrayBigList();

    public VariableLongSetProperty() {
        begin.add(0);
    }

    public LongBigArrayBigList getBegin() {
        return begin;
    }

    public LongBigArrayBigList getValue() {
        return value;
    }

    /**
     * Vertices come in non-decreasing order; the ones skipped get empty sets.
     */
    public void add(long vertex, long element) {
        adjustSize(vertex + 1);
        value.add(element);
        begin.set(vertex + 1, value.size64());
    }

    /**
     * Makes begin numVertices + 1 entries; new vertices get empty sets.
     */
    public void adjustSize(long numVertices) {
        long oldSize = begin.size64();
        begin.size(numVertices + 1);
        for (long i = oldSize; i <= numVertices; i++) {
            begin.set(i, value.size64());
        }
    }
}
