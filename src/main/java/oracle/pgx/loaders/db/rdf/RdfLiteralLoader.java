/*
 * Reads RDF literal values into in-memory maps keyed by literal id, with the literal's type code
 * choosing the map. loadLiterals pulls Literal records from the retrieve iterator and sends each
 * one to storeLiteralInMap. That method parses numbers to doubles, dates and datetimes to Date and
 * booleans to boolean, and keeps everything else as a pooled string. cleanUpRetrieve runs after
 * every load. The database subclass reads one table per model over a single pooled connection,
 * held from retrieve until cleanup, and the getters then answer lookups by id from whichever map
 * the type chose.
 */
package oracle.pgx.loaders.db.rdf;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;

import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.string.StringPool;

/**
 * A Loader for literal objects.
 */
public abstract class RdfLiteralLoader {

    /**
     * Spellings for infinity and NaN that Double.parseDouble does not accept;
     * convertSpecialLiteral handles them.
     */
    private static final String ORACLE_POSITIVE_INFINITY = "INF";
    private static final String ORACLE_NEGATIVE_INFINITY = "-INF";
    private static final String ORACLE_NAN = "NAN";

    /**
     * One row of the literal table: its id, lexical value and type code.
     */
    protected static class Literal {

        private final long litId;
        private final String litVal;
        private final int litType;

        public Literal(long litId, String litVal, int litType) {
            this.litId = litId;
            this.litVal = litVal;
            this.litType = litType;
        }

        public long getLitId() {
            return litId;
        }

        public String getLitVal() {
            return litVal;
        }

        public int getLitType() {
            return litType;
        }
    }

    public static RdfLiteralLoader forRdbms(String modelName, ConnectionPool connPool) {
        return new RdbmsRdfLiteralLoader(modelName, connPool);
    }

    protected abstract Iterator<Literal> retrieve()
            throws LoaderException;

    protected abstract void cleanUpRetrieve() throws LoaderException;

    protected static final int NUM_LITERAL_TYPE = 255;

    protected StringPool stringPool = StringPool.createPoolAllStringPool();
    /**
     * Counts every record read, so an id that appears twice is counted twice while its map keeps
     * only the last value.
     */
    protected long numLiterals = 0;
    protected Long2ObjectMap<String> stringMap = new Long2ObjectOpenHashMap<>();
    protected Long2DoubleMap doubleMap = new Long2DoubleOpenHashMap();
    protected Long2BooleanMap booleanMap = new Long2BooleanOpenHashMap();
    protected Long2ObjectMap<Date> dateMap = new Long2ObjectOpenHashMap<>();

    /**
     * SimpleDateFormat is not thread safe, so each thread gets its own instance. Single pattern
     * letters accept any number of digits when parsing.
     */
    private static final SafeThreadLocal<DateFormat> DATETIME_FORMAT = new SafeThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("y-M-d'T'H:m:s");
        }
    };

    private static final SafeThreadLocal<DateFormat> DATE_FORMAT = new SafeThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("y-M-d");
        }
    };

    public void loadLiterals()
            throws LoaderException {
        try {
            Iterator<Literal> iterator = retrieve();
            while (iterator.hasNext()) {
                Literal literal = iterator.next();
                storeLiteralInMap(literal.getLitType(), literal.getLitId(), literal.getLitVal());
                numLiterals++;
            }
        } finally {
            // Runs whether iteration finished or threw, so the borrowed connection is given back
            // in both cases.
            cleanUpRetrieve();
        }
    }

    /**
     * An id missing from a map gives that map's default value: 0.0 here, false for booleans and
     * null for dates and strings.
     */
    public double getDoubleInMap(long valueId) {
        return doubleMap.get(valueId);
    }

    public boolean getBooleanInMap(long valueId) {
        return booleanMap.get(valueId);
    }

    public Date getDateInMap(long valueId) {
        return dateMap.get(valueId);
    }

    public String getStringInMap(long valueId) {
        return stringMap.get(valueId);
    }

    public long getNumLiterals() {
        return numLiterals;
    }

    public StringPool getStringPool() {
        return stringPool;
    }

    /**
     * Example: "INF" gives positive infinity, "-INF" negative infinity and "NAN" NaN. Any other
     * text fails with a NumberFormatException worded like the one from parseDouble.
     */
    private double convertSpecialLiteral(String literal) {
        switch (literal) {
            case ORACLE_POSITIVE_INFINITY:
                return Double.POSITIVE_INFINITY;
            case ORACLE_NEGATIVE_INFINITY:
                return Double.NEGATIVE_INFINITY;
            case ORACLE_NAN:
                return Double.NaN;
            default:
                throw new NumberFormatException("For input string: \"" + literal + "\"");
        }
    }

    public void storeLiteralInMap(int objType, long valueId, String literal) {
        // The type code alone picks the target map, so each call stores into exactly one map, and
        // a later call with the same id overwrites the earlier value.
        switch (objType) {
            // numeric literal types
            case RdfLoader.OBJ_TYPED_DECIMAL:
            case RdfLoader.OBJ_TYPED_INTEGER:
            case RdfLoader.OBJ_TYPED_LONG:
            case RdfLoader.OBJ_TYPED_DOUBLE:
            case RdfLoader.OBJ_TYPED_FLOAT:
                double doubleValue;
                try {
                    // Plain numbers such as "12" or "1.5E3" parse here; only text that parseDouble
                    // rejects goes on to the special spellings.
                    doubleValue = Double.parseDouble(literal);
                } catch (NumberFormatException e) {
                    doubleValue = convertSpecialLiteral(literal);
                }
                doubleMap.put(valueId, doubleValue);
                break;
            case RdfLoader.OBJ_TYPED_DATE:

                try {
                    // DateFormat.parse reads from the start of the text and may leave trailing
                    // text unused, so a suffix after the day is ignored. A value that does not
                    // start with a date becomes an IllegalArgumentException.
                    Date dateValue = DATE_FORMAT.get().parse(literal);
                    dateMap.put(valueId, dateValue);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
                break;
            case RdfLoader.OBJ_TYPED_DATETIME:
                try {
                    Date dateValue = DATETIME_FORMAT.get().parse(literal);
                    dateMap.put(valueId, dateValue);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
                break;
            case RdfLoader.OBJ_TYPED_BOOLEAN:
                // Only "true", in any letter case, gives true; "1" or "yes" store false.
                boolean booleanValue = Boolean.parseBoolean(literal);
                booleanMap.put(valueId, booleanValue);
                break;
            default:
                // Pooling lets equal strings share one instance.
                String pooledString = stringPool.store(literal);
                stringMap.put(valueId, pooledString);
                break;
        }
    }

    private static final class RdbmsRdfLiteralLoader extends RdfLiteralLoader {
        /**
         * The model name becomes part of the table name: model M reads M_obj_lit with a parallel
         * hint of 32.
         */
        private static final String LITERAL_QUERY_STMT_FORMAT_STRING = "select /*+ parallel(%d) */ * from %s_obj_lit";
        /**
         * Rows fetched per round trip to the database.
         */
        private static final int FETCH_SIZE = 10000;
        private static final int DOP = 32;

        private final String modelName;
        private final ConnectionPool connPool;
        private Connection[] conn;
        private ResultSet rs;

        public RdbmsRdfLiteralLoader(String modelName, ConnectionPool connPool) {
            this.modelName = modelName;
            this.connPool = connPool;
            this.conn = null;
            this.rs = null;
        }

        @Override
        protected Iterator<Literal> retrieve()
                throws LoaderException {
            // The model name is spliced into SQL text, so it must match the sanitization pattern
            // first.
            if (!Constants.STRING_SANITIZATION_REGEX_PATTERN.matcher(modelName).matches()) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TABLE_NAME", modelName));
            }
            try {
                // Kept in a field so cleanUpRetrieve can release it after iteration ends.
                conn = connPool.acquire(1);
                Formatter formatter = new Formatter();
                String literalQueryStmtString = formatter.format(
                        LITERAL_QUERY_STMT_FORMAT_STRING,
                        DOP,
                        modelName).toString();
                formatter.close();

                Statement stmt = conn[0].createStatement();
                rs = stmt.executeQuery(literalQueryStmtString);
                rs.setFetchSize(FETCH_SIZE);
                return new Iterator<Literal>() {
                    // Set through init, since an anonymous class has no constructor.
                    private ResultSet rs;

                    @Override
                    public boolean hasNext() {
                        // The cursor moves here, so callers must call hasNext once before each
                        // next, as loadLiterals does.
                        try {
                            return rs.next();
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public Literal next() {
                        try {
                            // Columns are read by position: 1 is the id, 2 the lexical value, 3
                            // the type code.
                            return new Literal(rs.getLong(1), rs.getString(2), rs.getInt(3));
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                    public Iterator<Literal> init(ResultSet rs) {
                        this.rs = rs;
                        return this;
                    }
                }.init(rs);
            } catch (SQLException e) {
                throw new LoaderException(e);
            }
        }

        @Override
        protected void cleanUpRetrieve() throws LoaderException {
            // Closing the statement also closes its result set. rs is null when the query failed,
            // and then only the connection goes back.
            try {
                if (conn != null) {
                    if (rs != null) {
                        rs.getStatement().close();
                    }
                    connPool.release(conn);
                }
            } catch (SQLException e) {
                throw new LoaderException(e);
            }
        }
    }
}
