// Stand-in for the graph runtime's VariableLongProperty: a growable list of longs, one per edge.
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class VariableLongProperty implements MemoryResource {
    private LongBigArrayBigList values = new LongBigArrayBigList();

    public VariableLongProperty(DataStructureFactory factory) {
    }

    public void add(long value) {
        values.add(value);
    }

    public long get(long index) {
        return values.getLong(index);
    }

    public void set(long index, long value) {
        values.set(index, value);
    }

    public long size() {
        return values.size64();
    }

    /**
     * New entries are 0.
     */
    public void resize(long size) {
        values.size(size);
    }

    @Override
    public void close() {
        values = null;
    }
}
