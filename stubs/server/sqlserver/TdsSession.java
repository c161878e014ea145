/*
 * Part of the stand-in SQL Server for tests and the README's start (not a real SQL Server).
 * One client connection: login, SQL batches and the RPCs jTDS 1.3.1 makes (sp_prepare/sp_execute,
 * sp_executesql, sp_cursor* for scrollable result sets), each run on the client's own H2 session.
 */
package sqlserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static sqlserver.TdsWriter.COUNT;
import static sqlserver.TdsWriter.DONE;
import static sqlserver.TdsWriter.DONEINPROC;
import static sqlserver.TdsWriter.DONEPROC;
import static sqlserver.TdsWriter.ERROR;

/**
 * Serves one connection, handling each message in full before reading the next, and runs its SQL
 * on the client's own H2 session after translation. Unlike SQL Server, it never offers encryption
 * and runs only the procedures handled in call. Any other procedure, including some named in
 * PROCS, gets error 2812.
 */
final class TdsSession implements Runnable {
    /** The TDS 8 procedure ids (the index); a name sent as text maps onto the same index. */
    private static final List<String> PROCS = Arrays.asList("", "sp_cursor", "sp_cursoropen", "sp_cursorprepare",
            "sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption",
            "sp_cursorclose", "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc",
            "sp_unprepare");
    private static final int FETCH_INFO = 0x100;

    /** A server cursor: the whole result is read from H2 at open; fetches move a block over it. */
    private static final class Cursor {
        List<TdsWriter.Col> cols;
        final List<Object[]> rows = new ArrayList<>();
        int start; // first row of the last block (1-based); 0 = before the first, rows+1 = after the last
        int size;
    }

    /** An error raised here, numbered as SQL Server numbers it. */
    private static final class ServerError extends SQLException {
        private static final long serialVersionUID = 1L;

        ServerError(String message, int number) {
            super(message, "42000", number);
        }
    }

    private static final class Param {
        String name;
        boolean output;
        Object value;
    }

    private final SqlServerStandIn server;
    private final Socket socket;
    private final TdsWriter w = new TdsWriter();
    private final Map<Integer, String[]> prepared = new HashMap<>(); // handle -> {sql, parameter declarations}
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private final Map<String, String> schemas = new HashMap<>();
    private int nextHandle = 1;
    private Connection h2;
    private String db;
    private boolean implicitTransactions;

    TdsSession(SqlServerStandIn server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            byte[] header = new byte[8];
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                do {
                    in.readFully(header);
                    byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
                    in.readFully(body);
                    message.write(body);
                } while ((header[1] & 1) == 0);
                byte[] data = message.toByteArray();
                int type = header[0];
                if (type == 0x12) {
                    preLogin();
                } else if (type == 0x10) {
                    if (!login(data)) {
                        w.flush(out);
                        return;
                    }
                } else if (h2 == null) {
                    return;
                } else if (type == 0x01) {
                    batch(new String(data, StandardCharsets.UTF_16LE));
                } else if (type == 0x03) {
                    rpc(new TdsReader(data));
                } else if (type == 0x06) {
                    // The attention is only acknowledged. Every earlier request was answered in
                    // full before this packet was read, so nothing is left to cancel, whereas SQL
                    // Server stops the request that is running.
                    w.done(DONE, TdsWriter.ATTN, 0, 0);
                } else {
                    throw new IOException("unsupported packet type " + type);
                }
                w.flush(out);
            }
        } catch (EOFException | SocketException e) {
            // the client closed the connection
        } catch (IOException | SQLException | RuntimeException e) {
            if (!server.isClosed()) {
                System.err.println("sqlserver stand-in: connection dropped: " + e);
            }
        } finally {
            try {
                if (h2 != null) {
                    h2.close();
                }
            } catch (SQLException ignored) {
                // the database may already be shut down
            }
        }
    }

    // ---- login ----

    private void preLogin() {
        int[][] options = {{0, 6}, {1, 1}}; // VERSION, ENCRYPTION
        int offset = options.length * 5 + 1;
        for (int[] o : options) {
            w.u8(o[0]);
            w.u8(offset >> 8);
            w.u8(offset);
            w.u8(0);
            w.u8(o[1]);
            offset += o[1];
        }
        w.u8(0xFF);
        w.bytes(new byte[]{10, 0, 0x06, 0x40, 0, 0});
        // Encryption is always refused, whatever the client asked for, where SQL Server can offer
        // or require it.
        w.u8(2); // ENCRYPT_NOT_SUP
    }

    private boolean login(byte[] data) throws SQLException {
        String user = TdsReader.loginField(data, 1);
        String password = TdsReader.loginField(data, 2);
        String database = TdsReader.loginField(data, 8);
        if (!user.equalsIgnoreCase(server.user) || !password.equals(server.password)) {
            loginFailed(user);
            return false;
        }
        h2 = server.session();
        String schema = database.isEmpty() ? "PUBLIC" : schemaName(database);
        if (schema == null) {
            w.message(true, 4060, 1, 11, "Cannot open database \"" + database
                    + "\" requested by the login. The login failed.");
            loginFailed(user);
            return false;
        }
        setSchema(schema);
        w.envChange(1, reported(), "master");
        w.collationChange();
        w.envChange(2, "us_english", "");
        w.loginAck();
        w.envChange(4, String.valueOf(TdsWriter.PACKET_SIZE), String.valueOf(TdsWriter.PACKET_SIZE));
        w.done(DONE, 0, 0, 0);
        return true;
    }

    private void loginFailed(String user) {
        w.message(true, 18456, 1, 14, "Login failed for user '" + user + "'.");
        w.done(DONE, ERROR, 0, 0);
    }

    private String reported() {
        return db.equals("PUBLIC") ? "master" : db;
    }

    private void setSchema(String schema) throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute("SET SCHEMA \"" + schema + "\"");
        }
        db = schema;
    }

    /** The H2 spelling of a database (schema) name, or null if there is none; SQL Server's names ignore case. */
    private String schemaName(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (!schemas.containsKey(key)) {
            try (PreparedStatement ps = h2.prepareStatement(
                    "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE UPPER(SCHEMA_NAME) = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        schemas.put(key, rs.getString(1));
                    }
                }
            } catch (SQLException e) {
                return null;
            }
        }
        return schemas.get(key);
    }

    // ---- SQL batches ----

    private void batch(String text) {
        for (String statement : TSql.split(text)) {
            boolean ok = control(statement) || execute(statement, "", Collections.emptyList(), DONE);
            if (!ok) {
                break;
            }
        }
        if (w.isEmpty()) {
            w.done(DONE, 0, 0, 0);
        }
    }

    /** What jTDS sends about the session itself: SET ..., transactions, USE, @@MAX_PRECISION, unprepare. */
    private boolean control(String statement) {
        String s = statement.trim().toLowerCase(Locale.ROOT);
        if (!(s.startsWith("set ") || s.startsWith("if @@trancount") || s.startsWith("begin tran")
                || s.startsWith("commit") || s.startsWith("rollback") || s.startsWith("use ")
                || s.startsWith("select @@max_precision") || s.matches("exec(ute)?\\s+sp_(cursor)?unprepare\\s.*"))) {
            return false;
        }
        try {
            for (String line : statement.trim().split("\\s*\\r?\\n\\s*")) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("select @@max_precision")) {
                    List<TdsWriter.Col> cols = Collections.singletonList(new TdsWriter.Col("", TdsWriter.INT, 2, 0, 0));
                    w.colMetadata(cols, false);
                    w.row(cols, new Object[]{38L}, false);
                    w.done(DONE, COUNT, TdsWriter.CMD_SELECT, 1);
                } else if (l.startsWith("set implicit_transactions")) {
                    implicitTransactions = l.endsWith("on");
                    h2.setAutoCommit(!implicitTransactions);
                } else if (l.startsWith("set ")) {
                    // These options are dropped, so ROWCOUNT does not limit rows and the isolation
                    // level does not change H2's, unlike on SQL Server.
                    continue; // ROWCOUNT, TEXTSIZE, TRANSACTION ISOLATION LEVEL, QUOTED_IDENTIFIER ...: accepted as is
                } else if (l.startsWith("begin tran")) {
                    h2.setAutoCommit(false);
                } else if (l.contains("commit") || l.contains("rollback")) {
                    if (!h2.getAutoCommit()) {
                        if (l.contains("commit")) {
                            h2.commit();
                        } else {
                            h2.rollback();
                        }
                        h2.setAutoCommit(!implicitTransactions);
                    }
                } else if (l.startsWith("use ")) {
                    String name = line.substring(4).trim().replaceAll("^\\[|]$", "");
                    String schema = schemaName(name);
                    if (schema == null) {
                        throw new ServerError("Database '" + name
                                + "' does not exist. Make sure that the name is entered correctly.", 911);
                    }
                    String old = reported();
                    setSchema(schema);
                    w.envChange(1, reported(), old);
                } else if (l.startsWith("exec")) {
                    prepared.remove(Integer.valueOf(l.replaceAll("\\D", "")));
                }
            }
            w.done(DONE, 0, 0, 0);
            return true;
        } catch (SQLException | NumberFormatException e) {
            error(e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage()), DONE);
            return false;
        }
    }

    // ---- executing on H2 ----

    /** Runs one statement and writes its result set or update count; false after an error. */
    private boolean execute(String sql, String declarations, List<Object> values, int doneToken) {
        try (PreparedStatement ps = prepare(sql, declarations, values)) {
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    List<TdsWriter.Col> cols = TdsWriter.columns(rs.getMetaData());
                    w.colMetadata(cols, false);
                    long n = 0;
                    for (; rs.next(); n++) {
                        w.row(cols, TdsWriter.read(rs, cols), false);
                    }
                    w.done(doneToken, COUNT, TdsWriter.CMD_SELECT, n);
                }
            } else {
                w.done(doneToken, COUNT, 0, ps.getUpdateCount());
            }
            return true;
        } catch (SQLException e) {
            error(e, doneToken);
            return false;
        }
    }

    private PreparedStatement prepare(String sql, String declarations, List<Object> values) throws SQLException {
        TSql.Stmt st = TSql.translate(sql, parameterNames(declarations), this::schemaName);
        PreparedStatement ps = h2.prepareStatement(st.sql);
        try {
            for (int i = 0; i < st.binds.size(); i++) {
                Object b = st.binds.get(i);
                if (b instanceof Integer && (Integer) b >= values.size()) {
                    throw new ServerError("Procedure or function expects parameter '@P" + b
                            + "', which was not supplied.", 201);
                }
                Object v = b instanceof Integer ? values.get((Integer) b) : b;
                if ("".equals(v) && isTemporal(ps, i + 1)) {
                    v = Timestamp.valueOf("1900-01-01 00:00:00"); // SQL Server reads '' as the zero date
                }
                if (v == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    ps.setObject(i + 1, v);
                }
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    private static boolean isTemporal(PreparedStatement ps, int index) {
        try {
            int type = ps.getParameterMetaData().getParameterType(index);
            return type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE;
        } catch (SQLException e) {
            return false;
        }
    }

    /** "@P0 nvarchar(4000),@P1 decimal(38,2)" -> [@P0, @P1]. */
    private static List<String> parameterNames(String declarations) {
        List<String> names = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : (declarations + ",").toCharArray()) {
            if (c == ',' && depth == 0) {
                String d = cur.toString().trim();
                if (!d.isEmpty()) {
                    names.add(d.split("\\s+")[0]);
                }
                cur.setLength(0);
            } else {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                cur.append(c);
            }
        }
        return names;
    }

    private void error(SQLException e, int doneToken) {
        String text = e.getMessage() == null ? e.toString() : e.getMessage();
        int cut = text.indexOf("; SQL statement:");
        text = (cut >= 0 ? text.substring(0, cut) : text).replaceAll("\\s*\\[\\d+-\\d+]\\s*$", "").trim();
        w.message(true, errorNumber(e), 1, 16, text);
        w.done(doneToken, ERROR, 0, 0);
    }

    /** The SQL Server number for an H2 error, as far as jTDS or the app may look at it. */
    private static int errorNumber(SQLException e) {
        if (e instanceof ServerError) {
            return e.getErrorCode();
        }
        switch (e.getErrorCode()) {
            case 23505: return 2627;                          // duplicate key
            case 23502: return 515;                           // NULL not allowed
            case 23503: case 23506: return 547;               // foreign key
            case 42101: return 2714;                          // object exists
            case 42102: case 42103: case 42104: return 208;   // invalid object name
            case 42122: return 207;                           // invalid column name
            case 42000: case 42001: return 102;               // syntax
            case 22012: return 8134;                          // divide by zero
            case 22001: return 8152;                          // string would be truncated
            case 22007: return 241;                           // datetime conversion
            case 22018: return 245;                           // conversion
            case 90022: return 195;                           // not a recognized function
            // Any H2 code not listed becomes 50000, the number SQL Server gives to RAISERROR
            // messages without a message id, so such errors lose their real SQL Server number.
            default: return 50000;
        }
    }

    // ---- RPC ----

    private void rpc(TdsReader r) throws IOException {
        while (r.more()) {
            int nameLength = r.u16();
            String name = nameLength == 0xFFFF ? null : r.ucs2(nameLength);
            int id = name == null ? r.u16() : PROCS.indexOf(name.toLowerCase(Locale.ROOT));
            if (name == null) {
                name = id < PROCS.size() ? PROCS.get(id) : "#" + id;
            }
            r.u16(); // option flags
            List<Param> params = new ArrayList<>();
            while (r.more() && r.peek() != 0x80 && r.peek() != 0xFF) {
                Param p = new Param();
                p.name = r.ucs2(r.u8());
                p.output = (r.u8() & 1) != 0;
                p.value = r.value();
                params.add(p);
            }
            if (r.more()) {
                r.u8(); // batch separator between RPCs
            }
            call(id, name, params);
        }
    }

    private void call(int id, String name, List<Param> p) {
        Integer[] out = new Integer[p.size()];
        boolean ok = true;
        try {
            switch (id) {
                case 10: // sp_executesql stmt, declarations, values...
                    ok = execute(str(p, 0), str(p, 1), values(p, 2), DONEINPROC);
                    break;
                case 11: // sp_prepare handle OUT, declarations, stmt, options
                case 3:  // sp_cursorprepare handle OUT, declarations, stmt, options, scrollopt OUT, ccopt OUT
                    out[0] = handle(str(p, 2), str(p, 1));
                    if (id == 3) {
                        out[4] = num(p, 4) & 0xFFF;
                        out[5] = num(p, 5);
                    }
                    break;
                case 12: // sp_execute handle, values...
                    String[] stmt = lookup(num(p, 0));
                    ok = execute(stmt[0], stmt[1], values(p, 1), DONEINPROC);
                    break;
                case 15: // sp_unprepare
                case 6:  // sp_cursorunprepare
                    prepared.remove(num(p, 0));
                    break;
                case 2: // sp_cursoropen cursor OUT, stmt, scrollopt, ccopt, rowcount OUT [, declarations, values...]
                    openCursor(str(p, 1), p.size() > 5 ? str(p, 5) : "", values(p, 6), out, 0, p);
                    break;
                case 4: // sp_cursorexecute handle, cursor OUT, scrollopt, ccopt, rowcount OUT, values...
                    String[] c = lookup(num(p, 0));
                    openCursor(c[0], c[1], values(p, 5), out, 1, p);
                    break;
                case 7: // sp_cursorfetch cursor, fetchtype, rownum, nrows
                    fetch(p, out);
                    break;
                case 9: // sp_cursorclose
                    cursors.remove(num(p, 0));
                    break;
                case 8: // sp_cursoroption
                    // sp_cursoroption is accepted and has no effect on the cursor, whereas SQL
                    // Server applies the option.
                    break;
                default: // sp_cursor (positioned updates), procedures by name: the app makes none of these
                    throw new ServerError("Could not find stored procedure '" + name + "'.", 2812);
            }
        } catch (SQLException e) {
            error(e, DONEINPROC);
            ok = false;
        }
        w.returnStatus(ok ? 0 : 1);
        for (int i = 0; i < p.size(); i++) {
            if (p.get(i).output) {
                w.returnValue(i, p.get(i).name, out[i]);
            }
        }
        w.done(DONEPROC, ok ? 0 : ERROR, 0, 0);
    }

    private static String str(List<Param> p, int i) {
        Object v = i < p.size() ? p.get(i).value : null;
        return v == null ? "" : v.toString();
    }

    private static Integer num(List<Param> p, int i) {
        Object v = i < p.size() ? p.get(i).value : null;
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static List<Object> values(List<Param> p, int from) {
        List<Object> v = new ArrayList<>();
        for (int i = from; i < p.size(); i++) {
            v.add(p.get(i).value);
        }
        return v;
    }

    private int handle(String sql, String declarations) {
        int h = nextHandle++;
        prepared.put(h, new String[]{sql, declarations});
        return h;
    }

    private String[] lookup(int handle) throws SQLException {
        String[] stmt = prepared.get(handle);
        if (stmt == null) {
            throw new ServerError("Could not find prepared statement with handle " + handle + ".", 8179);
        }
        return stmt;
    }

    // ---- server cursors ----

    /** Opens a cursor: COLMETADATA with the hidden ROWSTAT column, no rows; the handle goes out at {@code handle}. */
    private void openCursor(String sql, String declarations, List<Object> values, Integer[] out, int handle,
                            List<Param> p) throws SQLException {
        // The rows are copied once at open, so later changes are never seen, whatever scroll or
        // concurrency option was asked for. A keyset or dynamic cursor on SQL Server would show at
        // least some of them.
        Cursor c = new Cursor();
        try (PreparedStatement ps = prepare(sql, declarations, values); ResultSet rs = ps.executeQuery()) {
            c.cols = TdsWriter.columns(rs.getMetaData());
            while (rs.next()) {
                c.rows.add(TdsWriter.read(rs, c.cols));
            }
        }
        int h = nextHandle++;
        cursors.put(h, c);
        w.colMetadata(c.cols, true);
        w.colInfo(c.cols.size());
        out[handle] = h;
        out[2] = num(p, 2) & 0xFFF; // scroll option as asked, without the parameterized flag
        out[3] = num(p, 3);
        out[4] = c.rows.size();
    }

    private void fetch(List<Param> p, Integer[] out) throws SQLException {
        Cursor c = cursors.get(num(p, 0));
        if (c == null) {
            throw new ServerError("The cursor identifier value provided (" + num(p, 0) + ") is not valid.", 16955);
        }
        int type = num(p, 1);
        int total = c.rows.size();
        if (type == FETCH_INFO) {
            out[2] = c.start;
            out[3] = total;
            return;
        }
        int rownum = num(p, 2);
        int n = Math.max(1, num(p, 3));
        int start;
        switch (type) {
            case 1: start = 1; break;                                     // FIRST
            case 2: start = c.start == 0 ? 1 : c.start + c.size; break;  // NEXT
            case 4: start = c.start <= 1 ? 0 : Math.max(1, c.start - n); break; // PREVIOUS
            case 8: start = Math.max(1, total - n + 1); break;            // LAST
            case 16: start = rownum >= 0 ? rownum : total + rownum + 1; break; // ABSOLUTE
            case 32: start = c.start + rownum; break;                     // RELATIVE
            default: start = c.start;                                     // REFRESH
        }
        c.start = Math.max(0, Math.min(start, total + 1));
        List<Object[]> block = c.start >= 1 && c.start <= total
                ? c.rows.subList(c.start - 1, Math.min(total, c.start - 1 + n)) : Collections.emptyList();
        c.size = block.size();
        w.colMetadata(c.cols, true);
        w.colInfo(c.cols.size());
        for (Object[] row : block) {
            w.row(c.cols, row, true);
        }
    }
}
