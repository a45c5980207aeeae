// Stand-in for ActiveAndroid: a row of the table named by the subclass's @Table, one column per
// @Column field (String TEXT; int, long, Date as millis INTEGER; double REAL; byte[] BLOB).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row the first time, updates it afterwards. */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columnFields(getClass())) {
                String column = f.getAnnotation(Column.class).name();
                Object v = f.get(this);
                if (v == null) {
                    values.putNull(column);
                } else if (v instanceof String) {
                    values.put(column, (String) v);
                } else if (v instanceof Date) {
                    values.put(column, ((Date) v).getTime());
                } else if (v instanceof byte[]) {
                    values.put(column, (byte[]) v);
                } else if (v instanceof Double) {
                    values.put(column, (Double) v);
                } else {
                    values.put(column, ((Number) v).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[]{mId.toString()});
        }
    }

    public final void delete() {
        if (mId != null) {
            // the id stays: callers still name the deleted row by it
            ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[]{mId.toString()});
        }
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /** Fills this model from the current row of a cursor over its table. */
    public final void loadFromCursor(Cursor c) {
        mId = c.getLong(c.getColumnIndexOrThrow("Id"));
        try {
            for (Field f : columnFields(getClass())) {
                int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
                Class<?> t = f.getType();
                if (t == int.class) {
                    f.setInt(this, c.getInt(i));
                } else if (t == long.class) {
                    f.setLong(this, c.getLong(i));
                } else if (t == double.class) {
                    f.setDouble(this, c.getDouble(i));
                } else if (c.isNull(i)) {
                    f.set(this, null);
                } else if (t == String.class) {
                    f.set(this, c.getString(i));
                } else if (t == byte[].class) {
                    f.set(this, c.getBlob(i));
                } else {
                    f.set(this, new Date(c.getLong(i)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * Only int, long, Date, double, String and byte[] fields get a column in this stub, and any
     * other field type throws. ActiveAndroid also stores boolean and the boxed types such as
     * Integer, Boolean and Float.
     */
    static String sqlType(Class<?> t) {
        if (t == int.class || t == long.class || t == Date.class) {
            return "INTEGER";
        } else if (t == double.class) {
            return "REAL";
        } else if (t == String.class) {
            return "TEXT";
        } else if (t == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("no column type for " + t);
    }
}
