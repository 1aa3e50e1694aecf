/*
 * Supplies one shared, insertion-ordered table that maps equipment model names to integer codes.
 */
package com.soldarix;

import java.util.LinkedHashMap;

public class Equipment
{
    private static final LinkedHashMap<String,Integer> list = new LinkedHashMap<>();

    /**
     * Each call puts the same entries again into the one static map and returns that map, so
     * callers share it; keys keep their first insertion order. Several names map to the same code
     * (0, 80), so the map cannot be inverted by value.
     */
    public static LinkedHashMap<String,Integer> getList()
    {
        list.put( "DT70KV", 70);
        list.put( "EM4050", 4050);
        list.put( "EM4055", -3);
        list.put( "EM4058", 4058);
        list.put( "EM5254", 5254);
        list.put( "HP30KV", 30000);
        list.put( "HP60KV", 60000);
        list.put( "HP80KV", 80);
        list.put( "HP-1080kV", 80);
        list.put( "MD1035e", 0);
        list.put( "MD1035X", 0);
        list.put( "MD2560e", 0);
        list.put( "MD5050s", 0);
        list.put( "MD5050S", 0);
        list.put( "MD5060e", 0);
        list.put( "MD5060x", 0);
        list.put( "MD5KVR", 5000);
        list.put( "MD10KVx", 10001);
        list.put( "MD10KVR", 10000);
        list.put( "MD15KVR", 15000);
        list.put( "MPK105R", 105);
        list.put( "MPK105x", -2);
        list.put( "MPK203x", -1);
        list.put( "MPK215R", 215);
        list.put( "MPK256", 256);
        list.put( "MPK257", 257);
        list.put( "MTD20KWR", 20);
        list.put( "TM25m", -4);
        list.put( "TM25R", 25);
        list.put( "TM25t", 26);
        return list;
    }
}
