/*
 * Routes content URIs through a UriMatcher to SQLite work on the polygons, points, spots,
 * searchhistory, undolog and trigger_control tables, and also runs raw SQL and table counts. The
 * query method reads through the DatabaseManager without taking mLock, while insert, delete,
 * update and bulkInsert take mLock in begin and release it with close in a finally block.
 * bulkInsert alone wraps its writes in a transaction and commits only when at least one row was
 * written. The sync URIs copy in-memory polygons and their points from the App singleton into the
 * tables as upserts, guarded by mLock together with the isBusy flag and the writing condition.
 */
package com.privotec.measuremap.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.utils.Logger;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AwesomeProvider extends ContentProvider {

    /**
     * AWESOME PROVIDER - A content provider for serialized access to sqlite database
     * Serves as a single access point for all internal database operations and sync operation.
     * content provider operations are mutual exclusive and thread safe
     *
     */

    final ReentrantLock mLock = new ReentrantLock();
    /**
     * Used only by the sync methods: they wait on it while isBusy is true and signal one waiter
     * when they finish; await releases mLock while waiting and takes it back before returning.
     */
    final Condition writing = mLock.newCondition();
    /**
     * Created in onCreate; every operation below dereferences it, so none can run before onCreate
     * has set it.
     */
    private DatabaseManager dm;
    private final static String TAG = "BaseAwesomeProvider";

    /**
     * Match codes returned by mUriMatcher; a URI that matches no pattern yields
     * UriMatcher.NO_MATCH (-1), which reaches no case in any switch below.
     */
    private static final int CODE_EXEC_SQL = 0;
    private static final int CODE_RAW_QUERY = 1;
    private static final int CODE_TABLE_COUNT = 2;
    private static final int CODE_TRIGGER_CONTROL = 3;
    private static final int CODE_POLYGONS = 10;
    private static final int CODE_POLYGON_ID = 11;
    private static final int CODE_POLYGONS_SYNC = 12;   //sync all polygons
    private static final int CODE_POLYGONS_SYNC_ID = 13; //sync polygon by id
    private static final int CODE_POLYGONS_SYNC_CURRENT = 14;  //sync current polygon
    private static final int CODE_POINTS = 20;
    private static final int CODE_POINT_ID = 21;
    private static final int CODE_POLYGON_POINTS = 22;
    private static final int CODE_SPOTS = 25;
    private static final int CODE_SPOT_ID = 26;
    private static final int CODE_SEARCH_HISTORY = 30;
    private static final int CODE_UNDO_LOG = 40;
    private static final int CODE_LAST_UNDO_LOG = 41;


    private static final String AUTHORITY = "com.privotec.measuremappro.provider.AwesomeProvider";

    private static final UriMatcher mUriMatcher;
    static {
        // In these patterns "#" matches one all-digit segment and "*" matches any one segment, so
        // "polygons/syncall" and "polygons/points/7" are not taken by "polygons/#", because
        // "syncall" and "points" are not numeric.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "execsql", CODE_EXEC_SQL);
        mUriMatcher.addURI(AUTHORITY, "rawquery", CODE_RAW_QUERY);
        mUriMatcher.addURI(AUTHORITY, "tablecount/*", CODE_TABLE_COUNT);
        mUriMatcher.addURI(AUTHORITY, "trigger_control", CODE_TRIGGER_CONTROL);

        mUriMatcher.addURI(AUTHORITY, "polygons", CODE_POLYGONS);
        mUriMatcher.addURI(AUTHORITY, "polygons/#", CODE_POLYGON_ID);
        mUriMatcher.addURI(AUTHORITY, "polygons/syncall", CODE_POLYGONS_SYNC);
        mUriMatcher.addURI(AUTHORITY, "polygons/sync/#", CODE_POLYGONS_SYNC_ID);
        mUriMatcher.addURI(AUTHORITY, "polygons/synccurrent", CODE_POLYGONS_SYNC_CURRENT);
        mUriMatcher.addURI(AUTHORITY, "points", CODE_POINTS);
        mUriMatcher.addURI(AUTHORITY, "points/#", CODE_POINT_ID);
        mUriMatcher.addURI(AUTHORITY, "polygons/points/#", CODE_POLYGON_POINTS);
        mUriMatcher.addURI(AUTHORITY, "spots", CODE_SPOTS);
        mUriMatcher.addURI(AUTHORITY, "spots/#", CODE_SPOT_ID);
        mUriMatcher.addURI(AUTHORITY, "searchhistory", CODE_SEARCH_HISTORY);
        mUriMatcher.addURI(AUTHORITY, "undolog", CODE_UNDO_LOG);
        mUriMatcher.addURI(AUTHORITY, "lastundolog", CODE_LAST_UNDO_LOG);
    }

    /**
     * True from the moment a sync method claims the database until its finally block; only read
     * and written while mLock is held.
     */
    private boolean isBusy = false;


    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        // The provider keeps this single DatabaseManager for its lifetime; returning true reports
        // a successful load to Android.
        dm = new DatabaseManager(ctx);
        return true;
    }

    /**
     *
     * OPERATIONS
     *
     * AwesomeProvider uri query:
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/execsql?[sql statement]
     *  exec sql statement
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/rawquery?[sql statement]
     *  perform query with sql statement
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons
     * content://com.privotec.measuremappro.provider.AwesomeProvider/points
     *  get all polygon/point records
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons/#
     * content://com.privotec.measuremappro.provider.AwesomeProvider/points/#
     *  get polygon/point by id
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons/points/#
     *  get points associated with polygon id
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/tablecount/[table name]
     *  perform a table record count
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/undolog?
     * query undo log
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/lastundolog?
     * query last record of undo log
     *
     *
     * ****************
     *
     * AwesomeProvider uri insert:
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons?
     * content://com.privotec.measuremappro.provider.AwesomeProvider/points?
     * insert new polygon/point record
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/spots?
     * insert new spots record
     *
     * ****************
     *
     * AwesomeProvider uri update:
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons/#
     * content://com.privotec.measuremappro.provider.AwesomeProvider/points/#
     * update polygon/point record by id
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/spots/#
     * update spot record by id
     *
     * ****************
     *
     * AwesomeProvider uri delete:
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons?
     * content://com.privotec.measuremappro.provider.AwesomeProvider/points?
     * delete polygon/point record
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons/#
     * content://com.privotec.measuremappro.provider.AwesomeProvider/points/#
     * delete polygon/point record by id
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/polygons/points/#
     * delete points record associated with polygon id
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/spots?
     * delete spots record
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/spots/#
     * delete spots record by id
     *
     * content://com.privotec.measuremappro.provider.AwesomeProvider/undolog?
     * delete undo log record
     *
     */

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unmatched URI gives -1, falls to the default branch and makes query return null.
        int uriCode = mUriMatcher.match(uri);
        Logger.i("AwesomeProvider", "here is query1 - " + uriCode + " - " + uri.toString() );

        switch (uriCode) {
            case CODE_EXEC_SQL:
                // The whole decoded query string after "?" is run as one statement; nothing is
                // returned, so this case ends with null.
                dm.getWritable().execSQL(uri.getQuery());
                break;
            case CODE_RAW_QUERY:
                // The projection array is passed as the bind arguments for "?" placeholders in the
                // SQL, not as a column list.
                return dm.getReadable().rawQuery(uri.getQuery(), projection);
            case CODE_TABLE_COUNT: {
                // The table name is the last path segment; for example "tablecount/points" becomes
                // "SELECT COUNT(*) FROM points".
                String sql = "SELECT COUNT(*) FROM "+ uri.getLastPathSegment();
                final SQLiteStatement statement = dm.getReadable().compileStatement(sql);
                // simpleQueryForLong reads the first column of the single result row, and the
                // count is wrapped in a one-row MatrixCursor with column "count" so callers get a
                // normal Cursor.
                long count = statement.simpleQueryForLong();
                MatrixCursor cursor = new MatrixCursor(new String[] { "count" });
                cursor.addRow(new Object[] { Long.valueOf(count) });
                return cursor;
            }
            case CODE_POLYGONS:
                // The caller's projection, selection and sort order are ignored; every column of
                // every polygon is returned, ordered by _id.
                return dm.getReadable().query("polygons", AwesomeTables.STAR, null, null, null, null, "_id");
            case CODE_POLYGON_ID: {
                String id = uri.getLastPathSegment();
                // The caller's selection is replaced by a polygon_id filter taken from the path,
                // and the limit "1" returns at most one row.
                selection = "polygon_id=" + id;
                return dm.getReadable().query("polygons", AwesomeTables.STAR, selection, null, null, null, "_id", "1");
            }
            case CODE_POLYGONS_SYNC:
                // The sync cases write but return no cursor, so query ends with null for them.
                this.syncPolygons();
                break;
            case CODE_POLYGONS_SYNC_ID: {
                // "#" guarantees digits only, so a value beyond the int range, such as
                // "polygons/sync/3000000000", makes parseInt throw out of query.
                int id = Integer.parseInt(uri.getLastPathSegment());
                this.syncPolygon(id);
                break;
            }
            case CODE_POLYGONS_SYNC_CURRENT:
                App app = App.getInstance();
                // Syncs whatever the App singleton holds as its current polygon; both syncPolygon
                // overloads do nothing when no polygon is found or given.
                this.syncPolygon(app.mCurrentPolygon);
                break;
            case CODE_POINTS:
                // Every point of every polygon, ordered only by p_index, so points from different
                // polygons with the same p_index sit next to each other.
                return dm.getReadable().query("points", AwesomeTables.STAR, null, null, null, null, "p_index");
            case CODE_POINT_ID: {
                String id = uri.getLastPathSegment();
                selection = "point_id=" + id;
                // Filters on point_id from the path and limits the result to one row, with no
                // ordering.
                return dm.getReadable().query("points", AwesomeTables.STAR, selection, null, null, null, null, "1");
            }
            case CODE_POLYGON_POINTS: {
                String polygonId = uri.getLastPathSegment();
                selection = "polygon_id=" + polygonId;
                // Points of one polygon in p_index order, which is the order to draw or walk the
                // polygon's vertices.
                return dm.getReadable().query("points", AwesomeTables.STAR, selection, null, null, null, "p_index");
            }
            case CODE_SPOTS: {
                // The caller's selection is used as given, but its selectionArgs and projection
                // are not passed on.
                return dm.getReadable().query("spots", AwesomeTables.STAR, selection, null, null, null, null );
            }
            case CODE_SPOT_ID: {
                String spotId = uri.getLastPathSegment();
                selection = "spot_id=" + spotId;
                return dm.getReadable().query("spots", AwesomeTables.STAR, selection, null, null, null, null, "1" );
            }
            case CODE_SEARCH_HISTORY: {
                // Runs on the writable database so the table exists before the read on the next
                // line; a search-history query can therefore change the schema.
                DatabaseManager.createSearchHistoryTable(dm.getWritable());  //ensure search history table exist
                // Returns at most the 20 newest entries, newest first by search_time.
                return dm.getReadable().query("searchhistory", AwesomeTables.STAR, selection, null, null, null, "search_time DESC", "20");
            }
            case CODE_UNDO_LOG: {
                // The only query case that honours projection, selection and selectionArgs
                // together; rows come newest first by _id.
                return dm.getReadable().query("undolog", projection, selection, selectionArgs, null, null, "_id DESC");
            }
            case CODE_LAST_UNDO_LOG: {
                // The row with the highest _id; any caller selection is ignored.
                return dm.getReadable().query("undolog", projection, null, null, null, null, "_id DESC", "1");
            }
            default:
                break;
        }

        // Reached by execsql, the sync cases and unmatched URIs.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each insert runs without a transaction, so every statement commits on its own; the row
        // id returned by db.insert is not used, and the caller always gets back the same uri it
        // passed in, whether a row was added or not.
        int uriCode = mUriMatcher.match(uri);
        SQLiteDatabase db = null;
        try{
            // begin(false) takes mLock but opens no transaction; the finally block releases the
            // lock through close.
            db = begin(false);

            switch (uriCode) {
                case CODE_POLYGONS:
                    db.insert("polygons", null, values);
                    break;
                case CODE_POINTS:
                    db.insert("points", null, values);
                    break;
                case CODE_SPOTS:
                    db.insert("spots", null, values);
                    break;
                case CODE_TRIGGER_CONTROL:
                    db.insert("trigger_control", null, values);
                    break;
                case CODE_SEARCH_HISTORY: {
                    // Removes any earlier entry with the same coordinates before inserting, so
                    // repeating a search leaves one row with the new values; for example two
                    // inserts at latitude 1.5 and longitude 2.5 leave a single row.
                    String sql = "DELETE FROM searchhistory WHERE latitude=" + values.getAsDouble("latitude")
                            + " AND longitude=" + values.getAsDouble("longitude");
                    db.execSQL(sql);
                    db.insert("searchhistory", null, values);
                    break;
                }
            }

        }
        catch(Exception exp){
            // A failing insert is not reported to the caller, who gets the same uri as on success;
            // the finally block still releases mLock.
            return uri;
        }
        finally{
            if(db != null) close();
        }

        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.i("AwesomeProvider", "delete - " + uri.toString() );

        // Stays 0 for unmatched URIs, for codes with no delete case, and when the delete call
        // throws.
        int result = 0;
        int uriCode = mUriMatcher.match(uri);

        SQLiteDatabase db = null;
        try {
            String id;
            // No transaction: each delete commits on its own while mLock is held.
            db = begin(false);

            switch (uriCode) {
                case CODE_POLYGONS:
                    result = db.delete("polygons", selection, selectionArgs);
                    break;
                case CODE_POLYGON_ID:
                    id = uri.getLastPathSegment();
                    // The id from the path is matched against polygon_id, not _id; the caller's
                    // selection is not used in the id-based cases.
                    result = db.delete("polygons", "polygon_id=" + id, null);
                    break;
                case CODE_POINTS:
                    result = db.delete("points", selection, selectionArgs);
                    break;
                case CODE_POINT_ID:
                    id = uri.getLastPathSegment();
                    result = db.delete("points", "point_id=" + id, null);
                    break;
                case CODE_POLYGON_POINTS: {
                    String polygonId = uri.getLastPathSegment();
                    // Removes every point that belongs to the polygon, leaving the polygon row
                    // itself untouched.
                    result = db.delete("points", "polygon_id=" + polygonId, null);
                    break;
                }
                case CODE_SPOTS:
                    result = db.delete("spots", selection, selectionArgs);
                    break;
                case CODE_SPOT_ID: {
                    String spotId = uri.getLastPathSegment();
                    result = db.delete("spots", "spot_id=" + spotId, null );
                    break;
                }
                case CODE_SEARCH_HISTORY:
                    result = db.delete("searchhistory", selection, selectionArgs);
                    break;
                case CODE_UNDO_LOG: {
                    // Undo-log entries are deleted by the caller's selection; a null selection
                    // deletes all of them.
                    result = db.delete("undolog", selection, selectionArgs);
                }
            }
        }
        catch(Exception exp){
            // The error is printed and delete returns whatever count was assigned before the
            // failure, which is 0 when the only delete call threw.
            exp.printStackTrace();
        }
        finally {
            if (db != null) close();
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the id-based URIs and trigger_control are handled; other codes, such as the plain
        // "polygons" URI, update nothing and return 0.
        int result = 0;
        int uriCode = mUriMatcher.match(uri);

        SQLiteDatabase db = null;
        try{
            db = begin(false);

            switch (uriCode) {
                case CODE_POLYGON_ID: {
                    String id = uri.getLastPathSegment();
                    result = db.update("polygons", values, "polygon_id=" + id, null);
                    break;
                }
                case CODE_POINT_ID: {
                    String id = uri.getLastPathSegment();
                    result = db.update("points", values, "point_id=" + id, null);
                    break;
                }
                case CODE_POLYGON_POINTS: {
                    String polygonId = uri.getLastPathSegment();
                    // Applies the same values to every point of the polygon, for example to change
                    // a shared column on all its vertices at once.
                    result = db.update("points", values, "polygon_id=" + polygonId, null);
                    break;
                }
                case CODE_SPOT_ID: {
                    String spotId = uri.getLastPathSegment();
                    result = db.update("spots", values, "spot_id=" + spotId, null );
                    break;
                }
                case CODE_TRIGGER_CONTROL: {
                    // The only update case that uses the caller's selection and selectionArgs.
                    result = db.update("trigger_control", values, selection, selectionArgs);
                    break;
                }
            }

        }
        catch(Exception exp){
            // An exception is not passed to the caller; the count returned is the one held at that
            // moment, 0 when the update call threw.
            return result;
        }
        finally{
            if(db != null) close();
        }

        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        Logger.i(TAG, "bulkInsert - " + uri.toString() );

        int result = 0;
        int uriCode = mUriMatcher.match(uri);
        String selection;
        boolean bUpdated;

        SQLiteDatabase db = null;
        try{
            // Unlike insert, delete and update, this opens a transaction so the whole batch is
            // committed or rolled back together in the finally block.
            db = begin();

            switch (uriCode) {

                case CODE_POLYGONS: {

                    for (ContentValues cv : values) {
                        // Each row is an upsert: update by polygon_id first and insert only if
                        // nothing matched. result counts rows written either way, and an insert
                        // returning -1 adds nothing; for example three values with two existing
                        // ids and one new id give 3.
                        selection = "polygon_id=" + cv.getAsInteger("polygon_id");
                        bUpdated = (db.update("polygons", cv, selection, null) > 0);
                        if (!bUpdated)
                            result += db.insert("polygons", null, cv) == -1 ? 0 : 1;
                        else
                            result++;
                    }

                    break;
                }
                case CODE_POINTS: {
                    for (ContentValues cv : values) {
                        // getAsInteger returns an Integer that is unboxed here, so a row without
                        // point_id throws, and the catch block discards the whole batch.
                        int pId = cv.getAsInteger("point_id");
                        selection = "point_id='" + pId + "'";
                        bUpdated = (db.update("points", cv, selection, null) > 0);
                        if (!bUpdated){
                            Logger.d(TAG, "bulkInsert - inserting point.. (id=" + pId + ")");
                            result += db.insert("points", null, cv) == -1 ? 0 : 1;
                        }
                        else result++;
                    }

                    break;
                }
                case CODE_SPOTS: {

                    for (ContentValues cv : values) {
                        // Same upsert rule as polygons, keyed on spot_id; a missing spot_id turns
                        // the selection into "spot_id=null", which matches no row, so the values
                        // are inserted.
                        selection = "spot_id=" + cv.getAsInteger("spot_id");
                        bUpdated = (db.update("spots", cv, selection, null) > 0);
                        if (!bUpdated)
                            result += db.insert("spots", null, cv) == -1 ? 0 : 1;
                        else
                            result++;
                    }

                    break;
                }
                default:
                    break;
            }

        }
        catch(Exception exp){
            exp.printStackTrace();
            // Nothing of a failed batch is kept: the finally block rolls back the rows written
            result = 0;
            return result;
        }
        finally {
            if (db != null) {
                // Commits only when at least one row was written; an empty array, an unmatched URI
                // or a failure (where the catch has set result to 0) ends in rollback. The lock is
                // released after the transaction ends.
                if(result > 0)
                    commit(db);
                else rollback(db);

                close();
            }
        }

        return result;
    }


    /**
     * Default form used by bulkInsert: locks and opens a transaction.
     */
    private SQLiteDatabase begin(){
        return begin(true);
    }

    /**
     * Takes mLock before touching the database, and the lock stays held after return; each call
     * must be paired with exactly one close, and with commit or rollback first when a transaction
     * was opened, since ReentrantLock counts every hold.
     */
    private SQLiteDatabase begin(boolean useTransaction){
        mLock.lock();

        SQLiteDatabase db;
        db = dm.getWritable();

        if(useTransaction) db.beginTransaction();
        return db;
    }

    /**
     * Marking success before endTransaction is what makes the writes permanent; it must run on the
     * thread that began the transaction.
     */
    public void commit(SQLiteDatabase db){
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void rollback(SQLiteDatabase db){
        // Ending without setTransactionSuccessful discards all writes since beginTransaction.
        db.endTransaction();
    }

    public void close(){
        // Releases only the lock, not the database; calling it from a thread that does not hold
        // mLock throws IllegalMonitorStateException.
        mLock.unlock();
    }



    private void syncPolygons(){
        SQLiteDatabase db = null;
        try{
            // Held for the whole sync, so inserts, deletes, updates and bulk inserts from other
            // threads wait until it is released in the finally block.
            mLock.lock();

            while (isBusy) {                                                        // To protect from overlapping database updates
                try {
                    // Exceptions, interruption included, are ignored and the loop checks isBusy
                    // again, so a waiting thread keeps waiting until the flag clears.
                    writing.await();
                } catch (Exception exp){}
            }
            isBusy = true;

            Logger.i(TAG, "Syncing all polygons here");

            db = dm.getWritable();
            db.beginTransaction();

            App app = App.getInstance();
            // Holds the App's mLocker monitor while iterating the in-memory geometries, so code
            // that synchronizes on the same object cannot run during the copy.
            synchronized (app.mLocker) {
                if (app.hasPolygons()) {
                    ContentValues cv = new ContentValues();
                    for (AwesomePolygon p : app.mGeometries.getPolygons()) {
                        // The ContentValues object is reused, so it is cleared before each row to
                        // keep one row's keys out of the next.
                        cv.clear();
                        cv = p.toContentValues(cv);
                        if (db.update("polygons", cv, "polygon_id=?", new String[]{"" + p.getId()}) == 0){
                            db.insert("polygons", null, cv);
                        }
                        // yieldIfContendedSafely may end and restart the transaction so other
                        // threads can use the database, which commits everything written so far; a
                        // later failure only rolls back work done after the last yield.
                        db.yieldIfContendedSafely();
                        //Sync points
                        if (p.points != null) {
                            for (AwesomePoint ap : p.points) {
                                cv.clear();
                                cv = ap.toContentValues(cv);
                                if (db.update("points", cv,
                                        "point_id=?", new String[]{"" + ap.getId()}) == 0)
                                    db.insert("points", null, cv);

                                db.yieldIfContendedSafely();
                            }
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception exp){
            exp.printStackTrace();
            // Returning here still runs the finally block, which ends the transaction without
            // success and so rolls back the unyielded writes.
            return;
        } finally {
            if(db != null)
                db.endTransaction();

            // The flag is cleared and one waiter signalled before the unlock, because signal
            // requires holding mLock; the woken thread resumes only once the lock is free.
            isBusy = false;
            writing.signal();
            mLock.unlock();
        }
    }

    private void syncPolygon(int id){
        App app = App.getInstance();
        // Looks up the polygon in the App's in-memory data; an id with no polygon ends the sync
        // without touching the database.
        AwesomePolygon p = app.getPolygonById(id);
        if (p != null) this.syncPolygon(p);
    }

    private void syncPolygon(AwesomePolygon p){
        if(p != null){
            SQLiteDatabase db = null;
            // Makes the finally block call endTransaction only when beginTransaction has actually
            // run.
            boolean isTransactionOpen = false;

            try {
                mLock.lock();

                while (isBusy) {                                                        // To protect from overlapping database updates
                    try {
                        writing.await();
                    } catch (Exception exp){}
                }
                isBusy = true;

                Logger.i(TAG, "Syncing current polygon here");

                db = dm.getWritable();
                db.beginTransaction();
                isTransactionOpen = true;

                int id = p.getId();
                ContentValues cv = new ContentValues();
                cv = p.toContentValues(cv);


                // Same upsert as in syncPolygons: update by polygon_id with a bound argument and
                // insert when no row matched; each point then gets the same treatment by point_id.
                if (db.update("polygons", cv, "polygon_id=?", new String[]{"" + id}) == 0)
                    db.insert("polygons", null, cv);

                if (p.points != null) {
                    for (AwesomePoint ap : p.points) {
                        cv.clear();
                        cv = ap.toContentValues(cv);

                        if (db.update("points", cv, "point_id=?", new String[]{"" + ap.getId()}) == 0)
                            db.insert("points", null, cv);

                        db.yieldIfContendedSafely();
                    }
                }

                // Marks the transaction successful so endTransaction in the finally block commits;
                // on an exception this is skipped and the unyielded writes are rolled back.
                db.setTransactionSuccessful();
            } catch (Exception exp){
                exp.printStackTrace();
            } finally {
                if(db != null && isTransactionOpen)
                    db.endTransaction();

                isBusy = false;
                writing.signal();
                mLock.unlock();
            }
        }
    }

}
