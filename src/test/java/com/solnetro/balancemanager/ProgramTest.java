/*
 * Runs com.solnetro.balancemanager.Test from target/classes in a separate JVM and expects it to
 * print only "Process finished" and exit with 0.
 */
package com.solnetro.balancemanager;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class ProgramTest {

    @Test
    void testProgramPrintsProcessFinished() throws Exception {
        // Uses the java binary of the JVM running the tests, and merges stderr into stdout so that
        // any error text fails the output check.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "com.solnetro.balancemanager.Test").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child process never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        assertEquals("Process finished", output.trim());
    }
}
