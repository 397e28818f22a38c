// Stand-in for the graph runtime's PropertyMap: the properties of a graph by name, in the order put.
package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;

public class PropertyMap extends LinkedHashMap<String, GmProperty> {
}
