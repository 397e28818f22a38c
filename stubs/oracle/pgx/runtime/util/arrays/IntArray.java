// Stand-in for the graph runtime's IntArray: int values at long indices.
package oracle.pgx.runtime.util.arrays;

public class IntArray {
    private final int[] values;

    IntArray(int[] values) {
        this.values = values;
    }

    public int get(long index) {
        return values[(int) index];
    }

    public void set(long index, int value) {
        values[(int) index] = value;
    }

    public long length() {
        return values.length;
    }
}
