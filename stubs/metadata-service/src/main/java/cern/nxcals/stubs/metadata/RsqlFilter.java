/*
 * Part of the metadata service stand-in written for this project: evaluates RSQL conditions
 * (cz.jirutka.rsql:rsql-parser) against stored objects, through their JSON form.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A selector names a JSON field of the object ("a.b" for nested fields) or an alias of one. Objects (maps) compare
 * as their JSON text with keys in name order. Operators: ==, !=, =in=, =out= and =eqi= (equal ignoring case).
 */
public final class RsqlFilter {
    private static final ObjectMapper MAPPER = GlobalObjectMapperProvider.get();
    private static final ComparisonOperator EQUAL_IGNORE_CASE = new ComparisonOperator("=eqi=");
    private static final RSQLParser PARSER = new RSQLParser(Set.of(RSQLOperators.EQUAL, RSQLOperators.NOT_EQUAL,
            RSQLOperators.IN, RSQLOperators.NOT_IN, EQUAL_IGNORE_CASE));

    private RsqlFilter() {
    }

    /** The items that match the condition; an empty condition matches all. */
    public static <T> Set<T> filter(Collection<T> items, String condition, Map<String, String> aliases) {
        if (condition == null || condition.isBlank()) {
            return new LinkedHashSet<>(items);
        }
        Node node;
        try {
            node = PARSER.parse(condition);
        } catch (RSQLParserException e) {
            throw new IllegalArgumentException("Cannot parse condition " + condition, e);
        }
        return items.stream().filter(item -> matches(node, MAPPER.valueToTree(item), aliases))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean matches(Node node, JsonNode item, Map<String, String> aliases) {
        if (node instanceof LogicalNode) {
            List<Node> children = ((LogicalNode) node).getChildren();
            return node instanceof AndNode ? children.stream().allMatch(c -> matches(c, item, aliases))
                    : children.stream().anyMatch(c -> matches(c, item, aliases));
        }
        ComparisonNode comparison = (ComparisonNode) node;
        String selector = aliases.getOrDefault(comparison.getSelector(), comparison.getSelector());
        JsonNode field = item.at("/" + selector.replace('.', '/'));
        if (field.isMissingNode()) {
            throw new IllegalArgumentException("Unknown field " + comparison.getSelector());
        }
        String value = text(field);
        List<String> arguments = comparison.getArguments();
        ComparisonOperator operator = comparison.getOperator();
        if (operator.equals(EQUAL_IGNORE_CASE)) {
            return value != null && value.equalsIgnoreCase(arguments.get(0));
        }
        boolean in = arguments.contains(value);
        return operator.equals(RSQLOperators.EQUAL) || operator.equals(RSQLOperators.IN) ? in : !in;
    }

    private static String text(JsonNode field) {
        if (field.isNull()) {
            return null;
        }
        return field.isContainerNode() ? sortedJson(MAPPER.convertValue(field, Object.class)) : field.asText();
    }

    /** JSON text with map entries in key order, so equal maps give equal text. */
    public static String sortedJson(Object value) {
        try {
            return GlobalObjectMapperProvider.toSortedJson(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
