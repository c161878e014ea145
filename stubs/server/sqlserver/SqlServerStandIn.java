/*
 * Part of the stand-in SQL Server for tests and the README's start (not a real SQL Server).
 *
 * A small TDS server on 127.0.0.1 that the real jTDS 1.3.1 driver logs into. Each SQL Server database
 * (HBSCDSystem, HBSCDData_001_2016, HBSCDFile, HBSCDOutSidePhoto) is a schema of one in-memory H2
 * database in MSSQLServer mode; the SQL is handed to H2 after TSql rewrites the T-SQL forms H2 lacks.
 *
 * Run (from the project root, after the test classes are built):
 *   mvn -q exec:java -Dexec.mainClass=sqlserver.SqlServerStandIn -Dexec.classpathScope=test
 *       -Dexec.args="--port 1433 --user sa --password yard src/main/sql/schema.sql stubs/seed.sql"
 * Tests: SqlServerStandIn.start(0, "sa", "yard", schema, seed), then jTDS on 127.0.0.1:port().
 */
package sqlserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SqlServerStandIn {
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    final String user;
    final String password;
    private final String url;
    private final Connection keeper;
    private final ServerSocket listener;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private SqlServerStandIn(String user, String password, String url, Connection keeper, ServerSocket listener) {
        this.user = user;
        this.password = password;
        this.url = url;
        this.keeper = keeper;
        this.listener = listener;
    }

    /**
     * Creates the H2 database, runs each script in order (H2's RUNSCRIPT, UTF-8) and starts listening on
     * 127.0.0.1:port (0 = any free port). Logins must give {@code user} (any case) and {@code password}.
     */
    public static SqlServerStandIn start(int port, String user, String password, Path... scripts) throws Exception {
        // DATABASE_TO_UPPER=FALSE keeps names and labels as written; CASE_INSENSITIVE_IDENTIFIERS matches
        // c_Rdrecord to c_RdRecord; IGNORECASE makes string columns compare like SQL Server's _CI_ collations.
        String url = "jdbc:h2:mem:sqlserver" + INSTANCES.incrementAndGet() + "_" + System.nanoTime()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE"
                + ";DB_CLOSE_DELAY=-1";
        Connection keeper = connect(url);
        ServerSocket listener = null;
        try {
            try (Statement st = keeper.createStatement()) {
                for (Path script : scripts) {
                    String file = script.toAbsolutePath().toString().replace("'", "''");
                    st.execute("RUNSCRIPT FROM '" + file + "' CHARSET 'UTF-8'");
                }
            }
            listener = new ServerSocket();
            listener.setReuseAddress(true);
            // Bound to the loopback address only, so no other machine can reach it, whereas SQL
            // Server accepts connections on the network addresses it is set to listen on.
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (Exception e) {
            keeper.close();
            if (listener != null) {
                listener.close();
            }
            throw e;
        }
        SqlServerStandIn server = new SqlServerStandIn(user, password, url, keeper, listener);
        Thread accept = new Thread(server::accept, "sqlserver-standin-" + listener.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static Connection connect(String url) throws SQLException {
        // the driver object directly, not DriverManager, so that any class loader (Robolectric's too) works
        return new org.h2.Driver().connect(url, new Properties());
    }

    private void accept() {
        int n = 0;
        while (!closed) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                clients.add(socket);
                Thread t = new Thread(() -> {
                    try {
                        new TdsSession(this, socket).run();
                    } finally {
                        clients.remove(socket);
                    }
                }, "sqlserver-client-" + ++n);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("sqlserver stand-in: accept failed: " + e);
                }
            }
        }
    }

    boolean isClosed() {
        return closed;
    }

    /** A new H2 session for one client. */
    Connection session() throws SQLException {
        return connect(url);
    }

    public int port() {
        return listener.getLocalPort();
    }

    /**
     * A new direct connection to the H2 database (current schema PUBLIC, auto-commit on): the caller
     * closes it. Name tables with their database, e.g. {@code HBSCDSystem.sys_User}.
     */
    public Connection h2() throws SQLException {
        return session();
    }

    /** Stops listening, drops every client connection and discards the database. */
    public void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        try (Statement st = keeper.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already shut down
        }
        try {
            keeper.close();
        } catch (SQLException ignored) {
            // already closed
        }
    }

    /** {@code --port 1433 --user sa --password yard script...}; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = 1433;
        String user = "sa";
        String password = "yard";
        List<Path> scripts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--user": user = args[++i]; break;
                case "--password": password = args[++i]; break;
                default: scripts.add(Paths.get(args[i]));
            }
        }
        SqlServerStandIn server = start(port, user, password, scripts.toArray(new Path[0]));
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.port() + " (login " + user
                + ", scripts " + scripts + ")");
        Thread.currentThread().join();
    }
}
