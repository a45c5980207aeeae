// Stand-in for ActiveAndroid: the table and optional where clause (with ? arguments) of a Select
// or Delete; execute runs it (a Delete answers null).
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArgs;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArgs[i] = String.valueOf(args[i]);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = mType.getAnnotation(Table.class).name();
        if (mDelete) {
            db.delete(table, mWhere, mArgs);
            return null;
        }
        List<T> models = new ArrayList<>();
        try (Cursor c = db.query(table, null, mWhere, mArgs, null, null, null)) {
            while (c.moveToNext()) {
                // Each query builds new objects, whereas ActiveAndroid hands back the instance
                // already cached for that row's id.
                T model = (T) mType.getDeclaredConstructor().newInstance();
                model.loadFromCursor(c);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }

    public <T extends Model> T executeSingle() {
        List<T> models = execute();
        return models == null || models.isEmpty() ? null : models.get(0);
    }
}
