// Stand-in for the graph runtime's DateProperty: a date per vertex, held as epoch milliseconds.
package oracle.pgx.runtime.property.impl;

import java.util.Date;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.LongArray;

public class DateProperty implements GmProperty {
    private final LongArray values;

    public DateProperty(LongArray values) {
        this.values = values;
    }

    @Override
    public long size() {
        return values.length();
    }

    @Override
    public Date get(long index) {
        return new Date(values.get(index));
    }
}
