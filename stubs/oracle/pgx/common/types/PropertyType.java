// Stand-in for the graph runtime's property types.
package oracle.pgx.common.types;

import java.util.Locale;

public enum PropertyType {
    BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, DATE, STRING, RO_STRING_SET;

    public String toKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
