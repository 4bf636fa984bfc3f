package jp.co.evvetro.ppsdk.core.logdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * DBテーブルに対する汎用的なアクセッサーです。
 *
 * @property db SQLite データベース
 * @property tableName テーブル名
 */
public abstract class TableDao {
    public final SQLiteDatabase db;
    public final String tableName;

    /**
     * DBテーブル汎用アクセッサーを初期化します。
     *
     * @param db SQLite データベース
     * @param tableName テーブル名
     */
    public TableDao(SQLiteDatabase db, String tableName) {
        this.db = db;
        this.tableName = tableName;
    }

    /**
     * テーブルのすべてのデータを取得するためのクエリ文字列を返します。
     *
     * @return SQL 文字列
     */
    public final String selectAllQuery() {
        // The table name is concatenated unescaped, so it must be a valid SQL identifier.
        return "SELECT * FROM " + tableName;
    }

    /**
     * 指定されたクエリを実行します。
     *
     * @param query SQL 文字列
     * @return 取得データのカーソル
     */
    public final Cursor query(String query) {
        // No selection arguments are bound; the caller owns the returned cursor and must close it.
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }
}
