/*
 * Immutable: caseInsensitive() returns a new property and leaves this one exact, so one property
 * can be reused for both kinds of comparison.
 */
package cern.nxcals.api.extraction.metadata.queries;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.operators.ComparisonOperator;

/**
 * A text field compared exactly, or ignoring case after caseInsensitive().
 */
public final class TextProperty<T extends BaseBuilder<T>> {
    private final T builder;
    private final String field;
    private final boolean ignoreCase;

    TextProperty(T builder, String field, boolean ignoreCase) {
        this.builder = builder;
        this.field = field;
        this.ignoreCase = ignoreCase;
    }

    public TextProperty<T> caseInsensitive() {
        return new TextProperty<>(builder, field, true);
    }

    public Condition<T> eq(String value) {
        // Picks =eqi= or plain equality from the flag and passes the value to compare as given.
        return builder.compare(field, ignoreCase ? BaseBuilder.EQ_IGNORE_CASE : ComparisonOperator.EQ, value);
    }
}
