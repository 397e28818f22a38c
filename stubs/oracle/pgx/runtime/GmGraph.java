// Stand-in for the graph runtime's GmGraph: a graph in CSR form with its vertex keys.
package oracle.pgx.runtime;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * The out-edges of vertex v are begin[v] to begin[v + 1] - 1, and nodeIdx[e] is the destination
 * of edge e. The in-edges are kept the same way in rBegin and rNodeIdx.
 */
public class GmGraph {
    private final DataStructureFactory factory;
    private long[] begin;
    private IntArray nodeIdx;
    private int[] eIdx2Idx;
    private long[] rBegin;
    private IntArray rNodeIdx;
    private VertexKeyMappingBuilder vertexKeys;

    public GmGraph(DataStructureFactory factory) {
        this.factory = factory;
    }

    public void overrideGraphData(long[] begin, IntArray nodeIdx) {
        this.begin = begin;
        this.nodeIdx = nodeIdx;
    }

    public void overrideVertexKeyMapping(VertexKeyMappingBuilder vertexKeys) {
        this.vertexKeys = vertexKeys;
    }

    public int numVertices() {
        return begin.length - 1;
    }

    public long numEdges() {
        return nodeIdx.length();
    }

    public long getBegin(int vertex) {
        return begin[vertex];
    }

    public int getNodeIdx(long edge) {
        return nodeIdx.get(edge);
    }

    public Object getVertexKey(int vertex) {
        return vertexKeys.getKey(vertex);
    }

    /**
     * Sorts each vertex's out-edges by destination.
     */
    public void doSemiSort() {
        int[] positions = new int[Math.toIntExact(numEdges())];
        for (int e = 0; e < positions.length; e++) {
            positions[e] = e;
        }
        for (int v = 0; v < numVertices(); v++) {
            IntArrays.quickSort(positions, (int) begin[v], (int) begin[v + 1],
                    (a, b) -> Integer.compare(nodeIdx.get(a), nodeIdx.get(b)));
        }
        IntArray sorted = factory.allocateIntArray(positions.length);
        for (int e = 0; e < positions.length; e++) {
            sorted.set(e, nodeIdx.get(positions[e]));
        }
        nodeIdx = sorted;
        eIdx2Idx = positions;
    }

    /**
     * Returns the position before doSemiSort of the edge now at e.
     */
    public long e_idx2idx(long e) {
        return eIdx2Idx[(int) e];
    }

    public void makeReverseEdges() {
        rBegin = new long[begin.length];
        for (long e = 0; e < numEdges(); e++) {
            rBegin[nodeIdx.get(e) + 1]++;
        }
        for (int v = 0; v < numVertices(); v++) {
            rBegin[v + 1] += rBegin[v];
        }
        long[] next = rBegin.clone();
        rNodeIdx = factory.allocateIntArray(numEdges());
        for (int v = 0; v < numVertices(); v++) {
            for (long e = begin[v]; e < begin[v + 1]; e++) {
                rNodeIdx.set(next[nodeIdx.get(e)]++, v);
            }
        }
    }
}
