package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.extraction.metadata.feign.FeignQuerySupport;
import cern.nxcals.api.extraction.metadata.queries.BaseBuilder;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;
import java.util.Set;

/**
 * Condition queries of a service: the condition goes to the client as RSQL text. Subclasses send their other calls
 * through the same client.
 */
abstract class AbstractProvider<T, Q extends BaseBuilder<Q>, C extends FeignQuerySupport<T>> {
    final C client;

    AbstractProvider(C client) {
        this.client = client;
    }

    /**
     * Empty when nothing matches. More than one match throws IllegalStateException naming the RSQL
     * query, after the whole set has been fetched.
     */
    public Optional<T> findOne(Condition<Q> condition) {
        Set<T> found = findAll(condition);
        if (found.size() > 1) {
            throw new IllegalStateException("Expected at most one result for " + BaseBuilder.toRSQL(condition)
                    + " but got " + found.size());
        }
        return found.stream().findFirst();
    }

    public Set<T> findAll(Condition<Q> condition) {
        return client.findAll(BaseBuilder.toRSQL(condition));
    }
}
