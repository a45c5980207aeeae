/*
 * Keeps the process-wide state of a map measuring app: the GoogleMap with its tile and cluster
 * managers, the drawn geometries with a two-way marker cache, offline MBTiles layers, undo state
 * and unit settings held in private preferences. onCreate sets up the ActiveAndroid database,
 * number formatting and the singleton returned by getInstance and getContext, then restarts
 * unfinished offline downloads. Activities assign mMap and mClusterManager and then call the
 * focus, clear, remove and cluster methods. Map work started off the main thread goes through a
 * main-looper handler, and loops over mGeometries hold mLocker. Converters turn meters and square
 * meters into text in the chosen unit, and Firebase helpers record per-user statistics and place
 * searches.
 */
package com.privotec.measuremap.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AwesomeGeometriesList;
import com.privotec.measuremap.custom.BoundingBox;
import com.privotec.measuremap.database.AwesomeTables;
import com.privotec.measuremap.files.AwesomeFile;
import com.privotec.measuremap.listeners.ActivityAppCommunicator;
import com.privotec.measuremap.model.AwesomeGeometry;
import com.privotec.measuremap.model.AwesomePlace;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.AwesomeTile;
import com.privotec.measuremap.model.DeviceInfo;
import com.privotec.measuremap.model.Label;
import com.privotec.measuremap.model.OfflineArea;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.tiles.AwesomeMixedTileProvider;
import com.privotec.measuremap.tiles.MBTilesOfflineProvider;
import com.privotec.measuremap.tiles.TileFetcherIntentService;
import com.privotec.measuremap.utils.Constants.MapType;
import com.privotec.measuremap.utils.Constants.MeasureUnits;
import com.privotec.measuremap.utils.Constants.OfflineAreaStatus;
import com.privotec.measuremap.utils.Logger;
import com.privotec.measuremap.utils.Utils;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.maps.GeoApiContext;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.TextIconGenerator;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extends MultiDexApplication so the app can go past the single-dex method limit. The process has
 * one instance, which other classes reach through getInstance once onCreate has assigned it.
 */
public class App extends MultiDexApplication {

    /** App ids. */
    public static final int APP_ID_MMLITE = 0;
    public static final int APP_ID_MM = 1;
    public static final int APP_ID_MMP = 2;
    public static final int APP_ID_WIO = 3;
    public static final int APP_ID_AO = 4;
    public static final int APP_ID_AGRO_MMP = 5;

    /** Static TAG for the application. */
    public static final String TAG = "Application";
    /**
     * Assigned in onCreate from the resource configuration. The static converters read it to build
     * their formatters, so they should run only after onCreate.
     */
    public static Locale currentLocale;
    /**
     * Message codes that AwesomeHandler acts on. Each message carries the App as its obj.
     */
    static final int MSG_CLUSTER = 0;
    static final int MSG_CLEAR_MAP = 1;
    /**
     * Shared by every caller and bound to the main looper. Cluster and clear-map work posted from
     * a background thread, such as RemovePolygonTask, therefore runs on the UI thread.
     */
    static final AwesomeHandler handler = new AwesomeHandler();

    /**
     * Monitor held while mGeometries is walked or changed: by reloadMeasures, the focus and bounds
     * methods, the totals, setGeodesic and confirmRemovePolygon. RemovePolygonTask changes the
     * list off the main thread, so these loops must take the same lock.
     */
    public final Object mLocker = new Object();
    public String mUsername;
    public GoogleMap mMap;
    public AwesomeMixedTileProvider mTileProvider;
    /**
     * Assigned from outside this class. cluster() posts MSG_CLUSTER only while this is non-null,
     * and the handler then dereferences it without a further check.
     */
    public ClusterManager<ClusterItem> mClusterManager;
    private static final String PARSE_DEFAULT_USER_PASS = "YOUR_PARSE_DEFAULT_USER_PASS";
    public FirebaseUser firebaseUser;
    private FirebaseDatabase mDatabase;
    private FirebaseAnalytics mAnalytics;

    /** Screen orientation and size. */
    public int mOrientation;
    public int mScreenWidth;
    public int mScreenHeight;

    /** To hold the geometries. */
    public AwesomeGeometriesList mGeometries = new AwesomeGeometriesList();
    /**
     * Filled by addMarker and emptied by removeMarker and clearMap. getMarkerWrapper looks here
     * before asking the cluster manager.
     */
    public MarkerCache<ClusterItem> mMarkerCache = new MarkerCache<>();

    /** Polygons cache. */
    public HashMap<Object, AwesomePolygon> mPolygonsCache = new HashMap<>();

    /** The polygon currently drawn. */
    public AwesomePolygon mCurrentPolygon;

    /** MBTilesProvider for using offline maps. */
    public ArrayList<MBTilesOfflineProvider> mbTilesProviders = new ArrayList<>();

    /** Shared prefs containing mostly app settings. */
    public SharedPreferences privatePrefs;

    /** Several variables for storing/applying app settings. */
    public int mSurfaceUnit;
    public int mMeasureUnit;
    public int mLengthUnit;
    public int mDeviceType;
    public String appNameEng;
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    private static final String PARSE_APPLICATION_KEY = "YOUR_PARSE_APPLICATION_KEY";

    public boolean mAutoUpdateTiles = true;
    public boolean mIsCacheTile = true;
    public boolean mHDTiles;
    public int themeColor;
    public int themeColorHalf;

    public SparseBooleanArray markersVisibility;
    public HashMap<String, AwesomeFile> selectedFiles;

    /** Numbers used for statistics. */
    private int polygonsCreated = 0;
    /**
     * Counters for this session only, one each for polygons, points and spots. saveCounts adds
     * them to the totals stored in Firebase, and resetCounts sets them back to zero.
     */
    private int pointsCreated = 0;
    private int spotsCreated = 0;

    public DropboxAPI<AndroidAuthSession> mDropboxApi;

    /** The Application instance. */
    private static App instance;

    /** Whether clustering is currently allowed. */
    public boolean canCluster = true;

    /**
     * Shared formatter with grouping and at most two fraction digits.
     * getIntermediateDistanceString(BigDecimal, int) overwrites its fraction-digit limit, and that
     * new limit then also applies to later getAreaString(BigDecimal), getWithShortUnit and
     * getWithLongUnit calls.
     */
    public NumberFormat numberFormat;

    /** The application folder. */
    public String appDir;

    public MyFusedLocation mMyFusedLocation;
    private ActivityAppCommunicator activityCallback;

    /**
     * Base context captured in attachBaseContext. getContext returns it only while instance is
     * still null.
     */
    private static Context tempContext;
    public GeoApiContext mGeoApiContext;

    private TextIconGenerator pointDescriptionGenerator;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate. Storing the base here lets getContext return a
        // usable Context during that early window.
        tempContext = base;
    }

    /**
     * Returns the Application once onCreate has set instance, and the raw base context before
     * that.
     */
    public static Context getContext() {
        return instance == null ? tempContext : instance;
    }

    /**
     * Called before other components of the application even fire up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // ActiveAndroid must be set up with the AwesomeTile and OfflineArea model classes before
        // OfflineArea.getAreas runs at the end of this method, or that query has no database to
        // read.
        Configuration config = new Configuration.Builder(this)
                .addModelClasses(AwesomeTile.class, OfflineArea.class)
                .create();
        ActiveAndroid.initialize(config);
        appNameEng = getString(R.string.app_name_eng);
        // The app folder sits in the root of external storage and is named after the app_name_eng
        // string resource.
        appDir = Environment.getExternalStorageDirectory() + File.separator + appNameEng;

        privatePrefs = getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);
        currentLocale = getResources().getConfiguration().locale;
        // Formats in the device locale with grouping and up to two decimals. With an English
        // locale, 12345.678 becomes "12,345.68".
        numberFormat = DecimalFormat.getInstance(currentLocale);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(true);

        // instance is assigned only here. Until this line getInstance returns null and getContext
        // falls back to tempContext.
        instance = this;

        // The last handed-out geometry id is restored from preferences. The default of -1 makes
        // the first newGeoId() call on a fresh install return 0.
        newGeoId = privatePrefs.getInt("new-geo-id", -1);

        // Enable database persistence only when a Firebase app is initialised
        if (!FirebaseApp.getApps(this).isEmpty()) {
            Logger.d(TAG, "setting persistance database here...");
            // Firebase requires setPersistenceEnabled to be called before any other use of the
            // database instance. Doing it here, before initFirebase, keeps that order.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }

        /** Parse initializations here. */
        mUsername = privatePrefs.getString("main-account", null);
        // initParse reads the main-account preference again and may fill mUsername from the device
        // accounts, so the value read just above can be replaced.
        initParse();

        mGeoApiContext = new GeoApiContext().setApiKey("YOUR_GEO_API_KEY");

        List<OfflineArea> pendingDownloads = OfflineArea.getAreas();
        if (pendingDownloads != null) {
            for (OfflineArea area : pendingDownloads) {
                // An area is restarted only when its progress is strictly above the cancelled
                // status and below 100. An area at 100, or at or below the cancelled status, is
                // left alone. Restarts use TYPE_NO_UPDATE.
                if (area.progress > OfflineAreaStatus.STATUS_CANCELLED && area.progress < 100) {
                    TileFetcherIntentService.startDownload(this, area, TileFetcherIntentService.TYPE_NO_UPDATE, null);
                }
            }
        }
    }

    /**
     * Writes to the user node only when there is a signed-in Firebase user, a user reference and a
     * device id. In that case analytics gets the uid, the account email is stored under
     * users/<uid>/email, and a DeviceInfo map is merged under users/<uid>/devices/<deviceId>.
     * Otherwise only the database and analytics handles are set.
     */
    public void initFirebase() {
        String deviceId = Utils.getAndroidDeviceId(this);

        mDatabase = FirebaseDatabase.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mAnalytics = FirebaseAnalytics.getInstance(this);
        if (firebaseUser != null) {
            mAnalytics.setUserId(firebaseUser.getUid());
        }

        DatabaseReference userRef = getUserReference();
        if (firebaseUser != null && userRef != null && deviceId != null) {
            userRef.child("email").setValue(firebaseUser.getEmail());
            // updateChildren merges the DeviceInfo map into the device node and leaves any other
            // children of that node in place.
            userRef.child("devices").child(deviceId).updateChildren(new DeviceInfo(this, true).toMap());
        }

        Logger.i(TAG, "heres the token: "+FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Chooses mUsername. A stored main-account preference wins. Otherwise the first account of
     * type com.google is taken and saved. With neither, mUsername stays null and only a log line
     * records it.
     */
    public void initParse() {
        Utils.getAndroidDeviceId(this);

        mUsername = privatePrefs.getString("main-account", null);
        if (mUsername == null) {
            // the device's main account is its first Google account
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            if (accounts.length > 0) {
                mUsername = accounts[0].name;
                // commit writes synchronously, so the chosen account is on disk before onCreate
                // continues.
                privatePrefs.edit().putString("main-account", mUsername).commit();
            }
        }
        if (mUsername != null) {
            Logger.i(TAG, "Primary account found: " + mUsername);

        } else {
            Logger.i(TAG, "Primary account NOT FOUND!");
        }

    }

    /**
     * getLayoutDirection exists only from API 17, hence the TargetApi annotation. The caller must
     * check the device level before calling this.
     */
    @TargetApi(17)
    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * Creates the analytics handle on demand, so events sent before initFirebase still go out,
     * tagged with the uid when a user is already known. The one-argument overload passes a null
     * bundle.
     */
    public void logEvent(String event, Bundle bundle) {
        if (mAnalytics == null) {
            mAnalytics = FirebaseAnalytics.getInstance(this);
            if (firebaseUser != null) {
                mAnalytics.setUserId(firebaseUser.getUid());
            }
        }
        if (mAnalytics != null) {
            mAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * Sets the three stored totals under users/<uid> to 0 with updateChildren, leaving other
     * children alone. The local session counters are untouched; resetCounts zeroes those.
     */
    public void resetStats() {
        DatabaseReference refToReset = getUserReference();
        if (refToReset != null) {
            Map<String, Object> resetStats = new HashMap<>();
            resetStats.put("totalPolygonsCreated", 0);
            resetStats.put("totalPointsCreated", 0);
            resetStats.put("totalSpotsCreated", 0);
            refToReset.getRef().updateChildren(resetStats);
        }
    }

    public void incrementPolygonsCreated() {
        incrementPolygonsCreated(1);
    }

    /**
     * Adds num to the counter but logs a single polygon_created event per call. For example,
     * incrementPolygonsCreated(3) adds 3 and logs once.
     */
    public void incrementPolygonsCreated(int num) {
        polygonsCreated += num;
        logEvent("polygon_created");
    }

    public void incrementPointsCreated() {
        incrementPointsCreated(1);
    }

    /**
     * Points only add to the counter; no analytics event is sent for them, unlike polygons and
     * spots.
     */
    public void incrementPointsCreated(int num) {
        pointsCreated += num;
    }

    public void incrementSpotsCreated() {
        spotsCreated += 1;
        logEvent("spot_created");
    }

    public void resetCounts() {
        polygonsCreated = 0;
        spotsCreated = 0;
        pointsCreated = 0;
    }

    /**
     * Reads users/<uid> once and writes back the stored totals plus the session counters. For
     * example, stored 10, 4 and 2 plus local 3, 20 and 1 gives 13, 24 and 3. Nothing happens
     * without a signed-in user.
     */
    public void saveCounts() {
        DatabaseReference userRef = getUserReference();
        if (userRef != null) {
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long totalPolygonsCreated = polygonsCreated;
                    long totalPointsCreated = pointsCreated;
                    long totalSpotsCreated = spotsCreated;

                    // All three stored totals must exist for any of them to be added. If even one
                    // is missing, all three are overwritten with just the local counts.
                    if (dataSnapshot.exists() && dataSnapshot.child("totalPolygonsCreated").exists()
                            && dataSnapshot.child("totalPointsCreated").exists() && dataSnapshot.child("totalSpotsCreated").exists()) {
                        totalPolygonsCreated += dataSnapshot.child("totalPolygonsCreated").getValue(Long.class);
                        totalPointsCreated += dataSnapshot.child("totalPointsCreated").getValue(Long.class);
                        totalSpotsCreated += dataSnapshot.child("totalSpotsCreated").getValue(Long.class);
                    }

                    // The session counters are not cleared here. Calling saveCounts twice without
                    // resetCounts in between adds the same numbers twice.
                    Map<String, Object> data = new HashMap<>();
                    data.put("totalPolygonsCreated", totalPolygonsCreated);
                    data.put("totalPointsCreated", totalPointsCreated);
                    data.put("totalSpotsCreated", totalSpotsCreated);
                    dataSnapshot.getRef().updateChildren(data);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    public long getTotalPolygonsCount() {
        return 0;
    }

    public long getTotalPointsCount() {
        return 0;
    }

    /**
     * Does two things for a chosen search result: it updates the place's record under
     * places/<uid>/<placeId> when a user is signed in, and it always logs a search analytics
     * event.
     */
    public void addSearchToAnalytics(final Place place, String searchTerm) {
        DatabaseReference database = getPlacesReference();
        if (database != null) {
            database.child(place.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // For a place already stored, searchCount goes up by one and updatedAt is
                        // set to the current epoch time in milliseconds.
                        long newCount = (long) dataSnapshot.child("searchCount").getValue() + 1;
                        dataSnapshot.getRef().child("searchCount").setValue(newCount);
                        dataSnapshot.getRef().child("updatedAt").setValue(System.currentTimeMillis());

                    } else {
                        // For a place not yet stored, the whole AwesomePlace is written under its
                        // placeId, which seeds the record that later searches increment.
                        AwesomePlace awesomePlace = new AwesomePlace(place);
                        database.child(awesomePlace.placeId).setValue(awesomePlace);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle b = new Bundle();
        // The location goes out as a "latitude,longitude" string, for example "48.85,2.35",
        // alongside the raw search term and the place address.
        b.putString("location", place.getLatLng().latitude + "," + place.getLatLng().longitude);
        b.putString("search_term", searchTerm);
        b.putString("address", place.getAddress().toString());
        analytics.logEvent("search", b);
    }

    /**
     * Builds the path places/<uid> for the current Firebase user, or returns null with no
     * signed-in user. The database handle from initFirebase is used when set, else the default
     * instance.
     */
    public DatabaseReference getPlacesReference() {
        FirebaseDatabase database = mDatabase != null ? mDatabase : FirebaseDatabase.getInstance();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        return (firebaseUser != null && database != null) ? database.getReference().child("places").child(firebaseUser.getUid()) : null;
    }

    /**
     * Builds the path users/<uid> in the same way as getPlacesReference. Every stats and device
     * write above goes through this reference and skips its work when it is null.
     */
    public DatabaseReference getUserReference() {
        FirebaseDatabase database = mDatabase != null ? mDatabase : FirebaseDatabase.getInstance();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        return (firebaseUser != null && database != null) ? database.getReference().child("users").child(firebaseUser.getUid()) : null;
    }

    private void addNewPlaceToFirebase(String placeId, AwesomePlace place) {
        DatabaseReference placesDatabase = getPlacesReference();
        if (placesDatabase != null) {
            placesDatabase.child(placeId).setValue(place);
        }
    }

    public int getPolygonsCount() {
        return mGeometries != null ? mGeometries.getPolygonsCount() : 0;
    }

    public int getSpotsCount() {
        return mGeometries != null ? mGeometries.getSpotsCount() : 0;
    }

    /**
     * Sums the vertex counts of the polygons only. Spots add nothing, so a map holding only spots
     * reports 0.
     */
    public int getPointsCount() {
        int numPoints = 0;

        if (mGeometries != null) {
            for (AwesomePolygon poly : mGeometries.getPolygons()) {
                numPoints += poly.getPointsCount();
            }
        }

        return numPoints;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The type is saved to map-type with commit even when no map exists yet, so setMapProvider can
     * read it when it first creates the tile provider.
     */
    public void setMapType(int type) {
        privatePrefs.edit().putInt("map-type", type).commit();
        if (mMap != null) {
            if (mTileProvider != null) {
                // With a custom tile provider, the provider is told the new type and reloads its
                // tiles; the native GoogleMap type is not changed on this path.
                mTileProvider.setMapType(type);
                mTileProvider.reload();
            } else {
                // Without a tile provider, the four MapType constants map onto GoogleMap's native
                // types. Any other value leaves the map as it is.
                switch (type) {

                    case MapType.TYPE_MAP:
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;

                    case MapType.TYPE_SATELLITE:
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;

                    case MapType.TYPE_HYBRID:
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;

                    case MapType.TYPE_TERRAIN:
                        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;

                }
            }
        }
    }

    /**
     * Does nothing until mMap is set. The first call builds the mixed tile provider with the
     * stored map-type (default 0); later calls only switch the provider on the existing object.
     */
    public void setMapProvider(AppCompatActivity activity, int type) {
        if (mMap != null) {
            if (mTileProvider == null) {
                mTileProvider = new AwesomeMixedTileProvider(activity, mMap,
                        type, privatePrefs.getInt("map-type", 0));
            } else {
                mTileProvider.setMapProvider(type);
            }
        }
    }

    public MBTilesOfflineProvider addMBTilesLayer(File mbTilesFile) {
        return addMBTilesLayer(mbTilesFile.getAbsolutePath());
    }

    /**
     * Registers the provider in mbTilesProviders. That list is what focusOnCurrentPolygons uses
     * for bounds, and what clearMap and clearPolygons tear down through removeUi.
     */
    public MBTilesOfflineProvider addMBTilesLayer(String mbTilesPath) {
        Logger.i(TAG, "Adding MBTile here");
        MBTilesOfflineProvider provider = new MBTilesOfflineProvider(this, mbTilesPath);
        mbTilesProviders.add(provider);

        return provider;
    }

    /**
     * Needs mMap to be set. The marker is recorded in both directions so getMarkerWrapper can turn
     * a tapped marker back into its item.
     */
    public Marker addMarker(ClusterItem item, MarkerOptions options) {
        Marker m = mMap.addMarker(options);
        mMarkerCache.put(item, m);

        return m;
    }

    /**
     * Drops both cache entries before removing the marker from the map, so later lookups no longer
     * find the item.
     */
    public void removeMarker(Marker marker) {
        mMarkerCache.remove(marker);
        marker.remove();
    }

    /**
     * Markers added through addMarker resolve from the cache. Anything else is looked up in the
     * cluster manager, and null comes back when neither knows the marker.
     */
    public ClusterItem getMarkerWrapper(Marker m) {
        ClusterItem item = mMarkerCache.get(m);
        if (item == null && mClusterManager != null) {
            item = mClusterManager.getItemFromMarker(m);
        }
        return item;
    }

    /**
     * Called (for example) when a change in settings occur that results from updating the UI.
     */
    public void reloadMeasures() {
        // Recomputes every polygon's measures under mLocker and then allows and posts a cluster
        // pass, so labels are redrawn with the new units. Nothing happens while mMap or
        // mGeometries is null.
        if (mMap != null && mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();

            synchronized (mLocker) {
                for (AwesomePolygon poly : polys) {
                    poly.reloadMeasures();
                }
                canCluster = true;
                cluster();
            }
        }
    }

    public AwesomePolygon getPolygonById(int pid) {
        return mGeometries != null ? mGeometries.getPolygon(pid) : null;
    }

    /**
     * Fits the camera to the polygon's vertices, with 30 px of padding inside a viewport of
     * mScreenWidth by mScreenHeight. mMap must already be set.
     */
    public void focusOnPolygon(AwesomePolygon poly) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int numFocused = 0;
        for (LatLng item : poly.getPoints()) {
            builder.include(item);
            numFocused ++;
            // The counter goes up before the test, so at most 101 vertices shape the bounds. For
            // example, a 500-vertex polygon is framed by its first 101 points.
            if (numFocused > 100) {
                break;
            }
        }

        // LatLngBounds.Builder.build throws when nothing was included, so a polygon without points
        // leaves the camera where it is.
        if (numFocused > 0) {
            LatLngBounds bounds = builder.build();
            int padding = 30;
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mScreenWidth, mScreenHeight, padding));
        }
    }

    public void focusOnCurrentPolygons() {
        focusOnCurrentPolygons(100);
    }

    /**
     * Focuses on all offline tile layers and currently drawn geometries.
     *
     * @param limit maximum number of points to include, 0 or less for no limit
     *
     */
    public void focusOnCurrentPolygons(int limit) {
        // Starts with offline layer bounds, then adds geometry positions, and animates the camera
        // only if something was included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int numFocused = 0;
        if (mbTilesProviders != null) {
            for (MBTilesOfflineProvider provider : mbTilesProviders) {
                BoundingBox b = provider.getBounds();
                Logger.i(TAG, "here's the first: " + new LatLng(b.getLatNorth(),
                        b.getLonWest()));
                // Each MBTiles layer adds its north-west and south-east corners, which is enough
                // to span its bounding box. Each layer counts as one toward the limit.
                builder.include(new LatLng(b.getLatNorth(),
                        b.getLonWest()));
                builder.include(new LatLng(b.getLatSouth(),
                        b.getLonEast()));
                numFocused++;
            }
        }

        // Geometries are included only when there are between 1 and 99 of them. With 100 or more,
        // only the offline layers, if any, set the view.
        if (mMap != null && mGeometries != null && mGeometries.size() > 0 && mGeometries.size() < 100) {
            synchronized (mLocker) {
                for (AwesomeGeometry geo : mGeometries) {
                    if (geo.getType() == AwesomeGeometry.TYPE_POLYGON) {
                        for (LatLng item : ((AwesomePolygon) geo).getPoints()) {
                            builder.include(item);
                            numFocused ++;

                            // This break leaves only the vertex loop. The same test after it then
                            // stops the walk over geometries. With limit 100 and a 150-vertex
                            // polygon, the count reaches 101 and both loops end.
                            if (limit > 0 && numFocused > limit) {
                                break;
                            }
                        }
                    } else {
                        // Any geometry whose type is not TYPE_POLYGON is cast to Spot and
                        // contributes its single position.
                        builder.include(((Spot) geo).getPosition());
                        numFocused ++;
                    }

                    if (limit > 0 && numFocused > limit) {
                        break;
                    }
                }
            }
        }

        if (numFocused > 0) {
            LatLngBounds bounds = builder.build();
            int padding = 30;
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mScreenWidth, mScreenHeight, padding));
        }
    }

    /**
     * Returns the box around every polygon vertex and spot position when there are 1 to 99
     * geometries, and null otherwise. Unlike focusOnCurrentPolygons, it applies no point limit and
     * ignores offline layers.
     */
    public LatLngBounds getPolygonsBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int numFocused = 0;

        if (mGeometries != null && mGeometries.size() > 0 && mGeometries.size() < 100) {
            synchronized (mLocker) {
                for (AwesomeGeometry geo : mGeometries) {
                    if (geo.getType() == AwesomeGeometry.TYPE_POLYGON) {
                        for (LatLng item : ((AwesomePolygon) geo).getPoints()) {
                            builder.include(item);
                        }
                    } else {
                        builder.include(((Spot) geo).getPosition());
                    }
                    numFocused ++;
                }
            }
            if (numFocused > 0) {
                return builder.build();
            }
        }

        return null;
    }

    /**
     * Focuses the map on the given points.
     *
     * @param arrLatLons
     *            ArrayList<LatLon> of the intended points
     * @param animated
     *            boolean if animation should be used for the camera update
     */
    public void focusOnPoints(List<LatLng> arrLatLons, boolean animated) {
        // Does nothing for a null or empty list or a missing map. Otherwise it fits all points
        // with 30 px of padding, either animated or as an instant move.
        if (mMap != null) {
            if (arrLatLons != null && arrLatLons.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (LatLng item : arrLatLons) {
                    builder.include(item);
                }

                if (animated) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mScreenWidth,
                            mScreenHeight, 30));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mScreenWidth,
                            mScreenHeight, 30));
                }
            }
        }
    }

    /**
     * Focuses on a given LatLon.
     * @param latlng LatLon
     *            of the location
     * @param animated
     *            boolean if the map should be animated
     */
    public void focusOnPoint(LatLng latlng, boolean animated) {
        // Uses zoom 19, a close street-level view, when the caller gives no zoom.
        focusOnPoint(latlng, 19.0f, animated);
    }

    /**
     * Focuses on a given LatLon.
     *
     * @param latlng
     *      * LatLon of the location
     * @param zoom
     *            float zoom level to go to
     * @param animated
     *            boolean if the map should be animated
     */
    public void focusOnPoint(LatLng latlng, float zoom, boolean animated) {
        if (mMap != null && latlng != null) {
            if (animated) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
            }
        }
    }

    /**
     * Tests if the current map is focused on the user's location.
     *
     * @return <code>true</code> if it's focused, <code>false</code> otherwise.
     */
    protected boolean isFocusedOnMyLocation() {
        // True only when the camera target's coordinates equal the last fused fix exactly.
        // mMyFusedLocation must be set whenever mMap is.
        boolean isFocused = false;

        if (mMap != null) {
            LatLng cam = mMap.getCameraPosition().target;
            Location loc = mMyFusedLocation.getLastLocation();

            if (loc != null && cam != null) {
                if (cam.latitude == loc.getLatitude() && cam.longitude == loc.getLongitude()) {
                    isFocused = true;
                }
            }
        }

        return isFocused;
    }

    /**
     * Clears all geometries, markers and offline tile layers from the map and clears the undo log.
     */
    public void clearMap() {
        // Empties the geometry list and the marker cache first, so nothing refers to map objects
        // that mMap.clear() is about to drop.
        mCurrentPolygon = null;

        mGeometries.clear();
        mMarkerCache.clear();

        // Each offline layer removes its own UI before the list is emptied. Clearing the list
        // first would leave those layers on screen.
        for (MBTilesOfflineProvider provider : mbTilesProviders) {
            provider.removeUi();
        }
        mbTilesProviders.clear();

        if (mMap != null) {
            if (mTileProvider != null) {
                mTileProvider.onBeforeMapCleared();
            }
            mMap.clear();
            if (mTileProvider != null) {
                mTileProvider.onMapCleared();

                // map.clear() removes every overlay, so the tile overlay has to be added back
                // afterwards. onBeforeMapCleared and onMapCleared bracket the clear.
                mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
            }
        }

        // Cluster items are dropped after the map is cleared, so the cluster manager does not keep
        // items whose markers are already gone.
        if (mClusterManager != null) {
            mClusterManager.clearItems();
        }

        if (activityCallback != null) {
            activityCallback.onMapCleared();
        }
        // Also empties the stored undo log table, so an undo cannot restore geometries that were
        // just cleared.
        clearUndo();
    }

    /**
     * Same reset as clearMap, except that the marker cache is kept and the map clear is posted to
     * the main looper. This lets it be called off the UI thread: the geometry list and layers are
     * emptied at once, the map a little later.
     */
    public void clearPolygons() {
        mCurrentPolygon = null;

        mGeometries.clear();

        for (MBTilesOfflineProvider provider : mbTilesProviders) {
            provider.removeUi();
        }
        mbTilesProviders.clear();

        handler.sendMessage(handler.obtainMessage(MSG_CLEAR_MAP, this));
    }

    public void cluster() {
        cluster(false);
    }

    /**
     * A cluster pass runs only when forced or while canCluster is true, and only when a cluster
     * manager exists. The pass itself runs later on the main thread through the handler.
     */
    public void cluster(boolean force) {
        if (force || canCluster) {
            if (mClusterManager != null) {
                handler.sendMessage(handler.obtainMessage(MSG_CLUSTER, this));
            }
        }
    }


    /**
     * Drops the current undo log and clears the redo stack.
     */
    public void precommitChanged() {
        // Called when a new change starts. Dropping the current log, resetting undoPointer to 0
        // and emptying redoStack means older steps can no longer be redone.
        if (undoLog != null) {
            undoLog = null;
        }
        undoPointer = 0;
        redoStack.clear();
    }

    /**
     * Undo state: the log being built, a position counter and the stack of logs available for
     * redo. precommitChanged resets all three together.
     */
    public UndoLog undoLog;
    public int undoPointer = 0;
    public LinkedList<UndoLog> redoStack = new LinkedList<>();

    private int newGeoId;
    /**
     * Pre-increments, so the ids handed out follow the last stored value. For example, after 41
     * the next call returns 42. Ids handed out after the last saveLastGeoId are not remembered
     * across a restart.
     */
    public int newGeoId() {
        newGeoId++;
        return newGeoId;
    }

    public void saveLastGeoId() {
        // apply writes asynchronously, so the call returns before the value is on disk.
        privatePrefs.edit().putInt("new-geo-id", newGeoId).apply();
    }

    public boolean hasGeometries() {
        return mGeometries != null && mGeometries.size() > 0;
    }

    public boolean hasPolygons() {
        return mGeometries != null && mGeometries.getPolygonsCount() > 0;
    }

    public boolean hasSpots() {
        return mGeometries != null && mGeometries.getSpotsCount() > 0;
    }

    public ArrayList<AwesomePolygon> getPolygons() {
        return mGeometries != null ? mGeometries.getPolygons() : null;
    }

    public ArrayList<Spot> getSpots() {
        return mGeometries != null ? mGeometries.getSpots() : null;
    }

    public void onSavingChanges() {
        if (activityCallback != null) {
            activityCallback.onSavingChanges();
        }
    }

    public void onChangesSaved() {
        if (activityCallback != null) {
            activityCallback.onChangesSaved();
        }
    }

    /**
     * Empties the UndoLogs table through AwesomeTables, using the application as the context.
     */
    public void clearUndo() {
        AwesomeTables.UndoLogs.clearTable(this);
    }

    public void showDialog(String title, String message, String dialogPositiveText, String dialogNegativeText) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // this action see it. The title, message and both button labels travel as string extras.
        Intent intent = new Intent("com.privotec.measuremappro.action.SHOW_DIALOG");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("dialogPositiveText", dialogPositiveText);
        intent.putExtra("dialogNegativeText", dialogNegativeText);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the last fused location and needs mMyFusedLocation to be set.
     */
    public Location getMyLocation() {
        return mMyFusedLocation.getLastLocation();
    }

    /**
     * Projects a coordinate to screen pixels with the current map projection, or returns null with
     * no map.
     */
    public Point getScreenPosition(LatLng latlng) {
        return mMap != null ? mMap.getProjection().toScreenLocation(latlng) : null;
    }


    public DropboxAPI<AndroidAuthSession> getDropboxApi() {
        return mDropboxApi;
    }

    /**
     * Without a tile provider the app is on the plain GoogleMap, so the Google provider and
     * TYPE_MAP are reported.
     */
    public int getMapProvider() {
        return (mTileProvider != null) ? mTileProvider.getMapProvider() : AwesomeMixedTileProvider.PROVIDER_GOOGLE;
    }

    public int getMapType() {
        return (mTileProvider != null) ? mTileProvider.getMapType() : MapType.TYPE_MAP;
    }

    public void removeGeometry(AwesomeGeometry geo) {
        // Dispatches on the geometry's type code to the matching overload. A type code that
        // matches none of the four cases is ignored.
        switch (geo.getType()) {

            case AwesomeGeometry.TYPE_POINT:
                removeGeometry((AwesomePoint) geo);
                break;
            case AwesomeGeometry.TYPE_LABEL:
                removeGeometry((Label) geo);
                break;
            case AwesomeGeometry.TYPE_SPOT:
                removeGeometry((Spot) geo);
                break;
            case AwesomeGeometry.TYPE_POLYGON:
                removeGeometry((AwesomePolygon) geo);
                break;
        }
    }

    /**
     * The spot leaves the geometry list before its own map objects are removed.
     */
    public void removeGeometry(Spot spot) {
        if (mGeometries != null) {
            mGeometries.remove(spot);
        }
        spot.remove();
    }

    public void removeGeometry(AwesomePolygon poly) {
        // Polygon removal deletes database rows and any holes, so it runs on a background thread
        // through RemovePolygonTask.
        new RemovePolygonTask(this).execute(poly);
    }

    public void removeGeometry(AwesomePoint point) {
        // A point that belongs to a polygon is removed through that parent, so the polygon updates
        // its own vertex list. A point without a parent removes itself.
        if (point.parent != null) {
            point.parent.removePoint(point);
        } else {
            point.remove();
        }
    }

    public void removeGeometry(Label label) {
        label.remove();
    }

    /**
     * Removes the given polygons on an AsyncTask thread with clustering paused, then asks for one
     * cluster pass at the end.
     */
    static class RemovePolygonTask extends AsyncTask<AwesomePolygon, Void, Void> {
        private App app;
        public RemovePolygonTask(App app) {
            super();
            this.app = app;
        }

        @Override
        protected Void doInBackground(AwesomePolygon... toRemove) {
            Logger.i(TAG, "removing poly task here...");
            // Blocks cluster() calls without force while polygons are being removed, so no cluster
            // pass runs halfway through a batch.
            app.canCluster = false;
            if (toRemove != null) {
                for (AwesomePolygon poly : toRemove) {
                    app.confirmRemovePolygon(poly);
                    // After a hole is removed, its parent polygon refreshes its hole list so the
                    // remaining outline is correct.
                    if (poly.isHole && poly.parent != null) {
                        poly.parent.refreshHoles();
                    }
                }
            }
            app.canCluster = true;

            // cluster() only posts a message, so the actual cluster pass happens on the main
            // thread after this background work is done.
            app.cluster();
            return null;
        }
    }

    /**
     * Converts the list to an array because AsyncTask.execute takes varargs.
     */
    public void removePolygons(ArrayList<AwesomePolygon> toRemove) {
        removePolygons(toRemove.toArray(new AwesomePolygon[0]));
    }

    public void removePolygons(AwesomePolygon[] toRemove) {
        new RemovePolygonTask(this).execute(toRemove);
    }

    /**
     * Warning: This actually deletes the polygon from the database.
     *
     * @param polygon
     *            AwesomePolygon to remove
     */
    private void confirmRemovePolygon(final AwesomePolygon polygon) {
        // Called only from RemovePolygonTask. The whole removal runs under mLocker, and the
        // recursion into holes takes the same monitor again, which Java allows for the thread
        // already holding it.
        if (mGeometries != null) {
            synchronized (mLocker) {
                if (polygon.holes != null) {
                    for (AwesomePolygon hole : polygon.holes) {
                        // A polygon never recurses into itself. A non-buffer polygon removes all
                        // its holes. A buffer polygon removes a hole only when it is itself a hole
                        // and that hole's parent id equals its parentId.
                        if (hole != polygon && (!polygon.isBuffer || (polygon.isHole && hole.parent.getId() == polygon.parentId))) {
                            confirmRemovePolygon(hole);
                        }
                    }
                }

                polygon.removePerm(true, false, false);
                mGeometries.remove(polygon);

                // Deletes the polygon's row by id through the content resolver, after it has left
                // the geometry list.
                AwesomeTables.Polygons.deletePolygon(getContentResolver(), polygon.getId());

                // The polygon being drawn is reset when it is the one removed, so later edits do
                // not go to a deleted polygon.
                if (mCurrentPolygon != null && mCurrentPolygon.equals(polygon)) {
                    mCurrentPolygon = null;
                }

                if (activityCallback != null) {
                    activityCallback.onPolygonRemoved(polygon);
                }
            }
        }
    }

    /**
     * Converts the value in meters depending on the given measure type and unit.
     *
     * @param val double value in meters;
     * @param type measure type constant
     * @param unit length unit constant
     * @param shortUnit
     *            boolean if the short unit should be used
     * @return double value in converted to the given measurements
     */
    public static double convertMetersTo(double val, int type, int unit, boolean shortUnit) {
        // Returns the number without a unit label. Long units are used at or above 1000 short
        // units unless shortUnit is set. In the imperial short branches the value is truncated to
        // a whole number. Unknown type or unit codes return the input unchanged.
        switch (type) {
            case MeasureUnits.UNIT_METRIC:
                switch (unit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        // Metric meters switch to kilometers at 1000 m. For example, 2500 becomes
                        // 2.5, while 999 stays 999.
                        if (!shortUnit && !(val < 1000)) {
                            val = val / 1000;
                        }
                        break;
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        // This unit pair switches once the short value reaches 1000, which is
                        // about 1818.18 m. For example, 2000 m gives 1100 short units, so the
                        // result is 2000 × 0.00025 = 0.5. 100 m gives 55.
                        if (!shortUnit && !(val * 0.55 < 1000)) {
                            val = val * 0.00025;
                        } else {
                            val = val * 0.55;
                        }
                        break;
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        // The switch point is 1600 m, where 1600 × 0.625 = 1000. For example, 1600
                        // m becomes 3.2, while 1000 m becomes 625.
                        if (!shortUnit && !(val * 0.625 < 1000)) {
                            val = val * 0.002;
                        } else {
                            val = val * 0.625;
                        }
                        break;
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (unit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        // Feet switch to miles once the feet value reaches 1000, which is about
                        // 304.8 m. For example, 500 m gives 1640.42 ft, so the result is 0.31
                        // miles. 100 m gives 328 after truncation.
                        if (!shortUnit && !(3.28084 * val < 1000)) {
                            val = val * 0.000621371;
                        } else {
                            val = (int) (3.28084 * val);
                        }
                        break;
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        // Same threshold as feet to miles, but the long value is in nautical
                        // miles. For example, 500 m becomes 0.27.
                        if (!shortUnit && (int) (3.28084 * val) >= 1000) {
                            val = val * 0.000539957;
                        } else {
                            val = (int) (3.28084 * val);
                        }
                        break;
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        // Yards switch once they reach 1000, which is about 914.4 m. For example,
                        // 2000 m becomes 1.24 miles, while 500 m becomes 546 yd.
                        if (!shortUnit && (int) (1.09361 * val) >= 1000) {
                            val = val * 0.000621371;
                        } else {
                            val = (int) (1.09361 * val);
                        }
                        break;
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (!shortUnit && (int) (1.09361 * val) >= 1000) {
                            val = val * 0.000539957;
                        } else {
                            val = (int) (1.09361 * val);
                        }
                        break;
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        // Links switch to chains once the link count reaches 1000, which is about
                        // 201.17 m. For example, 300 m becomes 14.91 chains, while 100 m becomes
                        // 497 links.
                        if (!shortUnit && (int) (4.9709595959 * val) >= 1000) {
                            val = val * 0.049709595959;
                        } else {
                            val = (int) (4.9709595959 * val);
                        }
                        break;
                }
                break;
        }

        return val;
    }

    /**
     * Converts the value in meters depending on the given measure type and unit.
     *
     * @param val double value in meters;
     * @param type measure type constant
     * @param unit length unit constant
     * @param shortUnit
     *            boolean if the short unit should be used
     * @return String value in converted to the given measurements
     */
    public static String convertMetersToString(double val, int type, int unit,
                                               boolean shortUnit, int maxdigits) {
        // Same unit choice and thresholds as convertMetersTo, but it returns text with a unit
        // label and up to maxdigits decimals in currentLocale. For example, 2500 m in metric
        // meters with maxdigits 2 gives "2.5 km" with an English locale.
        String sup = "\u00B2";

        // A new formatter is built on every call, so the maxdigits given here never changes the
        // shared numberFormat field.
        NumberFormat numberFormat = DecimalFormat.getInstance(currentLocale);
        numberFormat.setGroupingUsed(true);
        numberFormat.setMaximumFractionDigits(maxdigits);

        switch (type) {
            case MeasureUnits.UNIT_METRIC:
                switch (unit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        if (!shortUnit && !(val < 1000)) {
                            return numberFormat.format(val / 1000)
                                    + " km";
                        } else {
                            return numberFormat.format(val) + " m";
                        }
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        if (!shortUnit && !(val * 0.55 < 1000)) {
                            return numberFormat.format(val * 0.00025)
                                    + " ri";
                        } else {
                            return numberFormat.format(val * 0.55)
                                    + " ken";
                        }
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (!shortUnit && !(val * 0.625 < 1000)) {
                            return numberFormat.format(val * 0.002)
                                    + " l" + sup;
                        } else {
                            return numberFormat.format(val * 0.625)
                                    + " b" + sup;
                        }
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (unit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        // Same feet-to-miles switch as above. For example, 100 m shown short gives
                        // "328 ft", and 500 m gives "0.31 mile".
                        if (!shortUnit && (int) (3.28084 * val) >= 1000) {
                            return numberFormat.format(val * 0.000621371)
                                    + " mile";
                        } else {
                            return numberFormat.format((int) (3.28084 * val))
                                    + " ft";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (!shortUnit && (int) (3.28084 * val) >= 1000) {
                            return numberFormat.format(val * 0.000539957)
                                    + " nmi";
                        } else {
                            return numberFormat.format((int) (3.28084 * val))
                                    + " ft";
                        }

                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (!shortUnit && (int) (1.09361 * val) >= 1000) {
                            return numberFormat.format(val * 0.000621371)
                                    + " mile";
                        } else {
                            return numberFormat.format((int) (1.09361 * val))
                                    + " yd";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (!shortUnit && (int) (1.09361 * val) >= 1000) {
                            return numberFormat.format(val * 0.000539957)
                                    + " nmi";
                        } else {
                            return numberFormat.format((int) (1.09361 * val))
                                    + " yd";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (!shortUnit && (int) (4.9709595959 * val) >= 1000) {
                            return numberFormat.format(val * 0.049709595959)
                                    + " ch";
                        } else {
                            return numberFormat.format((int) (4.9709595959 * val))
                                    + " lk";
                        }
                }
                break;
        }

        // Reached only for unknown type or unit codes. It falls back to meters and kilometers with
        // no space before the unit. For example, 1500 gives "1.5km" and 800.7 gives "800m".
        if (!shortUnit && !(val < 1000)) {
            return numberFormat.format(val / 1000)
                    + "km";
        } else {
            return numberFormat.format((int) val) + "m";
        }
    }

    /**
     * Converts the value in square meters to the given surface unit.
     *
     * @param val the double value in square meters to convert;
     * @param type measure type constant
     * @param unit surface unit constant
     * @param shortUnit boolean if the short unit should be used
     * @return a string of the value in the given type and unit
     */
    public static String convertSquareMetersToString(double val, int type, int unit,
                                                               boolean shortUnit, int maxdigits) {

        // Turns square meters into a labeled area string. Hectare, fanega, cuerda and acre always
        // use one unit; the others switch to a larger unit once it reaches 1, unless shortUnit is
        // set. Short results are mostly truncated to whole numbers.
        String sup = "\u00B2";
        NumberFormat numberFormat = DecimalFormat.getInstance(currentLocale);
        numberFormat.setGroupingUsed(true);
        numberFormat.setMaximumFractionDigits(maxdigits);

        switch (type) {
            case MeasureUnits.UNIT_METRIC:
                switch (unit) {
                    case MeasureUnits.SURFACE_METRIC_METER:
                        // The cast applies to val before the multiply, so km² is used from
                        // 1,000,000 m². For example, 2,500,000 gives "2.5 km²", while 999,999
                        // gives "999,999 m²".
                        if (!shortUnit && !((int) val * 0.000001 < 1)) {
                            return numberFormat.format(val * 0.000001)
                                    + " km" + sup;
                        } else {
                            return numberFormat.format((int) val)
                                    + " m" + sup;
                        }
                    case MeasureUnits.SURFACE_METRIC_ARE_HECTARE:
                        // Hectares once the truncated hectare value reaches 1, otherwise whole
                        // ares. For example, 15,000 m² gives "1.5 ha", while 5,050 m² gives 50.5
                        // ares truncated to "50 a".
                        if (!shortUnit && ((int) (val * 0.0001) >= 1)) {
                            return numberFormat.format(val * 0.0001)
                                    + " ha";
                        } else {
                            return numberFormat.format((int)(val * 0.01))
                                    + " a";
                        }
                    // This single-unit branch keeps fractions. For example, 5,050 m² gives "0.5"
                    // with two digits, or "0.505" with three.
                    case MeasureUnits.SURFACE_METRIC_HECTARE:
                        return numberFormat.format(val * 0.0001)
                                + " ha";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_VLC:
                        return numberFormat.format((int) (val * 0.0012033))
                                + " f(v)";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_CAST:
                        return numberFormat.format((int) (val * 0.0001549))
                                + " f(ca)";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_COL:
                        return numberFormat.format((int) (val * 0.0001555))
                                + " f(co)";
                    case MeasureUnits.SURFACE_METRIC_TSUBOTANKEY:
                        // Tan from about 992 m² up. For example, 2,000 m² gives "2.02 tan", while
                        // 500 m² gives 151.25 truncated to "151 ts(bu)".
                        if (!shortUnit && (int) (val * 0.001008) >= 1) {
                            return numberFormat.format(val * 0.001008)
                                    + " tan";
                        } else {
                            return numberFormat.format((int) (val * 0.3025))
                                    + " ts(bu)";
                        }
                    case MeasureUnits.SURFACE_METRIC_LIMUKEY:
                        // Mu from about 666.67 m² up. For example, 1,000 m² gives "1.5 mu", while
                        // 500 m² gives "75 l²".
                        if (!shortUnit && (int) (val * 0.0015) >= 1) {
                            return numberFormat.format(val * 0.0015)
                                    + " mu";
                        } else {
                            return numberFormat.format((int) (val * 0.15))
                                    + " l" + sup;
                        }
                    case MeasureUnits.SURFACE_METRIC_CUERDAKEY:
                        return numberFormat.format((int) (val * 0.000254427))
                                + " c";
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (unit) {
                    case MeasureUnits.SURFACE_IMPERIAL_FOOT_MILE:
                        // Square miles from about 2,589,988 m², where the factor 3.8610216e-7
                        // reaches 1. Below that, whole square feet: 100 m² gives "1,076 sq ft".
                        if (!shortUnit && (int) (val * (3.8610216 / Math.pow(10, 7))) >= 1) {
                            return numberFormat.format(val * (3.8610216 / Math.pow(10, 7))) + " sq mi";
                        } else {
                            return numberFormat.format((int) (val * 10.7639)) + " sq ft";
                        }

                    case MeasureUnits.SURFACE_IMPERIAL_YARD_MILE:
                        if (!shortUnit && (int) (val * (3.8610216 / Math.pow(10, 7))) >= 1) {
                            return numberFormat.format(val * (3.8610216 / Math.pow(10, 7))) + " sq mi";
                        } else {
                            return numberFormat.format((int) (val * 1.19599)) + " sq yd";
                        }
                    case MeasureUnits.SURFACE_IMPERIAL_ACRE:
                        // Acres always keep fractions. For example, 10,000 m² gives "2.47 acres"
                        // with two digits.
                        return numberFormat.format(val * 0.000247105) + " acres";
                }
                break;
        }

        // Reached only for unknown codes. The integer division means thousands are used from 1000
        // up: 1500 gives "1.5" and 800 gives "800", both without a unit label.
        if (!shortUnit && ((int) val / 1000 >= 1)) {
            return "" + numberFormat.format(val / 1000);
        } else {
            return "" + numberFormat.format((int) val);
        }
    }

    public String getIntermediateDistanceString(float in) {
       // The one-argument overloads format with two decimals and the user's length unit settings.
       return getIntermediateDistanceString(in, 2);
    }

    public String getIntermediateDistanceString(BigDecimal in) {
        return getIntermediateDistanceString(in, 2);
    }

    public String getIntermediateDistanceString(float in, int digits) {
        // The float value goes through the static converter, which uses its own formatter with the
        // given digits.
        return convertMetersToString(in, mMeasureUnit, mLengthUnit, isUseShortLength(), digits);
    }

    public String getIntermediateDistanceString(BigDecimal in, int digits) {
        String sup = "\u00B2";

        // Changes the shared numberFormat. The digit count passed here stays in force for the
        // other instance formatters that use that field until something sets it again.
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setGroupingUsed(true);
        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        if (!isUseShortLength() && !(in.compareTo(new BigDecimal(1000)) < 0)) {
                            // Dividing by 1000 always gives a terminating decimal, so
                            // BigDecimal.divide without a rounding context does not throw here.
                            return numberFormat.format(in.divide(new BigDecimal(1000)))
                                    + " km";
                        } else {
                            return numberFormat.format(in) + " m";
                        }
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        // new BigDecimal(0.55) holds the exact binary value of the double, so
                        // products carry long expansions. The formatter still rounds the output to
                        // the set digits.
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(0.55)).compareTo(new BigDecimal(1000)) < 0)) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.00025)))
                                    + " ri";
                        } else {
                            return numberFormat.format(in.multiply(new BigDecimal(0.55)))
                                    + " ken";
                        }
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(0.625)).compareTo(new BigDecimal(1000)) < 0)) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.002))) + " l" + sup;
                        } else {
                            return numberFormat.format(in.multiply(new BigDecimal(0.625))) + " b" + sup;
                        }
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(3.28084)).compareTo(new BigDecimal(1000)) < 0) ) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.000621371))) + " mile";
                        } else {
                            // toBigInteger drops the fraction, matching the int truncation in the
                            // double version. For example, 100 m gives 328.084, shown as "328 ft".
                            return numberFormat.format(in.multiply(new BigDecimal(3.28084)).toBigInteger())
                                    + " ft";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(3.28084)).compareTo(new BigDecimal(1000)) < 0)) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.000539957))) + " nmi";
                        } else {
                            return numberFormat.format(in.multiply(new BigDecimal(3.28084)).toBigInteger()) + " ft";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(1.09361)).compareTo(new BigDecimal(1000)) < 0)) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.000621371)))
                                    + " mile";
                        } else {
                            return numberFormat.format(in.multiply(new BigDecimal(1.09361)).toBigInteger())
                                    + " yd";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(1.09361)).compareTo(new BigDecimal(1000)) < 0)) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.000539957)))
                                    + " nmi";
                        } else {
                            return numberFormat.format(in.multiply(new BigDecimal(1.09361)).toBigInteger())
                                    + " yd";
                        }
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (!isUseShortLength() && !(in.multiply(new BigDecimal(4.9709595959)).compareTo(new BigDecimal(1000)) < 0)) {
                            return numberFormat.format(in.multiply(new BigDecimal(0.049709595959)))
                                    + " ch";
                        } else {
                            return numberFormat.format(in.multiply(new BigDecimal(4.9709595959)).toBigInteger())
                                    + " lk";
                        }
                }
                break;
        }

        if (!isUseShortLength() && !(in.compareTo(new BigDecimal(1000)) < 0)) {
            return numberFormat.format(in.divide(new BigDecimal(1000)))
                    + "km";
        } else {
            // Fallback for unknown codes: whole meters with no space before "m", or kilometers
            // without one.
            return numberFormat.format(in.toBigInteger()) + "m";
        }
    }

    /**
     * Uses two decimals and the user's measure type, surface unit and short-surface setting.
     */
    public String getAreaString(double total) {
        return convertSquareMetersToString(total, mMeasureUnit, mSurfaceUnit, isUseShortSurface(), 2);
    }

    /**
     * The BigDecimal twin of convertSquareMetersToString. Its thresholds compare the untruncated
     * product, so results can differ near a unit boundary.
     */
    public String getAreaString(BigDecimal total) {
        String sup = "\u00B2";
        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mSurfaceUnit) {
                    case MeasureUnits.SURFACE_METRIC_METER:
                        if (!isUseShortSurface() && !(total.multiply(new BigDecimal(0.000001)).doubleValue() < 1)) {
                            return numberFormat.format(total.multiply(new BigDecimal(0.000001))) + " km" + sup;
                        } else {
                            return numberFormat.format(total.toBigInteger()) + " m" + sup;
                        }
                    case MeasureUnits.SURFACE_METRIC_ARE_HECTARE:
                        if (!isUseShortSurface() && !(total.multiply(new BigDecimal(0.0001)).doubleValue() < 1)) {
                            return numberFormat.format(total.multiply(new BigDecimal(0.0001)))
                                    + " ha";
                        } else {
                            // This short branch keeps fractions. For example, 5,050 m² gives "50.5
                            // a" here but "50 a" from the double version.
                            return numberFormat.format(total.multiply(new BigDecimal(0.01)).doubleValue())
                                    + " a";
                        }
                    case MeasureUnits.SURFACE_METRIC_HECTARE:
                        return numberFormat.format(total.multiply(new BigDecimal(0.0001)))
                                + " ha";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_VLC:
                        return numberFormat.format(total.multiply(new BigDecimal(0.0012033)).toBigInteger())
                                + " f(v)";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_CAST:
                        return numberFormat.format(total.multiply(new BigDecimal(0.0001549)).toBigInteger())
                                + " f(ca)";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_COL:
                        return numberFormat.format(total.multiply(new BigDecimal(0.0001555)).toBigInteger())
                                + " f(co)";
                    case MeasureUnits.SURFACE_METRIC_TSUBOTANKEY:
                        if (!isUseShortSurface() && !(total.multiply(new BigDecimal(0.001008)).doubleValue() < 1)) {
                            return numberFormat.format(total.multiply(new BigDecimal(0.001008)))
                                    + " tan";
                        } else {
                            return numberFormat.format(total.multiply(new BigDecimal(0.3025)).toBigInteger())
                                    + " ts(bu)";
                        }
                    case MeasureUnits.SURFACE_METRIC_LIMUKEY:
                        if (!isUseShortSurface() && !(total.multiply(new BigDecimal(0.0015)).doubleValue() < 1)) {
                            return numberFormat.format(total.multiply(new BigDecimal(0.0015)))
                                    + " mu";
                        } else {
                            return numberFormat.format(total.multiply(new BigDecimal(0.15)).toBigInteger())
                                    + " l" + sup;
                        }
                    case MeasureUnits.SURFACE_METRIC_CUERDAKEY:
                        return numberFormat.format(total.multiply(new BigDecimal(0.000254427)).toBigInteger()) + " c";
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mSurfaceUnit) {
                    case MeasureUnits.SURFACE_IMPERIAL_FOOT_MILE:
                        if (!isUseShortSurface() && !(total.multiply(new BigDecimal(3.8610216 / Math.pow(10, 7))).doubleValue() < 1)) {
                            return numberFormat.format(total.multiply(new BigDecimal(3.8610216 / Math.pow(10, 7)))) + " sq mi";
                        } else {
                            return numberFormat.format(total.multiply(new BigDecimal(10.7639)).toBigInteger()) + " sq ft";
                        }
                    case MeasureUnits.SURFACE_IMPERIAL_YARD_MILE:
                        if (!isUseShortSurface() && !(total.multiply(new BigDecimal(3.8610216 / Math.pow(10, 7))).doubleValue() < 1)) {
                            return numberFormat.format(total.multiply(new BigDecimal(3.8610216 / Math.pow(10, 7)))) + " sq mi";
                        } else {
                            return numberFormat.format(total.multiply(new BigDecimal(1.19599)).toBigInteger()) + " sq yd";
                        }
                    case MeasureUnits.SURFACE_IMPERIAL_ACRE:
                        return numberFormat.format(total.multiply(new BigDecimal(0.000247105))) + " acres";
                }
                break;
        }
        // The fallback tests total / 1000 without truncation and labels neither branch.
        if (!isUseShortSurface() && !(total.divide(new BigDecimal(1000)).doubleValue() < 1)) {
            return "" + numberFormat.format(total.divide(new BigDecimal(1000)));
        } else {
            return "" + numberFormat.format(total.toBigInteger());
        }
    }


    /**
     * Formats the value with the short version of the current length unit.
     * This comes in the form of "m" or "ft"
     *
     * @return String value of the current standard
     */
    public String getWithShortUnit(double val) {
        // Adds the short unit label to a value that is already converted; no conversion happens
        // here. Unknown unit codes return the bare string "m" without the value.
        String sup = "\u00B2";

        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        return numberFormat.format(val) + " m";
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        return numberFormat.format(val)
                                + " ken";
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        return numberFormat.format(val)
                                + " b" + sup;
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        return numberFormat.format(val) + " ft";
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        return numberFormat.format(val) + " ft";
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        return numberFormat.format(val) + " yd";
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        return numberFormat.format(val) + " yd";
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        return numberFormat.format(val) + " lk";

                }
                break;
        }
        return "m";
    }

    /**
     * Formats the value with the long version of the current length unit.
     * This comes in the form of "km" or "mile"
     *
     * @return String value of the current standard
     */
    public String getWithLongUnit(double val) {
        // Long-unit counterpart of getWithShortUnit, labelling a value already converted. Unknown
        // codes return only "km".
        String sup = "\u00B2";

        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        return numberFormat.format(val) + " km";
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        return numberFormat.format(val)
                                + " ri";
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        return numberFormat.format(val)
                                + " l" + sup;
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        return numberFormat.format(val) + " mile";
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        return numberFormat.format(val) + " nmi";
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        return numberFormat.format(val) + " mile";
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        return numberFormat.format(val) + " nmi";
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        return numberFormat.format(val) + " ch";
                }
                break;
        }
        return "km";
    }

    /**
     * Conversion to meters from current intermediate unit.
     *
     * @param val an double to convert
     * @return the value in meters, or 0 for an unknown unit
     */
    public double convertToMeters(double val) {
        // Reverses the scaling of convertMetersTo for the current unit. For example, with feet and
        // miles, 0.5 miles becomes 0.5 / 0.000621371 ≈ 804.67 m and 328 ft becomes ≈ 99.97 m.
        // Metric kilometers are multiplied by 1000.
        return convertToMeters(val, isUseShortLength());
    }

    public double convertToMeters(double val, boolean isShort) {
        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        if (!isShort) {
                            val = val * 1000;
                        }
                        return val;
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        if (isShort) {
                            val = val / 0.55;
                        } else {
                            val = val / 0.00025;
                        }
                        return val;
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        if (isShort) {
                            val = val / 0.625;
                        } else {
                            val = val / 0.002;
                        }
                        return val;
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        if (isShort) {
                            val = val / 3.28084;
                        } else {
                            val = val / 0.000621371;
                        }
                        return val;
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        if (isShort) {
                            val = val / 3.28084;
                        } else {
                            val = val / 0.000539957;
                        }
                        return val;
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        if (isShort) {
                            val = val / 1.09361;
                        } else {
                            val = val / 0.000621371;
                        }
                        return val;
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        if (isShort) {
                            val = val / 1.09361;
                        } else {
                            val = val / 0.000539957;
                        }
                        return val;
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        if (isShort) {
                            val = val / 4.9709595959;
                        } else {
                            val = val / 0.049709595959;
                        }
                        return val;
                }
                break;
        }

        // An unknown type or length unit gives 0 rather than the input value.
        return 0;
    }



    /**
     * Gets the summed area of all polygons that are not holes.
     *
     * @return BigDecimal total area in square meters.
     */
    public BigDecimal getTotalArea() {
        // Adds the areas of the outer polygons under mLocker and leaves holes out. Starting from
        // BigDecimal zero means an empty map gives 0.
        BigDecimal totalArea = new BigDecimal(0);

        if (mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();

            synchronized (mLocker) {
                for (AwesomePolygon poly : polys) {
                    if (!poly.isHole()) {
                        // new BigDecimal(double) keeps the exact binary value of poly.area, so the
                        // sum carries no extra rounding from the conversion.
                        totalArea = totalArea.add(new BigDecimal(poly.area));
                    }
                }
            }
        }

        return totalArea;
    }

    public String getTotalAreaString() {
        return getAreaString(getTotalArea());
    }

    /**
     * Adds the perimeters of outer polygons only, under mLocker, in the same way as getTotalArea.
     */
    public BigDecimal getTotalPerimeter() {
        BigDecimal totalPerim = new BigDecimal(0);
        if (mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();

            synchronized (mLocker) {
                for (AwesomePolygon poly : polys) {
                    if (!poly.isHole()) {
                        totalPerim = totalPerim.add(new BigDecimal(poly.getPerimeter()));
                    }
                }
            }
        }

        return totalPerim;
    }

    public String getTotalPerimeterString() {
        // Formats through the BigDecimal path, which changes the shared formatter's digits to 2.
        return getIntermediateDistanceString(getTotalPerimeter());
    }

    /**
     * Gets the current distance unit.
     * @return e.g. "m" or "ft", or the long form when short lengths are off
     */
    public String getDistanceUnit() {
        return getDistanceUnit(isUseShortLength());
    }

    /**
     * The imperial branch has no break after its inner switch; an unmatched code still ends at the
     * metric default below.
     */
    public String getDistanceUnit(boolean isShort) {
        String sup = "\u00B2";

        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_METRIC_METER:
                        return isShort ? "m" : "km";
                    case MeasureUnits.LENGTH_METRIC_KENRIKEY:
                        return isShort ? "ken" : "ri";
                    case MeasureUnits.LENGTH_METRIC_BULIKEY:
                        return isShort ? "b" + sup : "l" + sup;
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mLengthUnit) {
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_MILE:
                        return isShort ? "ft" : "mile";
                    case MeasureUnits.LENGTH_IMPERIAL_FOOT_NMILE:
                        return isShort ? "ft" : "nmi";
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_MILE:
                        return isShort ? "yd" : "mile";
                    case MeasureUnits.LENGTH_IMPERIAL_YARD_NMILE:
                        return isShort ? "yd" : "nmi";
                    case MeasureUnits.LENGTH_IMPERIAL_CHAIN_LINK:
                        return isShort ? "lk" : "ch";
                }
        }

        return isShort ? "m" : "km";
    }

    /**
     * Gets the generic area unit.
     *
     * @return the unit used for all the current zones
     */
    public String getAreaUnit() {
        // Returns the label that getAreaString would pick from the settings alone, without looking
        // at the value's size.
        String sup = "\u00B2";

        switch (mMeasureUnit) {
            case MeasureUnits.UNIT_METRIC:
                switch (mSurfaceUnit) {
                    case MeasureUnits.SURFACE_METRIC_METER:
                        return isUseShortSurface() ? "m" + sup : "km" + sup;
                    case MeasureUnits.SURFACE_METRIC_ARE_HECTARE:
                        return isUseShortSurface() ? "a" : "ha";
                    case MeasureUnits.SURFACE_METRIC_HECTARE:
                        return "ha";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_VLC:
                        return "f(v)";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_CAST:
                        return "f(ca)";
                    case MeasureUnits.SURFACE_METRIC_FANEGA_COL:
                        return "f(co)";
                    case MeasureUnits.SURFACE_METRIC_TSUBOTANKEY:
                        return isUseShortSurface() ? "ts(bu)" : "tan";
                    case MeasureUnits.SURFACE_METRIC_LIMUKEY:
                        return isUseShortSurface() ? "l" + sup : "mu";
                    case MeasureUnits.SURFACE_METRIC_CUERDAKEY:
                        return "c";
                }
                break;
            case MeasureUnits.UNIT_IMPERIAL:
                switch (mSurfaceUnit) {
                    case MeasureUnits.SURFACE_IMPERIAL_FOOT_MILE:
                        return isUseShortSurface() ? "sq ft" : "sq mi";
                    case MeasureUnits.SURFACE_IMPERIAL_YARD_MILE:
                        return isUseShortSurface() ? "sq yd" : "sq mi";
                    case MeasureUnits.SURFACE_IMPERIAL_ACRE:
                        return "acres";
                }
                break;
        }
        return isUseShortSurface() ? "m" + sup : "km" + sup;
    }

    /**
     * Gets the preference chosen by the user concerning the length of distance measurements.
     *
     * @return
     *            <code>true</code> if short length is to be used, <code>false</code> otherwise.
     */
    public boolean isUseShortLength() {
        // Defaults to false, so distances switch to the long unit once they reach 1000 short units
        // until the user chooses otherwise.
        return privatePrefs.getBoolean("use-short-length", false);
    }

    /**
     * Gets the preference chosen by the user concerning the length of area measurements.
     *
     * @return
     *        <code>true</code> if short surface units are to be used, <code>false</code> otherwise.
     */
    public boolean isUseShortSurface() {
        return privatePrefs.getBoolean("use-short-surface", false);
    }

    /**
     * Gets the preference chosen by the user concerning if the device's location should be displayed on map.
     *
     * @return
     *            <code>true</code> if the location is to be shown, <code>false</code> otherwise.
     */
    public boolean isUserLocationShown() {
        // Defaults to true, so the device location is shown until the user turns it off.
        return privatePrefs.getBoolean("show-user-location", true);
    }

    /**
     * The single listener told about cleared maps, removed polygons and saving state. A later call
     * replaces the earlier listener.
     */
    public void setApplicationListener(ActivityAppCommunicator activity) {
        this.activityCallback = activity;
    }

    public TextIconGenerator getPointDescriptionGenerator() {
        // Built once and then cached. A later change to description-size does not reach the
        // generator that was already built.
        if (pointDescriptionGenerator == null) {
            pointDescriptionGenerator = new TextIconGenerator(getInstance());
            pointDescriptionGenerator.setStyle(2);
            pointDescriptionGenerator.setTextSize(privatePrefs.getInt("description-size", 15));
            pointDescriptionGenerator.setContentPadding(0, 0, 0, 0);
        }

        return pointDescriptionGenerator;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Two-way mapping between items and their markers.
     */
    private static class MarkerCache<T> {
        /**
         * Forward and reverse maps kept in step by put, remove and clear, so lookups work from
         * either the item or the marker.
         */
        private Map<T, Marker> mCache = new HashMap<>();
        private Map<Marker, T> mCacheReverse = new HashMap<>();

        public Marker get(T item) {
            return mCache.get(item);
        }

        public T get(Marker m) {
            return mCacheReverse.get(m);
        }

        public void put(T item, Marker m) {
            mCache.put(item, m);
            mCacheReverse.put(m, item);
        }

        /**
         * Looks up the item before the reverse entry is dropped, so both directions go together.
         */
        public void remove(Marker m) {
            T item = mCacheReverse.get(m);
            mCacheReverse.remove(m);
            mCache.remove(item);
        }

        public void clear() {
            mCache.clear();
            mCacheReverse.clear();
        }
    }

    /**
     * Bound to the main looper at construction, so messages sent from any thread are handled on
     * the UI thread, where the map and cluster manager must be used.
     */
    static class AwesomeHandler extends Handler {
        public AwesomeHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            App app = (App) msg.obj;

            switch (msg.what) {
                case MSG_CLUSTER:
                    // Relies on cluster() having checked that mClusterManager was set when the
                    // message was posted.
                    app.mClusterManager.cluster();
                    break;

                case MSG_CLEAR_MAP:
                    // Same steps as the end of clearMap: bracket the clear with the tile provider
                    // hooks, re-add its overlay, then drop cluster items, notify the listener and
                    // empty the undo table.
                    GoogleMap gm = app.mMap;
                    if (gm != null) {
                        if (app.mTileProvider != null) {
                            app.mTileProvider.onBeforeMapCleared();
                        }
                        gm.clear();
                        if (app.mTileProvider != null) {
                            app.mTileProvider.onMapCleared();
                            gm.addTileOverlay(new TileOverlayOptions().tileProvider(app.mTileProvider));
                        }
                    }
                    if (app.mClusterManager != null) {
                        app.mClusterManager.clearItems();
                    }
                    if (app.activityCallback != null) {
                        app.activityCallback.onMapCleared();
                    }
                    app.clearUndo();
                    break;
            }
        }
    }

    /**
     * Applies the geodesic setting to every polygon under mLocker, so a removal on another thread
     * cannot change the list during the loop.
     */
    public void setGeodesic(boolean geodesic) {
        if (mGeometries != null) {
            ArrayList<AwesomePolygon> polys = mGeometries.getPolygons();

            synchronized (mLocker) {
                for (AwesomePolygon poly : polys) {
                    poly.setGeodesic(geodesic);
                }
            }
        }
    }
}
