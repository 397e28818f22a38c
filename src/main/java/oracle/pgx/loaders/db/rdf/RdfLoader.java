/*
 * Builds an in-memory graph from RDF triples in fixed phases, all driven by
 * loadGraphAndProperties. init creates the URI store, literal loader, predicate loader,
 * config-derived rules and 32 triple partitions through abstract factory methods supplied by
 * subclasses. The partitions are loaded in parallel and merged into one CSR topology (begin
 * offsets plus a destination per edge), node property vectors, vertex label sets and edge labels,
 * with vertex keys mapped to dense node ids. Later phases turn the stored ids into typed values
 * and strings: literal ids into node property values, predicate ids into edge labels, and URI ids
 * into string properties and vertex labels. Each phase releases the helper it last needed
 * (literalLoader, predicateLoader, uriStore), so the phases run once and only in this order.
 */
package oracle.pgx.loaders.db.rdf;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;
import it.unimi.dsi.fastutil.longs.LongBigList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RdfAction;
import oracle.pgx.config.RdfGraphConfig;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.BitmapPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.CsrPooledStringSetProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.VariableLongProperty;
import oracle.pgx.runtime.property.impl.VariableLongSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMappingBuilder;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RdfLoader extends AbstractLoader {
    private final static Logger LOG = LoggerFactory.getLogger(RdfLoader.class);

    public static final int OBJ_URI = 0;
    public static final int OBJ_BLANK = 1;
    public static final int OBJ_PLAIN_STRING = 2;
    public static final int OBJ_TYPED_STRING = 3;
    public static final int OBJ_TYPED_DECIMAL = 4;
    public static final int OBJ_TYPED_INTEGER = 5;
    public static final int OBJ_TYPED_DATE = 6;
    public static final int OBJ_TYPED_DATETIME = 7;
    public static final int OBJ_TYPED_LONG = 8;
    public static final int OBJ_TYPED_BOOLEAN = 9;
    public static final int OBJ_TYPED_DOUBLE = 10;
    public static final int OBJ_TYPED_FLOAT = 11;
    public static final int OBJ_PLAIN_LANG_TAG = 251;
    public static final int OBJ_TYPED_LARGE = 252;
    public static final int OBJ_PLAIN_LARGE = 253;
    public static final int OBJ_PLAIN_LARGE_LANG_TAG = 254;
    public static final int OBJ_UNDEFINED = 255;
    /**
     * Sentinel stored in the long id vectors of node properties for a node that has no value.
     * setSizeObjectCollection writes it into every new slot, and the conversion steps replace it
     * with the property's default value.
     */
    public static final long PROPERTY_NOT_PRESENT = -1;

    protected final RdfGraphConfig cfg;
    protected final GmGraph graph;
    /**
     * Fixed at 32 by the constructor; it sizes the prefix-sum arrays in mergePartitions and bounds
     * every parallel loop over partitions.
     */
    protected final int numPartitions;

    // data structures to store the intermediate results
    protected List<TriplesPartition> partitions;
    /**
     * Resolves URI ids to strings for string properties, vertex labels and string vertex keys;
     * populateGraph sets it to null at the end, so it cannot be used after loading.
     */
    protected RdfUriStore uriStore;
    protected RdfLiteralLoader literalLoader;
    protected RdfPredicateLoader predicateLoader;
    /**
     * Built by setUpRules in a fixed order; only rules whose action is a property type receive a
     * node property position.
     */
    protected ObjectArrayList<RdfRule> rules;

    protected Map<Long, Integer> nodePropertyPosMap;
    /**
     * These four lists are indexed by node property position and always grow together in
     * setUpRules, so entry p of each describes the same property (type, predicate name, predicate
     * id, parsed default value).
     */
    protected ObjectArrayList<PropertyType> nodePropertyTypes;
    protected LongArrayList nodePropertyIds;
    protected ObjectArrayList<String> nodePropertyNames;
    protected ObjectArrayList<Object> nodePropertyDefaultValues;
    /*
     * Key: The index of node property to be converted Value: For String properties only. Every string
     * property inside node properties is in one of the two states during the loading process: state 1
     * is encoded state (uriId) -- loaded at the beginning and converted in the next step. state 2 is
     * decoded state -- the property after conversion. This map keeps the encoded ids of string
     * properties, so the URIs can still be looked up after the literals have been stored.
     */
    private final Int2ObjectMap<LongBigList> encodedStringProperties;

    // data structure to store the loaded graph
    protected int numNodes;
    protected long numEdges;
    /**
     * begin holds one edge offset per node and gets a closing entry equal to the edge count in
     * loadTriples; nodeIdx holds the destination node id of each edge, with -1 marking a
     * destination that has not been mapped yet during the merge.
     */
    protected LongArrayList begin;
    protected IntArray nodeIdx;

    // another auxiliary data structure to help generate graph loading results
    protected final ObjectArrayList<Object> nodeProperties;
    /**
     * Typed as Object because the value changes type between phases: nodeLabel starts as a
     * VariableLongSetProperty of URI ids, becomes a CsrPooledStringSetProperty and may then become
     * a BitmapPooledStringSetProperty; edgeLabel goes from a VariableLongProperty of predicate ids
     * to a PooledStringProperty. Both become null when their loading is disabled.
     */
    protected Object nodeLabel;
    protected Object edgeLabel;

    // config for loading
    protected final boolean loadVertexLabels;
    protected final boolean loadEdgeLabel;

    // maps vertex keys (uri ids) to node ids; source vertices get their ids in partition order,
    // vertices only seen as destinations are appended afterwards
    protected final LongVertexKeyMappingBuilder vertexKeyMappingBuilder;

    /**
     * Checkpoint for logPerf; it starts at construction and advances only when debug logging is
     * enabled, so each logged interval covers the time since the previous logged step.
     */
    protected long timeStamp;

    /**
     * Every scalar type, STRING included, is first held as a LongBigArrayBigList of encoded ids
     * and converted to a typed property later; RO_STRING_SET gets a variable-length long set, and
     * any other type throws IllegalArgumentException.
     */
    public static Object getObjectCollectionByPropertyType(PropertyType propType) {
        switch (propType) {
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DATE:
            case STRING:
                return new LongBigArrayBigList();
            case RO_STRING_SET:
                return new VariableLongSetProperty();
            default:
                throw new IllegalArgumentException("Propety type " + propType + " is not currently supported");
        }
    }

    /**
     * Resizes a scalar id vector and fills only the new slots with PROPERTY_NOT_PRESENT; for
     * example, growing from 3 to 5 sets indexes 3 and 4 to -1. When shrinking, the loop does not
     * run. Set-typed collections are rejected, so only scalar properties can be resized here.
     */
    private static void setSizeObjectCollection(Object collection, PropertyType propType, long newSize) {
        switch (propType) {
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DATE:
            case STRING:
                LongBigArrayBigList vec = (LongBigArrayBigList) collection;
                long oldSize = vec.size64();
                vec.size(newSize);
                for (long i = oldSize; i < newSize; i++) {
                    vec.set(i, PROPERTY_NOT_PRESENT);
                }
                break;
            default:
                throw new IllegalArgumentException("Propety type " + propType + " is not currently supported");
        }
    }

    protected RdfLoader(TaskContext origin, List<GraphBuilderListener> listeners, RdfGraphConfig cfg) {
        super(origin, listeners, cfg);

        LOG.debug("instantiate {}", RdfLoader.class.getSimpleName());

        this.cfg = cfg;
        this.graph = new GmGraph(getDataStructureFactory());
        this.nodePropertyPosMap = new HashMap<>();
        this.nodePropertyTypes = new ObjectArrayList<>();
        this.nodePropertyIds = new LongArrayList();
        this.nodePropertyNames = new ObjectArrayList<>();
        this.nodePropertyDefaultValues = new ObjectArrayList<>();
        this.encodedStringProperties = new Int2ObjectOpenHashMap<>();
        // Partition count is fixed here, so the partition factory always receives 32.
        this.numPartitions = 32;
        this.nodeProperties = new ObjectArrayList<>();
        this.nodeLabel = new VariableLongSetProperty();
        this.edgeLabel = new VariableLongProperty(getDataStructureFactory());
        this.loadVertexLabels = cfg.isVertexLabelsLoadingEnabled();
        this.loadEdgeLabel = cfg.isEdgeLabelLoadingEnabled();
        this.vertexKeyMappingBuilder = new LongVertexKeyMappingBuilder(getDataStructureFactory(), 100);
        this.timeStamp = System.nanoTime();
    }

    /**
     * Closes only the vertex key mapping builder; partitions are closed when mergePartitions ends,
     * and the loaders are dropped as their phases finish.
     */
    public void close() {
        AutoCloseableHelper.closeAll(vertexKeyMappingBuilder);
    }

    /**
     * Logs time and memory for the interval since the previous checkpoint, then moves the
     * checkpoint to now.
     */
    private void logPerf(String message) {
        if (LOG.isDebugEnabled()) {
            long startTime = this.timeStamp;
            this.timeStamp = System.nanoTime();
            LoaderUtils.logTimeAndMemoryConsumption(startTime, this.timeStamp, null, message);
        }
    }

    /**
     * Initialize data structure needed for loading
     */
    protected void init() throws LoaderException {
        // The URI store is created first. The predicate loader must exist and have its predicates
        // loaded before setUpRules runs, because every rule is built with predicateLoader and the
        // property rules later supply their predicate id from it.
        this.uriStore = setUpUriStore();
        logPerf("after load uris");
        this.literalLoader = setUpLiteralLoader();
        this.predicateLoader = setUpPredicateLoader();
        this.predicateLoader.loadPredicates();
        logPerf("after load predicates");

        /* Initialize rules */
        this.rules = this.setUpRules();

        /* Initialize partitions */
        this.partitions = this.setUpTriplesPartitions(numPartitions);
    }

    protected abstract RdfUriStore setUpUriStore() throws LoaderException;

    protected abstract RdfLiteralLoader setUpLiteralLoader();

    protected abstract RdfPredicateLoader setUpPredicateLoader();

    protected abstract List<TriplesPartition> setUpTriplesPartitions(int partitionCount);

    // rules are set up based on RdfGraphConfig
    protected ObjectArrayList<RdfRule> setUpRules() throws LoaderException {
        // Rules are added in this order: vertex label predicates, configured vertex properties,
        // the explicit ignore or accept list, and finally a "*" catch-all. In blacklist mode the
        // listed predicates are ignored and the catch-all makes edges; otherwise the listed
        // predicates make edges and the catch-all ignores the rest.
        ObjectArrayList<RdfRule> rules = new ObjectArrayList<>();
        for (String vertexLabelPredicate : cfg.getVertexLabelPredicates()) {
            rules.add(new RdfRule(vertexLabelPredicate, RdfAction.VERTEX_LABEL, cfg.getPrefixes(), predicateLoader));
        }
        for (GraphPropertyConfig propertyConfig : cfg.getVertexProps()) {
            rules.add(new RdfRule(propertyConfig.getName(), RdfAction.fromPropertyType(propertyConfig.getType()),
                    cfg.getPrefixes(), predicateLoader, propertyConfig.getParsedDefaultValue()));
        }

        if (cfg.isBlackListMode()) {
            for (String ignoredPredicate : cfg.getIgnoredPredicates()) {
                rules.add(new RdfRule(ignoredPredicate, RdfAction.IGNORE, cfg.getPrefixes(), predicateLoader));
            }
            rules.add(new RdfRule("*", RdfAction.EDGE, cfg.getPrefixes(), predicateLoader));
        } else {
            for (String acceptedPredicate : cfg.getAcceptedPredicates()) {
                rules.add(new RdfRule(acceptedPredicate, RdfAction.EDGE, cfg.getPrefixes(), predicateLoader));
            }
            rules.add(new RdfRule("*", RdfAction.IGNORE, cfg.getPrefixes(), predicateLoader));
        }

        // Positions go to property rules in rule order. For example, one vertex label rule
        // followed by two property rules gives the properties positions 0 and 1, and the label,
        // edge and ignore rules get none.
        for (RdfRule rule : rules) {
            switch (rule.getAction()) {
                case IGNORE:
                case EDGE:
                case VERTEX_LABEL:
                    // do nothing
                    break;
                default:
                    // The position is taken from the current list size before the four parallel
                    // lists are appended to, so the position always indexes that rule's own
                    // entries.
                    rule.setNodePropertyPos(nodePropertyTypes.size());
                    PropertyType propType = rule.getAction().getPropertyType();
                    nodePropertyTypes.add(propType);
                    nodePropertyNames.add(rule.getPredicate());
                    nodePropertyIds.add(rule.getPredicateId());
                    nodePropertyDefaultValues.add(rule.getDefaultValue());
                    break;
            }
        }
        return rules;
    }

    /**
     * The caller passes empty property maps and two holders. populateGraph fills the maps with one
     * node property per configured property rule. Each holder is set only when loading of that
     * label kind is enabled.
     */
    public GmGraph loadGraphAndProperties(
        PropertyMap nodeProps,
        PropertyMap edgeProps,
        ObjectHolder<GmSetProperty<String>> nodeLabel,
        ObjectHolder<GmStringProperty> edgeLabel
    ) throws LoaderException {

        // Init steps
        init();

        // First phase, load the triples of all partitions
        LOG.debug("Loading Triples.");
        // The triples must be merged into the global topology before the literal phase, because
        // the later phases read numNodes, numEdges and the merged id vectors that mergePartitions
        // produces.
        loadTriples();

        // Second phase, scan all triples that has literal as the object
        LOG.debug("Loading Object Literals and Store Literal Values in Properties");
        loadObjectLiterals();

        // Third phase, store predicate values for edges
        LOG.debug("Loading Predicates");
        loadPredicateUris();

        // Fourth phase, store subject/object uri values for node properties and vertex labels
        LOG.debug("Loading Subject/Object URIs in Properties.");
        loadSubjectObjectUris();

        // Fifth phase, convert vertex label sets to bitmap sets where that saves memory
        LOG.debug("Optimizing Node and Edge Properties.");
        optimizeProperties();

        // Sixth phase, populate graph
        LOG.debug("Populating Graph.");
        populateGraph(nodeProps, edgeProps, nodeLabel, edgeLabel);

        return graph;
    }

    protected void loadTriples() throws LoaderException {

        // Each iteration loads one partition. A checked failure is rethrown as an
        // InterruptedException that carries only the original message, not its cause.
        Parallel.foreach(new ThreadPool.ForEachInt(0, numPartitions, 1) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    TriplesPartition partition = partitions.get(i);

                    try {
                        partition.loadTriples();
                    } catch (Exception e) {
                        throw new InterruptedException(e.getMessage());
                    }
                }
            }
        });

        logPerf("after loading partitions");

        // merge partitions into graph, and delete all the triples partitions
        mergePartitions(partitions);

        // Appends the closing offset, so begin ends with numNodes + 1 entries. For example, 3
        // nodes with 5 edges gives a begin array of length 4 whose last entry is 5. The
        // destination-only vertices added during the merge already point at this same offset, so
        // their edge ranges are empty.
        begin.add(nodeIdx.length());
        graph.overrideGraphData(begin.toLongArray(), nodeIdx);
    }

    protected void mergePartitions(List<TriplesPartition> partitions) {

        // 1. Compute prefix sum to get the start nodeId and start edgeId from each partition
        long[] prefixNode = new long[numPartitions + 1];
        long[] prefixEdge = new long[numPartitions + 1];
        // Node ids are int, so the node total is accumulated as an int, while the edge total is a
        // long.
        int totalNode = 0;
        long totalEdge = 0;
        for (int i = 0; i < numPartitions; i++) {
            prefixNode[i] = totalNode;
            totalNode += partitions.get(i).getNumNodes();
            prefixEdge[i] = totalEdge;
            totalEdge += partitions.get(i).getNumEdges();
        }
        prefixNode[numPartitions] = totalNode;
        prefixEdge[numPartitions] = totalEdge;

        // 2. add nodeKey to LongVertexKeyMapping

        // first try to add the key for src vertexes and add them in the same order
        for (int i = 0; i < numPartitions; i++) {
            // Source keys are registered partition by partition, in order, so a source vertex gets
            // id prefixNode[i] plus its local index; addNodeKey asserts exactly this. That only
            // works if the builder starts empty and each source key is new.
            addNodeKey((int) prefixNode[i], partitions.get(i));
        }
        LOG.debug("Node key add done");
        logPerf("after node key map for src vertexes");

        // 3. merge begin/nodeIdx
        // 3.1 allocate memory for the global data structure

        this.begin = new LongArrayList(totalNode);
        begin.size(totalNode);
        this.nodeIdx = getDataStructureFactory().allocateIntArray(totalEdge);

        // One global id vector per node property, pre-filled with -1, so nodes of partitions that
        // lack a property keep the not-present sentinel.
        for (PropertyType nodePropertyType : nodePropertyTypes) {
            Object collection = getObjectCollectionByPropertyType(nodePropertyType);
            setSizeObjectCollection(collection, nodePropertyType, totalNode);
            nodeProperties.add(collection);
        }

        if (loadVertexLabels) {
            ((VariableLongSetProperty) nodeLabel).adjustSize(totalNode);
        }

        if (loadEdgeLabel) {
            ((VariableLongProperty) edgeLabel).resize(totalEdge);
        }

        LOG.debug("allocate global data structure");
        logPerf("after allocating memory for global graph");

        // 3.2 Begin and nodeIdx merge
        // can be done in parallel
        Parallel.foreach(new ThreadPool.ForEachInt(0, numPartitions, 1) {
            @LoopName("MergeBeginNodeIdx")
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {
                    int startNode = (int) prefixNode[i];
                    long startEdge = prefixEdge[i];
                    TriplesPartition partition = partitions.get(i);
                    updateBegin(startNode, startEdge, partition);
                    updateNodeIdx(startEdge, partition);
                }
            }
        });

        LOG.debug("merge begin and nodeidx done");

        // 4. Merge properties
        for (int nodePropertyPos = 0; nodePropertyPos < nodePropertyTypes.size(); nodePropertyPos++) {
            PropertyType propType = nodePropertyTypes.get(nodePropertyPos);
            switch (propType) {
                case BOOLEAN:
                case INTEGER:
                case LONG:
                case FLOAT:
                case DOUBLE:
                case DATE:
                case STRING:
                    for (int i = 0; i < numPartitions; i++) {
                        // partition i might not have all the properties
                        if (nodePropertyPos >= partitions.get(i).getNumNodeProperties()) {
                            continue;
                        }
                        final LongBigArrayBigList srcVec =
                                (LongBigArrayBigList) partitions.get(i).getNodeProperty(nodePropertyPos);
                        final LongBigArrayBigList dstVec =
                                (LongBigArrayBigList) nodeProperties.get(nodePropertyPos);
                        if (srcVec == null || dstVec == null) {
                            // nothing to merge if either side has no property vector
                            continue;
                        }
                        final long startNode = prefixNode[i];
                        Parallel.foreach(new ThreadPool.ForEachLong(srcVec.size64()) {
                            @LoopName("MergeNodeProperties")
                            public void doSegment(long from, long to) throws InterruptedException {
                                for (long j = from; j < to; j++) {
                                    dstVec.set(startNode + j, srcVec.get(j));
                                }
                            }
                        });
                    }
                    LOG.debug("merge node property {} done", nodePropertyPos);
                    break;
                default:
                    throw new IllegalStateException("");
            }
        }

        logPerf("after merging topology and properties");

        // 5. merge vertex labels
        if (loadVertexLabels) {
            // Collects one label set per partition, null where a partition has none;
            // mergeNonPooledSet handles the null entries.
            VariableLongSetProperty dstLongSet = (VariableLongSetProperty) nodeLabel;
            ArrayList<VariableLongSetProperty> srcLongSets = new ArrayList<>();
            for (int i = 0; i < numPartitions; i++) {
                srcLongSets.add(partitions.get(i).getNodeLabel());
            }

            mergeNonPooledSet(dstLongSet, srcLongSets, prefixNode);
        }

        LOG.debug("merge node label done");
        logPerf("after merging vertex labels");

        // 6. merge edge labels
        if (loadEdgeLabel) {
            final VariableLongProperty dst = (VariableLongProperty) edgeLabel;
            // Edge labels use the same edge offset as nodeIdx, so label j of partition i ends up
            // at the same global edge index as that edge's destination.
            Parallel.foreach(new ThreadPool.ForEachInt(0, numPartitions, 1) {

                @LoopName("MergeEdgeLabel")
                @Override
                public void doSegment(int from, int to) throws InterruptedException {
                    for (int i = from; i < to; i++) {
                        long prefix = prefixEdge[i];
                        VariableLongProperty src = partitions.get(i).getEdgeLabel();
                        for (long j = 0; j < src.size(); j++) {
                            dst.set(prefix + j, src.get(j));
                        }
                    }
                }
            });
        }

        LOG.debug("merge edge label done");
        logPerf("after merging edge label");

        // 7. add additional dstIds to nodeKey
        int maxDstId = begin.size() - 1;
        for (int pIdx = 0; pIdx < numPartitions; pIdx++) {
            for (int j = 0; j < partitions.get(pIdx).getEdgeDst().size64(); j++) {
                // A slot still at -1 was not resolved in step 3; the key is registered and the
                // returned id is written back into that edge.
                if (nodeIdx.get(j + prefixEdge[pIdx]) == -1) {
                    // not been set before
                    int dstId = vertexKeyMappingBuilder.addNodeKey(partitions.get(pIdx).getEdgeDst().getLong(j));
                    nodeIdx.set(j + prefixEdge[pIdx], dstId);
                    if (maxDstId < dstId) {
                        maxDstId = dstId;
                    }
                }
            }
        }

        int oldBeginSize = begin.size();
        // Each added vertex gets a begin entry equal to the total edge count, giving it an empty
        // edge range. For example, with 5 sources, 10 edges and new ids 5 and 6, begin gains 10
        // and 10 at indexes 5 and 6.
        if (maxDstId >= oldBeginSize) {
            for (int beginIdx = oldBeginSize; beginIdx <= maxDstId; beginIdx++) {
                begin.add(nodeIdx.length());
            }

            // adjust nodeProperties as well
            for (int propIdx = 0; propIdx < nodePropertyTypes.size(); propIdx++) {
                // Properties and label sets are grown to cover the added vertices; their new
                // property slots hold -1, so those vertices later receive the default value.
                setSizeObjectCollection(nodeProperties.get(propIdx), nodePropertyTypes.get(propIdx),
                        maxDstId + 1);
            }
            if (loadVertexLabels) {
                ((VariableLongSetProperty) nodeLabel).adjustSize(maxDstId + 1);
            }
        }

        LOG.debug("add additional destination nodes");
        logPerf("after node keys for dst only");

        // numNodes is read before loadTriples appends the closing entry, so it counts vertices
        // only.
        this.numNodes = begin.size();
        this.numEdges = nodeIdx.length();

        // The partitions are closed and removed here, so no later phase can read per-partition
        // data.
        AutoCloseableHelper.closeAll(partitions);
        partitions.clear();
        LOG.debug("merge done");
    }

    /**
     * Registers the source keys of one partition in order. The assertion checks that each key
     * receives the next consecutive id, starting at the partition's first global node id.
     */
    public void addNodeKey(int startNodeId, TriplesPartition partition) {
        LongArrayList src = partition.getSrc();
        for (int i = 0; i < src.size(); i++) {
            int nodeId = vertexKeyMappingBuilder.addNodeKey(src.get(i));
            assert (nodeId == startNodeId + i);
        }
    }

    // Merges the per-partition long sets into dstLongSet. The begin offsets of each partition are shifted
    // by the number of set elements of all preceding partitions; partitions without a set fill their node
    // range with that offset.
    protected void mergeNonPooledSet(
        VariableLongSetProperty dstLongSet, ArrayList<VariableLongSetProperty> srcLongSets, long[] prefixNode
    ) {
        // Exclusive prefix sums of label element counts; a partition without a set adds nothing.
        // For example, counts 3, none and 2 give 0, 3, 3 and 5.
        long[] prefixSetElements = new long[numPartitions + 1];
        long totalSetElements = 0;

        for (int i = 0; i < numPartitions; i++) {
            prefixSetElements[i] = totalSetElements;

            if (srcLongSets.get(i) != null) { // partition may not define a long set array
                totalSetElements += srcLongSets.get(i).getValue().size64();
            }
        }
        prefixSetElements[numPartitions] = totalSetElements;

        // size the global element vector
        dstLongSet.getValue().size(totalSetElements);

        Parallel.foreach(new ThreadPool.ForEachInt(0, numPartitions, 1) {
            @Override
            public void doSegment(int from, int to) throws InterruptedException {
                for (int i = from; i < to; i++) {

                    VariableLongSetProperty srcLongSet = srcLongSets.get(i);
                    long prefix = prefixNode[i];
                    long nextPrefix = prefixNode[i + 1];
                    long prefixSetElement = prefixSetElements[i];

                    if (srcLongSet != null) {
                        // (1.A) Begins
                        LongBigArrayBigList dstBegin = dstLongSet.getBegin();
                        LongBigArrayBigList srcBegin = srcLongSet.getBegin();

                        // (1.A.1.) Copy the partition begins, shifted by the elements of previous partitions
                        for (long j = 0; j < srcBegin.size64(); j++) {
                            // For example, a partition starting at node 4 whose begins are 0, 1
                            // and 3, after 3 elements in earlier partitions, writes 3, 4 and 6 at
                            // global begins 4 to 6.
                            dstBegin.set(j + prefix, srcBegin.get(j) + prefixSetElement);
                        }

                        // Fill the remaining begins of this partition's node range with its last begin value
                        long lastBeginValue;
                        if (srcBegin.isEmpty()) {
                            lastBeginValue = prefixSetElement;
                        } else {
                            lastBeginValue = srcBegin.get(srcBegin.size64() - 1) + prefixSetElement;
                        }
                        // Vertices of this partition beyond its own begin list repeat the last
                        // begin value, so their label sets are empty. So does the closing entry at
                        // nextPrefix, which the last partition alone has to set.
                        for (long j = srcBegin.size64() + prefix; j <= nextPrefix; j++) {
                            dstBegin.set(j, lastBeginValue);
                        }

                        // (1.B) Values
                        LongBigArrayBigList dstElems = dstLongSet.getValue();
                        LongBigArrayBigList srcElems = srcLongSet.getValue();

                        // Elements are copied unchanged to the partition's element offset, so the
                        // shifted begins point at them.
                        for (long j = 0; j < srcElems.size64(); j++) {
                            dstElems.set(j + prefixSetElement, srcElems.get(j));
                        }
                    } else {
                        // Partition without a set: its begin entries are all set to the number of
                        // elements of the previous partitions
                        LongBigArrayBigList dstBegin = dstLongSet.getBegin();
                        for (long j = prefix; j < nextPrefix; j++) {
                            dstBegin.set(j, prefixSetElement);
                        }
                    }
                }
            }
        });
    }

    protected void loadObjectLiterals() throws LoaderException {
        // Literals must be loaded before the id vectors are converted; literalLoader is then
        // released, so this phase runs once.
        literalLoader.loadLiterals();
        logPerf("after loading literals");
        storeLiteralValuesInNodeProperties();
        literalLoader = null; // Clean up space
        logPerf("after storing literals in properties");
    }

    protected void storeLiteralValuesInNodeProperties() {
        // Each scalar id vector is replaced in place by a typed property of length numNodes; a
        // not-present slot takes the property's default value, and a type without a case here
        // throws IllegalStateException.
        for (int i = 0; i < nodePropertyTypes.size(); i++) {
            switch (nodePropertyTypes.get(i)) {
                case BOOLEAN: {
                    final LongBigList srcVec = (LongBigList) nodeProperties.get(i);
                    final BooleanArray dstArray = getDataStructureFactory().allocateBooleanArray(numNodes);
                    final boolean defaultValue = (Boolean) nodePropertyDefaultValues.get(i);
                    assert (srcVec.size64() == dstArray.length());
                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {
                        @LoopName("boolean")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                if (srcVec.getLong(j) == PROPERTY_NOT_PRESENT) {
                                    dstArray.set(j, defaultValue);
                                } else {
                                    dstArray.set(j, literalLoader.getBooleanInMap(srcVec.getLong(j)));
                                }
                            }
                        }
                    });
                    BooleanProperty property = new BooleanProperty(dstArray);
                    nodeProperties.set(i, property);
                    break;
                }
                case INTEGER: {
                    final LongBigList srcVec = (LongBigList) nodeProperties.get(i);
                    final IntArray dstArray = getDataStructureFactory().allocateIntArray(numNodes);
                    final int defaultValue = (Integer) nodePropertyDefaultValues.get(i);
                    assert (srcVec.size64() == dstArray.length());
                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {
                        @LoopName("integer")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                if (srcVec.getLong(j) == PROPERTY_NOT_PRESENT) {
                                    dstArray.set(j, defaultValue);
                                } else {
                                    // Numeric literals come back as double and are cast, so a
                                    // fractional value is truncated toward zero; for example, 3.9
                                    // stored in an INTEGER property becomes 3.
                                    dstArray.set(j, (int) literalLoader.getDoubleInMap(srcVec.getLong(j)));
                                }
                            }
                        }
                    });
                    IntegerProperty property = new IntegerProperty(dstArray);
                    nodeProperties.set(i, property);
                    break;
                }
                case LONG: {
                    final LongBigList srcVec = (LongBigList) nodeProperties.get(i);
                    final LongArray dstArray = getDataStructureFactory().allocateLongArray(numNodes);
                    final long defaultValue = (Long) nodePropertyDefaultValues.get(i);
                    assert (srcVec.size64() == dstArray.length());
                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {
                        @LoopName("long")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                if (srcVec.getLong(j) == PROPERTY_NOT_PRESENT) {
                                    dstArray.set(j, defaultValue);
                                } else {
                                    dstArray.set(j, (long) literalLoader.getDoubleInMap(srcVec.getLong(j)));
                                }
                            }
                        }
                    });
                    LongProperty property = new LongProperty(dstArray);
                    nodeProperties.set(i, property);
                    break;
                }
                case DOUBLE: {
                    final LongBigList srcVec = (LongBigList) nodeProperties.get(i);
                    final DoubleArray dstArray = getDataStructureFactory().allocateDoubleArray(numNodes);
                    final double defaultValue = (Double) nodePropertyDefaultValues.get(i);
                    assert (srcVec.size64() == dstArray.length());
                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {
                        @LoopName("double")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                if (srcVec.getLong(j) == PROPERTY_NOT_PRESENT) {
                                    dstArray.set(j, defaultValue);
                                } else {
                                    dstArray.set(j, literalLoader.getDoubleInMap(srcVec.getLong(j)));
                                }
                            }
                        }
                    });
                    DoubleProperty property = new DoubleProperty(dstArray);
                    nodeProperties.set(i, property);
                    break;
                }
                case DATE: {
                    final LongBigList srcVec = (LongBigList) nodeProperties.get(i);
                    final LongArray dstArray = getDataStructureFactory().allocateLongArray(numNodes);
                    final Date defaultValue = (Date) nodePropertyDefaultValues.get(i);
                    assert (srcVec.size64() == dstArray.length());
                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {
                        @LoopName("date")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                if (srcVec.getLong(j) == PROPERTY_NOT_PRESENT) {
                                    // Dates are stored as epoch milliseconds taken from
                                    // Date.getTime, both for the default and for loaded values.
                                    dstArray.set(j, defaultValue.getTime());
                                } else {
                                    dstArray.set(j, literalLoader.getDateInMap(srcVec.getLong(j)).getTime());
                                }
                            }
                        }
                    });
                    DateProperty property = new DateProperty(dstArray);
                    nodeProperties.set(i, property);
                    break;
                }
                case STRING: {
                    final LongBigList srcVec = (LongBigList) nodeProperties.get(i);
                    final GenericArray<String> dstArray =
                            getDataStructureFactory().allocateGenericArray(numNodes, String.class);
                    assert (srcVec.size64() == dstArray.length());
                    // The encoded ids are kept, because this vector is about to be replaced by the
                    // string property, and storeSubjectObjectUris still needs them to fill entries
                    // that have no literal string.
                    encodedStringProperties.put(i, srcVec);
                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {
                        @LoopName("string")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                if (srcVec.getLong(j) == PROPERTY_NOT_PRESENT) {
                                    dstArray.set(j, null);
                                } else {
                                    dstArray.set(j, literalLoader.getStringInMap(srcVec.getLong(j)));
                                }
                            }
                        }
                    });
                    PooledStringProperty property =
                            new PooledStringProperty(dstArray, literalLoader.getStringPool(), true);
                    nodeProperties.set(i, property);
                    break;
                }
                default:
                    throw new IllegalStateException(
                            ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", nodePropertyTypes.get(i)));
            }
        }
    }

    protected void loadPredicateUris() throws LoaderException {
        storePredicateInProperties();
        logPerf("after storing edge labels");
    }

    /**
     * Runs after the merge, so numEdges and the merged predicate ids are final; predicateLoader is
     * released at the end in both branches.
     */
    protected void storePredicateInProperties() {
        /*
         * Convert the predicate ids of the edge labels into their predicate strings
         */
        if (loadEdgeLabel) {
            final VariableLongProperty src = (VariableLongProperty) edgeLabel;
            final PooledStringProperty dst = new PooledStringProperty(src.size());
            assert (src.size() == numEdges);

            Parallel.foreach(new ThreadPool.ForEachLong(src.size()) {
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        // Each edge's predicate id is turned into its predicate string; the
                        // threads write disjoint index ranges of the new property.
                        dst.set(i, predicateLoader.getPredicate(src.get(i)));
                    }
                }
            });

            // Release used memory
            src.close();
            edgeLabel = dst;
        } else {
            // Set to null so that populateGraph, which casts edgeLabel only when edge labels are
            // enabled, never sees the raw id property.
            edgeLabel = null;
        }
        predicateLoader = null;
    }

    protected void loadSubjectObjectUris() throws LoaderException {
        storeSubjectObjectUris();
        logPerf("after storing uris");
    }

    protected void storeSubjectObjectUris() throws LoaderException {
        /* Store subject IDs and object IDs in proper properties and vertex label Set property */
        for (int i = 0; i < nodePropertyTypes.size(); i++) {
            switch (nodePropertyTypes.get(i)) {
                case STRING: {
                    // Reads the ids saved during the literal phase; the property itself already
                    // holds the literal strings.
                    final LongBigList srcVec = encodedStringProperties.get(i);
                    final GmStringProperty prop = (GmStringProperty) nodeProperties.get(i);

                    final String defaultValue = (String) nodePropertyDefaultValues.get(i);
                    assert (prop.size() == numNodes);

                    Parallel.foreach(new ThreadPool.ForEachInt(numNodes) {

                        @Override
                        @LoopName("StoreSubjectObjectUris")
                        public void doSegment(int from, int to) throws InterruptedException {
                            for (int j = from; j < to; j++) {
                                try {
                                    long uriId = srcVec.getLong(j);
                                    String string = prop.get(j);
                                    // Only entries left null by the literal phase are filled: a
                                    // stored id is resolved through the URI store, and a missing
                                    // id takes the default string. A URI store failure is rethrown
                                    // as InterruptedException with its message only.
                                    if (string == null) {
                                        if (uriId != PROPERTY_NOT_PRESENT) {
                                            String uriString = uriStore.getUriFromUriId(uriId);
                                            prop.set(j, uriString);
                                        } else {
                                            prop.set(j, defaultValue);
                                        }
                                    }
                                } catch (LoaderException e) {
                                    throw new InterruptedException(e.getMessage());
                                }
                            }
                        }
                    });
                    nodeProperties.set(i, prop);
                    break;
                }
                default:
                    break;
            }
        }

        if (loadVertexLabels) {
            final VariableLongSetProperty srcSet = (VariableLongSetProperty) nodeLabel;
            final LongBigList srcBegin = srcSet.getBegin();
            final LongBigList srcValues = srcSet.getValue();
            // The label sets are rebuilt in CSR form: begins are copied unchanged, and each URI id
            // value becomes its URI string.
            final LongArray dstBegin =
                    getDataStructureFactory().allocateLongArray(srcBegin.size64());
            final GenericArray<String> dstValues =
                    getDataStructureFactory().allocateGenericArray(srcValues.size64(), String.class);

            // A fresh pool is created for the labels, so equal URI strings are stored once;
            // because this pool is not shared, optimizeStringSetProperty may later convert the set
            // to a bitmap.
            final StringPool stringPool = StringPool.createPoolAllStringPool();
            // One begin per node plus the closing entry, as produced by the label merge.
            assert (dstBegin.length() == numNodes + 1);

            // The begin count is cast to int, which is consistent with node ids being int.
            Parallel.foreach(new ThreadPool.ForEachInt((int) srcBegin.size64()) {
                @Override
                @LoopName("LoadVertexLabels-1")
                public void doSegment(int from, int to) throws InterruptedException {
                    for (long j = from; j < to; j++) {
                        dstBegin.set(j, srcBegin.getLong(j));
                    }
                }
            });

            Parallel.foreach(new ThreadPool.ForEachLong(srcValues.size64()) {
                @Override
                @LoopName("LoadVertexLabels-2")
                public void doSegment(long from, long to) throws InterruptedException {
                    try {
                        for (long j = from; j < to; j++) {
                            long uriId = srcValues.getLong(j);
                            String uriString = uriStore.getUriFromUriId(uriId);
                            String pooledString = stringPool.store(uriString);
                            dstValues.set(j, pooledString);
                        }
                    } catch (LoaderException e) {
                        // Wrap the original LoaderException
                        throw new InterruptedException(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new InterruptedException(e.getMessage());
                    }
                }
            });
            nodeLabel = new CsrPooledStringSetProperty(dstBegin, dstValues, stringPool, false);
        } else {
            nodeLabel = null;
        }
    }

    protected void optimizeProperties() {
        if (loadVertexLabels) {
            nodeLabel = optimizeStringSetProperty(nodeLabel);
            logPerf("after optimizing vertex labels");
        }
    }

    // Make a bitmap pooled string set property from a csr pooled string set property if the memory
    // consumption can be reduced
    protected Object optimizeStringSetProperty(final Object prop) {
        // Only a CSR set with its own pool can be converted. preferBitmapOverCsr decides from the
        // property size and the pool size; otherwise the input is returned unchanged.
        if (prop instanceof CsrPooledStringSetProperty) {
            CsrPooledStringSetProperty csrPooledStringSetProperty = (CsrPooledStringSetProperty) prop;
            if (!csrPooledStringSetProperty.hasSharedPool()) {
                if (BitmapPooledStringSetProperty.preferBitmapOverCsr(csrPooledStringSetProperty.size(),
                        csrPooledStringSetProperty.getPool().size())) {
                    BitmapPooledStringSetProperty optimized =
                            csrPooledStringSetProperty.toBitmapPooledStringSetProperty();
                    // we won't use csrPooledStringSetProperty anymore, so close it and release memory
                    csrPooledStringSetProperty.close();
                    return optimized;
                }
            }
        }
        return prop;
    }

    protected void populateGraph(
        PropertyMap nodeProps,
        PropertyMap edgeProps,
        ObjectHolder<GmSetProperty<String>> nodeLabel,
        ObjectHolder<GmStringProperty> edgeLabel
    ) throws LoaderException {
        // Both maps are filled below and are expected to be empty on entry.
        if (nodeProps.size() != 0 && edgeProps.size() != 0) {
            throw new IllegalArgumentException("Node/Edge property lists should be empty lists.");
        }
        // Semi-sorting reorders the edges, so the edge labels are permuted right after it, using
        // the graph's index mapping, to stay aligned with their edges.
        if (doSemiSort) {
            graph.doSemiSort();
            semiSortEdgeLabel();
            logPerf("after semi sort");
        }
        if (createReverseEdges) {
            graph.makeReverseEdges();
            logPerf("after making reverse edges");
        }
        // The key mapping is replaced before uriStore is released, because string ids need the URI
        // store.
        overrideNodeKeyMapping();
        logPerf("after override vertex key mapping");

        for (int propIdx = 0; propIdx < nodeProperties.size(); propIdx++) {
            // Each property is published under its rule's predicate string, in position order.
            String propName = nodePropertyNames.get(propIdx);
            Object nodeProperty = nodeProperties.get(propIdx);
            nodeProps.put(propName, (GmProperty) nodeProperty);
        }
        if (loadVertexLabels) {
            nodeLabel.set((GmSetProperty<String>) this.nodeLabel);
        }
        if (loadEdgeLabel) {
            edgeLabel.set((GmStringProperty) this.edgeLabel);
        }
        // complete the uri loading phase
        uriStore.completeLoadingPhase();
        uriStore = null; // RDF Loader does not need this store any more
    }

    // Replace the graph's vertex key mapping with the one built during loading; for string ids the
    // keys are translated into their URIs.
    private void overrideNodeKeyMapping() throws LoaderException {
        // LONG ids reuse the builder unchanged. STRING ids need a new builder in which each node's
        // URI id key is replaced by its URI. Any other id type leaves the graph's mapping as it
        // is.
        if (cfg.getVertexIdType() == IdType.LONG) {
            graph.overrideVertexKeyMapping(vertexKeyMappingBuilder);
        } else if (cfg.getVertexIdType() == IdType.STRING) {
            VertexKeyMappingBuilder stringVertexKeyMappingBuilder = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(
                    getDataStructureFactory(), IdType.STRING, numNodes);
            // Keys are added in node id order starting at 0, so the string key for node i is added
            // at position i, matching the existing node ids.
            for (int i = 0; i < numNodes; i++) {
                long key = vertexKeyMappingBuilder.idToKey(i);
                String stringKey = uriStore.getUriFromUriId(key);
                stringVertexKeyMappingBuilder.addNodeKey(stringKey);
            }
            graph.overrideVertexKeyMapping(stringVertexKeyMappingBuilder);
        }
    }

    /**
     * Builds a new label array whose entry i is the label at original index e_idx2idx(i), then
     * replaces the old property, keeping the same string pool.
     */
    private void semiSortEdgeLabel() {
        if (loadEdgeLabel) {
            final PooledStringProperty orig = (PooledStringProperty) edgeLabel;
            final GenericArray<String> sortedArray = getDataStructureFactory()
                    .allocateGenericArray(orig.size(), String.class);
            Parallel.foreach(new ThreadPool.ForEachLong(sortedArray.length()) {
                @Override
                public void doSegment(long from, long to) throws InterruptedException {
                    for (long i = from; i < to; i++) {
                        sortedArray.set(i, orig.get(graph.e_idx2idx(i)));
                    }
                }
            });
            orig.close();
            edgeLabel = new PooledStringProperty(sortedArray, orig.getPool());
        }
    }

    // begin[startNode] == startEdgeid by definition,
    // we just have to add this offset to the entire partition.begin and set it to the right place
    public void updateBegin(int startNodeId, long startEdgeId, TriplesPartition partition) {
        LongArrayList begin = partition.getBegin();
        for (int i = 0; i < begin.size(); i++) {
            this.begin.set(startNodeId + i, begin.getLong(i) + startEdgeId);
        }
    }

    // nodeIdx reassign the node id based on vertexKeyMappingBuilder
    public void updateNodeIdx(long startEdgeid, TriplesPartition partition) {
        // destinations without a mapping yet are resolved later in mergePartitions
        LongBigList edgeDst = partition.getEdgeDst();
        // Each local destination key is looked up in the mapping and written at the partition's
        // global edge offset; keys not found are left for step 7 of mergePartitions, which looks
        // for -1 slots.
        long numEdgeDst = edgeDst.size64();
        for (long i = 0; i < numEdgeDst; i++) {
            int nodeId = vertexKeyMappingBuilder.keyToId(edgeDst.get(i));
            nodeIdx.set(i + startEdgeid, nodeId);
        }
    }

    /**
     * Positions are those assigned by setUpRules; an out-of-range position is caught only when
     * assertions are enabled.
     */
    public PropertyType getPropertyType(int nodePropertyPosition) {
        assert (nodePropertyPosition < nodePropertyTypes.size());
        return nodePropertyTypes.get(nodePropertyPosition);
    }

    public GmGraph getGraph() {
        return graph;
    }

    public boolean getLoadEdgeLabel() {
        return loadEdgeLabel;
    }

    public boolean getLoadVertexLabels() {
        return loadVertexLabels;
    }
}
