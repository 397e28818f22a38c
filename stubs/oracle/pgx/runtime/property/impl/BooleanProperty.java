// Stand-in for the graph runtime's BooleanProperty: a boolean value per vertex, held in an array.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;

public class BooleanProperty implements GmProperty {
    private final BooleanArray values;

    public BooleanProperty(BooleanArray values) {
        this.values = values;
    }

    @Override
    public long size() {
        return values.length();
    }

    @Override
    public Boolean get(long index) {
        return values.get(index);
    }
}
