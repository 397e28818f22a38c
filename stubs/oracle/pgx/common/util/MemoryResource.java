// Stand-in for the graph runtime's MemoryResource: something holding memory that close() frees.
package oracle.pgx.common.util;

public interface MemoryResource extends AutoCloseable {
    @Override
    void close();
}
