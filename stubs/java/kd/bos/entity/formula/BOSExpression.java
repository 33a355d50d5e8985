// Stand-in for the platform: a formula and the variables it reads; a dotted name is one variable.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOSExpression {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*(?!\\s*\\()");
    private static final Set<String> WORDS = Set.of("and", "or", "not", "true", "false", "null");

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        Matcher names = NAME.matcher(expr.replaceAll("'[^']*'|\"[^\"]*\"", "''"));
        while (names.find()) {
            String name = names.group();
            if (!WORDS.contains(name.toLowerCase()) && !name.endsWith(".")) {
                vars.add(name);
            }
        }
        return vars;
    }

    @Override
    public String toString() {
        return expr;
    }
}
