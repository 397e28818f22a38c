package oracle.pgx.loaders.db.rdf;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.RdfGraphConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.impl.VariableLongProperty;
import oracle.pgx.runtime.property.impl.VariableLongSetProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that constructs node arrays (BEGIN, SRC), edge arrays (DST), node properties,
 * edge properties, and node labels from a collection of triples.
 *
 * It works in three steps:
 * step 1: use method loadTriples() to load triples specific to the partition.
 * step 2: fetch the node arrays, edge arrays, node properties, edge properties, and node labels.
 * step 3: use method close() to close the TriplesPartition.
 */

public abstract class TriplesPartition implements MemoryResource {
  private static final Logger LOG = LoggerFactory.getLogger(TriplesPartition.class);

  protected final RdfLoader loader;
  protected final RdfGraphConfig cfg;
  protected final List<RdfRule> rules;
  protected final int idx;

  // node arrays (CSR in-memory backend graph)
  protected final LongArrayList begin; // edge begins
  protected final LongBigArrayBigList edgeDst; // edge destinations

  // node label
  protected final VariableLongSetProperty nodeLabel;

  // edge label
  protected final VariableLongProperty edgeLabel;

  // to compute begin arrays
  protected final LongArrayList src;


  // one value collection per user specified node property
  protected final ObjectArrayList<Object> nodeProperties;

  // nodePropertyPosMap saves the mapping from property key to its position in nodeProperties vector
  protected final Map<Long, Integer> nodePropertyPosMap;

  // node property type
  protected final ObjectArrayList<PropertyType> nodePropertyTypes;

  // nodePropertyLastNodeId and nodePropertyWarning is to prevent multiple warning when
  // multiple property values are assigned to a node
  // only keep the first value assigned to this node and present a warning
  protected final IntArrayList nodePropertyLastNodeId;

  protected final BooleanArrayList nodePropertyWarning;

  protected long numTriples;
  protected boolean warnedOnce;

  // rule assigned for triples with predId not present in the rules file
  protected final RdfRule defaultRule;

  public static TriplesPartition forRdbms(RdfLoader loader, RdfGraphConfig cfg, List<RdfRule> rules, int idx,
      ConnectionPool connPool) {
    return new RdbmsTriplesPartition(loader, connPool, cfg, rules, idx);
  }

  public TriplesPartition(RdfLoader loader, RdfGraphConfig cfg, List<RdfRule> rules, int idx) {
    this.loader = loader;
    this.cfg = cfg;
    this.rules = new ArrayList<>(rules);
    this.idx = idx;
    this.begin = new LongArrayList();
    this.edgeDst = new LongBigArrayBigList();
    this.nodeLabel = new VariableLongSetProperty();
    this.edgeLabel = new VariableLongProperty(getLoader().getDataStructureFactory());
    this.src = new LongArrayList();
    this.nodeProperties = new ObjectArrayList<>();
    this.nodePropertyPosMap = new HashMap<>();
    this.nodePropertyTypes = new ObjectArrayList<>();
    this.nodePropertyLastNodeId = new IntArrayList();
    this.nodePropertyWarning = new BooleanArrayList();
    this.numTriples = 0L;
    this.warnedOnce = false;

    // Here rules.size() is the parameter's size, which still equals this.rules' size, so this
    // removes the last rule as the default. Only the copy is changed, and an empty list throws.
    this.defaultRule = this.rules.remove(rules.size() - 1);

    // scan rules for node properties and create node property position maps
    for (RdfRule rule : rules) {
      switch (rule.getAction()) {
        case EDGE:
        case VERTEX_LABEL:
        case IGNORE:
          continue;
        default:
          // user specified node property
          int pos = nodePropertyPosMap.size();
          nodePropertyPosMap.put(rule.getPredicateId(), pos);
          PropertyType propType = rule.getAction().getPropertyType();
          nodeProperties.add(RdbmsRdfLoader.getObjectCollectionByPropertyType(propType));
          nodePropertyTypes.add(propType);
          // -1 means no node has received this property yet, since node ids start at 0.
          nodePropertyLastNodeId.add(-1);
          nodePropertyWarning.add(false);
      }
    }
  }

  public RdfLoader getLoader() {
    return this.loader;
  }

  public LongArrayList getBegin() {
    return this.begin;
  }

  public LongBigArrayBigList getEdgeDst() {
    return this.edgeDst;
  }

  public VariableLongProperty getEdgeLabel() {
    return this.edgeLabel;
  }

  public VariableLongSetProperty getNodeLabel() {
    return this.nodeLabel;
  }

  public LongArrayList getSrc() {
    return this.src;
  }

  public ObjectArrayList<Object> getNodeProperties() {
    return this.nodeProperties;
  }

  public Map<Long, Integer> getNodePropertyPosMap() {
    return this.nodePropertyPosMap;
  }

  public ObjectArrayList<PropertyType> getNodePropertyTypes() {
    return this.nodePropertyTypes;
  }

  public IntArrayList getNodePropertyLastNodeId() {
    return this.nodePropertyLastNodeId;
  }

  public BooleanArrayList getNodePropertyWarning() {
    return this.nodePropertyWarning;
  }

  public long getNumTriples() {
    return this.numTriples;
  }

  protected abstract Iterator<Triple> retrieve() throws LoaderException;

  protected abstract void cleanUpRetrieve() throws LoaderException;

  /**
   * This is step 1. The connection is released once the iterator has been fully consumed or
   * loading has failed.
   */
  public void loadTriples() throws LoaderException {
    try {
      Iterator<Triple> iterator = retrieve();
      while (iterator.hasNext()) {
        Triple triple = iterator.next();
        long subId = triple.getSubId();
        long predId = triple.getPredId();
        long objId = triple.getObjId();
        int objType = triple.getObjType();
        processATriple(subId, predId, objId, objType);
      }
    } finally {
      cleanUpRetrieve();
    }
  }

  protected void processATriple(long subId, long predId, long objId, int objType) throws LoaderException {
    boolean processed = false;
    // Every matching rule is applied, so one triple can yield both an edge and a property. The
    // default rule is used only when none matched, and a triple is counted once either way.
    for (RdfRule rule : this.rules) {
      if (rule.isApplicable(predId)) {
        applyRule(subId, predId, objId, objType, rule);
        processed = true;
      }
    }
    if (!processed) {
      applyRule(subId, predId, objId, objType, this.defaultRule);
    }
    this.numTriples++;
  }

  public void applyRule(long subId, long predId, long objId, int objType, RdfRule rule) throws LoaderException {

    switch (rule.getAction()) {
      case EDGE:
        applyEdge(subId, predId, objId);
        break;

      case IGNORE:
        break;

      case VERTEX_LABEL:
        applyNodeLabel(subId, objId);
        break;

      default:
        // user specified node property
        applyUserSpecifiedNodeProperty(subId, objId, objType, rule);
        break;
    }
  }

  protected void applyUserSpecifiedNodeProperty(long subId, long objId, int objType, RdfRule rule)
      throws LoaderException {

    int nodeId = addNode(subId);
    int nodePropertyPosition = rule.getNodePropertyPos();

    // check if requested type matches value type from database
    PropertyType propType = loader.getPropertyType(nodePropertyPosition);
    // A type mismatch is only reported unless the policy is ERROR. The value is still stored under
    // the loader's type. warnedOnce is shared by all properties, so LOG_WARN_ONCE logs just the
    // first mismatch in this partition.
    if (rule.getAction().getPropertyType() != propType) {
      switch (cfg.getErrorHandling().getOnTypeMismatch()) {
        case LOG_WARN:
          LOG.warn("property {} was set to be {} type, but loader met {} value ",
              rule.getPredicate(), rule.getAction().getPropertyType().toKey(), propType.toKey());
          break;
        case LOG_WARN_ONCE:
          if (!warnedOnce) {
            LOG.warn("property {} was set to have {} type, but loader met {} type value ",
                rule.getPredicate(), rule.getAction().getPropertyType().toKey(), propType.toKey());
            warnedOnce = true;
          }
          break;
        case ERROR:
          throw new LoaderException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE",
              rule.getPredicate(), propType.toKey()));
        default:
      }
    }

    // the property value stored is the object id, not the object type
    addNodeProperty(nodePropertyPosition, nodeId, objId, propType);
  }

  protected void applyEdge(long subId, long predId, long objId) {
    addNode(subId);
    long edgeId = addEdge(subId, objId);
    if (this.loader.getLoadEdgeLabel()) {
      addEdgeLabel(edgeId, predId);
    }
  }

  protected void applyNodeLabel(long subId, long objId) {
    int nodeId = addNode(subId);
    addNodeLabel(nodeId, objId);
  }

  protected void addNodeLabel(int nodeId, long objId) {
    if (this.loader.getLoadVertexLabels()) {
      this.nodeLabel.add(nodeId, objId);
    }
  }

  /**
   * Each value list is indexed by node id. Nodes without a value are padded with -1 so that a
   * node's value lands at index nodeId. For example, with size 2 and nodeId 5, -1 is added at 2, 3
   * and 4, then objId at 5. This requires node ids to arrive in non-decreasing order.
   */
  protected void addNodeProperty(int nodePropertyPosition, int nodeId, long objId, PropertyType propType) {
    switch (propType) {
      case BOOLEAN:
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case DATE:
      case STRING:
        LongBigArrayBigList vec = (LongBigArrayBigList) nodeProperties.get(nodePropertyPosition);
        long oldSize = vec.size64();
        if (oldSize < nodeId) {
          for (long i = oldSize; i < nodeId; i++) {
            vec.add(-1L);
          }
        }
        // A repeat for the same node is detected only by comparing with the last node id. That
        // works because a node's triples are consecutive, and only the first value is kept.
        if (nodePropertyLastNodeId.getInt(nodePropertyPosition) == nodeId) {
          // already added a node property for this node, retain the first value only
          if (!nodePropertyWarning.getBoolean(nodePropertyPosition)) {
            LOG.warn("multiple values are found for a node property. retain the first value only.");
            nodePropertyWarning.set(nodePropertyPosition, true);
          }
        } else {
          vec.add(objId);
          assert vec.getLong(nodeId) == objId;
        }
        nodePropertyLastNodeId.set(nodePropertyPosition, nodeId);
        break;
      default:
        throw new IllegalArgumentException("Property type " + propType + " is not supported");
    }
  }

  /**
   * A new node is created only when the key differs from the previous one, so this depends on
   * triples arriving ordered by sub_id. A key that reappears later would become a second node.
   * begin holds the edge count at the moment a node first appears, which is the index of its first
   * edge. For example, keys A, A, B with one edge each give begin 0 for A and 2 for B.
   */
  protected int addNode(long nodeLongKey) {
    int nodeId;
    if (src.isEmpty()) {
      //  This node is the first node we have just found
      //  So it is irrelevant to compare with lastKey
      src.add(nodeLongKey);
      begin.add(0L);
      nodeId = 0;
    } else {
      // begin and src always grow together, so begin.size() - 1 is the index of the last src key.
      long lastSrc = src.get(begin.size() - 1);
      if (lastSrc != nodeLongKey) {
        // The node key differs from the previous key.
        // So a new vertex has been found
        src.add(nodeLongKey);
        begin.add(edgeDst.size64());
      }
      nodeId = src.size() - 1;
    }
    return nodeId;
  }

  protected long addEdge(long srcNodeLongKey, long dstNodeLongKey) {
    edgeDst.add(dstNodeLongKey);
    // An edge's id is its position in edgeDst.
    return edgeDst.size64() - 1;
  }

  protected void addEdgeLabel(long edgeId, long predId) {
    // When labels keep pace with edges, the label is appended. Otherwise resize fills the gap up
    // to edgeId before the label is set.
    if (edgeId == edgeLabel.size()) {
      edgeLabel.add(predId);
    } else {
      edgeLabel.resize(edgeId + 1);
      edgeLabel.set(edgeId, predId);
    }
  }

  public int getNumNodes() {
    return src.size();
  }

  public long getNumEdges() {
    return edgeDst.size64();
  }

  public Object getNodeProperty(int i) {
    return this.nodeProperties.get(i);
  }

  public int getNumNodeProperties() {
    return this.nodeProperties.size();
  }


  protected static class Triple {

    private long subId;
    private long predId;
    private long objId;
    private int objType;

    public Triple(long subId, long predId, long objId, int objType) {
      this.subId = subId;
      this.predId = predId;
      this.objId = objId;
      this.objType = objType;
    }

    public long getSubId() {
      return subId;
    }

    public long getPredId() {
      return predId;
    }

    public long getObjId() {
      return objId;
    }

    public int getObjType() {
      return objType;
    }
  }

  private static class RdbmsTriplesPartition extends TriplesPartition {
    /**
     * The order by sub_id is what addNode and addNodeProperty rely on. Rows with sub_id not
     * greater than 0 are skipped, and only partition p<idx> is read. The graph name fills the
     * first three %s.
     */
    private static final String TRIPLES_STMT_FORMAT_STRING =
        "select /*+ parallel(1) index( %s_part %s_sub_obj_idx) */ sub_id, pred_id, obj_id, obj_type"
            + " from %s_part partition(p%d) where sub_id > 0 order by sub_id, obj_id";

    private static final int FETCH_SIZE = 100000;

    private static final int MAX_TRIAL = 10;
    private static final int TRIAL_INTERVAL = 100;

    private final ConnectionPool connPool;

    /*
     * Connection used for this TriplesPartition. This must only be used to run statements
     * from a single thread (or multiple threads which are externally synchronized).
     */
    private Connection[] conn;
    private ResultSet rs;

    public RdbmsTriplesPartition(RdfLoader loader, ConnectionPool connPool, RdfGraphConfig cfg, List<RdfRule> rules,
        int idx) {
      super(loader, cfg, rules, idx);
      this.connPool = connPool;
      this.conn = null;
      this.rs = null;
    }

    @Override
    protected Iterator<Triple> retrieve() throws LoaderException {
      String graphName = cfg.getName();
      // The graph name is pasted into the SQL text, so it must be non-null and match the
      // sanitization pattern.
      if (graphName == null || !Constants.STRING_SANITIZATION_REGEX_PATTERN.matcher(graphName).matches()) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TABLE_NAME", graphName));
      }
      try {
        Formatter formatter = new Formatter();
        String stmtString =
            formatter
                .format(TRIPLES_STMT_FORMAT_STRING, graphName, graphName, graphName, this.idx)
                .toString();
        formatter.close();
        int trial = 0;
        // Only recoverable SQL errors are retried, at most 10 times with 100 ms between tries,
        // about 1 s in all. Other errors propagate at once. A connection kept from an earlier call
        // is reused.
        while (this.conn == null) {
          try {
            this.conn = connPool.acquire(1);
          } catch (SQLRecoverableException e) {
            if (trial < MAX_TRIAL) {
              trial++;
              Thread.sleep(TRIAL_INTERVAL);
            } else {
              throw e;
            }
          }
        }
        Statement stmt = this.conn[0].createStatement();

        this.rs = stmt.executeQuery(stmtString);
        this.rs.setFetchSize(FETCH_SIZE);
        // Anonymous classes have no constructor, so the result set is passed in through init.
        // hasNext advances the cursor, so each next() must follow exactly one hasNext that
        // returned true. SQL errors are wrapped because Iterator methods cannot throw checked
        // exceptions.
        return new Iterator<Triple>() {
          private ResultSet rs;

          @Override
          public boolean hasNext() {
            try {
              return this.rs.next();
            } catch (SQLException e) {
              throw new RuntimeException(e.getMessage(), e);
            }
          }

          @Override
          public Triple next() {
            try {
              return new Triple(this.rs.getLong(1), this.rs.getLong(2), this.rs.getLong(3), this.rs.getInt(4));
            } catch (SQLException e) {
              throw new RuntimeException(e.getMessage(), e);
            }
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }

          public Iterator<Triple> init(ResultSet rs) {
            this.rs = rs;
            return this;
          }

        }.init(rs);
      } catch (SQLException | InterruptedException e) {
        throw new LoaderException(e.getMessage(), e);
      }
    }

    @Override
    protected void cleanUpRetrieve() throws LoaderException {
      try {
        if (conn != null) {
          // Closes the statement with its cursor, if the query ran, and returns the connection to
          // the pool. The conn field keeps its value.
          if (rs != null) {
            rs.getStatement().close();
          }
          connPool.release(conn);
        }
      } catch (SQLException e) {
        throw new LoaderException(e.getMessage(), e);
      }
    }
  }

  public void close() {
    this.edgeLabel.close();
  }
}
