// Stand-in for LiteOrm's ConflictAlgorithm (com.litesuits.orm, not served): the insert's ON CONFLICT clause.
package com.litesuits.orm.db.model;

import android.database.sqlite.SQLiteDatabase;

public enum ConflictAlgorithm {
    Abort(SQLiteDatabase.CONFLICT_ABORT);

    final int sqliteValue;

    ConflictAlgorithm(int sqliteValue) {
        this.sqliteValue = sqliteValue;
    }

    public int getSqliteValue() {
        return sqliteValue;
    }
}
