// Stand-in for the graph runtime's CsrPooledStringSetProperty: a set of pooled strings per vertex in CSR form.
package oracle.pgx.runtime.property.impl;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * The strings of vertex v lie in values[begin[v], begin[v + 1]).
 */
public class CsrPooledStringSetProperty implements GmSetProperty<String>, MemoryResource {
    private LongArray begin;
    private GenericArray<String> values;
    private final StringPool pool;
    private final boolean sharedPool;

    public CsrPooledStringSetProperty(LongArray begin, GenericArray<String> values, StringPool pool, boolean sharedPool) {
        this.begin = begin;
        this.values = values;
        this.pool = pool;
        this.sharedPool = sharedPool;
    }

    @Override
    public long size() {
        return begin.length() - 1;
    }

    @Override
    public Set<String> get(long vertex) {
        Set<String> set = new LinkedHashSet<>();
        for (long i = begin.get(vertex); i < begin.get(vertex + 1); i++) {
            set.add(values.get(i));
        }
        return set;
    }

    public StringPool getPool() {
        return pool;
    }

    public boolean hasSharedPool() {
        return sharedPool;
    }

    /**
     * Each of the pool's strings gets a bit per vertex.
     */
    public BitmapPooledStringSetProperty toBitmapPooledStringSetProperty() {
        List<String> strings = new ArrayList<>();
        BitSet bits = new BitSet();
        for (long vertex = 0; vertex < size(); vertex++) {
            for (String string : get(vertex)) {
                if (!strings.contains(string)) {
                    strings.add(string);
                }
                bits.set(Math.toIntExact(vertex * pool.size() + strings.indexOf(string)));
            }
        }
        return new BitmapPooledStringSetProperty(strings, bits, pool.size(), size());
    }

    @Override
    public void close() {
        begin = null;
        values = null;
    }
}
