/*
 * Opens JDBC connections to a SQL Server database through the jTDS driver and offers helpers for
 * closing resources and reading result columns. Host, port, user and password, and the database
 * name when FILE_DB is requested, come from the "db_config" shared preferences. The rsGet* readers
 * first check the column with isExistColumn, then turn a missing column, a SQL error or a null
 * string into "", 0 or 0.0, so callers never see an exception or a null from them.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBUtil {

    public static String DATA_DB = "HBSCDData_001_2016";
    /**
     * Marker name: when getSQLConnection is asked for a database equal to this value, it uses the
     * "file_db" preference as the name instead.
     */
    public static String FILE_DB = "";
    public static String SYSTEM_DB = "HBSCDSystem";

    public static Connection getSQLConnection(Activity ctx, String database)
            throws ClassNotFoundException, SQLException {
        SharedPreferences sp = ctx.getSharedPreferences("db_config", Context.MODE_PRIVATE);
        if (database.equals(FILE_DB)) {
            database = sp.getString("file_db", "");
        }
        // Loading the driver class registers it with DriverManager, so getConnection can resolve
        // the jtds URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        return DriverManager.getConnection(
                        "jdbc:jtds:sqlserver://" + sp.getString("address", "") + ":" + sp.getString("port", "") + "/" + database + ";charset=gbk",
                        sp.getString("user", ""),
                        sp.getString("password", "")
                );
    }

    /**
     * Closes each that is not null, in the order given (result set, statement, connection), also after
     * an earlier one fails to close.
     */
    public static void close(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * findColumn throws SQLException when the result set has no such column, so the catch turns
     * absence into false.
     */
    public static boolean isExistColumn(ResultSet rs, String columnName) {
        try {
            if (rs.findColumn(columnName) > 0) {
                return true;
            }
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * Returns "" for a missing column, a SQL NULL or a read error, so callers can concatenate or
     * trim the result without null checks.
     */
    public static String rsGetString(ResultSet rs, String columnName) {
        if (isExistColumn(rs, columnName)) {
            String columnValue = "";
            try {
                columnValue = rs.getString(columnName);
                if (columnValue == null) {
                    columnValue = "";
                }
            } catch (SQLException e) {
                columnValue = "";
            }
            return columnValue;
        } else {
            return "";
        }
    }

    public static int rsGetInt(ResultSet rs, String columnName) {
        if (isExistColumn(rs, columnName)) {
            int columnValue = 0;
            try {
                // JDBC getInt yields 0 for SQL NULL, so NULL and a missing column both come back
                // as 0.
                columnValue = rs.getInt(columnName);
            } catch (SQLException e) {
                columnValue = 0;
            }
            return columnValue;
        } else {
            return 0;
        }
    }

    public static Double rsGetDouble(ResultSet rs, String columnName) {
        if (isExistColumn(rs, columnName)) {
            Double columnValue = 0.0;
            try {
                // The primitive from getDouble is boxed, so the returned Double is never null; SQL
                // NULL reads as 0.0.
                columnValue = rs.getDouble(columnName);
            } catch (SQLException e) {
                columnValue = 0.0;
            }
            return columnValue;
        } else {
            return 0.0;
        }
    }
}
