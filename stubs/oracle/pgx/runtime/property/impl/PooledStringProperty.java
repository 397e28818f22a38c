// Stand-in for the graph runtime's PooledStringProperty: a string per vertex or edge, each kept once in a pool.
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;

public class PooledStringProperty implements GmStringProperty, MemoryResource {
    private GenericArray<String> values;
    private final StringPool pool;

    public PooledStringProperty(long size) {
        this(new DataStructureFactory().allocateGenericArray(size, String.class), StringPool.createPoolAllStringPool());
    }

    public PooledStringProperty(GenericArray<String> values, StringPool pool) {
        this(values, pool, false);
    }

    /**
     * A shared pool is one that other properties store into too.
     */
    public PooledStringProperty(GenericArray<String> values, StringPool pool, boolean sharedPool) {
        this.values = values;
        this.pool = pool;
    }

    @Override
    public long size() {
        return values.length();
    }

    @Override
    public String get(long index) {
        return values.get(index);
    }

    @Override
    public void set(long index, String value) {
        values.set(index, pool.store(value));
    }

    public StringPool getPool() {
        return pool;
    }

    /**
     * Frees the values; the pool stays for whoever shares it.
     */
    @Override
    public void close() {
        values = null;
    }
}
