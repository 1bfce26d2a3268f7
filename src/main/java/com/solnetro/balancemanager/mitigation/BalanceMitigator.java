/*
 * Runs one sync pass and then ends the JVM. It reconfigures logging from log4j2.xml in the working
 * directory and builds a Redis cluster connection from the Configuration singleton, with TLS only
 * when a keystore path is set. It then chooses the accounts and has a BalanceManager named
 * balance_mitigator sync them before shutting it down. With an empty configured list, the accounts
 * come from findTargetAccounts for the configured crashed manager ID. A list holding only -1
 * selects every account in BalanceTable, and any other list is used as given.
 */
package com.solnetro.balancemanager.mitigation;

import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.db.BalanceTable;
import com.solnetro.redis.cluster.ClusterObserver;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.io.File;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceMitigator {
    private static final Logger logger = LoggerFactory.getLogger(BalanceMitigator.class);

    public static void main(String[] args) {
        // getContext(false) returns the current context, and setting its config location reloads
        // it from the file, resolved against the working directory.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        File file = new File("log4j2.xml");
        context.setConfigLocation(file.toURI());

        String startingMessage = "Starting balance mitigation process.....";
        System.out.println(startingMessage);
        logger.info(startingMessage);
        try {
            ClusterObserver clusterObserver = new ClusterObserver(Configuration.getInstance().getRedisHostAddress(),
                    Configuration.getInstance().getRedisHostPort(),
                    Configuration.getInstance().getRedisAuthPassword(),
                    10
            );

            // Stays null unless a keystore path is configured, so the observer gets either a full
            // keystore setup or none.
            SSLConfiguration sslConfiguration = null;

            if(Configuration.getInstance().getRedisKeystoreFilePath()!= null){
                sslConfiguration = SSLConfiguration.builder()
                        .keyStoreFilePath(Configuration.getInstance().getRedisKeystoreFilePath())
                        .keyStoreFilePassword(Configuration.getInstance().getRedisKeystoreFilePassword())
                        .keyStoreKeyPassword(Configuration.getInstance().getRedisKeystoreKeyPassword())
                        .build();
            }
            clusterObserver.setSslConfiguration(sslConfiguration);

            BalanceManager balanceManager = new BalanceManager("balance_mitigator",clusterObserver );
            Collection<Long> targetAccounts = Configuration.getInstance().getAccountIDList();
            if(targetAccounts.isEmpty()){
                targetAccounts = balanceManager.findTargetAccounts(Configuration.getInstance().getBalanceManagerID());
            }else if(targetAccounts.size() == 1 && targetAccounts.contains(-1L)){
                targetAccounts = BalanceTable.getAllAccounts();
            }

            logger.debug("Syncing account ids: {}", targetAccounts);
            balanceManager.syncAllAccounts(targetAccounts);
            // Runs only after syncAllAccounts returns normally; if the sync throws, the catch
            // below skips this shutdown call.
            balanceManager.onProcessShutdown(false);
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("exception", exception);
        }

        System.out.println("Process finished");
        // Exit stops the JVM even if other non-daemon threads are still alive.
        System.exit(0);
    }
}
