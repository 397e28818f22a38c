// Stand-in for the graph runtime's StringPool: keeps one instance of each string stored.
package oracle.pgx.runtime.string;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StringPool {
    private final ConcurrentMap<String, String> strings = new ConcurrentHashMap<>();

    public static StringPool createPoolAllStringPool() {
        return new StringPool();
    }

    /**
     * Returns the pooled instance equal to s, or null for null.
     */
    public String store(String s) {
        return s == null ? null : strings.computeIfAbsent(s, k -> k);
    }

    public long size() {
        return strings.size();
    }
}
