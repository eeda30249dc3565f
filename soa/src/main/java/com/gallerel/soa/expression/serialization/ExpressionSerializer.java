package com.gallerel.soa.expression.serialization;

import java.util.ArrayList;
import java.util.List;

import com.gallerel.soa.expression.And;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.expression.IsNull;
import com.gallerel.soa.expression.Term;

/**
 * Reads EMFQL text into expressions. The notation is
 * <ul>
 * <li>{@code isnull:<path>} - the object has no value at the feature path</li>
 * <li>{@code equals:<path>=<value>} - the value at the path equals the text</li>
 * <li>{@code and:(<expression>)(<expression>)...} - all expressions hold</li>
 * </ul>
 * where a path is a feature name or dotted names through references, such as {@code foundIn.guid}.
 */
public final class ExpressionSerializer {

    private ExpressionSerializer() {
    }

    /**
     * @throws IllegalArgumentException when the text is not EMFQL
     */
    public static Term deserialize(String text) throws Exception {
        // null becomes "", which then fails as not EMFQL.
        String query = text == null ? "" : text.trim();
        int colon = query.indexOf(':');
        // The operator ends at the first colon, so the value may hold colons: "equals:a=b:c"
        // compares a with "b:c".
        String op = colon < 0 ? "" : query.substring(0, colon).trim();
        String arg = colon < 0 ? "" : query.substring(colon + 1).trim();
        if ("isnull".equals(op) && arg.length() > 0) {
            return new IsNull(arg);
        }
        int eq = arg.indexOf('=');
        // eq > 0 needs a path before '='. The value may be empty, and spaces after '=' are kept.
        if ("equals".equals(op) && eq > 0) {
            return new Equals(arg.substring(0, eq).trim(), arg.substring(eq + 1));
        }
        if ("and".equals(op)) {
            // text is passed on only for the error message.
            return new And(readGroups(text, arg).toArray());
        }
        throw new IllegalArgumentException("Not an EMFQL expression: \"" + text + "\"");
    }

    private static List<Expression> readGroups(String text, String arg) throws Exception {
        List<Expression> exprs = new ArrayList<Expression>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            // Only an outermost '(' starts a group; nested parentheses stay inside it.
            if (c == '(' && depth++ == 0) {
                start = i + 1;
            } else if (c == ')' && --depth == 0) {
                exprs.add((Expression) deserialize(arg.substring(start, i)));
            } else if (depth == 0 && !Character.isWhitespace(c) || depth < 0) {
                throw new IllegalArgumentException("Not an EMFQL expression: \"" + text + "\"");
            }
        }
        // An unclosed group, or an "and:" with no groups, is rejected.
        if (depth != 0 || exprs.isEmpty()) {
            throw new IllegalArgumentException("Not an EMFQL expression: \"" + text + "\"");
        }
        return exprs;
    }
}
