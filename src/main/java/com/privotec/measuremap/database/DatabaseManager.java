/*
 * Owns the app's SQLite schema and the opening logic, and turns cursor rows into polygon, point
 * and spot model objects. A lazily built SqliteHelper opens the database named by app.appNameEng
 * at schema version 19. Its onCreate builds the tables, its onUpgrade drops and rebuilds the
 * polygon, point, spot and undo tables, and every open rebuilds the undo machinery. That machinery
 * is a connection-local undolog table fed by TEMP triggers on polygons, points and spots, and each
 * trigger is gated by a flag row in trigger_control. The static getXFromCursor methods read rows
 * by fixed column positions and switch off each model's save-to-database while filling it, so
 * loading does not write back.
 */
package com.privotec.measuremap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privotec.measuremap.custom.AwesomePointsList;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

public class DatabaseManager {
    private static final String TAG = "DatabaseManager";
    /**
     * Cast from the context's application context in the constructor; SqliteHelper, an inner
     * class, reads app.appNameEng from it as the database name.
     */
    private App app;
    private Context context;
    /**
     * Schema version handed to SqliteHelper. SQLiteOpenHelper compares it with the version stored
     * in the file and calls onUpgrade when the stored one is lower, which here rebuilds the main
     * tables.
     */
    private int version = 19;
    /**
     * Created on the first getWritable or getReadable call and then reused by both, so they share
     * one helper.
     */
    private SqliteHelper helper;

    /**
     * The application context must be an App, or the cast throws ClassCastException. No database
     * work happens here; opening waits for getWritable or getReadable.
     */
    public DatabaseManager(Context c){
        app = (App) c.getApplicationContext();
        context = c;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened, because the exception
     * is only printed, so callers must check the result. The first successful open runs onCreate
     * or onUpgrade as needed, and then onOpen.
     */
    public SQLiteDatabase getWritable() {
        if(helper==null){
            helper = new SqliteHelper(context, version);
        }
        SQLiteDatabase aux = null;
        try{
            aux = helper.getWritableDatabase();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return aux;
    }

    /**
     * Uses the same lazy helper and returns null on failure, like getWritable. SQLiteOpenHelper
     * usually hands back a writable database here as well, so callers should not count on it being
     * read-only.
     */
    public SQLiteDatabase getReadable(){
        if(helper==null){
            helper = new SqliteHelper(context, version);
        }
        SQLiteDatabase aux = null;
        try{
            aux = helper.getReadableDatabase();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return aux;
    }

    /**
     * Closes the helper's open database but keeps the helper. A later getWritable or getReadable
     * reopens through it, and onOpen runs again, which starts an empty undo log.
     */
    public void close(){
        if(helper!=null){
            helper.close();
        }
    }

    /**
     * Drops polygons with all its rows and builds it again with the current columns and unique
     * index.
     */
    private static void recreatePolygonsTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS polygons");
        createPolygonsTable(db);
    }

    /**
     * Creation relies on IF NOT EXISTS, so an existing table is left unchanged even if its columns
     * are older. The existence check above feeds only the log line.
     */
    private static void createPolygonsTable(SQLiteDatabase db){
        boolean exists = DatabaseManager.checkTableExists(db, "polygons");
        Logger.i(TAG, "checkTableExists - "+exists);
        db.execSQL("CREATE TABLE IF NOT EXISTS polygons(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "polygon_id INTEGER NOT NULL, " +
                "title TEXT, " +
                "description TEXT, " +
                "shape INTEGER, " +
                "num_points INTEGER, " +
                "line_color INTEGER, " +
                "line_width INTEGER, " +
                "area_color INTEGER, " +
                "total_area TEXT NOT NULL, " +
                "total_perimeter TEXT NOT NULL, " +
                "is_locked BOOLEAN, " +
                "is_hole BOOLEAN, " +
                "show_pins BOOLEAN, " +
                "show_pins_when_unlocked BOOLEAN, " +
                "no_surface BOOLEAN, " +
                "show_distances BOOLEAN, " +
                "show_area_measure BOOLEAN, " +
                "show_perim_measure BOOLEAN, " +
                "desc_text_size INTEGER, " +
                "dist_text_size INTEGER, " +
                "desc_alpha INTEGER, "+
                "dist_alpha INTEGER, "+
                "title_label_lat DOUBLE, "+
                "title_label_lon DOUBLE, "+
                "is_buffer BOOLEAN, "+
                "parent_id INTEGER)"
        );
        // The unique index makes polygon_id the working key: a second row with an existing
        // polygon_id is rejected with a constraint error, while _id only numbers the rows.
        DatabaseManager.createUniqueIndex(db, "index_poly_id", "polygons", "polygon_id");
    }

    /**
     * Looks the name up in sqlite_master, which lists only the main schema, so TEMP tables such as
     * undolog are not found. Any exception is printed and reported as false, and the cursor is
     * closed in every case.
     */
    private static boolean checkTableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        Cursor c = null;
        try{
            c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
            if(c!=null){
                if(c.getCount() > 0){
                    result = true;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if(c!=null){
                c.close();
            }
        }
        return result;
    }

    /**
     * Triggers are dropped by name before each rebuild because CREATE TRIGGER without IF NOT
     * EXISTS fails when the trigger is already there.
     */
    private static void dropTriggerIfExists(SQLiteDatabase db, String triggerName){
        db.execSQL("DROP TRIGGER IF EXISTS "+triggerName);
    }

    /**
     * Discards every stored point and creates the table and its indexes again.
     */
    private static void recreatePointsTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS points");
        createPointsTable(db);
    }

    /**
     * point_id is indexed but not unique, unlike polygon_id in polygons. Lookups by owning
     * polygon, by latitude and by longitude each get their own single-column index.
     */
    private static void createPointsTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS points(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "polygon_id INTEGER NOT NULL, " +
                "point_id INTEGER NOT NULL, " +
                "p_index INTEGER, " +
                "latitude DOUBLE, " +
                "longitude DOUBLE, " +
                "altitude DOUBLE, " +
                "description TEXT, " +
                "desc_latitude DOUBLE, " +
                "desc_longitude DOUBLE, " +
                "show_in_report BOOLEAN, " +
                "show_desc BOOLEAN)"
        );
        DatabaseManager.createIndex(db, "index_point_id", "points", "point_id");
        DatabaseManager.createIndex(db, "index_point_poly_id", "points", "polygon_id");
        DatabaseManager.createIndex(db, "index_point_lat", "points", "latitude");
        DatabaseManager.createIndex(db, "index_point_lon", "points", "longitude");
    }

    /**
     * Discards every stored spot and creates the table and its indexes again.
     */
    private static void recreateSpotTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS spots");
        createSpotTable(db);
    }

    /**
     * Spots carry their own coordinates and icon and have no polygon column. Latitude and
     * longitude are indexed separately.
     */
    private static void createSpotTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS spots(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "spot_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, " +
                "description TEXT, " +
                "icon_id INTEGER NOT NULL, " +
                "latitude DOUBLE, " +
                "longitude DOUBLE, " +
                "altitude DOUBLE, " +
                "desc_latitude DOUBLE, " +
                "desc_longitude DOUBLE, " +
                "show_in_report BOOLEAN, " +
                "show_name BOOLEAN)"
        );
        DatabaseManager.createIndex(db, "index_spot_lat", "spots", "latitude");
        DatabaseManager.createIndex(db, "index_spot_lon", "spots", "longitude");
    }

    /**
     * Undolog and trigger_control are TEMP objects, which live for one connection only, so they
     * are rebuilt on every open. The rebuild also clears any undo history already in the same
     * connection.
     */
    public static void recreateUndoLogTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS undolog");
        createUndoLogTable(db);
    }

    private static void createUndoLogTable(SQLiteDatabase db) {
        // Each row holds a statement that reverses one change. The triggers below write
        // geometry_type 3 for polygons, 0 for points and 2 for spots. They write statement_type 1
        // for a logged insert, 2 for an update and 0 for a delete. SQLite fills created_on.
        db.execSQL("CREATE TEMP TABLE IF NOT EXISTS undolog(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "geometry_type INTEGER NOT NULL, " +
                "geometry_id INTEGER NOT NULL, " +
                "statement TEXT, " +
                "statement_type INTEGER NOT NULL, " +
                "data_changes TEXT, " +
                "extras TEXT, " +
                "created_on TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL)");

        // trigger_control must exist before the triggers are built, since each recreate method
        // writes its enable flags there. Dropping it first also resets every flag.
        recreateTriggerControlTable(db);

        // The triggers are TEMP as well, and they need undolog in place to write into.
        recreateUndoPolygonsTriggers(db);
        recreateUndoPointsTrigger(db);
        recreateUndoSpotsTrigger(db);
    }

    /**
     * Drops all enable flags. A trigger whose row is gone stops firing until setTriggerEnabled
     * adds the row back.
     */
    private static void recreateTriggerControlTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS trigger_control");
        createTriggerControlTable(db);
    }

    /**
     * name is not declared unique; setTriggerEnabled keeps one row per name by updating before it
     * inserts.
     */
    private static void createTriggerControlTable(SQLiteDatabase db) {
        db.execSQL("CREATE TEMP TABLE IF NOT EXISTS trigger_control(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "enabled BOOLEAN NOT NULL, "+
                "name TEXT NOT NULL)"
        );
    }

    /**
     * Every change to polygons logs the statement that undoes it. An insert logs a DELETE by
     * polygon_id, an update logs an UPDATE that sets every column back to its old value, and a
     * delete logs an INSERT of the full old row. All three triggers end up enabled.
     */
    public static void recreateUndoPolygonsTriggers(SQLiteDatabase db){
        dropTriggerIfExists(db, "_polygons_it");
        dropTriggerIfExists(db, "_polygons_ut");
        dropTriggerIfExists(db, "_polygons_dt");

        // Fires AFTER INSERT so new.polygon_id is final. For example, inserting polygon 7 logs
        // 'DELETE FROM polygons WHERE polygon_id=7' with statement_type 1.
        db.execSQL("CREATE TEMP TRIGGER _polygons_it AFTER INSERT ON polygons WHEN (SELECT enabled from trigger_control where name='_polygons_it') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement, data_changes)  VALUES(3,new.polygon_id,1, 'DELETE FROM polygons WHERE polygon_id='||new.polygon_id,'polygon_id='||new.polygon_id); END;");
        // Old values go through quote(), so text is escaped and NULL becomes the literal NULL in
        // the replay statement, which finds its row by old.polygon_id. data_changes stores a
        // readable key=value list of the old row.
        db.execSQL("CREATE TEMP TRIGGER _polygons_ut AFTER UPDATE ON polygons WHEN (SELECT enabled from trigger_control where name='_polygons_ut') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement, data_changes)  VALUES(3, old.polygon_id,2, 'UPDATE polygons SET title='||quote(old.title)||',description='||quote(old.description)||',shape='||quote(old.shape)||',num_points='||quote(old.num_points)||',line_color='||quote(old.line_color)||',line_width='||quote(old.line_width)||',area_color='||quote(old.area_color)||',total_area='||quote(old.total_area)||',total_perimeter='||quote(old.total_perimeter)||',is_locked='||quote(old.is_locked)||',is_hole='||quote(old.is_hole)||',show_pins='||quote(old.show_pins)||',show_pins_when_unlocked='||quote(old.show_pins_when_unlocked)||',no_surface='||quote(old.no_surface)||',show_distances='||quote(old.show_distances)||',show_area_measure='||quote(old.show_area_measure)||',show_perim_measure='||quote(old.show_perim_measure)||',desc_text_size='||quote(old.desc_text_size)||',dist_text_size='||quote(old.dist_text_size)||',desc_alpha='||quote(old.desc_alpha)||',dist_alpha='||quote(old.dist_alpha)||',title_label_lat='||quote(old.title_label_lat)||',title_label_lon='||quote(old.title_label_lon)||',is_buffer='||quote(old.is_buffer)||',parent_id='||quote(old.parent_id)||' WHERE polygon_id='||old.polygon_id,'polygon_id='||old.polygon_id||',title='||old.title||',description='||old.description||',shape='||old.shape||',num_points='||old.num_points||',line_color='||old.line_color||',line_width='||old.line_width||',area_color='||old.area_color||',total_area='||old.total_area||',total_perimeter='||old.total_perimeter||',is_locked='||old.is_locked||',is_hole='||old.is_hole||',show_pins='||old.show_pins||',show_pins_when_unlocked='||old.show_pins_when_unlocked||',no_surface='||old.no_surface||',show_distances='||old.show_distances||',show_area_measure='||old.show_area_measure||',show_perim_measure='||old.show_perim_measure||',desc_text_size='||old.desc_text_size||',dist_text_size='||old.dist_text_size||',desc_alpha='||old.desc_alpha||',dist_alpha='||old.dist_alpha||',title_label_lat='||old.title_label_lat||',title_label_lon='||old.title_label_lon||',is_buffer='||old.is_buffer||',parent_id='||old.parent_id); END;");
        // This trigger fires BEFORE DELETE so the old row is still readable. The INSERT it logs
        // wraps every value but the id in quote(), so NULLs and text replay as valid SQL.
        db.execSQL("CREATE TEMP TRIGGER _polygons_dt BEFORE DELETE ON polygons WHEN (SELECT enabled from trigger_control where name='_polygons_dt') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement, data_changes)  VALUES(3, old.polygon_id,0, 'INSERT INTO polygons (polygon_id,title,description,shape,num_points,line_color,line_width,area_color,total_area,total_perimeter,is_locked,is_hole,show_pins,show_pins_when_unlocked,no_surface,show_distances,show_area_measure,show_perim_measure,desc_text_size,dist_text_size,desc_alpha,dist_alpha,title_label_lat,title_label_lon,is_buffer,parent_id) VALUES('||old.polygon_id||','||quote(old.title)||','||quote(old.description)||','||quote(old.shape)||','||quote(old.num_points)||','||quote(old.line_color)||','||quote(old.line_width)||','||quote(old.area_color)||','||quote(old.total_area)||','||quote(old.total_perimeter)||','||quote(old.is_locked)||','||quote(old.is_hole)||','||quote(old.show_pins)||','||quote(old.show_pins_when_unlocked)||','||quote(old.no_surface)||','||quote(old.show_distances)||','||quote(old.show_area_measure)||','||quote(old.show_perim_measure)||','||quote(old.desc_text_size)||','||quote(old.dist_text_size)||','||quote(old.desc_alpha)||','||quote(old.dist_alpha)||','||quote(old.title_label_lat)||','||quote(old.title_label_lon)||','||quote(old.is_buffer)||','||quote(old.parent_id)||');', 'polygon_id='||old.polygon_id||',title='||old.title||',description='||old.description||',shape='||old.shape||',num_points='||old.num_points||',line_color='||old.line_color||',line_width='||old.line_width||',area_color='||old.area_color||',total_area='||old.total_area||',total_perimeter='||old.total_perimeter||',is_locked='||old.is_locked||',is_hole='||old.is_hole||',show_pins='||old.show_pins||',show_pins_when_unlocked='||old.show_pins_when_unlocked||',no_surface='||old.no_surface||',show_distances='||old.show_distances||',show_area_measure='||old.show_area_measure||',show_perim_measure='||old.show_perim_measure||',desc_text_size='||old.desc_text_size||',dist_text_size='||old.dist_text_size||',desc_alpha='||old.desc_alpha||',dist_alpha='||old.dist_alpha||',title_label_lat='||old.title_label_lat||',title_label_lon='||old.title_label_lon||',is_buffer='||old.is_buffer||',parent_id='||old.parent_id); END;");

        // Enabling must follow creation. A trigger with no trigger_control row gets NULL from its
        // WHEN subquery and does not fire.
        setTriggerEnabled(db, "_polygons_it", true);
        setTriggerEnabled(db, "_polygons_ut", true);
        setTriggerEnabled(db, "_polygons_dt", true);
    }

    // Undo triggers only fire while their row in trigger_control is enabled
    public static void setTriggerEnabled(SQLiteDatabase db, String triggerName, boolean enabled){
        // Works as an upsert keyed by name: it updates matching rows first and inserts only when
        // none matched. The Boolean is stored as 1 or 0, which the triggers' WHEN clause reads as
        // true or false. While a trigger is on, running one of its logged statements is itself
        // logged as a new undolog row.
        ContentValues cv = new ContentValues();
        cv.put("name", triggerName);
        cv.put("enabled", enabled);

        int rows = db.update("trigger_control", cv, "name=?",new String[]{""+triggerName});
        if(rows==0){
            db.insert("trigger_control", null, cv);
        }
    }

    /**
     * Point triggers log undo statements the way the polygon triggers do, but they put the owning
     * polygon_id in extras instead of a data_changes summary. Each point's undo row therefore also
     * records its polygon.
     */
    public static void recreateUndoPointsTrigger(SQLiteDatabase db) {
        dropTriggerIfExists(db, "_points_it");
        dropTriggerIfExists(db, "_points_ut");
        dropTriggerIfExists(db, "_points_dt");

        // Inserting point 12 of polygon 7 logs 'DELETE FROM points WHERE point_id=12' with
        // geometry_type 0, statement_type 1 and extras 7.
        db.execSQL("CREATE TEMP TRIGGER _points_it AFTER INSERT ON points WHEN (SELECT enabled from trigger_control where name='_points_it') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement, extras)  VALUES(0,new.point_id,1, 'DELETE FROM points WHERE point_id='||new.point_id,new.polygon_id); END;");
        // The logged UPDATE restores all eleven columns, polygon_id and point_id included, and
        // finds its row by old.point_id.
        db.execSQL("CREATE TEMP TRIGGER _points_ut AFTER UPDATE ON points WHEN (SELECT enabled from trigger_control where name='_points_ut') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement, extras)  VALUES(0, old.point_id,2, 'UPDATE points SET polygon_id='||quote(old.polygon_id)||',point_id='||quote(old.point_id)||',p_index='||quote(old.p_index)||',latitude='||quote(old.latitude)||',longitude='||quote(old.longitude)||',altitude='||quote(old.altitude)||',description='||quote(old.description)||',desc_latitude='||quote(old.desc_latitude)||',desc_longitude='||quote(old.desc_longitude)||',show_in_report='||quote(old.show_in_report)||',show_desc='||quote(old.show_desc)||' WHERE point_id='||old.point_id,old.polygon_id); END;");
        // Fires BEFORE DELETE, as for polygons, so the old row is still readable. geometry_id is
        // filled from quote(old.point_id), and the logged INSERT quotes every column.
        db.execSQL("CREATE TEMP TRIGGER _points_dt BEFORE DELETE ON points WHEN (SELECT enabled from trigger_control where name='_points_dt') BEGIN INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement, extras)  VALUES(0,quote(old.point_id),0,'INSERT INTO points (polygon_id,point_id,p_index,latitude,longitude,altitude,description,desc_latitude,desc_longitude,show_in_report,show_desc) VALUES('||quote(old.polygon_id)||','||quote(old.point_id)||','||quote(old.p_index)||','||quote(old.latitude)||','||quote(old.longitude)||','||quote(old.altitude)||','||quote(old.description)||','||quote(old.desc_latitude)||','||quote(old.desc_longitude)||','||quote(old.show_in_report)||','||quote(old.show_desc)||')',old.polygon_id); END;");

        setTriggerEnabled(db, "_points_it", true);
        setTriggerEnabled(db, "_points_ut", true);
        setTriggerEnabled(db, "_points_dt", true);
    }

    /**
     * Spot triggers write no data_changes or extras, only the reversing statement with
     * geometry_type 2.
     */
    public static void recreateUndoSpotsTrigger(SQLiteDatabase db) {
        dropTriggerIfExists(db, "_spots_it");
        dropTriggerIfExists(db, "_spots_ut");
        dropTriggerIfExists(db, "_spots_dt");

        db.execSQL("CREATE TEMP TRIGGER _spots_it AFTER INSERT ON spots WHEN (SELECT enabled from trigger_control where name='_spots_it') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement)  VALUES(2,new.spot_id,1, 'DELETE FROM spots WHERE spot_id='||new.spot_id); END;");
        // The logged UPDATE restores every column except spot_id, which it uses to find the row.
        db.execSQL("CREATE TEMP TRIGGER _spots_ut AFTER UPDATE ON spots WHEN (SELECT enabled from trigger_control where name='_spots_ut') BEGIN  INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement)  VALUES(2, old.spot_id,2, 'UPDATE spots SET name='||quote(old.name)||',description='||quote(old.description)||',icon_id='||quote(old.icon_id)||',latitude='||quote(old.latitude)||',longitude='||quote(old.longitude)||',altitude='||quote(old.altitude)||',desc_latitude='||quote(old.desc_latitude)||',desc_longitude='||quote(old.desc_longitude)||',show_in_report='||quote(old.show_in_report)||',show_name='||quote(old.show_name)||' WHERE spot_id='||old.spot_id); END;");
        // The logged INSERT puts back all eleven columns of the deleted spot, spot_id included.
        db.execSQL("CREATE TEMP TRIGGER _spots_dt BEFORE DELETE ON spots WHEN (SELECT enabled from trigger_control where name='_spots_dt') BEGIN INSERT INTO undolog (geometry_type, geometry_id, statement_type, statement)  VALUES(2,quote(old.spot_id),0,'INSERT INTO spots (spot_id,name,description,icon_id,latitude,longitude,altitude,desc_latitude,desc_longitude,show_in_report,show_name) VALUES('||quote(old.spot_id)||','||quote(old.name)||','||quote(old.description)||','||quote(old.icon_id)||','||quote(old.latitude)||','||quote(old.longitude)||','||quote(old.altitude)||','||quote(old.desc_latitude)||','||quote(old.desc_longitude)||','||quote(old.show_in_report)||','||quote(old.show_name)||')'); END;");

        setTriggerEnabled(db, "_spots_it", true);
        setTriggerEnabled(db, "_spots_ut", true);
        setTriggerEnabled(db, "_spots_dt", true);
    }

    /**
     * Drops clients with its rows and creates the table empty.
     */
    private static void recreateClientsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS clients");
        createClientsTable(db);
    }

    private static void createClientsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS clients(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "client_id INTEGER NOT NULL, " +
                "client_name TEXT, " +
                "company TEXT, " +
                "type INTEGER NOT NULL)"
        );
    }

    private static void recreateProposalsTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS proposals");
        createProposalsTable(db);
    }

    private static void createProposalsTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS proposals(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "client_id INTEGER, " +
                "proposal_id INTEGER, " +
                "project_name TEXT, " +
                "type INTEGER NOT NULL)"
        );
    }

    private static void recreateSearchHistoryTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS searchhistory");
        createSearchHistoryTable(db);
    }

    /**
     * Public, unlike the other table creators, so it can be called from outside this class. IF NOT
     * EXISTS turns a repeat call into a no-op.
     */
    public static void createSearchHistoryTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS searchhistory(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "search TEXT NOT NULL, " +
                "latitude DOUBLE NOT NULL, " +
                "longitude DOUBLE NOT NULL, " +
                "search_time INTEGER NOT NULL)"
        );
    }

    /**
     * Index, table and column names are spliced into the SQL text because SQLite cannot bind
     * identifiers as parameters. IF NOT EXISTS skips an index that already exists under that name.
     */
    private static void createIndex(SQLiteDatabase db, String indexName, String tableName, String colName){
        db.execSQL("CREATE INDEX IF NOT EXISTS "+indexName+" ON "+tableName+" ("+colName+")");
    }

    /**
     * Same as createIndex, but the index rejects duplicate values in the column.
     */
    private static void createUniqueIndex(SQLiteDatabase db, String indexName, String tableName, String colName){
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+indexName+" ON "+tableName+" ("+colName+")");
    }

    /**
     * Builds an AwesomePolygon from the row the cursor is on, plus its points queried through the
     * content resolver, and returns null for a null cursor. Columns are read by the fixed
     * positions in AwesomeTables.Polygons, so the cursor must hold the polygons columns in that
     * order. maxPoints caps how many points are read, and -1 reads them all.
     */
    public static AwesomePolygon getPolygonFromCursor(App app, Cursor c, int maxPoints){
        AwesomePolygon polygon = null;
        if(c!=null){
            int pid = c.getInt(AwesomeTables.Polygons.INDEX_POLYGON_ID);
            polygon = new AwesomePolygon(c.getInt(AwesomeTables.Polygons.INDEX_SHAPE), pid);
            // Updates and database saves are held off while the fields are filled one by one, and
            // switched back on at the end.
            polygon.canUpdate = false;
            polygon.disableSaveToDB();
            polygon.description = c.getString(AwesomeTables.Polygons.INDEX_DESCRIPTION);
            polygon.showAreaMeasure = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_AREA_MEASURE)==1;
            polygon.showPerimeterMeasure = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PERIM_MEASURE)==1;
            polygon.setTitle(c.getString(AwesomeTables.Polygons.INDEX_TITLE));
            polygon.setStrokeColor(c.getInt(AwesomeTables.Polygons.INDEX_LINE_COLOR));
            polygon.setStrokeWidth(c.getInt(AwesomeTables.Polygons.INDEX_LINE_WIDTH));
            polygon.setFillColor(c.getInt(AwesomeTables.Polygons.INDEX_AREA_COLOR));
            polygon.showPins = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PINS)==1;
            polygon.showPinsWhenUnlocked = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_PINS_WHEN_UNLOCKED)==1;
            polygon.setNoSurface(c.getInt(AwesomeTables.Polygons.INDEX_NO_SURFACE)==1, true);
            polygon.showDistances = c.getInt(AwesomeTables.Polygons.INDEX_SHOW_DISTANCES)==1;
            polygon.setDescriptionTextSize(c.getInt(AwesomeTables.Polygons.INDEX_DESC_TEXT_SIZE));
            polygon.setDistancesTextSize(c.getInt(AwesomeTables.Polygons.INDEX_DIST_TEXT_SIZE));
            polygon.setDescriptionLabelAlpha(c.getInt(AwesomeTables.Polygons.INDEX_DESC_LABEL_ALPHA));
            polygon.setDistanceLabelsAlpha(c.getInt(AwesomeTables.Polygons.INDEX_DIST_LABEL_ALPHA));

            polygon.isBuffer = c.getInt(AwesomeTables.Polygons.INDEX_IS_BUFFER)==1;
            polygon.parentId = c.getInt(AwesomeTables.Polygons.INDEX_PARENT_ID);

            LatLng titlePos = new LatLng(c.getDouble(AwesomeTables.Polygons.INDEX_TITLE_LABEL_LAT), c.getDouble(AwesomeTables.Polygons.INDEX_TITLE_LABEL_LON));
            polygon.setLabelTitlePosition(titlePos);

            Cursor cPoints = null;
            try{
                // i is the index each point gets, so the stored p_index is not used here. For
                // example, points with _id 5, 9 and 12 get indexes 0, 1 and 2.
                int i = 0;
                // Points come back sorted by _id, which is their insertion order, not their
                // p_index order.
                cPoints = app.getContentResolver().query(AwesomeTables.Polygons.getPointsUri(pid), AwesomeTables.STAR, null, null, "_id");
                if(cPoints!=null){
                    if(cPoints.moveToFirst()){
                        polygon.points = new AwesomePointsList();
                        do{
                            // A point that fails to load is skipped, but i still advances, so that
                            // point counts toward maxPoints and its index goes unused.
                            try{
                                AwesomePoint point = getPointFromCursor(polygon, cPoints, i);
                                // getPointFromCursor turns saving back on before it returns, so
                                // this line switches it off again until the whole polygon is
                                // ready.
                                point.disableSaveToDB();
                                polygon.addShallowPoint(point);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            i++;
                            // With maxPoints 3, the loop stops once i reaches 3, right after the
                            // third point.
                            if(maxPoints!=-1 && i >= maxPoints){
                                break;
                            }
                        }while(cPoints.moveToNext());
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }finally {
                if(cPoints!=null){
                    cPoints.close();
                }
            }

            // The parent is looked up among polygons the app already holds, so a hole attaches to
            // its parent only if the parent was loaded first. When no parent is found, setIsHole
            // gets null and addHole is not called.
            boolean isHole = c.getInt(AwesomeTables.Polygons.INDEX_IS_HOLE)==1;
            AwesomePolygon parent = app.getPolygonById(polygon.parentId);
            polygon.setIsHole(parent, isHole, false);
            if(isHole && parent!=null){
                parent.addHole(polygon);
            }

            // A single update runs once all fields, points and hole state are in place.
            polygon.canUpdate = true;
            polygon.update();

            // A circle is always loaded locked, whatever is_locked says.
            polygon.setLocked(c.getInt(AwesomeTables.Polygons.INDEX_IS_LOCKED)==1 || polygon.getShape()==AwesomePolygon.SHAPE_CIRCLE, true, false, false);
            // Saving is re-enabled last, points first and then the polygon, so none of the loading
            // steps above write back.
            polygon.enablePointsSaveToDB();
            polygon.enableSaveToDB();
        }
        return polygon;
    }

    /**
     * Builds one point for poly from the current points row. An index of -1 means use the stored
     * p_index; any other value overrides it, as getPolygonFromCursor does with its running count.
     */
    public static AwesomePoint getPointFromCursor(AwesomePolygon poly, Cursor c, int index){
        double altitude = c.getDouble(AwesomeTables.Points.INDEX_ALT);
        // Only a positive altitude is kept; a stored 0 or -3.5 becomes
        // AwesomePoint.NO_FIRST_ALTITUDE.
        AwesomePoint ap = new AwesomePoint(poly, c.getInt(AwesomeTables.Points.INDEX_POINT_ID), c.getDouble(AwesomeTables.Points.INDEX_LAT), c.getDouble(AwesomeTables.Points.INDEX_LONG), altitude > 0 ? altitude : AwesomePoint.NO_FIRST_ALTITUDE, c.getString(AwesomeTables.Points.INDEX_DESCRIPTION));
        // Saving stays off while visibility, label position and flags are set, and is turned back
        // on just before returning.
        ap.disableSaveToDB();
        ap.setDescriptionVisible(c.getInt(AwesomeTables.Points.INDEX_SHOW_DESC)==1);
        ap.setDescriptionLabelPosition(c.getDouble(AwesomeTables.Points.INDEX_DESC_LAT), c.getDouble(AwesomeTables.Points.INDEX_DESC_LONG));
        ap.showInReport = c.getInt(AwesomeTables.Points.INDEX_SHOW_IN_REPORT)==1;
        if(index==-1){
            ap.index = c.getInt(AwesomeTables.Points.INDEX_INDEX);
        }else{
            ap.index = index;
        }
        ap.enableSaveToDB();
        return ap;
    }

    /**
     * Mirrors getPointFromCursor for spots: it reads the AwesomeTables.Spots positions and returns
     * null for a null cursor. The desc_latitude and desc_longitude columns supply the name label
     * position.
     */
    public static Spot getSpotFromCursor(App app, Cursor c){
        Spot spot = null;
        if(c!=null){
            double altitude = c.getDouble(AwesomeTables.Spots.INDEX_ALT);
            // An altitude of 0 or less is replaced by Spot.NO_FIRST_ALTITUDE.
            spot = new Spot(app, c.getInt(AwesomeTables.Spots.INDEX_SPOT_ID), c.getDouble(AwesomeTables.Spots.INDEX_LAT), c.getDouble(AwesomeTables.Spots.INDEX_LONG), altitude > 0 ? altitude : Spot.NO_FIRST_ALTITUDE, c.getString(AwesomeTables.Spots.INDEX_DESCRIPTION), c.getInt(AwesomeTables.Spots.INDEX_ICON_ID));
            spot.disableSaveToDB();
            spot.name = c.getString(AwesomeTables.Spots.INDEX_NAME);
            spot.setNameLabelVisible(c.getInt(AwesomeTables.Spots.INDEX_SHOW_NAME)==1);
            spot.setNameLabelPosition(c.getDouble(AwesomeTables.Spots.INDEX_DESC_LAT), c.getDouble(AwesomeTables.Spots.INDEX_DESC_LONG));
            spot.showInReport = c.getInt(AwesomeTables.Spots.INDEX_SHOW_IN_REPORT)==1;
            spot.enableSaveToDB();
        }
        return spot;
    }

    /**
     * Declared as an inner class, not a static one, so it can read app.appNameEng for the database
     * file name.
     */
    class SqliteHelper extends SQLiteOpenHelper {

        public SqliteHelper(Context context, int version) {
            // The custom error handler replaces the framework default, so on corruption a warning
            // is logged and the database file is left in place.
            super(context, app.appNameEng, null, version, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    Logger.w(TAG, "onCorruption");
                }
            });
        }

        /**
         * Runs once, for a new file. searchhistory is created here, but onUpgrade does not rebuild
         * it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.i(TAG, "onCreate");
            DatabaseManager.createPolygonsTable(db);
            DatabaseManager.createPointsTable(db);
            DatabaseManager.createSearchHistoryTable(db);
            DatabaseManager.createSpotTable(db);
            DatabaseManager.createUndoLogTable(db);
        }

        /**
         * Every upgrade, from any old version, drops and recreates polygons, points and spots, so
         * their stored rows are not carried over. searchhistory is left as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.i(TAG, "onUpgrade - oldVersion="+oldVersion+"; newVersion="+newVersion);

            DatabaseManager.recreatePolygonsTable(db);
            DatabaseManager.recreatePointsTable(db);
            DatabaseManager.recreateSpotTable(db);
            DatabaseManager.recreateUndoLogTable(db);
        }

        /**
         * Runs on every open, after onCreate or onUpgrade when either runs. It rebuilds the TEMP
         * undo log, trigger_control and triggers, because TEMP objects disappear when the
         * connection closes.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            DatabaseManager.recreateUndoLogTable(db);
        }
    }

}
