package oracle.pgx.loaders.db.rdf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;

/**
 * An abstract class to store/get URI ID-URI string maps to/from DB.
 *
 * <ul>
 *   <li>URI ID = value id</li>
 *   <li>URI string = value type + value name + literal type + value
 * language</li>
 * </ul>
 */
public abstract class RdfUriStore {
  protected final GmGraph graph;

  /**
   * Create a new RdfUriStore instance
   *
   * @param graph the graph for which to create a URI store
   */
  public RdfUriStore(GmGraph graph) {
    this.graph = graph;
  }

  /**
   * Create a new RdfUriStore instance
   *
   * @param graph  the graph for which to create a URI store
   * @param connPool  connection pool to database containing the triples data
   *
   * @param idType  type of the Rdf node identifiers (must be LONG or STRING)
   * @return a new database backed instance
   * @throws LoaderException in case an error occurred while creating the URI store
   */
  public static RdfUriStore forRdbms(GmGraph graph, ConnectionPool connPool, IdType idType) throws LoaderException {
    // LONG ids are resolved one by one and cached on demand. STRING ids are preloaded from the
    // model's sub_obj table, with per-id lookup as a fallback. Any other type is rejected.
    switch (idType) {
      case LONG:
        return new RdbmsRemoteRdfUriStore(graph, connPool);
      case STRING:
        return new RdbmsInMemoryRdfUriStore(graph, connPool);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE"));
    }
  }

  /**
   * Return the graph associated with this URI store.
   *
   * @return the graph associated with this URI store
   */
  public GmGraph getGraph() {
    return graph;
  }

  /**
   * Load the URIs from the given model.
   *
   * @param model model to load URIs from
   * @throws LoaderException if an error occurs trying to load the URIs
   */
  public abstract void loadUris(String model) throws LoaderException;

  /**
   * Complete the loading phase of the URIs from the model into this URI store
   */
  public abstract void completeLoadingPhase();

  /**
   * Get the URI string for the given URI ID.
   *
   * @param uriId the URI ID
   * @return the URI string corresponding to {@code uriId}, or {@code null} if the mapping is
   *     unknown
   * @throws LoaderException if an error occurs trying to retrieve the URI string
   */
  public abstract String getUriFromUriId(long uriId) throws LoaderException;

  private abstract static class RdbmsRdfUriStore extends RdfUriStore {
    /*
     * Connection used for this RdfUriStore. This must only be used to run statements
     * from a single thread (or multiple threads which are externally synchronized).
     */
    protected final Connection[] conn;

    protected final ConnectionPool connPool;

    protected RdbmsRdfUriStore(GmGraph graph, ConnectionPool connPool) throws LoaderException {
      super(graph);
      this.connPool = connPool;
      try {
        // acquire(1) yields a one-element array, and conn[0] is the only connection the store ever
        // uses.
        this.conn = connPool.acquire(1);
      } catch (SQLException e) {
        throw new LoaderException(e.getMessage(), e);
      }
    }
  }

  /**
   * An RdfUriStore implementation based on remote DB table.
   *
   * <p>This implementation retrieves URI ID-URI string maps, i.e., from the table: MDSYS.RDF_VALUE$
   */
  private static class RdbmsRemoteRdfUriStore extends RdbmsRdfUriStore {
    protected static final String URI_TO_URIID_STMT_FORMAT_STRING =
        "select VALUE_ID from MDSYS.RDF_VALUE$ where VALUE_ID = sdo_sem_inference.oracle_orardf_res2vid('%s')";
    protected static final String URIID_TO_URI_PREPARED_STMT_STRING =
        "select VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE from MDSYS.RDF_VALUE$ where VALUE_ID = ?";

    /**
     * Each thread prepares its own statement, but all of them run on the single conn[0].
     * initialValue cannot throw a checked exception, so a failure is rethrown unchecked.
     */
    protected final SafeThreadLocal<PreparedStatement> uriIdToUriPreparedStmt =
        new SafeThreadLocal<PreparedStatement>() {
          @Override
          protected PreparedStatement initialValue() {
            try {
              return conn[0].prepareStatement(URIID_TO_URI_PREPARED_STMT_STRING);
            } catch (SQLException e) {
              throw new RuntimeException(e.getMessage(), e);
            }
          }
        };

    /**
     * Only ids found in the table are cached. An unknown id is queried again on every call and
     * keeps returning null.
     */
    protected final ConcurrentMap<Long, String> uriIdToString = new ConcurrentHashMap<>();

    protected RdbmsRemoteRdfUriStore(GmGraph graph, ConnectionPool connPool)
        throws LoaderException {
      super(graph, connPool);
    }

    @Override
    public void loadUris(String model) {
      // nothing to do here, we cache only the needed URIs
    }

    @Override
    public void completeLoadingPhase() {
      // Releases the only connection this store holds. Lookups that miss the cache still run on
      // conn[0], so they have to happen before this call.
      connPool.release(conn);
    }

    @Override
    public String getUriFromUriId(long uriId) throws LoaderException {
      // The get and put are not atomic. Two threads may both query the same id, and the later put
      // stores the string built from the same row.
      String uri = uriIdToString.get(uriId);
      if (uri == null) {
        try {
          uriIdToUriPreparedStmt.get().setLong(1, uriId);
          ResultSet rs = uriIdToUriPreparedStmt.get().executeQuery();

          if (rs.next()) {
            uri = getCanonicalString(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
            uriIdToString.put(uriId, uri);
          }
          rs.close();
        } catch (SQLException e) {
          throw new LoaderException(e.getMessage(), e);
        }
      }
      return uri;
    }

    private String getCanonicalString(String value, String valueType, String literalType, String languageType) {
      switch (valueType) {
        case "BN":
          return value;
        case "UR":
          return "<" + value + ">";
        case "PL":
        case "PLL":
          return "\"" + value + "\"";
        case "PL@":
        case "PLL@":
          if (value != null) {
            return "\"" + value + "\"@" + languageType;
          } else {
            return "\"\"@" + languageType;
          }
        case "TL":
        case "TLL":
          return "\"" + value + "\"" + "^^" + "<" + literalType + ">";
        default:
          throw new UnsupportedOperationException("INVALID_RDF_VALUE_TYPE");
      }
    }
  }

  /**
   * An RdfUriStore implementation based on in-memory URI ID-URI string maps.
   *
   * <p>This implementation reads the URI ID-URI string map from the internal table {MODEL}_sub_obj.
   */
  private static class RdbmsInMemoryRdfUriStore extends RdbmsRemoteRdfUriStore {
    private static final int FETCH_SIZE = 10000;

    private static final char BLANK_NODE_LEADING_CHAR = '_';

    protected RdbmsInMemoryRdfUriStore(GmGraph graph, ConnectionPool connPool)
        throws LoaderException {
      super(graph, connPool);
    }

    @Override
    public void loadUris(String model) {
      // The model name is pasted into the SQL text by String.format, so it must match the
      // sanitization pattern before any query is built.
      if (!Constants.STRING_SANITIZATION_REGEX_PATTERN.matcher(model).matches()) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TABLE_NAME", model));
      }

      try (Statement statement = conn[0].createStatement()) {
        String queryString = String.format("select val_id, val_prefix, val_suffix from %s_sub_obj", model);
        ResultSet rs = statement.executeQuery(queryString);
        // Rows are pulled from the database 10000 at a time.
        rs.setFetchSize(FETCH_SIZE);

        // synchronize with puts in getUriFromUriId fall through,
        // otherwise we could have tricky interleavings which might
        // mess up constraints on size and iteration order
        synchronized (uriIdToString) {
          while (rs.next()) {
            long uriId = rs.getLong(1);
            String uri = rs.getString(2);
            String suffix = rs.getString(3);
            if (suffix != null) {
              uri = uri + suffix;
            }
            if (uri.charAt(0) == BLANK_NODE_LEADING_CHAR) {
              uriIdToString.put(uriId, uri);
            } else {
              uriIdToString.put(uriId, "<" + uri + ">");
            }
          }
        }
        rs.close();
      } catch (SQLException e) {
        // a failing query is reported but does not fail the loading
        e.printStackTrace();
      }
    }

    @Override
    public String getUriFromUriId(long uriId) throws LoaderException {
      // The fallback writes into the same map, so ids resolved there are served from memory
      // afterwards.
      String uri = uriIdToString.get(uriId);
      if (uri == null) {
        // run super implementation if the uri is not found in our map
        // this enable handling 'hidden' uris like graph names, etc.
        uri = super.getUriFromUriId(uriId);
      }
      return uri;
    }
  }
}
