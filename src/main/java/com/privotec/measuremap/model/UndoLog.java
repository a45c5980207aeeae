/*
 * Holds one row of the undo log as immutable fields: the geometry it touched, the statement, what
 * kind of statement it was, and its data, extras and creation time. The cursor constructor reads
 * columns by name from the cursor's current row and hands them to the field constructor.
 */
package com.privotec.measuremap.model;

import android.database.Cursor;

public class UndoLog {
    /**
     * Values stored in statementType: 0 for insert, 1 for delete, 2 for update.
     */
    public static final int STATEMENT_TYPE_INSERT = 0;
    public static final int STATEMENT_TYPE_DELETE = 1;
    public static final int STATEMENT_TYPE_UPDATE = 2;

    public final int id;
    public final int geometryId;
    public final int geometryType;
    public final String statement;
    public final int statementType;
    public final String data;
    public final String extras;
    public final String timestamp;

    /**
     * The cursor must sit on a row and hold all eight named columns; getColumnIndex gives -1 for a
     * missing one.
     */
    public UndoLog(Cursor cursor) {
        this(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getInt(cursor.getColumnIndex("geometry_id")),
                cursor.getInt(cursor.getColumnIndex("geometry_type")),
                cursor.getString(cursor.getColumnIndex("statement")),
                cursor.getInt(cursor.getColumnIndex("statement_type")),
                cursor.getString(cursor.getColumnIndex("data_changes")),
                cursor.getString(cursor.getColumnIndex("extras")),
                cursor.getString(cursor.getColumnIndex("created_on"))
        );
    }

    public UndoLog(int id, int geometryId, int geometryType, String statement, int statementType, String data, String extras, String timestamp) {
        this.id = id;
        this.geometryId = geometryId;
        this.geometryType = geometryType;
        this.statement = statement;
        this.statementType = statementType;
        this.data = data;
        this.extras = extras;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // One key=value pair per line, for logging.
        return  "id=" + id + "\n" +
                "geoId=" + geometryId + "\n" +
                "geoType=" + geometryType + "\n" +
                "statement=" + statement + "\n" +
                "statementType=" + statementType + "\n" +
                "data=" + data + "\n" +
                "extras=" + extras + "\n" +
                "timestamp=" + timestamp;
    }
}
