// Stand-in for the graph runtime's ThreadPool loops: a range cut into segments that Parallel.foreach runs.
package oracle.pgx.runtime;

public final class ThreadPool {
    private ThreadPool() {
    }

    public abstract static class Loop {
        final long from;
        final long to;
        final long chunk;

        Loop(long from, long to, long chunk) {
            this.from = from;
            this.to = to;
            this.chunk = Math.max(1, chunk);
        }

        Loop(long size) {
            this(0, size, size / (4L * Parallel.THREADS));
        }

        abstract void run(long from, long to) throws InterruptedException;
    }

    public abstract static class ForEachInt extends Loop {
        public ForEachInt(int size) {
            super(size);
        }

        public ForEachInt(int from, int to, int chunk) {
            super(from, to, chunk);
        }

        public abstract void doSegment(int from, int to) throws InterruptedException;

        @Override
        void run(long from, long to) throws InterruptedException {
            doSegment((int) from, (int) to);
        }
    }

    public abstract static class ForEachLong extends Loop {
        public ForEachLong(long size) {
            super(size);
        }

        public abstract void doSegment(long from, long to) throws InterruptedException;

        @Override
        void run(long from, long to) throws InterruptedException {
            doSegment(from, to);
        }
    }
}
