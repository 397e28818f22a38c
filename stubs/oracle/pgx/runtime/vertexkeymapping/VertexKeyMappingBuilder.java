// Stand-in for the graph runtime's vertex key mapping builder: vertex ids 0, 1, 2 … in the order keys are added.
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class VertexKeyMappingBuilder implements MemoryResource {
    private final ObjectArrayList<Object> keys;
    private Object2IntOpenHashMap<Object> ids;

    protected VertexKeyMappingBuilder(int capacity) {
        this.keys = new ObjectArrayList<>(capacity);
        this.ids = new Object2IntOpenHashMap<>(capacity);
        ids.defaultReturnValue(-1);
    }

    /**
     * Keys of any type are held as they are, so one builder serves every id type.
     */
    public static VertexKeyMappingBuilder createVertexKeyMappingBuilder(DataStructureFactory factory, IdType idType,
            int capacity) {
        return new VertexKeyMappingBuilder(capacity);
    }

    /**
     * Returns the key's id: the known one, or the next one for a new key.
     */
    public int addNodeKey(Object key) {
        int id = ids.getInt(key);
        if (id < 0) {
            id = keys.size();
            keys.add(key);
            ids.put(key, id);
        }
        return id;
    }

    /**
     * Returns -1 for an unknown key.
     */
    protected int getId(Object key) {
        return ids.getInt(key);
    }

    public Object getKey(int id) {
        return keys.get(id);
    }

    /**
     * Frees the lookup by key; the keys by id stay for the graph.
     */
    @Override
    public void close() {
        ids = null;
    }
}
