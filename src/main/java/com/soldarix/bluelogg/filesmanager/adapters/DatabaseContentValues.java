/*
 * Collects column and value pairs in put order and renders them as SQL text for INSERT OR IGNORE
 * or UPDATE, with each value written as a single-quoted literal.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import java.util.ArrayList;

public class DatabaseContentValues
{
    /**
     * Both insert and update emit columns in this list's order.
     */
    ArrayList<Values> list = new ArrayList<>();

    public void put(String key, String value)
    {
        // Values are written inside single quotes, so embedded quotes are doubled.
        list.add(new Values(key,value == null ? null : value.replace("'", "''")));
    }

    public void put(String key, int value)
    {
        // Numbers are stored as decimal text, so put("C", 12) is rendered as '12'.
        list.add(new Values(key,value+""));
    }

    public void put(String key, long value)
    {
        list.add(new Values(key,value+""));
    }

    public void put(String key, double value)
    {
        list.add(new Values(key,value+""));
    }

    public String insert(String table)
    {
        // Example: put("NAME","x") then put("OBJID",7) gives INSERT OR IGNORE INTO T
        // ('NAME','OBJID') VALUES ('x','7');
        String sql = "INSERT OR IGNORE INTO "+table+" (";
        for(int i = 0; i < list.size(); i++)
        {
            if(i!=list.size()-1)
            {
                sql += "'"+list.get(i).KEY + "',";
            }
            else
            {
                sql += "'"+list.get(i).KEY +"'";
            }
        }

        sql +=") VALUES (";

        for(int i = 0; i < list.size(); i++)
        {
            if(i!=list.size()-1)
            {
                sql += "'"+list.get(i).VALUE + "',";
            }
            else
            {
                sql += "'"+list.get(i).VALUE +"'";
            }
        }

        sql +=");";

        return sql;
    }

    public String update(String table, String where)
    {
        String sql = "UPDATE "+table+" SET ";

        for(int i = 0; i < list.size(); i++)
        {
            // Keys are written unquoted here, and the where text is appended as given:
            // update("REPORT","OBJID=3") with one CITY pair yields UPDATE REPORT SET  CITY = 'x'
            // WHERE OBJID=3;
            sql+= " " +list.get(i).KEY+ " = '"+list.get(i).VALUE+"' ";
            if(i!=list.size()-1) sql+=",";
        }

        sql += " WHERE "+where+";";

        return sql;
    }

    class Values
    {
        String KEY;
        String VALUE;
        int VALUE_INT;

        public Values(String key, String value)
        {
            this.KEY = key;
            this.VALUE= value;
        }

        public Values(String key, int value)
        {
            this.KEY = key;
            this.VALUE_INT = value;
        }
    }
}
