// Stand-in for the graph runtime's AutoCloseableHelper: closes everything given, even past a failure.
package oracle.pgx.common.util;

import java.util.Arrays;
import java.util.Collection;

public final class AutoCloseableHelper {
    private AutoCloseableHelper() {
    }

    public static void closeAll(AutoCloseable... resources) {
        closeAll(Arrays.asList(resources));
    }

    public static void closeAll(Collection<? extends AutoCloseable> resources) {
        closeAll(RuntimeException.class, resources);
    }

    /**
     * Closes all resources, then rethrows the first failure: as it is when it is an E or unchecked,
     * wrapped in a RuntimeException otherwise.
     */
    @SafeVarargs
    public static <E extends Exception> void closeAll(Class<E> type, Collection<? extends AutoCloseable>... resources)
            throws E {
        Exception first = null;
        for (Collection<? extends AutoCloseable> collection : resources) {
            for (AutoCloseable resource : collection) {
                try {
                    if (resource != null) {
                        resource.close();
                    }
                } catch (Exception e) {
                    first = first == null ? e : first;
                }
            }
        }
        if (type.isInstance(first)) {
            throw type.cast(first);
        } else if (first instanceof RuntimeException) {
            throw (RuntimeException) first;
        } else if (first != null) {
            throw new RuntimeException(first);
        }
    }
}
