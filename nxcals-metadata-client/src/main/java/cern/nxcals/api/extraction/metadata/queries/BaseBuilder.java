/*
 * Common base of the query builders. Properties create conditions through compare, and toRSQL
 * renders them with a visitor that writes =eqi= itself and leaves all other operators to
 * RSQLVisitor.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.nodes.ComparisonNode;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;
import com.github.rutledgepaulv.qbuilders.properties.concrete.LongProperty;
import com.github.rutledgepaulv.qbuilders.structures.FieldPath;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;

import java.util.Collections;

/**
 * Base of the metadata query builders. Conditions become RSQL text (toRSQL), which the service evaluates; a
 * case-insensitive equality is the operator "=eqi=".
 */
public abstract class BaseBuilder<T extends BaseBuilder<T>> extends QBuilder<T> {
    public static final String EQUAL_IGNORE_CASE = "=eqi=";
    /**
     * A custom operator; the Visitor below checks for it before delegating and writes its text
     * itself.
     */
    static final ComparisonOperator EQ_IGNORE_CASE = new ComparisonOperator(EQUAL_IGNORE_CASE);

    /**
     * Inherited by every builder, so any query can filter on the long field systemId, for example
     * systemId().eq(5).
     */
    public LongProperty<T> systemId() {
        return longNum("systemId");
    }

    /**
     * Package-private, so only property classes in this package create conditions. The single
     * value is wrapped in a list because condition() takes a collection of values.
     */
    Condition<T> compare(String field, ComparisonOperator operator, Object value) {
        return condition(new FieldPath(field), operator, Collections.singletonList(value));
    }

    public static String toRSQL(Condition<?> condition) {
        return condition.query(new Visitor());
    }

    private static final class Visitor extends RSQLVisitor {
        @Override
        protected String visit(ComparisonNode node) {
            // Comparisons that use the case-insensitive operator are written here as =eqi=; all
            // others go to RSQLVisitor unchanged.
            return EQ_IGNORE_CASE.equals(node.getOperator()) ? single(node, EQUAL_IGNORE_CASE) : super.visit(node);
        }
    }
}
