// Stand-in for the graph runtime's long vertex key mapping builder.
package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class LongVertexKeyMappingBuilder extends VertexKeyMappingBuilder {
    public LongVertexKeyMappingBuilder(DataStructureFactory factory, int capacity) {
        super(capacity);
    }

    public int addNodeKey(long key) {
        return addNodeKey((Object) key);
    }

    public int keyToId(long key) {
        return getId(key);
    }

    public long idToKey(int id) {
        return (Long) getKey(id);
    }
}
