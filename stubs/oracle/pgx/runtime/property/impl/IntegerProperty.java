// Stand-in for the graph runtime's IntegerProperty: a integer value per vertex, held in an array.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.IntArray;

public class IntegerProperty implements GmProperty {
    private final IntArray values;

    public IntegerProperty(IntArray values) {
        this.values = values;
    }

    @Override
    public long size() {
        return values.length();
    }

    @Override
    public Integer get(long index) {
        return values.get(index);
    }
}
