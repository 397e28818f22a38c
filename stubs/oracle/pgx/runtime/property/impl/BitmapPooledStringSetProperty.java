// Stand-in for the graph runtime's BitmapPooledStringSetProperty: a set of pooled strings per vertex as bits.
package oracle.pgx.runtime.property.impl;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.pgx.runtime.property.GmSetProperty;

/**
 * Vertex v holds strings[k] when bit v * width + k is set.
 */
public class BitmapPooledStringSetProperty implements GmSetProperty<String> {
    private final List<String> strings;
    private final BitSet bits;
    private final long width;
    private final long size;

    BitmapPooledStringSetProperty(List<String> strings, BitSet bits, long width, long size) {
        this.strings = strings;
        this.bits = bits;
        this.width = width;
        this.size = size;
    }

    /**
     * The bitmap takes size * poolSize bits; the CSR form at least a 64-bit begin entry per vertex.
     */
    public static boolean preferBitmapOverCsr(long size, long poolSize) {
        return size * poolSize < 64 * (size + 1);
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public Set<String> get(long vertex) {
        Set<String> set = new LinkedHashSet<>();
        for (int k = 0; k < strings.size(); k++) {
            if (bits.get(Math.toIntExact(vertex * width + k))) {
                set.add(strings.get(k));
            }
        }
        return set;
    }
}
