/*
 * Archive database stand-in for this project: H2 in Oracle mode behind a JDBC driver wrapper.
 * This class turns the Oracle SQL that the importer's DAOs send into SQL that H2 runs.
 */
package cern.nxcals.stubs.archivedb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the Oracle constructs that H2's Oracle mode lacks; everything else passes unchanged.
 * <ul>
 * <li>{@code x IS [NOT] NAN} and {@code x IS [NOT] INFINITE}, where x is a column: comparisons
 * with the double values NaN and ±Infinity (H2 orders NaN as a value equal to itself);</li>
 * <li>{@code NUMTODSINTERVAL(n, 'unit')}: {@code n * INTERVAL '1' unit};</li>
 * <li>{@code EXTRACT(SECOND FROM x)}: with the fraction of the second, as Oracle gives it;</li>
 * <li>a hierarchical query {@code SELECT list FROM tables START WITH cond CONNECT BY a = PRIOR b}
 * that is an element of a {@code WITH} clause: a recursive common table expression. The select
 * list must not hold subqueries and the query no WHERE clause.</li>
 * </ul>
 */
final class OracleSql {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String OPERAND = "(?<![\\w$#.])((?:[A-Za-z_][\\w$#]*\\.)*[A-Za-z_][\\w$#]*)";
    private static final Pattern NAN = Pattern.compile(OPERAND + "\\s+is\\s+(not\\s+)?nan\\b", FLAGS);
    private static final Pattern INFINITE = Pattern.compile(OPERAND + "\\s+is\\s+(not\\s+)?infinite\\b", FLAGS);
    /**
     * Only an n without parentheses or commas is rewritten, unlike Oracle, which takes any numeric
     * expression; other calls pass unchanged.
     */
    private static final Pattern NUMTODSINTERVAL = Pattern.compile(
            "\\bnumtodsinterval\\s*\\(\\s*([^,()]+?)\\s*,\\s*'(day|hour|minute|second)'\\s*\\)", FLAGS);
    /**
     * Only a column operand is matched, unlike Oracle, which takes any datetime expression.
     */
    private static final Pattern EXTRACT_SECOND = Pattern.compile(
            "\\bextract\\s*\\(\\s*second\\s+from\\s+" + OPERAND + "\\s*\\)", FLAGS);
    private static final Pattern START_WITH = Pattern.compile("\\bstart\\s+with\\b(?=.*\\bconnect\\s+by\\b)", FLAGS);
    private static final Pattern HIERARCHICAL_QUERY = Pattern.compile(
            "^\\s*select\\s+(.+?)\\s+from\\s+(.+?)\\s+start\\s+with\\s+(.+?)\\s+connect\\s+by\\s+(.+?)\\s*$", FLAGS);
    private static final Pattern PRIOR = Pattern.compile("^(.+?)\\s*=\\s*prior\\s+(.+)$", FLAGS);
    private static final Pattern WITH_ELEMENT_NAME = Pattern.compile("(?:\\bwith|,)\\s*([A-Za-z_][\\w$#]*)\\s+as\\s*$", FLAGS);
    private static final Pattern COLUMN_NAME = Pattern.compile("(?:^|[\\s.])(?:as\\s+)?\"?([A-Za-z_][\\w$#]*)\"?\\s*$", FLAGS);
    private static final Pattern WHERE = Pattern.compile("\\bwhere\\b", FLAGS);
    private static final String DOUBLE = "CAST('%s' AS DOUBLE PRECISION)";
    private static final String PRIOR_COLUMN = "connect_by_prior_";
    private static final String PRIOR_ROW = "connect_by_tree_";

    private OracleSql() {
    }

    static String rewrite(String sql) throws SQLException {
        String s = sql;
        s = NAN.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "(" + m.group(1) + (m.group(2) == null ? " = " : " <> ") + String.format(DOUBLE, "NaN") + ")"));
        s = INFINITE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "(" + m.group(1) + (m.group(2) == null ? " IN (" : " NOT IN (") + String.format(DOUBLE, "Infinity")
                        + ", " + String.format(DOUBLE, "-Infinity") + "))"));
        s = NUMTODSINTERVAL.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "(CAST(" + m.group(1) + " AS NUMERIC(30, 9)) * INTERVAL '1' " + m.group(2).toUpperCase(Locale.ROOT) + ")"));
        s = EXTRACT_SECOND.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "(EXTRACT(SECOND FROM (" + m.group(1) + ")) + EXTRACT(NANOSECOND FROM (" + m.group(1) + ")) / 1000000000.0)"));
        Matcher startWith = START_WITH.matcher(s);
        return startWith.find() ? rewriteHierarchicalQuery(s, startWith.start()) : s;
    }

    /**
     * Replaces the WITH element {@code name AS (select ... start with ... connect by ...)} around
     * the given position by {@code name (columns) AS (anchor UNION ALL recursive step)}. The step
     * joins the rows whose current expression equals the prior expression of a row already found,
     * kept in an extra column.
     */
    private static String rewriteHierarchicalQuery(String sql, int startWithAt) throws SQLException {
        int open = enclosingOpen(sql, startWithAt);
        int close = enclosingClose(sql, startWithAt);
        Matcher name = WITH_ELEMENT_NAME.matcher(sql.substring(0, Math.max(open, 0)));
        if (open < 0 || close < 0 || !name.find()) {
            throw new SQLException("START WITH ... CONNECT BY is only supported as an element of a WITH clause: " + sql);
        }
        Matcher query = HIERARCHICAL_QUERY.matcher(sql.substring(open + 1, close));
        if (!query.matches() || WHERE.matcher(query.group(2)).find()) {
            throw new SQLException("Unsupported hierarchical query (select list, tables, START WITH, CONNECT BY expected): " + sql);
        }
        String columns = query.group(1);
        String tables = query.group(2);
        Matcher connectBy = PRIOR.matcher(query.group(4));
        if (!connectBy.matches()) {
            throw new SQLException("Unsupported CONNECT BY condition (a = PRIOR b expected): " + sql);
        }
        String current = connectBy.group(1);
        String prior = connectBy.group(2);
        String tree = name.group(1);
        List<String> names = new ArrayList<>();
        for (String column : splitTopLevel(columns)) {
            Matcher columnName = COLUMN_NAME.matcher(column);
            if (!columnName.find()) {
                throw new SQLException("Cannot name the column " + column + " of hierarchical query: " + sql);
            }
            names.add(columnName.group(1));
        }
        names.add(PRIOR_COLUMN);
        String select = "select " + columns + ", " + prior + " " + PRIOR_COLUMN + " from " + tables;
        // Unlike Oracle, which stops with an error on a loop in the data (without NOCYCLE) and
        // returns rows in hierarchy order, this step has no cycle check and no row order.
        String element = tree + " (" + String.join(", ", names) + ") as ("
                + select + " where " + query.group(3)
                + " union all "
                + select + " join " + tree + " " + PRIOR_ROW + " on " + current + " = " + PRIOR_ROW + "." + PRIOR_COLUMN
                + ")";
        return sql.substring(0, name.start(1)) + element + sql.substring(close + 1);
    }

    private static int enclosingOpen(String sql, int from) {
        int depth = 0;
        for (int i = from - 1; i >= 0; i--) {
            char c = sql.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(' && depth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int enclosingClose(String sql, int from) {
        int depth = 0;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && depth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        return items;
    }
}
