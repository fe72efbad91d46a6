/*
 * Small helpers the java.lang classes lack.
 */
package tv.renvalio.peterson.misc;

public final class JavaLangUtils {
    /**
     * Joins the values' texts with the glue between them: ["A", "B"] and " / " give "A / B".
     */
    public static String implode(Object[] values, String glue) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(glue);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
