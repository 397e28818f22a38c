// Stand-in for the graph runtime's DoubleProperty: a double value per vertex, held in an array.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DoubleArray;

public class DoubleProperty implements GmProperty {
    private final DoubleArray values;

    public DoubleProperty(DoubleArray values) {
        this.values = values;
    }

    @Override
    public long size() {
        return values.length();
    }

    @Override
    public Double get(long index) {
        return values.get(index);
    }
}
