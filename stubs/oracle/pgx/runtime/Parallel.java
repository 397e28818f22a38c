// Stand-in for the graph runtime's Parallel: runs a loop's segments on several threads.
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

public final class Parallel {
    static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final ForkJoinPool POOL = new ForkJoinPool(THREADS);

    private Parallel() {
    }

    /**
     * Waits for all segments, then rethrows the first failure unchecked, an InterruptedException
     * as the cause of a RuntimeException.
     */
    public static void foreach(ThreadPool.Loop loop) {
        List<Callable<Void>> segments = new ArrayList<>();
        for (long from = loop.from; from < loop.to; from += loop.chunk) {
            long segmentFrom = from;
            segments.add(() -> {
                loop.run(segmentFrom, Math.min(segmentFrom + loop.chunk, loop.to));
                return null;
            });
        }
        for (Future<Void> segment : POOL.invokeAll(segments)) {
            try {
                segment.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new RuntimeException(e.getCause().getMessage(), e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }
}
