// Stand-in for the graph runtime's property config: a name, a type and an optional default value.
package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import oracle.pgx.common.types.PropertyType;

public class GraphPropertyConfig {
    private String name;
    private PropertyType type;
    @JsonProperty("default")
    private String defaultValue;

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    /**
     * The default parsed by the type (a date as yyyy-MM-dd), or the type's own default when none
     * is configured.
     */
    public Object getParsedDefaultValue() {
        boolean none = defaultValue == null;
        switch (type) {
            case BOOLEAN:
                return none ? false : Boolean.parseBoolean(defaultValue);
            case INTEGER:
                return none ? 0 : Integer.parseInt(defaultValue);
            case LONG:
                return none ? 0L : Long.parseLong(defaultValue);
            case FLOAT:
                return none ? 0f : Float.parseFloat(defaultValue);
            case DOUBLE:
                return none ? 0.0 : Double.parseDouble(defaultValue);
            case DATE:
                return none ? new Date(0) : java.sql.Date.valueOf(defaultValue);
            default:
                return defaultValue;
        }
    }
}
