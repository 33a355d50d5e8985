// Stand-in for the platform's formula engine: hands the formula to commons-jexl3. A lone = is
// equality, <> is !=, and/or as written, to_date(text, pattern) gives a Date, and a dotted name
// such as billentry.baseqty is one variable.
package kd.bos.formula;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    public static Object execExcelFormula(String expr, Map<String, Object> values) {
        String jexl = expr.replace("<>", "!=").replaceAll("(?<![<>=!])=(?!=)", "==")
                .replaceAll("\\bto_date\\s*\\(", "formula.toDate(");
        MapContext context = new MapContext();
        values.forEach(context::set);
        context.set("formula", new Functions());
        return JEXL.createExpression(jexl).evaluate(context);
    }

    /** The functions a formula may call. */
    public static class Functions {
        public Date toDate(String text, String pattern) throws ParseException {
            return new SimpleDateFormat(pattern).parse(text);
        }
    }
}
