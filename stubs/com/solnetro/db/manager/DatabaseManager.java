// Stand-in for the maker's database connection library, which is not available: a small JDBC
// connection pool whose URL, user and password come from application.properties.
package com.solnetro.db.manager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DatabaseManager {

    private static final String CONFIG_FILE = "application.properties";
    private static DatabaseManager instance;

    private final String url;
    private final String user;
    private final String password;
    private final ConcurrentLinkedQueue<Connection> idleConnections = new ConcurrentLinkedQueue<>();

    private DatabaseManager() {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
            properties.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("Can not read " + CONFIG_FILE, e);
        }
        url = properties.getProperty("db.url");
        user = properties.getProperty("db.user");
        password = properties.getProperty("db.password", "");
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        Connection connection;
        while ((connection = idleConnections.poll()) != null) {
            if (connection.isValid(2)) {
                return connection;
            }
            connection.close();
        }
        return DriverManager.getConnection(url, user, password);
    }

    public void freeConnection(Connection connection) {
        idleConnections.offer(connection);
    }
}
