// Stand-in for the graph runtime's LongProperty: a long value per vertex, held in an array.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

public class LongProperty implements GmProperty {
    private final LongArray values;

    public LongProperty(LongArray values) {
        this.values = values;
    }

    @Override
    public long size() {
        return values.length();
    }

    @Override
    public Long get(long index) {
        return values.get(index);
    }
}
