/*
 * Part of the stand-in SQL Server for tests and the README's start (not a real SQL Server).
 * Builds one TDS 7.1 response (the tokens jTDS 1.3.1 reads) and sends it as reply packets.
 */
package sqlserver;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one TDS response in a growable little-endian buffer and sends it as reply packets when
 * flush is called. Callers append tokens in protocol order: login and environment tokens or
 * messages, or for a query the columns() mapping of JDBC metadata onto eight column kinds, then
 * colMetadata, then read() and row() for each result row, ending with done(). Every done() sets
 * MORE and records where its status sits, so flush clears that bit on the last DONE only. flush
 * then cuts the buffer into 4096-byte packets with 8-byte headers and resets the state for the
 * next response.
 */
final class TdsWriter {
    static final int PACKET_SIZE = 4096;
    static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    static final int CMD_SELECT = 0xC1;
    /** Chinese_PRC (LCID 0x0804, case-insensitive), so jTDS picks MS936 when the URL names no charset. */
    static final byte[] COLLATION = {0x04, 0x08, (byte) 0xD0, 0x00, 0x00};

    /** Column kinds sent to the client; every H2 type maps onto one of these. */
    static final int INT = 0, BIT = 1, DEC = 2, FLT = 3, NVARCHAR = 4, NTEXT = 5, DATETIME = 6, IMAGE = 7;

    static final class Col {
        final String name;
        final int kind, size, precision, scale;

        Col(String name, int kind, int size, int precision, int scale) {
            this.name = name.length() > 128 ? name.substring(0, 128) : name;
            this.kind = kind;
            this.size = size;
            this.precision = precision;
            this.scale = scale;
        }
    }

    private byte[] buf = new byte[8192];
    private int len;
    private int lastDone = -1;

    boolean isEmpty() {
        return len == 0;
    }

    // ---- primitives (little-endian, strings UCS-2) ----

    private void ensure(int n) {
        if (len + n > buf.length) {
            byte[] b = new byte[Math.max(buf.length * 2, len + n)];
            System.arraycopy(buf, 0, b, 0, len);
            buf = b;
        }
    }

    void u8(int v) {
        ensure(1);
        buf[len++] = (byte) v;
    }

    void u16(int v) {
        u8(v);
        u8(v >> 8);
    }

    void u32(int v) {
        u16(v);
        u16(v >>> 16);
    }

    void u64(long v) {
        u32((int) v);
        u32((int) (v >>> 32));
    }

    void bytes(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, buf, len, b.length);
        len += b.length;
    }

    void ucs2(String s) {
        bytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    void bVarchar(String s) {
        u8(s.length());
        ucs2(s);
    }

    /** Starts a token with a 2-byte length; {@link #endLength} fills it in. */
    private int startLength(int token) {
        u8(token);
        u16(0);
        return len;
    }

    private void endLength(int start) {
        int n = len - start;
        buf[start - 2] = (byte) n;
        buf[start - 1] = (byte) (n >> 8);
    }

    // ---- tokens ----

    /** Every DONE is written with MORE set; {@link #flush} clears it on the last one of the response. */
    void done(int token, int status, int curCmd, long count) {
        lastDone = len + 1;
        u8(token);
        u16(status | MORE);
        u16(curCmd);
        u32((int) count);
    }

    void message(boolean error, int number, int state, int severity, String text) {
        if (text == null) {
            text = "";
        }
        if (text.length() > 4000) {
            text = text.substring(0, 4000);
        }
        int start = startLength(error ? 0xAA : 0xAB);
        u32(number);
        u8(state);
        u8(severity);
        u16(text.length());
        ucs2(text);
        // The server name is always STANDIN, the procedure name is empty and the line number is
        // always 1, whereas SQL Server reports its own server name and the procedure and line that
        // raised the message.
        bVarchar("STANDIN");
        bVarchar("");
        u16(1);
        endLength(start);
    }

    void envChange(int type, String newValue, String oldValue) {
        int start = startLength(0xE3);
        u8(type);
        bVarchar(newValue);
        bVarchar(oldValue);
        endLength(start);
    }

    void collationChange() {
        int start = startLength(0xE3);
        u8(7);
        u8(COLLATION.length);
        bytes(COLLATION);
        u8(0);
        endLength(start);
    }

    void loginAck() {
        int start = startLength(0xAD);
        u8(1);                                   // interface: T-SQL
        bytes(new byte[]{0x71, 0x00, 0x00, 0x01}); // TDS 7.1 (big-endian, as SQL Server 2000 sends it)
        bVarchar("Microsoft SQL Server");
        u8(10);                                  // version 10.0.1600
        u8(0);
        u8(0x06);
        u8(0x40);
        endLength(start);
    }

    void returnStatus(int status) {
        u8(0x79);
        u32(status);
    }

    /** An int output parameter (the handles and counts of sp_prepare, sp_cursor*). */
    void returnValue(int ordinal, String name, Integer value) {
        u8(0xAC);
        u16(ordinal);
        bVarchar(name == null ? "" : name);
        u8(1);
        u16(0);
        u16(0);
        u8(0x26);
        u8(4);
        if (value == null) {
            u8(0);
        } else {
            u8(4);
            u32(value);
        }
    }

    // ---- result sets ----

    static List<Col> columns(ResultSetMetaData md) throws SQLException {
        List<Col> cols = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnLabel(i) == null ? "" : md.getColumnLabel(i);
            int prec = md.getPrecision(i);
            switch (md.getColumnType(i)) {
                case Types.TINYINT: case Types.SMALLINT: cols.add(new Col(name, INT, 2, 0, 0)); break;
                case Types.INTEGER: cols.add(new Col(name, INT, 4, 0, 0)); break;
                case Types.BIGINT: cols.add(new Col(name, INT, 8, 0, 0)); break;
                case Types.BOOLEAN: case Types.BIT: cols.add(new Col(name, BIT, 1, 0, 0)); break;
                case Types.REAL: cols.add(new Col(name, FLT, 4, 0, 0)); break;
                case Types.FLOAT: case Types.DOUBLE: cols.add(new Col(name, FLT, 8, 0, 0)); break;
                case Types.DECIMAL: case Types.NUMERIC:
                    int p = Math.max(1, Math.min(38, prec));
                    cols.add(new Col(name, DEC, 17, p, Math.max(0, Math.min(p, md.getScale(i)))));
                    break;
                case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
                    // longer or unbounded strings (VARCHAR without length, CLOB) go as NTEXT below
                    if (prec > 0 && prec <= 4000) {
                        cols.add(new Col(name, NVARCHAR, prec * 2, 0, 0));
                        break;
                    }
                    cols.add(new Col(name, NTEXT, 0x7FFFFFFE, 0, 0));
                    break;
                case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                    cols.add(new Col(name, DATETIME, 8, 0, 0));
                    break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    cols.add(new Col(name, IMAGE, 0x7FFFFFFF, 0, 0));
                    break;
                default: // CLOB, TIME, UUID, NULL...: as text
                    cols.add(new Col(name, NTEXT, 0x7FFFFFFE, 0, 0));
            }
        }
        return cols;
    }

    static Object[] read(ResultSet rs, List<Col> cols) throws SQLException {
        Object[] row = new Object[cols.size()];
        for (int i = 0; i < row.length; i++) {
            Object v;
            switch (cols.get(i).kind) {
                case INT: v = rs.getLong(i + 1); break;
                case BIT: v = rs.getBoolean(i + 1); break;
                case DEC: v = rs.getBigDecimal(i + 1); break;
                case FLT: v = rs.getDouble(i + 1); break;
                case DATETIME:
                    Timestamp t = rs.getTimestamp(i + 1);
                    v = t == null ? null : t.toLocalDateTime();
                    break;
                case IMAGE: v = rs.getBytes(i + 1); break;
                default: v = rs.getString(i + 1);
            }
            row[i] = rs.wasNull() ? null : v;
        }
        return row;
    }

    /** COLMETADATA; a cursor adds the hidden ROWSTAT column jTDS expects last (marked by {@link #colInfo}). */
    void colMetadata(List<Col> cols, boolean rowStat) {
        u8(0x81);
        u16(cols.size() + (rowStat ? 1 : 0));
        for (Col c : cols) {
            u16(0);
            // Every column is flagged nullable and updatable whatever the source metadata says,
            // whereas SQL Server sets these flags for each column separately.
            u16(0x0001 | 0x0008); // nullable, updatable
            typeInfo(c);
            bVarchar(c.name);
        }
        if (rowStat) {
            u16(0);
            u16(0);
            typeInfo(new Col("ROWSTAT", INT, 4, 0, 0));
            bVarchar("ROWSTAT");
        }
    }

    void colInfo(int columns) {
        int start = startLength(0xA5);
        for (int i = 1; i <= columns + 1; i++) {
            u8(i);
            u8(0);
            u8(i > columns ? 0x10 : 0); // hidden
        }
        endLength(start);
    }

    private void typeInfo(Col c) {
        switch (c.kind) {
            case INT: u8(0x26); u8(c.size); break;
            case BIT: u8(0x68); u8(1); break;
            case DEC: u8(0x6A); u8(17); u8(c.precision); u8(c.scale); break;
            case FLT: u8(0x6D); u8(c.size); break;
            case DATETIME: u8(0x6F); u8(8); break;
            case NVARCHAR: u8(0xE7); u16(c.size); bytes(COLLATION); break;
            case NTEXT: u8(0x63); u32(c.size); bytes(COLLATION); u16(0); break;
            default: u8(0x22); u32(c.size); u16(0); break; // IMAGE
        }
    }

    void row(List<Col> cols, Object[] values, boolean rowStat) {
        u8(0xD1);
        for (int i = 0; i < cols.size(); i++) {
            value(cols.get(i), values[i]);
        }
        if (rowStat) {
            u8(4);
            u32(1); // SQL_ROW_SUCCESS
        }
    }

    private void value(Col c, Object v) {
        if (v == null) {
            if (c.kind == NVARCHAR) {
                u16(0xFFFF);
            } else {
                u8(0);
            }
            return;
        }
        switch (c.kind) {
            case INT:
                long n = (Long) v;
                u8(c.size);
                if (c.size == 2) {
                    u16((int) n);
                } else if (c.size == 4) {
                    u32((int) n);
                } else {
                    u64(n);
                }
                break;
            case BIT:
                u8(1);
                u8((Boolean) v ? 1 : 0);
                break;
            case DEC:
                BigDecimal d = ((BigDecimal) v).setScale(c.scale, RoundingMode.HALF_UP);
                byte[] mag = d.unscaledValue().abs().toByteArray(); // big-endian
                u8(17);
                u8(d.signum() < 0 ? 0 : 1);
                for (int i = 0; i < 16; i++) {
                    u8(i < mag.length ? mag[mag.length - 1 - i] : 0);
                }
                break;
            case FLT:
                if (c.size == 4) {
                    u8(4);
                    u32(Float.floatToIntBits(((Double) v).floatValue()));
                } else {
                    u8(8);
                    u64(Double.doubleToLongBits((Double) v));
                }
                break;
            case DATETIME:
                LocalDateTime t = (LocalDateTime) v;
                long days = t.toLocalDate().toEpochDay() - LocalDate.of(1900, 1, 1).toEpochDay();
                long ticks = Math.round(t.toLocalTime().toNanoOfDay() / 1_000_000L * 0.3);
                if (ticks >= 25_920_000L) { // rounded up to midnight
                    days++;
                    ticks = 0;
                }
                u8(8);
                u32((int) days);
                u32((int) ticks);
                break;
            case NVARCHAR:
                String s = (String) v;
                if (s.length() * 2 > c.size) {
                    s = s.substring(0, c.size / 2);
                }
                u16(s.length() * 2);
                ucs2(s);
                break;
            default: // NTEXT, IMAGE: text pointer, timestamp, then the data
                byte[] b = c.kind == NTEXT
                        ? ((String) v).getBytes(StandardCharsets.UTF_16LE) : (byte[]) v;
                u8(16);
                // The text pointer and timestamp are all zero bytes here, whereas SQL Server sends
                // a real text pointer that a client could use to address the value later.
                bytes(new byte[24]);
                u32(b.length);
                bytes(b);
        }
    }

    /** Sends the response as reply packets and resets the buffer. */
    void flush(OutputStream out) throws IOException {
        if (lastDone >= 0) {
            buf[lastDone] &= ~MORE;
        }
        int off = 0;
        int packet = 1;
        do {
            int n = Math.min(PACKET_SIZE - 8, len - off);
            boolean last = off + n == len;
            int total = n + 8;
            // The SPID and window bytes of the header are always 0, whereas SQL Server puts the
            // session's process id in the SPID field.
            out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) (total >> 8), (byte) total, 0, 0,
                    (byte) packet++, 0});
            out.write(buf, off, n);
            off += n;
        } while (off < len);
        out.flush();
        len = 0;
        lastDone = -1;
        if (buf.length > (1 << 20)) {
            buf = new byte[8192];
        }
    }
}
