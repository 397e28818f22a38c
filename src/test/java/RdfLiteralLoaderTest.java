/*
 * Checks that RdfLiteralLoader stores lexical forms by value id and reads them back typed. INF,
 * -INF and NAN on double, float and decimal literals come back as infinities and NaN, a datetime
 * comes back as a Date, and a date that is not in ISO form is refused with
 * IllegalArgumentException when it is stored.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.GregorianCalendar;

import oracle.pgx.loaders.db.rdf.RdfLiteralLoader;
import oracle.pgx.loaders.db.rdf.RdfLoader;

import org.junit.jupiter.api.Test;

class RdfLiteralLoaderTest {

    @Test
    void specialNumbersAndDatetimesAreStoredAndBadDatesRefused() {
        RdfLiteralLoader literals = RdfLiteralLoader.forRdbms("unused", null);
        literals.storeLiteralInMap(RdfLoader.OBJ_TYPED_DOUBLE, 1, "INF");
        literals.storeLiteralInMap(RdfLoader.OBJ_TYPED_FLOAT, 2, "-INF");
        literals.storeLiteralInMap(RdfLoader.OBJ_TYPED_DECIMAL, 3, "NAN");
        literals.storeLiteralInMap(RdfLoader.OBJ_TYPED_DATETIME, 4, "2024-05-06T07:08:09");
        assertEquals(Double.POSITIVE_INFINITY, literals.getDoubleInMap(1));
        assertEquals(Double.NEGATIVE_INFINITY, literals.getDoubleInMap(2));
        assertEquals(Double.NaN, literals.getDoubleInMap(3));
        // GregorianCalendar counts months from zero, so 4 is May, and it builds the time in the
        // default time zone.
        assertEquals(new GregorianCalendar(2024, 4, 6, 7, 8, 9).getTime(), literals.getDateInMap(4));
        assertThrows(IllegalArgumentException.class,
                () -> literals.storeLiteralInMap(RdfLoader.OBJ_TYPED_DATE, 5, "May 6th"));
    }
}
