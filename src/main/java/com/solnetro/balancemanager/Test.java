/*
 * Prints a completion message, then ends the JVM with status zero.
 */
package com.solnetro.balancemanager;

public class Test {
    public static void main(String[] args) {
        System.out.println("Process finished");
        // Exits at once, so still-running non-daemon threads do not keep the process alive.
        System.exit(0);
    }
}
