/*
 * Part of the stand-in SQL Server for tests and the README's start (not a real SQL Server).
 * Reads one client message: LOGIN7 fields and the typed parameter values of RPC requests.
 */
package sqlserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;

final class TdsReader {
    /** Non-Unicode strings only arrive if a client turns sendStringParametersAsUnicode off; the app's URLs say gbk. */
    private static final Charset ANSI = Charset.forName("GBK");

    private final byte[] data;
    private int pos;

    TdsReader(byte[] data) {
        this.data = data;
    }

    boolean more() {
        return pos < data.length;
    }

    int peek() {
        return data[pos] & 0xFF;
    }

    int u8() throws IOException {
        if (pos >= data.length) {
            throw new IOException("truncated TDS message");
        }
        return data[pos++] & 0xFF;
    }

    int u16() throws IOException {
        return u8() | u8() << 8;
    }

    int s32() throws IOException {
        return u16() | u16() << 16;
    }

    long s64() throws IOException {
        return (s32() & 0xFFFFFFFFL) | (long) s32() << 32;
    }

    byte[] bytes(int n) throws IOException {
        if (n < 0 || pos + n > data.length) {
            throw new IOException("truncated TDS message");
        }
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    String ucs2(int chars) throws IOException {
        return new String(bytes(chars * 2), StandardCharsets.UTF_16LE);
    }

    /** LOGIN7 variable field {@code index} (0 host, 1 user, 2 password, ..., 8 database). */
    static String loginField(byte[] login, int index) {
        int at = 36 + 4 * index;
        int off = (login[at] & 0xFF) | (login[at + 1] & 0xFF) << 8;
        int chars = (login[at + 2] & 0xFF) | (login[at + 3] & 0xFF) << 8;
        byte[] b = new byte[chars * 2];
        System.arraycopy(login, off, b, 0, b.length);
        if (index == 2) { // undo the password scrambling: XOR 0xA5, then swap nibbles
            for (int i = 0; i < b.length; i++) {
                int x = (b[i] & 0xFF) ^ 0xA5;
                b[i] = (byte) ((x & 0x0F) << 4 | (x & 0xF0) >> 4);
            }
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    /** One RPC parameter value: TYPE_INFO then the value, as jTDS's TdsData.writeParam sends them. */
    Object value() throws IOException {
        int type = u8();
        int n;
        switch (type) {
            case 0x26: // INTN
                u8();
                n = u8();
                return n == 0 ? null : n == 1 ? (Object) (long) u8() : n == 2 ? (Object) (long) (short) u16()
                        : n == 4 ? (Object) (long) s32() : (Object) s64();
            case 0x68: // BITN
                u8();
                return u8() == 0 ? null : (Object) (u8() != 0);
            case 0x6D: // FLTN
                u8();
                n = u8();
                return n == 0 ? null : n == 4 ? (Object) (double) Float.intBitsToFloat(s32())
                        : (Object) Double.longBitsToDouble(s64());
            case 0x6A:
            case 0x6C: // DECIMALN, NUMERICN
                u8();
                u8();
                int scale = u8();
                n = u8();
                if (n == 0) {
                    return null;
                }
                boolean positive = u8() == 1;
                byte[] le = bytes(n - 1);
                byte[] be = new byte[le.length];
                for (int i = 0; i < le.length; i++) {
                    be[i] = le[le.length - 1 - i];
                }
                BigInteger unscaled = new BigInteger(1, be);
                return new BigDecimal(positive ? unscaled : unscaled.negate(), scale);
            case 0x6F: // DATETIMN
                u8();
                n = u8();
                if (n == 0) {
                    return null;
                }
                LocalDateTime base = LocalDateTime.of(1900, 1, 1, 0, 0);
                int days = s32();
                long ms = Math.round(s32() / 0.3);
                return Timestamp.valueOf(base.plusDays(days).plusNanos(ms * 1_000_000L));
            case 0xE7:
            case 0xEF: // NVARCHAR, NCHAR
                u16();
                bytes(5);
                n = u16();
                return n == 0xFFFF ? null : ucs2(n / 2);
            case 0xA7: // BIGVARCHAR
                u16();
                bytes(5);
                n = u16();
                // The five collation bytes skipped above are ignored, and every non-Unicode string
                // is decoded as GBK. SQL Server instead decodes it by the collation sent with the
                // value.
                return n == 0xFFFF ? null : new String(bytes(n), ANSI);
            case 0x27: // VARCHAR (how jTDS sends a null of Types.NULL)
                u8();
                n = u8();
                return n == 0 ? null : new String(bytes(n), ANSI);
            case 0x63: // NTEXT
                s32();
                bytes(5);
                return ucs2(s32() / 2);
            case 0x22: // IMAGE (jTDS sends setBytes over 8000 bytes this way)
                s32();
                return bytes(s32());
            case 0xA5: // BIGVARBINARY (setBytes up to 8000 bytes)
                u16();
                n = u16();
                return n == 0xFFFF ? null : bytes(n);
            default:
                throw new IOException("unsupported parameter type 0x" + Integer.toHexString(type));
        }
    }
}
