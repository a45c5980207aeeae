/*
 * Holds the app's shared constants in static nested holder classes: preference keys and file
 * names, service key strings, action and extra strings, integer codes for units, map types,
 * devices and drawing operations, and ellipsoid parameters for geodetic math. All fields are
 * static final. The only behaviour lives in Dirs, which builds storage paths from the
 * external-storage root and the cache directories. Several holders reuse the numbers 0, 1 and 2,
 * so an integer code only has meaning next to the holder it came from. The ellipsoid arrays are
 * read by position in pairs, so their order is part of their meaning.
 */
package com.privotec.measuremap.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Declared final so it cannot be subclassed; every member is a static nested class, reached as in
 * Constants.MapType.TYPE_SATELLITE.
 */
public final class Constants {
	
	/**
	 * Each key is a plain string, and the string itself is what gets stored and looked up.
	 * Changing a value here means anything kept under the old string is no longer found through
	 * this constant.
	 */
	public static final class PrivatePrefs{
		
		/**
		 * One of two preference file names in this class; PREFS_NAME_FIRSTS is the other, declared
		 * further down. Nothing in this class ties a given key to one file or the other.
		 */
		public static final String PREFS_NAME_SETTINGS="prefs_settings";
		
		/*PREFERENCE KEYS*/
		public static final String KEY_APP_OPEN="is-app-open";		
		public static final String KEY_FIRST_INSTALL="is-first-install";
		public static final String KEY_LAST_VERSION="last-version";		
		public static final String KEY_LAST_TILE_UPDATE="last-tiles-update";
		public static final String KEY_HAS_PARSE_PUSH="has-parse-push";
		public static final String KEY_PARSE_PUSH_JSON="parse-json";
		public static final String KEY_CURRENT_TILE_PROVIDER="current-tile-provider";
		public static final String KEY_AUTO_UPDATE_OFFLINE_MAPS="auto-update-offline-maps";
		public static final String KEY_AUTO_DOWNLOAD_OFFLINE_MAPS="auto-download-offline-maps";		
		
		public static final String KEY_TOOLBAR_BOTTOM_OPEN="toolbar-bottom-open";		
		
		
		/*USER CONTROLLED SETTINGS*/
		public static final String KEY_UNIT_MEASURE="measure-unit";		
		public static final String KEY_UNIT_LENGTH="length-unit";		
		public static final String KEY_UNIT_SURFACE="surface-unit";		
		public static final String KEY_SETTING_UTM_DATUM="utm-datum-index";
		public static final String KEY_SETTING_GEODESIC="is-geodesic";
		public static final String KEY_SETTING_USE_SHORT_LENGTH="use-short-length";
		public static final String KEY_SETTING_USE_SHORT_SURFACE="use-short-surface";
		public static final String KEY_SETTING_TRANS_TOOLBAR="transparent-toolbar";
		public static final String KEY_SETTING_SHOW_COMPASS_PICS="show-compass-in-pics";
		public static final String KEY_SETTING_INTERMEDIATE_DIST="intermediate-distances";
		public static final String KEY_SETTING_USER_LOCATION="show-user-location";
		public static final String KEY_SETTING_SHOW_SCALE_BAR="show-scale-bar";		
		
		
		
		public static final String KEY_EXPORT_CSV="export-csv";
		public static final String KEY_EXPORT_GPX="export-gpx";
		public static final String KEY_EXPORT_KML="export-kml";
		public static final String KEY_EXPORT_MMP="export-mmp";
		public static final String KEY_EXPORT_PDF="export-pdf";
		public static final String KEY_EXPORT_PNG="export-png";
		
		public static final String KEY_MAP_TYPE="map-type";
		
		public static final String KEY_SHOW_CROSSHAIR="show-crosshair";
		
		public static final String KEY_CROSSHAIR_MODE="crosshair-mode";
		public static final String KEY_AREA_COLOR="area-color";		
		public static final String KEY_LINE_COLOR="line-color";
		
		public static final String KEY_AREA_COLOR_PROGRESS="area-color-progress";		
		public static final String KEY_LINE_COLOR_PROGRESS="line-color-progress";
		
		public static final String KEY_LINE_WIDTH="line-width";
		public static final String KEY_AREA_TRANS="area-trans";
		public static final String KEY_SHOW_LABELS="show-labels";
		public static final String KEY_SHOW_PINS="show-pins";
		public static final String KEY_SHOW_HOLES="show-holes";
		public static final String KEY_SHOW_POLYGONS="show-polygons";		
		public static final String KEY_COORDINATE_UNIT="coordinate-unit";
		public static final String KEY_BUFFER_JOIN_STYLE="buffer-join-style";
		public static final String KEY_DESCRIPTION_ALPHA="description-alpha";
		public static final String KEY_DESCRIPTION_SIZE="description-size";
		public static final String KEY_DISTANCE_ALPHA="distance-alpha";
		public static final String KEY_DISTANCE_SIZE="distance-size";
		public static final String KEY_DEFAULT_SPOT_ICON="default-spot-icon";
		public static final String KEY_SPOT_ICON_SIZE="spot-icon-size";
		public static final String KEY_SHOW_SPOT_MSG="show-spot-msg";			
		
		public static final String KEY_AUTOBACKUP_CLOUD_ON_CLOSE="auto-backup-cloud-on-close";
		
		public static final String KEY_MAIN_ACCOUNT="main-account";		
		
		public static final String KEY_SLIDEME_HELP="is-slideme-help";
		
		public static final String KEY_LAST_GEO_ID="new-geo-id";
		
		
		
		public static final String KEY_PMS_USERNAME="pms-username";
		public static final String KEY_PMS_PASSWORD="pms-password";		
		public static final String KEY_PMS_PROPOSAL_ID="pms-proposal-id";
		public static final String KEY_PMS_PROPOSAL_NAME="pms-proposal-name";
		public static final String KEY_PMS_CLIENT_ID="pms-client-id";
		public static final String KEY_PMS_CLIENT_NAME="pms-client-name";
		public static final String KEY_PMS_SIGNED_IN="pms-signed-in";
		public static final String KEY_PMS_LAYERS_TYPE="pms-layers-type";
		public static final String KEY_PMS_INCLUDE_MEASURES="pms-include-measures";		
		
		public static final String KEY_MULTI_FILE_TUTORIAL="multi-file-tutorial";
		
		public static final String KEY_HD_TILES="hd-tiles";
		public static final String KEY_DEVELOPER_PAYLOAD ="developer-payload";

		/**
		 * Second preference file name, distinct from PREFS_NAME_SETTINGS, even though it sits
		 * among the keys.
		 */
		public static final String PREFS_NAME_FIRSTS="first_time";
		public static final String KEY_FIRST_MY_CLOUD_OPEN="first-my-cloud-open";		
		
		public static final String KEY_EXTRA_MAPS_PURCHASED="extra-maps-purchased";
		
		public static final String KEY_DROPBOX_TOKEN="dropbox-token";
		public static final String KEY_SETTING_IMAGES_WIFI_ONLY="download-wifi-only";
		public static final String KEY_SETTING_SLEEP_MODE="sleep-mode";
		public static final String KEY_SETTING_PIN_SOUND="pin-sound";
		public static final String KEY_SETTING_CROSSHAIR_TAP="crosshair-tap";
		public static final String KEY_SETTING_SHOW_BUILDINGS="show-buildings";
		public static final String KEY_PREVIEW_CROSSHAIR_OPERATION="preview-crosshair-operation";
		public static final String KEY_SHOW_ROADS="show_roads";
		public static final String KEY_SPEN_CROSSHAIR_MODE="spen-crosshair-mode";
		
		
		
		
	}
	
	/**
	 * These strings are handed out exactly as written; nothing in this file checks or changes
	 * them.
	 */
	public static final class ApiKeys{
		
		public static final String GOOGLE_ANDROID_API_KEY="YOUR_GOOGLE_ANDROID_API_KEY";
		public static final String GOOGLE_BROWSER_API_KEY="YOUR_GOOGLE_BROWSER_API_KEY";
		
		
	}
	
	/**
	 * Keys and secrets come in pairs that share a prefix, such as WIO_APP_KEY with WIO_APP_SECRET.
	 * A caller must take both halves from the same prefix.
	 */
	public static final class DropboxKey{
		
		public static final String WIO_APP_KEY="YOUR_WIO_APP_KEY";
		public static final String WIO_APP_SECRET="YOUR_WIO_APP_SECRET";		
		public static final String MMPRO_APP_KEY="YOUR_MMPRO_APP_KEY";
		public static final String MMPRO_APP_SECRET="YOUR_MMPRO_APP_SECRET";		
		public static final String MMLITE_APP_KEY="YOUR_MMLITE_APP_KEY";
		public static final String MMLITE_APP_SECRET="YOUR_MMLITE_APP_SECRET";
		public static final String MM_APP_KEY="YOUR_MM_APP_KEY";
		public static final String MM_APP_SECRET="YOUR_MM_APP_SECRET";
		public static final String MMAO_APP_KEY="YOUR_MMAO_APP_KEY";
		public static final String MMAO_APP_SECRET="YOUR_MMAO_APP_SECRET";
		public static final String AGROMMPRO_APP_KEY="YOUR_AGROMMPRO_APP_KEY";
		public static final String AGROMMPRO_APP_SECRET="YOUR_AGROMMPRO_APP_SECRET";
		
		
		
	}
	
	/**
	 * Location codes run from 0 to 2 with no gaps.
	 */
	public static final class FileBrowserType{
		
		public static final int TYPE_LOCAL=0;
		public static final int TYPE_DROPBOX=1;
		public static final int TYPE_GDRIVE=2;		
		
	}
	
	/**
	 * Extensions are kept without a leading dot, so a caller building a file name adds it: "plot"
	 * + "." + EXT_KML gives "plot.kml".
	 */
	public static final class FileExtensions{
		
		public static final String EXT_CSV="csv";
		public static final String EXT_GPX="gpx";
		public static final String EXT_KML="kml";
		public static final String EXT_MMP="mmp";		
		
	}
	
	/**
	 * Action strings are matched by exact value, so the code that sends an action and the code
	 * that matches it should both use the same constant rather than retype the text.
	 */
	public static final class Actions{		
		
		public static final String ACTION_ON_POLYGONS_CHANGED="com.privotec.measuremappro.action.ON_POLYGONS_CHANGED";
		public static final String ACTION_PLAY_SOUND="com.privotec.measuremappro.action.PLAY_SOUND";
		public static final String ACTION_SHOW_DIALOG="com.privotec.measuremappro.action.SHOW_DIALOG";
		public static final String ACTION_POLYGON_MEASURES_CHANGED="com.privotec.measuremappro.action.POLYGON_MEASURES_CHANGED";
		public static final String ACTION_CHECK_POLYGON_CONTAINED="com.privotec.measuremappro.action.CHECK_POLYGON_CONTAINED";
		public static final String ACTION_OPEN_LEFT_MENU="com.privotec.measuremappro.action.OPEN_LEFT_MENU";
		public static final String ACTION_CHANGE_CROSSHAIR_MODE="com.privotec.measuremappro.action.CHANGE_CROSSHAIR_MODE";		

		
		/**
		 * Unlike the entries above it, this value carries a different package prefix. Any code
		 * matching on it must use this exact string and cannot rely on sharing a prefix with its
		 * neighbours.
		 */
		public static final String ACTION_PMS_RESPONSE_CODE="com.privotec.wheelitoff.actions.PMS_RESPONSE_CODE";
		
	
}
	
	/**
	 * Action strings with the com.privotec.measuremap prefix, separate from the Actions class.
	 */
	public static final class Parse{
		
		public static final String ACTION_PARSE_PUSH_RECEIVED="com.privotec.measuremap.action.PARSE_PUSH_RECEIVED";
		public static final String ACTION_FIREBASE_NOTIFICATION_RECEIVED="com.privotec.measuremap.action.FIREBASE_NOTIFICATION_RECEIVED";
	
	}
	

	
	/**
	 * The three request values are distinct, so a handler that switches on the returned code can
	 * tell a load, a save and a voice search apart.
	 */
	public static final class ActivityCodes{
		
		public static final int REQUEST_CODE_FILEBROWSER_LOAD=201;
		public static final int REQUEST_CODE_FILEBROWSER_SAVE=202;
		public static final int REQUEST_CODE_VOICE_SEARCH=400;
		

}
	
	/**
	 * Size codes run from 0 to 2, with the phone as 0.
	 */
	public static final class DeviceType{
		public static final int TYPE_PHONE=0;
		public static final int TYPE_TABLET_7=1;
		public static final int TYPE_TABLET_10=2;
		
	}
	
	/**
	 * Both statuses are negative, and the two values differ, so a check against one never matches
	 * the other.
	 */
	public static final class OfflineAreaStatus{
		
		public static final int STATUS_PENDING=-1;
		public static final int STATUS_CANCELLED=-2;
		
	}
	
	/**
	 * Every method here only builds a path or a File object; nothing in Dirs creates directories
	 * on disk.
	 */
	public static final class Dirs{
		
		/**
		 * Joins the external-storage root and appName with the platform separator; for appName
		 * "Maps" the result is "<root>/Maps".
		 */
		public static String getAppDir(String appName){
			
			return Environment.getExternalStorageDirectory() + File.separator + appName;
		}
		
		/**
		 * May return null, so callers must check the result before using it.
		 */
		public static File getDiskCacheDir(Context context, String uniqueName) {
			try{
			    // Check if media is mounted or storage is built-in, if so, try and use external cache dir
			    // otherwise use internal cache dir
			    final String cachePath =
			            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
			                    !isExternalStorageRemovable() ? getExternalCacheDir(context).getPath() :
			                    context.getCacheDir().getPath();
			
			    return new File(cachePath + File.separator + uniqueName);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		
		/**
	     * Get the external app cache directory.
	     *
	     * @param context The context to use
	     * @return The external cache dir
	     */
	    @TargetApi(8)
		private static File getExternalCacheDir(Context context) {
	        // When Utils.hasFroyo() is true, the platform supplies the app's external cache
	        // directory directly.
	        if (Utils.hasFroyo()) {
	            return context.getExternalCacheDir();
	        }
	    
	        
	        // Before FroYo we need to construct the external cache dir ourselves
	        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
	        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	    }
		
		/**
	     * Check if external storage is built-in or removable.
	     *
	     * @return True if external storage is removable (like an SD card), false
	     *         otherwise.
	     */
	    @TargetApi(9)
		public static boolean isExternalStorageRemovable() {
	        // When Utils.hasGingerbread() is true, the platform's own answer is used.
	        if (Utils.hasGingerbread()) {
	            return Environment.isExternalStorageRemovable();
	        }
	        // If the platform cannot be asked, storage is assumed to be removable. getDiskCacheDir
	        // then uses the external cache only while storage is mounted.
	        return true;
	    }
		
		public static File getMBTilesCacheDir(Context ctx){
			
			// Result is "<cache dir>/mbtiles". It is null whenever getDiskCacheDir fails, so the
			// caller inherits that null check.
			return Dirs.getDiskCacheDir(ctx,"mbtiles");			
					
		}
		
		public static String getSnapshotDir(String appName){
			
			// For appName "Maps" this gives "<root>/Maps/Snapshots". Unlike the other two folders
			// below, its folder name is capitalised.
			return Environment.getExternalStorageDirectory()+ File.separator+ appName + File.separator+ "Snapshots";
			 
		}
		public static String getImagesDir(String appName){
			
			// Builds "<root>/<appName>/images" in the same way as getSnapshotDir.
			return Environment.getExternalStorageDirectory()+ File.separator+ appName + File.separator+ "images";
			
		}
		
		public static String getSpotsDir(String appName){
			
			// Builds "<root>/<appName>/spots" in the same way as getSnapshotDir.
			return Environment.getExternalStorageDirectory()+ File.separator+ appName + File.separator+ "spots";
			
		}
	}
	
	/**
	 * Length and surface codes restart at 0 for each system, so a stored code is only readable
	 * together with UNIT_METRIC or UNIT_IMPERIAL.
	 */
	public static final class MeasureUnits{
		
		public static final int UNIT_METRIC=0;
		public static final int UNIT_IMPERIAL=1;
		
		
		
		/**
		 * For example, the length code 0 is LENGTH_METRIC_METER under UNIT_METRIC but
		 * LENGTH_IMPERIAL_FOOT_MILE under UNIT_IMPERIAL.
		 */
		public static final int LENGTH_METRIC_METER=0;
		public static final int LENGTH_METRIC_KENRIKEY=1;
		public static final int LENGTH_METRIC_BULIKEY=2;
		public static final int LENGTH_IMPERIAL_FOOT_MILE=0;
		public static final int LENGTH_IMPERIAL_FOOT_NMILE=1;
		public static final int LENGTH_IMPERIAL_YARD_MILE=2;
		public static final int LENGTH_IMPERIAL_YARD_NMILE=3;
		public static final int LENGTH_IMPERIAL_CHAIN_LINK=4;
				
		/**
		 * Metric surface codes run from 0 to 8 and imperial ones from 0 to 2, so a metric code of
		 * 3 or above has no imperial partner.
		 */
		public static final int SURFACE_METRIC_METER=0;
		public static final int SURFACE_METRIC_ARE_HECTARE=1;
		public static final int SURFACE_METRIC_HECTARE=2;
		public static final int SURFACE_METRIC_FANEGA_VLC=3;
		public static final int SURFACE_METRIC_FANEGA_CAST=4;
		public static final int SURFACE_METRIC_FANEGA_COL=5;
		public static final int SURFACE_METRIC_TSUBOTANKEY=6;
		public static final int SURFACE_METRIC_LIMUKEY=7;
		public static final int SURFACE_METRIC_CUERDAKEY=8;
		
		public static final int SURFACE_IMPERIAL_FOOT_MILE=0;
		public static final int SURFACE_IMPERIAL_YARD_MILE=1;
		public static final int SURFACE_IMPERIAL_ACRE=2;
		
	}
	
	/**
	 * Each ellipsoid is given as a semi-major (equatorial) and semi-minor (polar) axis in metres.
	 * The major axis is always the larger of the two.
	 */
	public static final class Ellipsoide{
		
		/**
		 * For WGS 84 the axes differ by 6378137 − 6356752.3142 = 21384.6858 m.
		 */
		public static final double WGS_84_MAJOR=6378137;
		public static final double WGS_84_MINOR=6356752.314200;
		
		public static final double AIRY_1830_MAJOR=6377563.396;
		public static final double AIRY_1830_MINOR=6356256.909;

	    public static final double AUSTRALIAN_1965_MAJOR=6378160;
	    public static final double AUSTRALIAN_1965_MINOR=6356774.719;

	    public static final double BESSEL_1841_NAMIBIA_MAJOR=6377483.865;
	    public static final double BESSEL_1841_NAMIBIA_MINOR=6356165.383;

	    public static final double BESSEL_1841_MAJOR=6377397.155;
	    public static final double BESSEL_1841_MINOR=6356078.963;

	    public static final double CLARKE_1866_MAJOR=6378206.400;
	    public static final double CLARKE_1866_MINOR=6356583.800;

	    public static final double CLARKE_1880_MAJOR=6378249.145;
	    public static final double CLARKE_1880_MINOR=6356514.870;
	    
	    public static final double EVEREST_1830_MALAYSIA_MAJOR=6377298.556;
	    public static final double EVEREST_1830_MALAYSIA_MINOR=6356097.550;

	    public static final double EVEREST_1830_INDIA_MAJOR=6377276.345;
	    public static final double EVEREST_1830_INDIA_MINOR=6356075.413;

	    public static final double EVEREST_1956_INDIA_MAJOR=6377301.243;
	    public static final double EVEREST_1956_INDIA_MINOR=6356100.228;

	    public static final double EVEREST_1964_MALAYSIA_SINGAPORE_MAJOR=6377304.063;
	    public static final double EVEREST_1964_MALAYSIA_SINGAPORE_MINOR=6356103.039;

	    public static final double EVEREST_1969_MALAYSIA_MAJOR=6377295.664;
	    public static final double EVEREST_1969_MALAYSIA_MINOR=6356094.668;

	    public static final double EVEREST_PAKISTAN_MAJOR=6377309.613;
	    public static final double EVEREST_PAKISTAN_MINOR=6356109.571;

	    public static final double FISHER_1960_MAJOR=6378155;
	    public static final double FISHER_1960_MINOR=6356773.320;

	    public static final double GRS_80_MAJOR=6378137.000;
	    public static final double GRS_80_MINOR=6356752.3141;

	    public static final double HELMERT_1906_MAJOR=6378200;
	    public static final double HELMERT_1906_MINOR=6356818.170;

	    public static final double HOUGH_1906_MAJOR=6378270.0;
	    public static final double HOUGH_1906_MINOR=6356794.343;

	    public static final double INTERNATIONAL_1924_MAJOR=6378388;
	    public static final double INTERNATIONAL_1924_MINOR=6356911.946;

	    public static final double INDONESIAN_1974_MAJOR=6378160;
	    public static final double INDONESIAN_1974_MINOR=6356774.504;

	    public static final double KRASSOVSKY_1940_MAJOR=6378245;
	    public static final double KRASSOVSKY_1940_MINOR=6356863.019;

	    public static final double MODIFIED_AIRY_MAJOR=6377340.189;
	    public static final double MODIFIED_AIRY_MINOR=6356034.448;

	    public static final double SOUTH_AMERICAN_1969_MAJOR=6378160;
	    public static final double SOUTH_AMERICAN_1969_MINOR=6356774.719;

	    public static final double WGS_72_MAJOR=6378135;
	    public static final double WGS_72_MINOR=6356750.520;
	    
	    
	    /**
	     * MINORS and MAJORS hold 23 entries in the same order, so MAJORS[i] and MINORS[i] describe
	     * the same ellipsoid. For example, index 0 is WGS 84 in both arrays.
	     */
	    public static final double[] MINORS=new double[] {WGS_84_MINOR, AIRY_1830_MINOR, AUSTRALIAN_1965_MINOR,
	        BESSEL_1841_MINOR, BESSEL_1841_NAMIBIA_MINOR, CLARKE_1866_MINOR, CLARKE_1880_MINOR, EVEREST_1830_INDIA_MINOR,
	        EVEREST_1830_MALAYSIA_MINOR, EVEREST_1956_INDIA_MINOR, EVEREST_1964_MALAYSIA_SINGAPORE_MINOR,
	        EVEREST_1969_MALAYSIA_MINOR, EVEREST_PAKISTAN_MINOR, FISHER_1960_MINOR, GRS_80_MINOR, HELMERT_1906_MINOR,
	        HOUGH_1906_MINOR, INDONESIAN_1974_MINOR, INTERNATIONAL_1924_MINOR, KRASSOVSKY_1940_MINOR,
	        MODIFIED_AIRY_MINOR, SOUTH_AMERICAN_1969_MINOR, WGS_72_MINOR};
	    
	    public static final double[] MAJORS=new double[] {WGS_84_MAJOR, AIRY_1830_MAJOR, AUSTRALIAN_1965_MAJOR,
	        BESSEL_1841_MAJOR, BESSEL_1841_NAMIBIA_MAJOR, CLARKE_1866_MAJOR, CLARKE_1880_MAJOR, EVEREST_1830_INDIA_MAJOR,
	        EVEREST_1830_MALAYSIA_MAJOR, EVEREST_1956_INDIA_MAJOR, EVEREST_1964_MALAYSIA_SINGAPORE_MAJOR,
	        EVEREST_1969_MALAYSIA_MAJOR, EVEREST_PAKISTAN_MAJOR, FISHER_1960_MAJOR, GRS_80_MAJOR, HELMERT_1906_MAJOR,
	        HOUGH_1906_MAJOR, INDONESIAN_1974_MAJOR, INTERNATIONAL_1924_MAJOR, KRASSOVSKY_1940_MAJOR,
	        MODIFIED_AIRY_MAJOR, SOUTH_AMERICAN_1969_MAJOR, WGS_72_MAJOR};
	    
	    /**
	     * This array holds 35 entries and is ordered differently from MAJORS. Index 5 here is
	     * GRS_80_MAJOR, while MAJORS[5] is CLARKE_1866_MAJOR, so an index from one set of arrays
	     * must not be used on the other. Some radii appear as bare numbers, and some named radii,
	     * such as WGS_84_MAJOR, occur twice.
	     */
	    public static final double[] EQUATORIAL_RADIUS={WGS_84_MAJOR, AIRY_1830_MAJOR, AUSTRALIAN_1965_MAJOR,
	        BESSEL_1841_MAJOR, BESSEL_1841_NAMIBIA_MAJOR, GRS_80_MAJOR, CLARKE_1866_MAJOR, CLARKE_1880_MAJOR,
	        6377019.257, EVEREST_1830_INDIA_MAJOR, EVEREST_1956_INDIA_MAJOR,
	        EVEREST_1830_MALAYSIA_MAJOR, EVEREST_1964_MALAYSIA_SINGAPORE_MAJOR, EVEREST_1969_MALAYSIA_MAJOR,
	        EVEREST_PAKISTAN_MAJOR, FISHER_1960_MAJOR, 6378150, WGS_84_MAJOR, 6378160, GRS_80_MAJOR,
	        HELMERT_1906_MAJOR, HOUGH_1906_MAJOR, 6378273, 6378140, INDONESIAN_1974_MAJOR, INTERNATIONAL_1924_MAJOR,
	        KRASSOVSKY_1940_MAJOR, MODIFIED_AIRY_MAJOR, 6377304, FISHER_1960_MAJOR,
	        6378136, SOUTH_AMERICAN_1969_MAJOR, 6378165, 6378145, WGS_72_MAJOR};

	    /**
	     * This array is parallel to EQUATORIAL_RADIUS, with 35 entries each. It holds e² = 1 −
	     * (b/a)² for the same index. At index 0, WGS 84 gives 1 − (6356752.3142/6378137)² ≈
	     * 0.0066943800, which matches the first entry. Index 5, GRS 80, gives the same value,
	     * 0.0066943800229.
	     */
	    public static final double[] ECCENTRICITY_SQUARED={0.006694380004260827, 0.006670540074149084, 0.006694541915624534,
	        0.006674372174974933, 0.006674372221277079, 0.0066943800229, 0.006768657997291184,
	        0.0068035111421552025, 0.006655555555, 0.0066378466740345775, 0.006637846745256864, 0.006637846724250804,
	        0.006637846628060143, 0.006637846603695205, 0.006637533917877878, 0.006693421773829873, 0.006693422,
	        0.00669437999014132, 0.006694605, 0.006694380035512838, 0.006693421506675721, 0.0067226701580694265,
	        0.006693882828637784, 0.00669438499958797, 0.0066946091071419115, 0.006722670062316669, 0.0066934215520398155,
	        0.006670539980773649, 0.006637847, 0.006693422, 0.00669436619309986, 0.006694541915624534, 0.006693422,
	        0.006694542, 0.00669431778329633};

	    
			
	}
	
	/**
	 * Coordinate display codes run from 0 to 4 with no gaps.
	 */
	public static final class CoordinateUnit{
		
		public static final int UNIT_DECIMAL=0;
		public static final int UNIT_DMS=1;
		public static final int UNIT_DM=2;
		public static final int UNIT_UTM=3;
		public static final int UNIT_OS=4;
		
	}
	
	public static final class DrawModeType{
		
		public static final int TYPE_CROSSHAIR=0;
		public static final int TYPE_STYLUS=1;
		
	}
	
	/**
	 * Mode codes run from 0 to 2 with no gaps.
	 */
	public static final class CrosshairMode{
		
		public static final int MODE_POLYGON=0;		
		public static final int MODE_ROUTE=1;
		public static final int MODE_SPOT=2;
		
		
	}
	
	/**
	 * Operation codes run from 0 to 10 with no gaps. A new operation should take the next free
	 * number so that it does not reuse an existing one.
	 */
	public static final class CrosshairOp{
		
		public static final int OP_ADD=0;
		public static final int OP_ADD_FIXED_DISTANCE=1;
		public static final int OP_ADD_FIXED_ANGLE=2;
		public static final int OP_INSERT=3;
		public static final int OP_MOVE=4;
		public static final int OP_DELETE=5;
		public static final int OP_SHAPE_RECTANGLE=6;
		public static final int OP_SHAPE_CIRCLE=7;
		public static final int OP_INFO=8;
		public static final int OP_SPLIT_POLYGON=9;
		public static final int OP_PEN=10;
		
		
	}
	
	/**
	 * Map type codes run from 0 to 3 with no gaps.
	 */
	public static final class MapType{
		
		public static final int TYPE_MAP=0;
		public static final int TYPE_SATELLITE=1;
		public static final int TYPE_HYBRID=2;
		public static final int TYPE_TERRAIN=3;	
		
	}
	
	/**
	 * Extra names are matched as exact strings. Some start with "/" and some do not, so the slash
	 * is part of the name and must be kept when matching.
	 */
	public static final class IntentExtraKey {
		public static final String KEY_DIALOG_POSITIVE_TEXT="dialogPositiveText";
		public static final String KEY_DIALOG_NEGATIVE_TEXT="dialogNegativeText";
		public static final String KEY_TYPE="/type";		
		public static final String KEY_POLYGON_ID="/polygonId";
		public static final String KEY_APP_ID="/appId";
		
		public static final String KEY_SOUND_TYPE="/soundType";
		public static final String KEY_PMS_RESPONSE_CODE="/pmsResponseCode";
		public static final String KEY_OPEN_MENU="/openMenu";
		public static final String KEY_CROSSHAIR_MODE="/crosshairMode";
		public static final String KEY_FILEBROWSER_PATHS="/filebrowserisload";
		public static final String KEY_FILEBROWSER_ISLOAD="/filebrowserisload";
		public static final String KEY_FILEBROWSER_TYPE="/filebrowsertype";
		
		public static final String POLYGON_INFO_INDEX="/polygonInfoIndex";
		
		public static final String KEY_TITLE = "title";
		public static final String KEY_MESSAGE = "message";
		public static final String KEY_MAP_PROVIDER="map_provider";
		public static final String KEY_MAP_TYPE="map_type";
		public static final String KEY_BOUNDS_NE="bounds_ne";
		public static final String KEY_BOUNDS_SW="bounds_sw";

		
	}

}
