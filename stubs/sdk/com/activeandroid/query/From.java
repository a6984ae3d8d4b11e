// Stand-in for ActiveAndroid's From: the table and WHERE clauses of a Select or Delete; values go as SQL parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArguments = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /** A second where is joined to the first with AND. */
    public From where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(clause).append(')');
        for (Object arg : args) {
            mArguments.add(String.valueOf(arg));
        }
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    /** The matching rows, or null for a Delete after it has deleted them. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = Cache.openDatabase(mType);
        String table = "\"" + Cache.getTableName(mType) + "\"";
        String[] args = mArguments.toArray(new String[0]);
        if (mDelete) {
            db.delete(table, mWhere.length() > 0 ? mWhere.toString() : null, args);
            return null;
        }
        return (List<T>) query(db, table, args, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        // A Delete here removes every matching row and returns null, unlike ActiveAndroid, whose
        // executeSingle on a Delete limits the query to one row and deletes only that model.
        if (mDelete) {
            execute();
            return null;
        }
        SQLiteDatabase db = Cache.openDatabase(mType);
        List<? extends Model> rows = query(db, "\"" + Cache.getTableName(mType) + "\"",
                mArguments.toArray(new String[0]), "1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<? extends Model> query(SQLiteDatabase db, String table, String[] args, String limit) {
        List<Model> rows = new ArrayList<>();
        Cursor cursor = db.query(table, null, mWhere.length() > 0 ? mWhere.toString() : null, args,
                null, null, null, limit);
        try {
            while (cursor.moveToNext()) {
                rows.add(Cache.load(mType, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
