// Stand-in for the graph runtime's ObjectHolder: a box that a loader fills with a result.
package oracle.pgx.common;

public class ObjectHolder<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
