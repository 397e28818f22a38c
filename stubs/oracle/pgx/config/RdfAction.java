// Stand-in for the graph runtime's RDF actions: what a triple of a predicate becomes.
package oracle.pgx.config;

import oracle.pgx.common.types.PropertyType;

public enum RdfAction {
    IGNORE(null),
    EDGE(null),
    VERTEX_LABEL(null),
    BOOLEAN_PROPERTY(PropertyType.BOOLEAN),
    INTEGER_PROPERTY(PropertyType.INTEGER),
    LONG_PROPERTY(PropertyType.LONG),
    FLOAT_PROPERTY(PropertyType.FLOAT),
    DOUBLE_PROPERTY(PropertyType.DOUBLE),
    DATE_PROPERTY(PropertyType.DATE),
    STRING_PROPERTY(PropertyType.STRING),
    RO_STRING_SET_PROPERTY(PropertyType.RO_STRING_SET);

    private final PropertyType propertyType;

    RdfAction(PropertyType propertyType) {
        this.propertyType = propertyType;
    }

    public static RdfAction fromPropertyType(PropertyType propertyType) {
        return valueOf(propertyType + "_PROPERTY");
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }
}
