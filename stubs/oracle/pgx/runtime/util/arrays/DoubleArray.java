// Stand-in for the graph runtime's DoubleArray: double values at long indices.
package oracle.pgx.runtime.util.arrays;

public class DoubleArray {
    private final double[] values;

    DoubleArray(double[] values) {
        this.values = values;
    }

    public double get(long index) {
        return values[(int) index];
    }

    public void set(long index, double value) {
        values[(int) index] = value;
    }

    public long length() {
        return values.length;
    }
}
