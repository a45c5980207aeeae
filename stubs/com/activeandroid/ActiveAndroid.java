// Stand-in for ActiveAndroid: opens the app's SQLite database "Application.db" and creates a
// table for each model class (column "Id" plus one per @Column field, indexes where asked).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class ActiveAndroid {
    private static final String NAME = "Application.db";
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration config) {
        String path = config.mContext.getDatabasePath(NAME).getPath();
        if (sDatabase != null && sDatabase.isOpen() && sDatabase.getPath().equals(path)) {
            return;
        }
        // This stub keeps no schema version and runs no migrations, unlike ActiveAndroid. Existing
        // tables are never altered.
        SQLiteDatabase db = config.mContext.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
        for (Class<? extends Model> type : config.mModelClasses) {
            String table = Model.tableName(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : Model.columnFields(type)) {
                sql.append(", ").append(f.getAnnotation(Column.class).name())
                        .append(' ').append(Model.sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
            for (Field f : Model.columnFields(type)) {
                String column = f.getAnnotation(Column.class).name();
                if (f.getAnnotation(Column.class).index()) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column
                            + " ON " + table + " (" + column + ")");
                }
            }
        }
        sDatabase = db;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return sDatabase;
    }
}
