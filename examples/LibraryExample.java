import com.solnetro.balancemanager.BalanceManager;
import com.solnetro.balancemanager.lease.LeaseResponse;
import com.solnetro.balancemanager.recharge.RechargeManager;

/**
 * Starts a BalanceManager against the local services, seeds an account's Redis balance from its
 * MariaDB row, leases, returns, recharges and shuts down. Run it from the project root (the
 * README shows how), after the account's row exists in vbClientBalance.
 */
public class LibraryExample {
    public static void main(String[] args) throws Exception {
        long accountID = args.length > 0 ? Long.parseLong(args[0]) : 1001;
        BalanceManager balanceManager = new BalanceManager("example.bm", "127.0.0.1", 7000, "", null);
        System.out.println("BalanceManager started: " + balanceManager.getIdentifier());
        System.out.println("Seeded from MariaDB: " + balanceManager.loadBalanceInRedis(accountID));

        LeaseResponse response = new LeaseResponse();
        System.out.println("Leased: " + balanceManager.getLease(accountID, 25, response) + " " + response);
        System.out.println("Local balance after returning 5: " + balanceManager.returnLease(accountID, 5));

        RechargeManager rechargeManager = new RechargeManager("127.0.0.1", 7000, "", null);
        System.out.println("Redis balance after recharging 100: " + rechargeManager.increaseBalance(accountID, 100, 0));

        balanceManager.onProcessShutdown(true);
        System.out.println("Shut down, local balance returned to Redis.");
        System.exit(0);
    }
}
