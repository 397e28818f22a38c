// Stand-in for the graph runtime's data structure factory: allocates the arrays that a loader fills.
package oracle.pgx.runtime.util.arrays;

public class DataStructureFactory {
    public BooleanArray allocateBooleanArray(long length) {
        return new BooleanArray(new boolean[Math.toIntExact(length)]);
    }

    public IntArray allocateIntArray(long length) {
        return new IntArray(new int[Math.toIntExact(length)]);
    }

    public LongArray allocateLongArray(long length) {
        return new LongArray(new long[Math.toIntExact(length)]);
    }

    public DoubleArray allocateDoubleArray(long length) {
        return new DoubleArray(new double[Math.toIntExact(length)]);
    }

    public <T> GenericArray<T> allocateGenericArray(long length, Class<T> type) {
        return new GenericArray<>(new Object[Math.toIntExact(length)]);
    }
}
