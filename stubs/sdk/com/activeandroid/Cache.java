// Stand-in for ActiveAndroid's Cache: holds the database and makes each @Table model's table on first use.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cache {
    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<>();

    private Cache() {
    }

    public static synchronized void initialize(Context context) {
        if (sHelper == null) {
            sHelper = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
                // Empty here: each model's table is made in openDatabase on its first use, unlike
                // ActiveAndroid, which creates every model's table when the database is created.
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                // Empty here, so no migration runs, unlike ActiveAndroid, which runs its migration
                // scripts on upgrade.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /** The open database; the table of type is made first if it is missing. */
    public static synchronized SQLiteDatabase openDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (!sColumns.containsKey(type)) {
            List<Field> fields = new ArrayList<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + getTableName(type)
                    + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    String sqlType = sqlType(field.getType());
                    // Fields of other types, such as Date or a Model reference, are never stored
                    // in this stub, unlike ActiveAndroid, which maps them through type serializers
                    // or as row ids.
                    if (column == null || sqlType == null || Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    sql.append(", \"").append(column.name()).append("\" ").append(sqlType);
                    if (column.unique()) {
                        sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                    }
                }
            }
            db.execSQL(sql.append(")").toString());
            for (Field field : fields) {
                String name = field.getAnnotation(Column.class).name();
                if (field.getAnnotation(Column.class).index()) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + getTableName(type) + "_" + name
                            + "\" ON \"" + getTableName(type) + "\" (\"" + name + "\")");
                }
            }
            sColumns.put(type, fields);
        }
        return db;
    }

    public static String getTableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }

    static ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : sColumns.get(model.getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** Builds one model of type from the cursor's current row. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            // A new instance every time in this stub, unlike ActiveAndroid, which reuses a model
            // already in its entity cache for that Id.
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
            for (Field field : sColumns.get(type)) {
                int i = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (i < 0 || cursor.isNull(i)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                    continue;
                }
                Class<?> t = field.getType();
                if (t == String.class) {
                    field.set(model, cursor.getString(i));
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(i) != 0);
                } else if (t == double.class || t == Double.class) {
                    field.set(model, cursor.getDouble(i));
                } else {
                    field.set(model, cursor.getFloat(i));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
