// Stand-in for the graph runtime's GenericArray: objects at long indices.
package oracle.pgx.runtime.util.arrays;

public class GenericArray<T> {
    private final Object[] values;

    GenericArray(Object[] values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public T get(long index) {
        return (T) values[(int) index];
    }

    public void set(long index, T value) {
        values[(int) index] = value;
    }

    public long length() {
        return values.length;
    }
}
