// Stand-in for ActiveAndroid's Set: the SET and WHERE parts of an Update; values go as SQL parameters.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private String mWhere;
    private final List<String> mArguments = new ArrayList<>();

    Set(Class<? extends Model> type, String set, Object... args) {
        mType = type;
        mSet = set;
        for (Object arg : args) {
            mArguments.add(String.valueOf(arg));
        }
    }

    public Set where(String where, Object... args) {
        mWhere = where;
        for (Object arg : args) {
            mArguments.add(String.valueOf(arg));
        }
        return this;
    }

    public void execute() {
        Cache.openDatabase(mType).execSQL("UPDATE \"" + Cache.getTableName(mType) + "\" SET " + mSet
                + (mWhere != null ? " WHERE " + mWhere : ""), mArguments.toArray());
    }
}
