/*
 * Reads text resources from the classpath, runs Lua scripts on a Redis cluster through Jedis, and
 * builds class-and-line strings from the current thread's stack. executeLuaScript reloads its
 * script through loadLuaScript on every call before evaluating it. loadLuaScript keeps line
 * breaks, while readResourceFile drops them. Errors are printed rather than thrown, so callers get
 * whatever text was read, possibly empty.
 */
package com.solnetro.balancemanager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import redis.clients.jedis.JedisCluster;

public class Functions {
    public static String loadLuaScript(String luaFileName) {
        StringBuilder luaScript = new StringBuilder();

        try (InputStream is = Functions.class.getClassLoader().getResourceAsStream(luaFileName)) {
            // The assert is only checked when the JVM runs with assertions enabled; otherwise a
            // missing resource is not caught here.
            assert is != null;

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // Each line gets its newline back so that separate Lua statements and line
                // comments stay on separate lines.
                luaScript.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return luaScript.toString();
    }

    public static void executeLuaScript(String luaFileName, JedisCluster jedis, String key, String val) {
        String luaScript = loadLuaScript(luaFileName);

        ArrayList<String> keys = new ArrayList<>();
        keys.add(key);

        // The key is passed both as KEYS[1] and ARGV[1], and the value as ARGV[2].
        ArrayList<String> args = new ArrayList<>();
        args.add(key);
        args.add(val);

        jedis.eval(luaScript, keys, args);
    }

    public static String readResourceFile(String fileLocation) {
        StringBuilder sb = new StringBuilder();

        try (InputStream is = Functions.class.getClassLoader().getResourceAsStream(fileLocation)) {
            assert is != null;

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with no separator, so a file with lines "a" and "b" becomes
                    // "ab".
                    sb.append(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static String getCallerLocation() {
        // Index 3 skips Thread.getStackTrace, this method and its direct caller.
        StackTraceElement frame = Thread.currentThread().getStackTrace()[3];
        return frame.getClassName() + "[" + frame.getLineNumber() + "]";
    }

    public static String getStackTrace() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        String result = "\n";
        // Starting at 3 drops Thread.getStackTrace, this method and its caller, then lists the
        // frames further out.
        for (int i = 3; i < frames.length; i++) {
            StackTraceElement frame = frames[i];
            result += ("\t" + frame.getClassName() + "[" + frame.getLineNumber() + "]\n");
        }
        return result;
    }
}
