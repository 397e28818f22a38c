// Stand-in for the graph runtime's LoaderUtils: logs how long a loading step took and the memory in use.
package oracle.pgx.loaders.api;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoaderUtils {
    private static final Logger LOG = LoggerFactory.getLogger(LoaderUtils.class);

    private LoaderUtils() {
    }

    /**
     * Times are System.nanoTime() values; a null logger means this class's own.
     */
    public static void logTimeAndMemoryConsumption(long startTime, long endTime, @Nullable Logger log, String message) {
        Runtime runtime = Runtime.getRuntime();
        (log == null ? LOG : log).debug("{}: {} ms, {} MB in use", message, (endTime - startTime) / 1_000_000,
                (runtime.totalMemory() - runtime.freeMemory()) >> 20);
    }
}
