// Stand-in for the graph runtime's Constants: the pattern that a name must match before it is put into SQL.
package oracle.pgx.common.util;

import java.util.regex.Pattern;

public final class Constants {
    public static final Pattern STRING_SANITIZATION_REGEX_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    private Constants() {
    }
}
