/*
 * Supplies map-marker icons for spots in two independent ways: a static, int-keyed memo of
 * BitmapDescriptors built from a packaged drawable, and per-instance loading of icons from remote
 * image addresses. The address constants and the index-ordered SPOT_URLS array form the catalogue
 * those remote loads draw from. For remote icons, loadSpotIcon first checks the spots cache in
 * memory; on a miss it starts a SpotLoader, which tries the disk cache, falls back to a download,
 * wraps the bitmap as a descriptor and, back on the UI thread, sets it on the spot if the spot
 * still exists. The constructor must run before loadSpotIcon, because it creates the cache and
 * stores the App that the loader reads. The static getBitmap path needs no instance and shares its
 * memo across the whole process.
 */
package com.privotec.measuremap.imageutils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.utils.Constants;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.ref.WeakReference;

/**
 * Static constants and methods to get spot images as BitmapDescriptors. Provides methods for
 * retrieving the bitmaps given an associated key.
 */
public class SpotIconFetcher2 {

    private static final String TAG = "SpotIconHolder";

    //airport
    public static final String SPOT_URL_AIRPORT = "http://maps.google.com/mapfiles/kml/shapes/airports.png";
    //arrow-reverse
    public static final String SPOT_URL_ARROW_REVERSE = "http://maps.google.com/mapfiles/kml/shapes/arrow-reverse.png";
    //arrow
    public static final String SPOT_URL_ARROW = "http://maps.google.com/mapfiles/kml/shapes/arrow.png";
    //arts
    public static final String SPOT_URL_ARTS = "http://maps.google.com/mapfiles/kml/shapes/arts.png";
    //bars
    public static final String SPOT_URL_BARS = "http://maps.google.com/mapfiles/kml/shapes/bars.png";
    //bus
    public static final String SPOT_URL_BUS = "http://maps.google.com/mapfiles/kml/shapes/bus.png";
    //cabs
    public static final String SPOT_URL_CABS = "http://maps.google.com/mapfiles/kml/shapes/cabs.png";
    //camera
    public static final String SPOT_URL_CAMERA = "http://maps.google.com/mapfiles/kml/shapes/camera.png";
    //campfire
    public static final String SPOT_URL_CAMPFIRE = "http://maps.google.com/mapfiles/kml/shapes/campfire.png";
    //campground
    public static final String SPOT_URL_CAMPGROUND = "http://maps.google.com/mapfiles/kml/shapes/campground.png";
    //capital-big
    public static final String SPOT_URL_CAPITAL_BIG = "http://maps.google.com/mapfiles/kml/shapes/capital_big.png";
    //capital-big-highlight
    public static final String SPOT_URL_CAPITAL_BIG_HIGHLIGHT = "http://maps.google.com/mapfiles/kml/shapes/capital_big_highlight.png";
    //caution
    public static final String SPOT_URL_CAUTION = "http://maps.google.com/mapfiles/kml/shapes/caution.png";
    //church
    public static final String SPOT_URL_CHURCH = "http://maps.google.com/mapfiles/kml/shapes/church.png";
    //coffee
    public static final String SPOT_URL_COFFEE = "http://maps.google.com/mapfiles/kml/shapes/coffee.png";
    //convenience
    public static final String SPOT_URL_CONVENIENCE = "http://maps.google.com/mapfiles/kml/shapes/convenience.png";
    //cross-hairs_highlight
    public static final String SPOT_URL_CROSSHAIRS_HIGHLIGHT = "http://maps.google.com/mapfiles/kml/shapes/cross-hairs_highlight.png";
    //cross-hairs
    public static final String SPOT_URL_CROSSHAIRS = "http://maps.google.com/mapfiles/kml/shapes/cross-hairs.png";
    //cycling
    public static final String SPOT_URL_CYCLING = "http://maps.google.com/mapfiles/kml/shapes/cycling.png";
    //dining
    public static final String SPOT_URL_DINING = "http://maps.google.com/mapfiles/kml/shapes/dining.png";
    //dollar
    public static final String SPOT_URL_DOLLAR = "http://maps.google.com/mapfiles/kml/shapes/dollar.png";
    //donut
    public static final String SPOT_URL_DONUT = "http://maps.google.com/mapfiles/kml/shapes/donut.png";
    //earthquake
    public static final String SPOT_URL_EARTHQUAKE = "http://maps.google.com/mapfiles/kml/shapes/earthquake.png";
    //electronics
    public static final String SPOT_URL_ELECTRONICS = "http://maps.google.com/mapfiles/kml/shapes/electronics.png";
    //euro
    public static final String SPOT_URL_EURO = "http://maps.google.com/mapfiles/kml/shapes/euro.png";
    //falling-rocks
    public static final String SPOT_URL_FALLING_ROCKS = "http://maps.google.com/mapfiles/kml/shapes/falling_rocks.png";
    //ferry
    public static final String SPOT_URL_FERRY = "http://maps.google.com/mapfiles/kml/shapes/ferry.png";
    //firedept
    public static final String SPOT_URL_FIREDEPT = "http://maps.google.com/mapfiles/kml/shapes/firedept.png";
    //fishing
    public static final String SPOT_URL_FISHING = "http://maps.google.com/mapfiles/kml/shapes/fishing.png";
    //flag
    public static final String SPOT_URL_FLAG = "http://maps.google.com/mapfiles/kml/shapes/flag.png";
    //forbidden
    public static final String SPOT_URL_FORBIDDEN = "http://maps.google.com/mapfiles/kml/shapes/forbidden.png";
    //gas-stations
    public static final String SPOT_URL_GAS_STATION = "http://maps.google.com/mapfiles/kml/shapes/gas_stations.png";
    //golf
    public static final String SPOT_URL_GOLF = "http://maps.google.com/mapfiles/kml/shapes/golf.png";
    //grocery
    public static final String SPOT_URL_GROCERY = "http://maps.google.com/mapfiles/kml/shapes/grocery.png";
    //heliport
    public static final String SPOT_URL_HELIPORT = "http://maps.google.com/mapfiles/kml/shapes/heliport.png";
    //highway
    public static final String SPOT_URL_HIGHWAY = "http://maps.google.com/mapfiles/kml/shapes/highway.png";
    //hiker
    public static final String SPOT_URL_HIKER = "http://maps.google.com/mapfiles/kml/shapes/hiker.png";
    //homegardenbusiness
    public static final String SPOT_URL_HOMEGARDENBUSINESS = "http://maps.google.com/mapfiles/kml/shapes/homegardenbusiness.png";
    //horsebackriding
    public static final String SPOT_URL_HORSEBACK_RIDING = "http://maps.google.com/mapfiles/kml/shapes/horsebackriding.png";
    //hospitals
    public static final String SPOT_URL_HOSPITAL = "http://maps.google.com/mapfiles/kml/shapes/hospitals.png";
    //info-i
    public static final String SPOT_URL_INFO = "http://maps.google.com/mapfiles/kml/shapes/info-i.png";
    //info
    public static final String SPOT_URL_INFO_BLUE = "http://maps.google.com/mapfiles/kml/shapes/info.png";
    //info_circle
    public static final String SPOT_URL_INFO_CIRCLE = "http://maps.google.com/mapfiles/kml/shapes/info_circle.png";
    //lodging
    public static final String SPOT_URL_LODGING = "http://maps.google.com/mapfiles/kml/shapes/lodging.png";
    //man
    public static final String SPOT_URL_MAN = "http://maps.google.com/mapfiles/kml/shapes/man.png";
    //marina
    public static final String SPOT_URL_MARINA = "http://maps.google.com/mapfiles/kml/shapes/marina.png";
    //mechanic
    public static final String SPOT_URL_MECHANIC = "http://maps.google.com/mapfiles/kml/shapes/mechanic.png";
    //motorcycling
    public static final String SPOT_URL_MOTORCYCLING = "http://maps.google.com/mapfiles/kml/shapes/motorcycling.png";
    //mountains
    public static final String SPOT_URL_MOUNTAINS = "http://maps.google.com/mapfiles/kml/shapes/mountains.png";
    //open-diamond
    public static final String SPOT_URL_DIAMOND = "http://maps.google.com/mapfiles/kml/shapes/open-diamond.png";
    //movies
    public static final String SPOT_URL_MOVIES = "http://maps.google.com/mapfiles/kml/shapes/movies.png";
    //parking_lot
    public static final String SPOT_URL_PARKING_LOT = "http://maps.google.com/mapfiles/kml/shapes/parking_lot.png";
    //parks
    public static final String SPOT_URL_PARK = "http://maps.google.com/mapfiles/kml/shapes/parks.png";
    //pharmacy-rx
    public static final String SPOT_URL_PHARMACY = "http://maps.google.com/mapfiles/kml/shapes/pharmacy_rx.png";
    //phone
    public static final String SPOT_URL_PHONE = "http://maps.google.com/mapfiles/kml/shapes/phone.png";
    //picnic
    public static final String SPOT_URL_PICNIC = "http://maps.google.com/mapfiles/kml/shapes/picnic.png";
    //placemark-circle
    public static final String SPOT_URL_PLACEMARK_CIRCLE = "http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png";
    //placemark-circle-highlight
    public static final String SPOT_URL_PLACEMARK_CIRCLE_HL = "http://maps.google.com/mapfiles/kml/shapes/placemark_circle_highlight.png";
    //play
    public static final String SPOT_URL_PLAY = "http://maps.google.com/mapfiles/kml/shapes/play.png";
    //poi
    public static final String SPOT_URL_POI = "http://maps.google.com/mapfiles/kml/shapes/poi.png";
    //police
    public static final String SPOT_URL_POLICE = "http://maps.google.com/mapfiles/kml/shapes/police.png";
    //polygon
    public static final String SPOT_URL_POLYGON = "http://maps.google.com/mapfiles/kml/shapes/polygon.png";
    //post_office
    public static final String SPOT_URL_POST_OFFICE = "http://maps.google.com/mapfiles/kml/shapes/post_office.png";
    //rail
    public static final String SPOT_URL_RAIL = "http://maps.google.com/mapfiles/kml/shapes/rail.png";
    //ranger_station
    public static final String SPOT_URL_RANGER_STATION = "http://maps.google.com/mapfiles/kml/shapes/ranger_station.png";
    //realestate
    public static final String SPOT_URL_REALESTATE = "http://maps.google.com/mapfiles/kml/shapes/realestate.png";
    //road_shield
    public static final String SPOT_URL_ROAD_SHIELD = "http://maps.google.com/mapfiles/kml/shapes/road_shield1.png";
    //ruler
    public static final String SPOT_URL_RULER = "http://maps.google.com/mapfiles/kml/shapes/ruler.png";
    //sailing
    public static final String SPOT_URL_SAILING = "http://maps.google.com/mapfiles/kml/shapes/sailing.png";
    //salon
    public static final String SPOT_URL_SALON = "http://maps.google.com/mapfiles/kml/shapes/salon.png";
    //schools
    public static final String SPOT_URL_SCHOOL = "http://maps.google.com/mapfiles/kml/shapes/schools.png";
    //shaded_dot
    public static final String SPOT_URL_SHADED_DOT = "http://maps.google.com/mapfiles/kml/shapes/shaded_dot.png";
    //shopping
    public static final String SPOT_URL_SHOPPING = "http://maps.google.com/mapfiles/kml/shapes/shopping.png";
    //ski
    public static final String SPOT_URL_SKI = "http://maps.google.com/mapfiles/kml/shapes/ski.png";
    //snack_bar
    public static final String SPOT_URL_SNACK_BAR = "http://maps.google.com/mapfiles/kml/shapes/snack_bar.png";
    //square
    public static final String SPOT_URL_SQUARE = "http://maps.google.com/mapfiles/kml/shapes/square.png";
    //star
    public static final String SPOT_URL_STAR = "http://maps.google.com/mapfiles/kml/shapes/star.png";
    //subway
    public static final String SPOT_URL_SUBWAY = "http://maps.google.com/mapfiles/kml/shapes/subway.png";
    //swimming
    public static final String SPOT_URL_SWIMMING = "http://maps.google.com/mapfiles/kml/shapes/swimming.png";
    //target
    public static final String SPOT_URL_TARGET = "http://maps.google.com/mapfiles/kml/shapes/target.png";
    //terrain
    public static final String SPOT_URL_TERRAIN = "http://maps.google.com/mapfiles/kml/shapes/terrain.png";
    //toilets
    public static final String SPOT_URL_TOILETS = "http://maps.google.com/mapfiles/kml/shapes/toilets.png";
    //trail
    public static final String SPOT_URL_TRAIL = "http://maps.google.com/mapfiles/kml/shapes/trail.png";
    //tram
    public static final String SPOT_URL_TRAM = "http://maps.google.com/mapfiles/kml/shapes/tram.png";
    //triangle
    public static final String SPOT_URL_TRIANGLE = "http://maps.google.com/mapfiles/kml/shapes/triangle.png";
    //truck
    public static final String SPOT_URL_TRUCK = "http://maps.google.com/mapfiles/kml/shapes/truck.png";
    //volcano
    public static final String SPOT_URL_VOLCANO = "http://maps.google.com/mapfiles/kml/shapes/volcano.png";
    //water
    public static final String SPOT_URL_WATER = "http://maps.google.com/mapfiles/kml/shapes/water.png";
    //webcam
    public static final String SPOT_URL_WEBCAM = "http://maps.google.com/mapfiles/kml/shapes/webcam.png";
    //wheel_chair_accessible
    public static final String SPOT_URL_WHEEL_CHAIR = "http://maps.google.com/mapfiles/kml/shapes/wheel_chair_accessible.png";
    //woman
    public static final String SPOT_URL_WOMAN = "http://maps.google.com/mapfiles/kml/shapes/woman.png";
    //yen
    public static final String SPOT_URL_YEN = "http://maps.google.com/mapfiles/kml/shapes/yen.png";
    //sunny
    public static final String SPOT_URL_SUNNY = "http://maps.google.com/mapfiles/kml/shapes/sunny.png";
    //partly_cloudy
    public static final String SPOT_URL_PARTLY_CLOUDY = "http://maps.google.com/mapfiles/kml/shapes/partly_cloudy.png";
    //thunderstorm
    public static final String SPOT_URL_THUNDER_STORM = "http://maps.google.com/mapfiles/kml/shapes/thunderstorm.png";
    //rainy
    public static final String SPOT_URL_RAINY = "http://maps.google.com/mapfiles/kml/shapes/rainy.png";
    //snowflake
    public static final String SPOT_URL_SNOWFLAKE = "http://maps.google.com/mapfiles/kml/shapes/snowflake_simple.png";
    //red pushpin
    public static final String SPOT_URL_PUSHPIN_RED = "http://maps.google.com/mapfiles/kml/pushpin/red-pushpin.png";


    /**
     * Positions in this array follow this list, not the order of the declarations above. For
     * example, CROSSHAIRS comes before CROSSHAIRS_HIGHLIGHT here, and MOVIES comes before
     * DIAMOND. Any code that stores or looks up an icon by index depends on this exact order, so
     * append new entries at the end rather than inserting or reordering.
     */
    public static final String[] SPOT_URLS={
            SPOT_URL_AIRPORT,
            SPOT_URL_ARROW_REVERSE,
            SPOT_URL_ARROW,
            SPOT_URL_ARTS,
            SPOT_URL_BARS,
            SPOT_URL_BUS,
            SPOT_URL_CABS,
            SPOT_URL_CAMERA,
            SPOT_URL_CAMPFIRE,
            SPOT_URL_CAMPGROUND,
            SPOT_URL_CAPITAL_BIG,
            SPOT_URL_CAPITAL_BIG_HIGHLIGHT,
            SPOT_URL_CAUTION,
            SPOT_URL_CHURCH,
            SPOT_URL_COFFEE,
            SPOT_URL_CONVENIENCE,
            SPOT_URL_CROSSHAIRS,
            SPOT_URL_CROSSHAIRS_HIGHLIGHT,
            SPOT_URL_CYCLING,
            SPOT_URL_DINING,
            SPOT_URL_DOLLAR,
            SPOT_URL_DONUT,
            SPOT_URL_EARTHQUAKE,
            SPOT_URL_ELECTRONICS,
            SPOT_URL_EURO,
            SPOT_URL_FALLING_ROCKS,
            SPOT_URL_FERRY,
            SPOT_URL_FIREDEPT,
            SPOT_URL_FISHING,
            SPOT_URL_FLAG,
            SPOT_URL_FORBIDDEN,
            SPOT_URL_GAS_STATION,
            SPOT_URL_GOLF,
            SPOT_URL_GROCERY,
            SPOT_URL_HELIPORT,
            SPOT_URL_HIGHWAY,
            SPOT_URL_HIKER,
            SPOT_URL_HOMEGARDENBUSINESS,
            SPOT_URL_HORSEBACK_RIDING,
            SPOT_URL_HOSPITAL,
            SPOT_URL_INFO,
            SPOT_URL_INFO_BLUE,
            SPOT_URL_INFO_CIRCLE,
            SPOT_URL_LODGING,
            SPOT_URL_MAN,
            SPOT_URL_MARINA,
            SPOT_URL_MECHANIC,
            SPOT_URL_MOTORCYCLING,
            SPOT_URL_MOUNTAINS,
            SPOT_URL_MOVIES,
            SPOT_URL_DIAMOND,
            SPOT_URL_PARKING_LOT,
            SPOT_URL_PARK,
            SPOT_URL_PHARMACY,
            SPOT_URL_PHONE,
            SPOT_URL_PICNIC,
            SPOT_URL_PLACEMARK_CIRCLE,
            SPOT_URL_PLACEMARK_CIRCLE_HL,
            SPOT_URL_PLAY,
            SPOT_URL_POI,
            SPOT_URL_POLICE,
            SPOT_URL_POLYGON,
            SPOT_URL_POST_OFFICE,
            SPOT_URL_RAIL,
            SPOT_URL_RANGER_STATION,
            SPOT_URL_REALESTATE,
            SPOT_URL_ROAD_SHIELD,
            SPOT_URL_RULER,
            SPOT_URL_SAILING,
            SPOT_URL_SALON,
            SPOT_URL_SCHOOL,
            SPOT_URL_SHADED_DOT,
            SPOT_URL_SHOPPING,
            SPOT_URL_SKI,
            SPOT_URL_SNACK_BAR,
            SPOT_URL_SQUARE,
            SPOT_URL_STAR,
            SPOT_URL_SUBWAY,
            SPOT_URL_SWIMMING,
            SPOT_URL_TARGET,
            SPOT_URL_TERRAIN,
            SPOT_URL_TOILETS,
            SPOT_URL_TRAIL,
            SPOT_URL_TRAM,
            SPOT_URL_TRIANGLE,
            SPOT_URL_TRUCK,
            SPOT_URL_VOLCANO,
            SPOT_URL_WATER,
            SPOT_URL_WEBCAM,
            SPOT_URL_WHEEL_CHAIR,
            SPOT_URL_WOMAN,
            SPOT_URL_YEN,
            SPOT_URL_SUNNY,
            SPOT_URL_PARTLY_CLOUDY,
            SPOT_URL_THUNDER_STORM,
            SPOT_URL_RAINY,
            SPOT_URL_SNOWFLAKE,
            SPOT_URL_PUSHPIN_RED
    };

    /**
     * Disk-backed spots cache created in the constructor and shared by loadSpotIcon, on the
     * calling thread, and SpotLoader, on its background thread. If it is null, loadSpotIcon starts
     * a task on every call and that task returns null without reading or downloading anything.
     */
    private SpotsCache mSpotsCache;
    /**
     * Application object given to the constructor. SpotLoader reads its appNameEng to build the
     * spots directory that it hands to the downloader.
     */
    private App app;

    /**
     * Static memo shared by every instance and by getBitmap, mapping icon key to descriptor.
     * SparseArray stores the int keys without boxing them. This class only ever adds entries, so
     * once a key's descriptor exists it is reused for the rest of the process.
     */
    private static SparseArray<BitmapDescriptor> bitmaps = new SparseArray<>();

    /***
     * Gets bitmap descriptor for a given key. If this bitmap has not been created, creates and
     * caches it.
     * @param key cache key of the icon
     * @return Icon for map marker
     */
    public static BitmapDescriptor getBitmap(int key) {
        // A hit is returned unchanged, which keeps the marker icon for a given key identical
        // across calls.
        BitmapDescriptor b = bitmaps.get(key);
        // Resolved even on a hit. A value of -1 means there is no resource for the key; creation
        // is then skipped and whatever the memo held, possibly null, is returned.
        int resId = getIdFromKey(key);

        // Creates only on a miss and only when a resource id exists. Example: the first call with
        // key 5 misses, builds a descriptor from the drawable and stores it under 5, and a second
        // call with key 5 returns that same object. Key 6 builds its own descriptor from the same
        // drawable.
        if (b == null && resId != -1) {
            b = BitmapDescriptorFactory.fromResource(resId);
            // Only non-null descriptors are stored, so a creation that yields nothing is retried
            // on the next call instead of being remembered.
            if (b != null) {
                bitmaps.put(key, b);
            }
        }

        // Null only when nothing was cached and creation produced no descriptor.
        return b;
    }

    //retorna o ícone padrão (sem opção de cores)
    private static int getIdFromKey(int key) {
        // The key is never read, so every key resolves to this single drawable and getBitmap
        // always attempts creation on a miss.
        return R.drawable.ic_spot_dark;
    }

    public SpotIconFetcher2(App app) {
        // Must be set before any SpotLoader runs, because doInBackground dereferences it to build
        // the download directory.
        this.app = app;

        // Cache parameters named "spots" and tied to the app context; the flags below are changed
        // before the params are handed over.
        BaseCache.CacheParams cacheParams = new BaseCache.CacheParams(app, "spots");
        // Disk caching on, so downloaded icons can be found again by SpotLoader without touching
        // the network.
        cacheParams.diskCacheEnabled = true;
        // Memory caching off for this cache, so loadSpotIcon's memory lookup is the only in-memory
        // check and the disk lookup happens in the background task.
        cacheParams.memoryCacheEnabled = false;
        // The configured params are handed to getInstance, with null passed as the first argument.
        mSpotsCache = SpotsCache.getInstance(null, cacheParams);
    }

    public static String getPaddleIconUrl(char letter){
        // Builds a paddle-icon address from one character. Because the left operand is a String,
        // the char is appended as text and not as its numeric code: 'A' yields a path ending in
        // paddle/A.png.
        return "http://maps.google.com/mapfiles/kml/paddle/"+letter+".png";
    }

    public void loadSpotIcon(Spot spot, String url){

        // The memory lookup runs on the caller's thread and returns quickly. A hit skips the
        // background task entirely.
        Bitmap b = null;
        if (mSpotsCache != null) {
            b = mSpotsCache.getValueFromMemCache(url);
        }

        // On a miss, or when no cache exists, a new SpotLoader starts on every call. Two calls for
        // the same spot and address therefore run two separate tasks, and the later one to finish
        // sets the icon last.
        if (b == null) {
            // execute delivers the address as params[0]. The task holds the spot only through a
            // weak reference.
            new SpotLoader(spot).execute(url);
        }
    }


    /***
     * Task to load the bitmap from a url and assign it to the spot
     */
    class SpotLoader extends AsyncTask<String, Void, BitmapDescriptor> {
        /**
         * Weak so that a running download does not keep the Spot reachable. If the spot is
         * collected before the result arrives, the descriptor is simply dropped.
         */
        private WeakReference<Spot> spotReference;

        public SpotLoader(Spot spot) {
            // Captured when the task is created, before it executes; the task never replaces it.
            spotReference = new WeakReference<Spot>(spot);
        }

        @Override
        protected BitmapDescriptor doInBackground(String... params) {
            // Stays null for a null address, for a fetcher without a cache, or when both the disk
            // read and the download yield nothing. onPostExecute then leaves the spot's icon
            // unchanged.
            BitmapDescriptor descriptor = null;
            // Only the first argument is read; any extra addresses passed to execute are ignored.
            // loadSpotIcon always passes exactly one.
            String url = params[0];
            if (url != null) {
                Bitmap b = null;

                // The disk lookup and the download both run inside this check, so no network
                // access happens without a cache object.
                if (mSpotsCache != null) {
                    // Runs on the AsyncTask worker thread, where disk and network I/O are allowed.
                    // The cast requires that values stored in the spots disk cache are Bitmaps.
                    b = (Bitmap) mSpotsCache.getValueFromDiskCache(url);
                    if (b == null){
                        // Fallback when the disk cache has no entry: downloads from the address,
                        // passing the spots directory derived from the app's English name.
                        b = BitmapDownloader.downloadBitmap(url, Constants.Dirs.getSpotsDir(app.appNameEng));
                    }
                }
                // A null bitmap from both sources skips descriptor creation, so the null result
                // travels on to onPostExecute.
                if (b != null) {
                    // The bitmap is converted here, on the worker thread, so onPostExecute only
                    // has to assign the descriptor to the spot.
                    descriptor = BitmapDescriptorFactory.fromBitmap(b);
                }
            }
            // AsyncTask passes this value to onPostExecute on the UI thread.
            return descriptor;
        }

        @Override
        protected void onPostExecute(BitmapDescriptor bitmap) {
            // Runs on the UI thread after doInBackground returns, so changing the spot here
            // happens on the same thread that draws the map.
            super.onPostExecute(bitmap);

            // A failed load changes nothing, and any icon the spot already has stays in place.
            if (bitmap != null) {
                // get returns null if the spot was garbage-collected while the task ran.
                Spot spot = spotReference.get();

                if (spot != null) {
                    // The descriptor comes straight from this task, not from the static memo, so
                    // spots that load the same address receive separate descriptor objects.
                    spot.setIcon(bitmap);
                }
            }
        }
    }

}
