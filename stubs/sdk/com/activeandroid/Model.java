// Stand-in for ActiveAndroid's Model: saves and deletes one row of the class's @Table in SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    /** The row's "Id"; transient, so Gson neither reads nor writes it. */
    private transient Long mRowId;

    public Model() {
    }

    void setRowId(Long id) {
        mRowId = id;
    }

    public final void save() {
        SQLiteDatabase db = Cache.openDatabase(getClass());
        ContentValues values = Cache.toValues(this);
        if (mRowId == null) {
            mRowId = db.insert("\"" + Cache.getTableName(getClass()) + "\"", null, values);
        } else {
            db.update("\"" + Cache.getTableName(getClass()) + "\"", values, "Id=?", new String[]{mRowId.toString()});
        }
    }

    public final void delete() {
        if (mRowId != null) {
            Cache.openDatabase(getClass()).delete("\"" + Cache.getTableName(getClass()) + "\"", "Id=?",
                    new String[]{mRowId.toString()});
            mRowId = null;
        }
    }
}
