// Stand-in for the graph runtime's ErrorMessages: the messages of the keys that the loader uses.
package oracle.pgx.common.util;

import java.util.Map;

public final class ErrorMessages {
    private static final Map<String, String> MESSAGES = Map.of(
            "DATASOURCE_NOT_FOUND", "data source %s not found",
            "EXPECTED_ORACLE_DATASOURCE", "data source %s is %s, expected %s",
            "INVALID_TABLE_NAME", "invalid table name: %s",
            "UNSUPPORTED_NODE_KEY_TYPE", "unsupported vertex id type: only long and string are supported",
            "UNSUPPORTED_PROPERTY_TYPE", "unsupported property type: %s",
            "PROPERTY_UNEXPECTED_TYPE", "property %s has a value of unexpected type %s");

    private ErrorMessages() {
    }

    public static String getMessage(String key, Object... args) {
        return String.format(MESSAGES.get(key), args);
    }
}
