/*
 * Part of the stand-in SQL Server for tests and the README's start (not a real SQL Server).
 * Rewrites the T-SQL forms that H2's MSSQLServer mode lacks; everything else goes to H2 as written.
 */
package sqlserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

final class TSql {
    /** A statement for H2: per '?', in order, an Integer index into the request's values or a constant. */
    static final class Stmt {
        final String sql;
        final List<Object> binds;

        Stmt(String sql, List<Object> binds) {
            this.sql = sql;
            this.binds = binds;
        }
    }

    private static final Map<String, String> STYLES = new HashMap<>();

    static {
        // Only these CONVERT styles are rewritten. CONVERT with any other style goes to H2 as
        // written, where SQL Server accepts many more date styles.
        STYLES.put("120", "yyyy-MM-dd HH:mm:ss");
        STYLES.put("20", "yyyy-MM-dd HH:mm:ss");
        STYLES.put("121", "yyyy-MM-dd HH:mm:ss.SSS");
        STYLES.put("21", "yyyy-MM-dd HH:mm:ss.SSS");
        STYLES.put("23", "yyyy-MM-dd");
        STYLES.put("102", "yyyy.MM.dd");
        STYLES.put("111", "yyyy/MM/dd");
        STYLES.put("112", "yyyyMMdd");
        STYLES.put("108", "HH:mm:ss");
        STYLES.put("8", "HH:mm:ss");
    }

    private TSql() {
    }

    /** Splits text into tokens whose concatenation is the text: blanks/comments, 'strings', [names], words, symbols. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
            } else if (c == '-' && s.startsWith("--", i)) {
                j = s.indexOf('\n', i);
                j = j < 0 ? s.length() : j;
            } else if (c == '/' && s.startsWith("/*", i)) {
                j = s.indexOf("*/", i + 2);
                j = j < 0 ? s.length() : j + 2;
            } else if (c == '\'' || c == '"' || c == '[') {
                char close = c == '[' ? ']' : c;
                while (j < s.length()) {
                    if (s.charAt(j++) == close) {
                        // Inside brackets the token ends at the first ], unlike T-SQL, where ]]
                        // stands for one ] inside the name.
                        if (close == ']' || j >= s.length() || s.charAt(j) != close) {
                            break;
                        }
                        j++; // doubled quote
                    }
                }
            } else if (isWordChar(c)) {
                while (j < s.length() && isWordChar(s.charAt(j))) {
                    j++;
                }
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    private static boolean blank(String t) {
        return t.isEmpty() || Character.isWhitespace(t.charAt(0)) || t.startsWith("--") || t.startsWith("/*");
    }

    private static boolean isName(String t) {
        return !t.isEmpty() && (isWordChar(t.charAt(0)) || t.charAt(0) == '[' || t.charAt(0) == '"');
    }

    private static int next(List<String> t, int i) {
        for (i++; i < t.size(); i++) {
            if (!blank(t.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static int prev(List<String> t, int i) {
        for (i--; i >= 0; i--) {
            if (!blank(t.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String at(List<String> t, int i) {
        return i < 0 ? "" : t.get(i);
    }

    /** Splits a batch at top-level semicolons. */
    static List<String> split(String batch) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String tok : tokens(batch)) {
            if (tok.equals(";")) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(tok);
            }
        }
        out.add(cur.toString());
        out.removeIf(x -> x.trim().isEmpty());
        return out;
    }

    /**
     * Translates one statement. {@code params} are the declared parameter names (@P0, ...) in value order;
     * {@code schema} gives the H2 spelling of a database name, or null when there is no such database.
     */
    static Stmt translate(String sql, List<String> params, UnaryOperator<String> schema) {
        List<String> t = tokens(sql);
        List<Object> binds = new ArrayList<>();
        String first = at(t, next(t, -1)).toLowerCase(Locale.ROOT);
        boolean dml = first.equals("insert") || first.equals("update") || first.equals("delete");
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            if (tok.startsWith("@")) {
                int p = indexOfIgnoreCase(params, tok);
                if (p >= 0) {
                    t.set(i, "?");
                    binds.add(p);
                }
            } else if (tok.equals("''") && dml && follows(t, i, "=,(")) {
                // a value bound as a parameter, so that '' written into a datetime column can become 1900-01-01
                t.set(i, "?");
                // Only a '' in insert, update or delete that follows =, a comma or ( is bound this
                // way. A '' in a select, or after another operator, stays a literal, whereas SQL
                // Server turns '' into 1900-01-01 wherever it converts it to datetime.
                binds.add("");
            } else if ((tok.equalsIgnoreCase("'false'") || tok.equalsIgnoreCase("'true'"))
                    && follows(t, i, "=<>")) {
                // 'true' and 'false' become TRUE and FALSE only after =, < or >. In a values list
                // they stay strings, where SQL Server would convert them to 1 and 0 for a bit
                // column.
                t.set(i, tok.substring(1, tok.length() - 1).toUpperCase(Locale.ROOT)); // compared with a bit
            } else if (tok.equalsIgnoreCase("dbo") && at(t, next(t, i)).equals(".")) {
                dropDbo(t, i, schema);
            } else if (tok.equals(".") && i > 0 && isName(t.get(i - 1)) && at(t, i + 1).equals(".")) {
                t.set(i + 1, ""); // Db..T
                canonical(t, i - 1, schema);
            }
        }
        for (int i = t.size() - 1; i >= 0; i--) {
            if (t.get(i).equalsIgnoreCase("convert") && at(t, next(t, i)).equals("(")) {
                convert(t, i, next(t, i));
            }
        }
        int last = prev(t, t.size());
        while (last >= 0 && t.get(last).equals(";")) {
            t.set(last, "");
            last = prev(t, last);
        }
        String out = String.join("", t).trim();
        if (first.equals("exec") || first.equals("execute")) {
            out = exec(t);
        }
        return new Stmt(out, binds);
    }

    /** Whether the token before {@code i} is one of the single-character {@code symbols}. */
    private static boolean follows(List<String> t, int i, String symbols) {
        String p = at(t, prev(t, i));
        return p.length() == 1 && symbols.indexOf(p.charAt(0)) >= 0;
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** dbo.T and .dbo.T mean the current database (H2's current schema); Db.dbo.T means schema Db. */
    private static void dropDbo(List<String> t, int i, UnaryOperator<String> schema) {
        t.set(i, "");
        t.set(next(t, i), "");
        int p = prev(t, i);
        if (p >= 0 && t.get(p).equals(".")) {
            if (p > 0 && isName(t.get(p - 1))) {
                canonical(t, p - 1, schema);
            } else {
                t.set(p, ""); // the leading dot of ".dbo.T"
            }
        }
    }

    private static void canonical(List<String> t, int i, UnaryOperator<String> schema) {
        String name = t.get(i);
        if (name.startsWith("[") || name.startsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        String s = schema.apply(name);
        if (s != null) {
            t.set(i, "\"" + s + "\"");
        }
    }

    /** convert(type, x, style) with a date style becomes FORMATDATETIME; convert(type, x) H2 knows. */
    private static void convert(List<String> t, int name, int open) {
        List<StringBuilder> args = new ArrayList<>();
        args.add(new StringBuilder());
        int depth = 0;
        int close = -1;
        for (int i = open + 1; i < t.size() && close < 0; i++) {
            String tok = t.get(i);
            if (tok.equals("(")) {
                depth++;
            } else if (tok.equals(")") && depth-- == 0) {
                close = i;
                continue;
            } else if (tok.equals(",") && depth == 0) {
                args.add(new StringBuilder());
                continue;
            }
            args.get(args.size() - 1).append(tok);
        }
        if (close < 0 || args.size() != 3) {
            return;
        }
        String format = STYLES.get(args.get(2).toString().trim());
        if (format == null) {
            return;
        }
        String type = args.get(0).toString().trim();
        String text = "FORMATDATETIME(CAST(" + args.get(1).toString().trim() + " AS TIMESTAMP),'" + format + "')";
        int lp = type.indexOf('(');
        if (lp > 0 && type.endsWith(")") && type.substring(lp + 1, type.length() - 1).trim().matches("\\d+")) {
            text = "LEFT(" + text + "," + type.substring(lp + 1, type.length() - 1).trim() + ")";
        }
        for (int i = name; i <= close; i++) {
            t.set(i, i == name ? text : "");
        }
    }

    /** exec proc a, b → CALL proc(a, b): the procedure is an H2 alias returning a result set. */
    private static String exec(List<String> t) {
        int i = next(t, -1);
        StringBuilder name = new StringBuilder();
        for (i = next(t, i); i >= 0 && (isName(t.get(i)) || t.get(i).equals(".")); i = next(t, i)) {
            name.append(t.get(i));
        }
        StringBuilder args = new StringBuilder();
        for (; i >= 0 && i < t.size(); i++) {
            args.append(t.get(i));
        }
        return "CALL " + name + "(" + args.toString().trim() + ")";
    }
}
