/*
 * Runs Lua scripts on a Redis cluster through EVAL. Three scripts are read from the classpath
 * once, at class initialization, into static fields. incrementBalance, insertBMid and removeBMid
 * reuse those texts, each passing one key and two arguments. execute instead rereads the named
 * file on every call. The three named methods throw on null input, log any failure and rethrow it
 * to the caller.
 */
package com.solnetro.balancemanager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class LuaScriptExecutor
{
    private static final Logger logger = LoggerFactory.getLogger(LuaScriptExecutor.class);
    /**
     * These initializers run when the class loads. A script that cannot be read leaves an empty or
     * partial string here, and that text is later passed to eval unchanged.
     */
    private static final String balanceIncrementScript = loadLuaScript("BalanceIncrement.lua");
    private static final String bmIdInsertionScript = loadLuaScript("BMIdInsertion.lua");
    private static final String bmIdRemovalScript = loadLuaScript("BMIdRemoval.lua");
    private static String incrBalanceScriptHash = null;
    private static String bmIdInsertionScriptHash = null;

    /**
     * Reads lua-scripts/<fileName> from the classpath and ends every line, the last included, with
     * "\n". On IOException, a missing file included, the error is logged and whatever was read so
     * far is returned.
     */
    public static String loadLuaScript(String fileName)
    {
        StringBuilder luaScript=new StringBuilder();
        try (InputStream in=LuaScriptExecutor.class.getClassLoader().getResourceAsStream("lua-scripts/"+fileName)) {
            if (in == null) {
                // Throwing inside the try sends a missing resource to the catch below. The result
                // is an empty string, which execute reports as a load failure.
                throw new IOException("lua-scripts/" + fileName + " is not on the classpath");
            }
            BufferedReader br=new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line=br.readLine())!=null)
            {
                luaScript.append(line);
                luaScript.append("\n");
            }
        } catch (IOException e) {
            logger.error("Exception", e);
        }
        return luaScript.toString();
    }
    /**
     * Reloads the script from disk on each call rather than using the static copies. Returns null
     * when the script text is empty or keys is null. Only keys is null-checked; args goes straight
     * to Arrays.asList.
     */
    public static String execute(String luaFileName, JedisCluster jedisCluster, String[] keys, String[] args)
    {
        final String luaScript=loadLuaScript(luaFileName);
        if(luaScript.isEmpty())
        {
            logger.error("Failed to load lua script from file: {}",luaFileName);
            return null;
        }
        if(keys==null)
        {
            logger.error("Null keys list");
            return null;
        }
        List<String> keyList = Arrays.asList(keys);
        List<String> argList = Arrays.asList(args);

        return jedisCluster.eval(luaScript, keyList, argList).toString();
    }

    /**
     * Passes leaseKey as KEYS[1] and balanceField and amount as ARGV[1] and ARGV[2]. The amount
     * travels as a string, so the caller controls its text form. Returns the script's reply as
     * text.
     */
    public static String incrementBalance(JedisCluster jedisCluster, String leaseKey, String balanceField, String amount) throws Exception
    {
        ArrayList<String> keyList = null;
        ArrayList<String> argList = null;

        try
        {
            // This validation exception is caught by the handler below, so it is logged before it
            // reaches the caller.
            if(leaseKey == null || balanceField == null || amount == null)
            {
                throw new Exception(String.format("Null KEYS or AGRV. Given leaseKey: %s, balanceField: %s, and amount: %s", leaseKey, balanceField, amount));
            }

            keyList = new ArrayList<>();
            keyList.add(leaseKey);

            argList = new ArrayList<>();
            argList.add(balanceField);
            argList.add(amount);
            return jedisCluster.eval(balanceIncrementScript, keyList, argList).toString();
        }
        catch (Exception err)
        {
            logger.error("An error occurred while incrementing balance: ", err);
            throw err;
        }

    }

    /**
     * Uses the same layout as incrementBalance: leaseKey as KEYS[1], with bmIdField and
     * bmIdentifier as ARGV[1] and ARGV[2]. The null check lists the three inputs in a different
     * order, but it still covers all of them.
     */
    public static String insertBMid(JedisCluster jedisCluster, String leaseKey, String bmIdField, String bmIdentifier) throws Exception
    {
        ArrayList<String> keyList = null;
        ArrayList<String> argList = null;

        try
        {
            if(leaseKey == null || bmIdentifier == null || bmIdField == null)
            {
                throw new Exception(String.format("Null KEYS or AGRV. leaseKey: %s, bmIdentifier: %s, and bmIdField: %s", leaseKey, bmIdentifier, bmIdField));
            }

            keyList = new ArrayList<>();
            keyList.add(leaseKey);

            argList = new ArrayList<>();
            argList.add(bmIdField);
            argList.add(bmIdentifier);

            return jedisCluster.eval(bmIdInsertionScript, keyList, argList).toString();
        }
        catch (Exception err)
        {
            logger.error("An error occurred while inserting BMid: ", err);
            throw err;
        }
    }

    /**
     * Mirrors insertBMid with the removal script, passing the field and the identifier in the same
     * argument order.
     */
    public static String removeBMid(JedisCluster jedisCluster, String leaseKey, String bmIdField, String bmIdentifier) throws Exception
    {
        ArrayList<String> keyList = null;
        ArrayList<String> argList = null;

        try
        {
            if(leaseKey == null || bmIdentifier == null || bmIdField == null)
            {
                throw new Exception(String.format("Null KEYS or AGRV. leaseKey: %s, bmIdentifier: %s, and bmIdField: %s", leaseKey, bmIdentifier, bmIdField));
            }

            keyList = new ArrayList<>();
            keyList.add(leaseKey);

            argList = new ArrayList<>();
            argList.add(bmIdField);
            argList.add(bmIdentifier);

            return jedisCluster.eval(bmIdRemovalScript, keyList, argList).toString();
        }
        catch (Exception err)
        {
            logger.error("An error occurred while removing BMid: ", err);
            throw err;
        }
    }
}
