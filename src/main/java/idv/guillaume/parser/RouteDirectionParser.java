/*
 * Loads "&"-separated records of ","-separated fields into the database through SqliteDao, with
 * one insert per record that has the right field count. renewRouteDirection needs three fields and
 * renewRouteIdNoMap two, the latter also passing the city. Records without a comma, or with any
 * other field count, are skipped.
 */
package idv.guillaume.parser;

import android.database.sqlite.SQLiteDatabase;

import idv.guillaume.dao.SqliteDao;

/**
 * 路線去返程DB解析
 * 每筆資料以&分隔，欄位以,分隔
 */
public class RouteDirectionParser {

    /**
     * 路線去返程路線資料轉成DB結構，每筆需有三個欄位
     */
    public void renewRouteDirection(String routeDirection, SQLiteDatabase conn, SqliteDao db) {
        String[] row = routeDirection.split("&");
        for (int i = 0; i < row.length; i++) {
            String rowData = row[i];
            if (rowData != null && rowData.indexOf(",") > -1) {
                // String.split drops trailing empty fields, so "a,b," gives two fields and is
                // skipped here.
                String[] each = rowData.split(",");
                if (each != null && each.length == 3)
                    db.insertRouteDirection(each[0], each[1], each[2], conn);
            }
        }
    }

    /**
     * 路線ID對應路線編號，每筆需有兩個欄位
     * 
     * @param city 城市
     */
    public void renewRouteIdNoMap(String routeDirection, String city, SQLiteDatabase conn, SqliteDao db) {
        String[] row = routeDirection.split("&");
        for (int i = 0; i < row.length; i++) {
            String rowData = row[i];
            if (rowData != null && rowData.indexOf(",") > -1) {
                String[] each = rowData.split(",");
                if (each != null && each.length == 2)
                    db.insert(each[0], each[1], city, conn);
            }
        }
    }
}
