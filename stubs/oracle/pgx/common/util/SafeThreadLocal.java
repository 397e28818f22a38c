// Stand-in for the graph runtime's SafeThreadLocal: a ThreadLocal whose subclasses give initialValue().
package oracle.pgx.common.util;

public abstract class SafeThreadLocal<T> extends ThreadLocal<T> {
    @Override
    protected abstract T initialValue();
}
