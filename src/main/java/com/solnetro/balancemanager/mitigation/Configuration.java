/*
 * Holds the mitigator's settings, read once from application.properties in the working directory
 * when getInstance is first called. Redis address, port and password, keystore path and passwords,
 * the crashed manager ID and the account list come from fixed property keys. Reading stops at the
 * first exception, which is logged, not thrown. Fields set before the failure keep their values;
 * the rest stay null, 0 or empty.
 */
package com.solnetro.balancemanager.mitigation;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
    private static final String CONFIG_FILE = "application.properties";
    private final Logger logger = LoggerFactory.getLogger(Configuration.class);
    /**
     * A set, so repeated IDs in syncing.accounts collapse. The getter hands out this live set, not
     * a copy.
     */
    private final HashSet<Long> accountIDList = new HashSet<>();
    private String balanceManagerID;

    private String redisHostAddress;
    private int redisHostPort;
    private String redisAuthPassword;

    private String redisKeystoreFilePath;
    private String redisKeystoreFilePassword;
    private String redisKeystoreKeyPassword;

    private Configuration() {
        reload();
    }

    public HashSet<Long> getAccountIDList() {
        return accountIDList;
    }

    public String getBalanceManagerID() {
        return balanceManagerID;
    }

    public String getRedisHostAddress() {
        return redisHostAddress;
    }

    public int getRedisHostPort() {
        return redisHostPort;
    }

    public String getRedisAuthPassword() {
        return redisAuthPassword;
    }

    public String getRedisKeystoreFilePath() {
        return redisKeystoreFilePath;
    }

    public String getRedisKeystoreFilePassword() {
        return redisKeystoreFilePassword;
    }

    public String getRedisKeystoreKeyPassword() {
        return redisKeystoreKeyPassword;
    }

    private void reload(){
        try{
            Properties properties = getConfiguration();
            redisHostAddress = properties.getProperty("redis.host.address", "203.0.113.10");
            // Address and password have defaults but the port does not. Without redis.host.port,
            // parseInt(null) throws NumberFormatException, which ends reload here and leaves the
            // keystore, manager ID and account fields unset.
            redisHostPort = Integer.parseInt(properties.getProperty("redis.host.port"));
            redisAuthPassword = properties.getProperty("redis.auth.password", "REDIS_PASSWORD_PLACEHOLDER");
            redisKeystoreFilePath = properties.getProperty("redis.keystore.file.path");
            redisKeystoreFilePassword = properties.getProperty("redis.keystore.file.password");
            redisKeystoreKeyPassword = properties.getProperty("redis.keystore.key.password");
            balanceManagerID = properties.getProperty("crashed.balance.manager.id");
            String value = properties.getProperty("syncing.accounts");
            if(value != null) {
                // Only the whole value is trimmed, not each piece. "1,2,3" gives {1, 2, 3}, but
                // "1, 2" fails on " 2". IDs parsed before the failing piece stay in the set.
                String[] array = value.trim().split(",");
                for (String id : array) {
                    accountIDList.add(Long.parseLong(id));
                }
            }
        } catch (Exception e) {
            logger.error("Exception while reading configuration file: {}", CONFIG_FILE, e);
        }
    }

    /**
     * A missing file throws; reload catches it, so every field keeps its default.
     */
    private static Properties getConfiguration() throws Exception {
        File file = new File(CONFIG_FILE);
        if (file.exists()) {
            Properties properties = new Properties();
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                properties.load(fileInputStream);
            }
            return properties;
        } else {
            throw new UnsupportedOperationException("Configuration file " + CONFIG_FILE + " does not exist.");
        }
    }
    private static Configuration configuration = null;

    /**
     * Synchronized so threads racing on the first call build, and read the file, only once.
     */
    public static synchronized Configuration getInstance(){
        if(configuration == null){
            configuration = new Configuration();
        }
        return configuration;
    }

}
