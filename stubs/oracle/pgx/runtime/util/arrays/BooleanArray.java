// Stand-in for the graph runtime's BooleanArray: boolean values at long indices.
package oracle.pgx.runtime.util.arrays;

public class BooleanArray {
    private final boolean[] values;

    BooleanArray(boolean[] values) {
        this.values = values;
    }

    public boolean get(long index) {
        return values[(int) index];
    }

    public void set(long index, boolean value) {
        values[(int) index] = value;
    }

    public long length() {
        return values.length;
    }
}
