/*
 * Binds one predicate from the graph config to an action and resolves it to a predicate id once,
 * at construction. A prefixed name is expanded with the configured prefixes and looked up in an
 * already loaded RdfPredicateLoader. isApplicable then compares ids, so matching during loading
 * needs no string work. The name "*" makes a default rule with id 0 that is not looked up, and the
 * node property position starts at -1 until the caller sets it.
 */
package oracle.pgx.loaders.db.rdf;

import java.util.List;

import oracle.pgx.config.RdfAction;
import oracle.pgx.config.RdfGraphPrefixConfig;
import oracle.pgx.runtime.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rule mapping an RDF predicate to an action.
 *
 */
public class RdfRule {

    private static final Logger LOG = LoggerFactory.getLogger(RdfRule.class);

    private final String pred;
    private final RdfAction action;
    private final String predExpanded;
    private final long predId;
    private boolean defaultRule;
    /**
     * Stays -1 until setNodePropertyPos is called.
     */
    private int nodePropPos;
    private Object defaultValue;

    public RdfRule(String predicate,
                   RdfAction action,
                   List<RdfGraphPrefixConfig> prefixes,
                   RdfPredicateLoader rdfPredicateLoader,
                   Object defaultValue
    ) throws LoaderException {
        this.pred = predicate;
        this.action = action;
        this.defaultValue = defaultValue;
        this.nodePropPos = -1;
        if (predicate.equals("*")) {
            this.defaultRule = true;
            this.predExpanded = predicate;
            this.predId = 0;
        } else {
            this.defaultRule = false;
            this.predExpanded = getExpandedURI(predicate, prefixes);
            // The predicate loader must already be loaded; otherwise the lookup gives 0.
            this.predId = rdfPredicateLoader.getPredicateUriId(this.predExpanded);
        }
    }

    public RdfRule(String predicate,
                   RdfAction action,
                   List<RdfGraphPrefixConfig> aliases,
                   RdfPredicateLoader rdfPredicateLoader
    ) throws LoaderException {
        this(predicate, action, aliases, rdfPredicateLoader, null);
    }

    /**
     * Parse a URI with prefix and return a normalized URI
     *
     * @param uri      URI or prefix:URI
     * @param prefixes aliases from dataset config.
     * @return normalized URI
     */
    private String getExpandedURI(String uri, List<RdfGraphPrefixConfig> prefixes) {
        for (RdfGraphPrefixConfig prefix : prefixes) {
            // The first prefix in list order whose name plus a colon starts the URI wins. Example:
            // prefix ex with value V turns ex:knows into <Vknows>.
            if (uri.startsWith(prefix.getPrefix() + ":")) {
                return "<" + prefix.getValue() + uri.substring(prefix.getPrefix().length() + 1) + ">";
            }
        }
        // If no registered prefixes are provided and have a match, simply return the original string.
        return uri;
    }

    public boolean isApplicable(long predId) {
        // Compares ids only; the predicate name is not consulted here.
        return this.predId == predId;
    }

    public RdfAction getAction() {
        return action;
    }

    public boolean isDefaultRule() {
        return defaultRule;
    }

    public void setNodePropertyPos(int pos) {
        this.nodePropPos = pos;
    }

    public int getNodePropertyPos() {
        return this.nodePropPos;
    }

    public String getPredicate() {
        return predExpanded;
    }

    public Long getPredicateId() {
        // The primitive id is boxed on return.
        return predId;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }
}
