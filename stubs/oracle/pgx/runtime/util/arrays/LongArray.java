// Stand-in for the graph runtime's LongArray: long values at long indices.
package oracle.pgx.runtime.util.arrays;

public class LongArray {
    private final long[] values;

    LongArray(long[] values) {
        this.values = values;
    }

    public long get(long index) {
        return values[(int) index];
    }

    public void set(long index, long value) {
        values[(int) index] = value;
    }

    public long length() {
        return values.length;
    }
}
