package com.privotec.measuremap.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.model.UndoLog;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AwesomeTables {
	/**
	 * The URI authority under which data will be made available
	 * to external consumers {@link AwesomeProvider}.
	 * @see AwesomeProvider
	 */
	public static final String AUTHORITY = "com.privotec.measuremappro.provider.AwesomeProvider";
	
	/**
	 * Authority of a separate provider; the Proposals and Clients URIs resolve against it rather
	 * than AUTHORITY, so calls through them only work while that provider is installed and
	 * exported.
	 */
	private static final String PMS_AUTHORITY = "com.privotec.wheelitoff.provider.PavementLayersProvider";

	/**
	 * Projection meaning every column; the INDEX_* constants below only line up with a cursor when
	 * the provider returns columns in table order for this projection.
	 */
	public static final String[] STAR = new String[]{"*"};
	
	public static final Uri CONTENT_URI_EXEC_SQL = Uri.parse("content://" + AUTHORITY + "/" + "execsql");
	
	public static final Uri CONTENT_URI_RAW_QUERY = Uri.parse("content://" + AUTHORITY + "/" + "rawquery");
	
	public static final Uri CONTENT_URI_TABLE_COUNT = Uri.parse("content://" + AUTHORITY + "/" + "tablecount");
	
	/**
	 * The SQL goes in as the query part of the URI, and query() is used for its side effect only;
	 * the returned cursor is neither read nor closed here.
	 */
	public static void execSql(Context context, String sql){
		// buildUpon().query() encodes the text, so characters such as '?' or '#' in the SQL
		// survive the trip and come back decoded on the provider side.
		final Uri uri = CONTENT_URI_EXEC_SQL.buildUpon().query(sql).build();
		context.getContentResolver().query(uri, null, null, null, null);
	}
	
	/**
	 * Same URI convention as execSql; sqlArgs travel in the projection slot of query(), not the
	 * selection arguments, so the provider must read them from there.
	 */
	public static Cursor rawQuery(Context context, String sql, String[] sqlArgs){
		final Uri uri = CONTENT_URI_RAW_QUERY.buildUpon().query(sql).build();
		// The caller owns the returned cursor and must close it; it may be null.
		return context.getContentResolver().query(uri, sqlArgs, null, null, null);
	}
	
	/**
	 * Returns -1 when the query fails, returns no cursor or returns no rows, so -1 means unknown
	 * rather than empty.
	 */
	public static long getTableRowCount(Context context, String tableName){
		// appendPath encodes the table name as a single path segment; a name with '/' does not add
		// extra segments.
		final Uri uri = CONTENT_URI_TABLE_COUNT.buildUpon().appendPath(tableName).build();
		
		Cursor c = null;
		long count = -1;
		try{
			c = context.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()){
				// Reads the first column as an int and widens it to long, so counts above
				// Integer.MAX_VALUE would not survive.
				count = c.getInt(0);
			}
		} catch (Exception e){
			// ignore
		} finally {
			// Closing in finally releases the cursor on the early-return and the exception paths
			// alike.
			if (c != null)
				c.close();
		}
		
		return count;
	}
	
	
	/**
	 * Column names, URIs and cursor indexes for the spots table.
	 */
	public static final class Spots{
		/**
		 * The name of the database table for spots
		 */
		public static final String NAME = "spots";
		
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		public static Uri getSpotContentUri(int spotId){
			return CONTENT_URI.buildUpon().appendPath("" + spotId).build();
		}
		
		/**
		 * The internal ID of this spot.
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		/**
		 * The internal ID of the group this point belongs to.
		 * 
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_SPOT_ID = "spot_id";
		
		public static final String KEY_NAME = "name";
		
		public static final String KEY_DESCRIPTION = "description";
		
		/**
		 * Id of the icon used for the spot.
		 * 
		 * <P>Type: SMALLINT</P>
		 */
		public static final String KEY_ICON_ID = "icon_id";
		
		/**
		 * The latitude of this spot.
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_LAT = "latitude";
		
		/**
		 * The longitude of this spot.
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_LONG = "longitude";
		
		/**
		 * The altitude of this spot.
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_ALT = "altitude";
	
		/**
		 * The description anchor point latitude
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DESC_LAT = "desc_latitude";
		
		/**
		 * The description anchor point longitude
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DESC_LONG = "desc_longitude";
		
		/**
		 * Whether the spot is included in the report
		 * 
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_SHOW_IN_REPORT = "show_in_report";
		
		/**
		 * Whether the name of the spot is shown
		 * 
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_SHOW_NAME = "show_name";
		
		/**
		 * Column positions when all columns are selected; each index follows the previous one, so
		 * inserting a column means moving every later index along with the table definition.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_SPOT_ID = INDEX_ID + 1;
		public static final int INDEX_NAME = INDEX_SPOT_ID + 1;
		public static final int INDEX_DESCRIPTION = INDEX_NAME + 1;
		public static final int INDEX_ICON_ID = INDEX_DESCRIPTION + 1;
		public static final int INDEX_LAT = INDEX_ICON_ID + 1;
		public static final int INDEX_LONG = INDEX_LAT + 1;
		public static final int INDEX_ALT = INDEX_LONG + 1;
		public static final int INDEX_DESC_LAT = INDEX_ALT + 1;
		public static final int INDEX_DESC_LONG = INDEX_DESC_LAT + 1;
		public static final int INDEX_SHOW_IN_REPORT = INDEX_DESC_LONG + 1;
		public static final int INDEX_SHOW_NAME = INDEX_SHOW_IN_REPORT + 1;
		
		
		/**
		 * Returns null when the spot does not exist or when any exception is thrown, so a caller
		 * cannot tell a missing row from a failed query.
		 */
		public static Spot getSpotById(App context, int spotId){
			final Uri uri = getSpotContentUri(spotId);
			
			Cursor c = null;
			try{
				// Queries with STAR so the cursor layout matches the INDEX_* constants read by
				// DatabaseManager.getSpotFromCursor.
				c = context.getContentResolver().query(uri, STAR, null, null, null);
				if (c != null && c.moveToFirst())
					return DatabaseManager.getSpotFromCursor(context, c);
			} catch (Exception e){
				//ignore
			} finally {
				// The cursor is closed in finally even after the return inside the try, so the
				// returned Spot must not hold on to it.
				if (c != null)
					c.close();
			}

			return null;
		}
	}


	
	/**
	 * Column names, URIs and cursor indexes for the polygons table, plus URIs for its sync and
	 * point operations.
	 */
	public static final class Polygons{
		/**
		 * The name of the database table for polygons
		 */
		public static final String NAME = "polygons";
		
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		/**
		 * Fixed path segments; the provider has to match "syncall" and "synccurrent" before
		 * treating the segment as a polygon id.
		 */
		public static final Uri SYNC_ALL_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME + "/syncall");
		
		public static final Uri SYNC_CURRENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME + "/synccurrent");
		
		public static Uri getSyncUri(int polygonId){
			return Uri.parse("content://" + AUTHORITY + "/" + NAME + "/" + "sync/" + polygonId);
		}
		
		public static Uri getContentUri(int polygonId){
			return CONTENT_URI.buildUpon().appendPath("" + polygonId).build();
		}
		
		public static Uri getPointsUri(int polygonId){
			return CONTENT_URI.buildUpon().appendPath("points").appendPath("" + polygonId).build();
		}
		
		/**
		 * The internal ID of this polygon.
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		/**
		 * The internal ID of the group this polygon belongs to.
		 * 
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_POLYGON_ID = "polygon_id";
		
		/**
		 * The title of the polygon.
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_TITLE = "title";
		
		/**
		 * A description of the polygon.
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_DESCRIPTION = "description";
		
		/**
		 * The shape of the polygon.
		 * 
		 * <P>Should be one of</P>
		 * <ul>
		 * <li>0 line</li>
		 * <li>1 polygon</li>
		 * <li>2 triangle</li>
		 * <li>3 square</li>
		 * <li>4 rectangle</li>
		 * <li>5 pentagon</li>
		 * <li>6 hexagon</li>
		 * <li>7 octagon</li>
		 * </ul>
		 * 
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_SHAPE = "shape";
		
		/**
		 * The number of points that form the shape. Actually, it is the exact
		 * number of points the polygon has.
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_NUM_POINTS = "num_points";
		
		/**
		 * The color of the line and perimeter of the polygon.
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_LINE_COLOR = "line_color";
		
		/**
		 * Width of the line an perimeter of the polygon in pixels.
		 * <p>Type: INTEGER</p>
		 */
		public static final String KEY_LINE_WIDTH = "line_width";
		
		/**
		 * The color of the area of the polygon
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_AREA_COLOR = "area_color";
		
		/**
		 * The total area of the polygon.
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_TOTAL_AREA = "total_area";
		
		/**
		 * The total perimeter of the polygon.
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_TOTAL_PERIMETER = "total_perimeter";
		
		/**
		 * Whether the polygon is locked or not.
		 * <P>Type: INT</P>
		 */
		public static final String KEY_IS_LOCKED = "is_locked";
		
		/**
		 * Whether the polygon is a hole or not.
		 * <P>Type: INT</P>
		 */
		public static final String KEY_IS_HOLE = "is_hole";
		
		/**
		 * Wether shows pins on edit mode.
		 * <P>Type: INT</P>
		 */
		public static final String KEY_SHOW_PINS = "show_pins";
		
		/**
		 * Wether shows pins when unlocked.
		 * <P>Type: INT</P>
		 */
		public static final String KEY_SHOW_PINS_WHEN_UNLOCKED = "show_pins_when_unlocked";
		
		/**
		 * Wether has no surface icon is enabled
		 * <P>Type: INT</P>
		 */
		public static final String KEY_NO_SURFACE = "no_surface";
		
		/**
		 * Wether distances on map are shown or not
		 * <P>Type: TEXT</P>
		 */
		public static final String KEY_SHOW_DISTANCES = "show_distances";
		
		/**
		 * Wether the area measure is shown
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_SHOW_AREA_MEASURE = "show_area_measure";
		
		/**
		 * Wether the perimeter measure is shown
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_SHOW_PERIM_MEASURE = "show_perim_measure";
		
		/**
		 * Font size use to draw the description labels
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DESC_TEXT_SIZE = "desc_text_size";
		
		/**
		 * Alpha value for the description labels
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DESC_LABEL_ALPHA = "desc_alpha";
		
		/**
		 * Font size use to draw the distance labels
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DIST_TEXT_SIZE = "dist_text_size";
		
		/**
		 * Alpha value for the distance labels
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DIST_LABEL_ALPHA = "dist_alpha";
		
		/**
		 * The title anchor point latitude
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_TITLE_LABEL_LAT = "title_label_lat";
		
		/**
		 * The title anchor point longitude
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_TITLE_LABEL_LON = "title_label_lon";
		
		/**
		 * This fields is used by LayersPolygonProvider to indicate
		 * if the polygon is a usual polygon (0) of a buffer (1).
		 * 
		 * This fields is not synchronized to Wheelitoff
		 * 
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_IS_BUFFER = "is_buffer";
		
		/**
		 * This field is used by LayersPolygonProvider to know 
		 * the parent_id of a buffer.
		 * 
		 * This fields is not synchronized to Wheelitoff
		 * 
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_PARENT_ID = "parent_id";
		
		/**
		 * Column positions for a STAR query; DESC_TEXT_SIZE is followed by DIST_TEXT_SIZE and only
		 * then by the two alpha columns, which is a different order from the key declarations
		 * above, so these must follow the table, not this file.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_POLYGON_ID = INDEX_ID + 1;
		public static final int INDEX_TITLE = INDEX_POLYGON_ID + 1;
		public static final int INDEX_DESCRIPTION = INDEX_TITLE + 1;
		public static final int INDEX_SHAPE = INDEX_DESCRIPTION + 1;
		public static final int INDEX_NUM_POINTS = INDEX_SHAPE + 1;
		public static final int INDEX_LINE_COLOR = INDEX_NUM_POINTS + 1;
		public static final int INDEX_LINE_WIDTH = INDEX_LINE_COLOR + 1;
		public static final int INDEX_AREA_COLOR = INDEX_LINE_WIDTH + 1;
		public static final int INDEX_TOTAL_AREA = INDEX_AREA_COLOR + 1;
		public static final int INDEX_TOTAL_PERIMETER = INDEX_TOTAL_AREA + 1;
		public static final int INDEX_IS_LOCKED = INDEX_TOTAL_PERIMETER + 1;
		public static final int INDEX_IS_HOLE = INDEX_IS_LOCKED + 1;
		public static final int INDEX_SHOW_PINS = INDEX_IS_HOLE + 1;
		public static final int INDEX_SHOW_PINS_WHEN_UNLOCKED = INDEX_SHOW_PINS + 1;
		public static final int INDEX_NO_SURFACE = INDEX_SHOW_PINS_WHEN_UNLOCKED + 1;
		public static final int INDEX_SHOW_DISTANCES = INDEX_NO_SURFACE + 1;
		public static final int INDEX_SHOW_AREA_MEASURE = INDEX_SHOW_DISTANCES + 1;
		public static final int INDEX_SHOW_PERIM_MEASURE = INDEX_SHOW_AREA_MEASURE + 1;
		public static final int INDEX_DESC_TEXT_SIZE = INDEX_SHOW_PERIM_MEASURE + 1;
		public static final int INDEX_DIST_TEXT_SIZE = INDEX_DESC_TEXT_SIZE + 1;
		public static final int INDEX_DESC_LABEL_ALPHA = INDEX_DIST_TEXT_SIZE + 1;
		public static final int INDEX_DIST_LABEL_ALPHA = INDEX_DESC_LABEL_ALPHA + 1;
		public static final int INDEX_TITLE_LABEL_LAT = INDEX_DIST_LABEL_ALPHA + 1;
		public static final int INDEX_TITLE_LABEL_LON = INDEX_TITLE_LABEL_LAT + 1;
		/**
		 * IS_BUFFER and PARENT_ID are the last two positions; new columns placed before them shift
		 * both.
		 */
		public static final int INDEX_IS_BUFFER = INDEX_TITLE_LABEL_LON + 1;
		public static final int INDEX_PARENT_ID = INDEX_IS_BUFFER + 1;
		
		/**
		 * 
		 * Delete a polygon according to it's polygon id.
		 * 
		 */
		public static boolean deletePolygon(ContentResolver cr, int polygonId){
			// Returns false without deleting when no resolver is given.
			if (cr == null)
				return false;
			
			Uri polygonUri = Polygons.getContentUri(polygonId);
			// Deletes via the per-polygon URI; whether the polygon's points go too depends on the
			// provider, so callers may also need Points.deletePoints.
			final int rows = cr.delete(polygonUri, null, null);

			// True when at least one row was removed, false when none matched.
			return rows != 0;
		}
	}
	
	/**
	 * Column names, URIs and cursor indexes for the points table.
	 */
	public static final class Points{
		/**
		 * The name of the database table for points
		 */
		public static final String NAME = "points";
		
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		public static Uri getPointContentUri(int id){
			return CONTENT_URI.buildUpon().appendPath("" + id).build();
		}
		
		/**
		 * The internal ID of this point. Note that this is the internal
		 * ID of the SQLite column, different from the polygon_id.
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		/**
		 * The internal ID of the polygon this point belongs to.
		 * 
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_POLYGON_ID = "polygon_id";
		
		/**
		 * The id of the point, we are using this since _id
		 * is already being used as the column ID of SQLite.
		 * <P>Type: UNSIGNED INTEGER</P> 
		 */
		public static final String KEY_POINT_ID = "point_id";
		
		/**
		 * The index of this point in the polygon shape.
		 * 
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_INDEX = "p_index";
		
		/**
		 * The latitude of this point in this polygon.
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_LAT = "latitude";
		
		/**
		 * The longitude of this point in this polygon.
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_LONG = "longitude";
		
		/**
		 * The altitude of this point.
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_ALT = "altitude";
		
		/**
		 * Point description, in order to identify points
		 * 
		 */
		public static final String KEY_DESCRIPTION = "description";
		
		/**
		 * The description anchor point latitude
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DESC_LAT = "desc_latitude";
		
		/**
		 * The description anchor point longitude
		 * 
		 * <p>For SQLite, values are scaled by 10^6 to avoid floating point rouding errors and keep precision at fixture digits.</p>
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_DESC_LONG = "desc_longitude";
		
		/**
		 * Show the description of this point
		 */
		public static final String KEY_SHOW_DESC = "show_desc";
		
		/**
		 * Enabled for report inclution
		 */
		public static final String KEY_SHOW_IN_REPORT = "show_in_report";
		
		/**
		 * Fixed positions for a STAR query; SHOW_IN_REPORT comes before SHOW_DESC here, opposite
		 * to the key declaration order, so these track the table definition.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_POLYGON_ID = 1;
		public static final int INDEX_POINT_ID = 2;
		public static final int INDEX_INDEX = 3;
		public static final int INDEX_LAT = 4;
		public static final int INDEX_LONG = 5;
		public static final int INDEX_ALT = 6;
		public static final int INDEX_DESCRIPTION = 7;
		public static final int INDEX_DESC_LAT = 8;
		public static final int INDEX_DESC_LONG = 9;
		public static final int INDEX_SHOW_IN_REPORT = 10;
		public static final int INDEX_SHOW_DESC = 11;
		
		/**
		 * Deletes every point of polygon polyId through the polygon's points URI; the number of
		 * deleted rows is not returned.
		 */
		public static void deletePoints(App context, int polyId){
			Uri conUri = Polygons.getPointsUri(polyId);
			context.getContentResolver().delete(conUri, null, null);
		}
	}

	/**
	 * Column names for the Tiles table; no content URI is defined for it here.
	 */
	public static final class Tiles{
		/**
		 * The name of the database table for tiles
		 */
		public static final String NAME = "Tiles";
		
		/**
		 * Coordinate X of the tile
		 */
		public static final String KEY_COOR_X = "coor_x";
		
		/**
		 * Coordinate Y of the tile
		 */
		public static final String KEY_COOR_Y = "coor_y";
		
		/**
		 * The zoom level of this tile
		 */
		public static final String KEY_ZOOM = "zoom_level";
		
		/**
		 * The type of the Map
		 * 0 - Normal
		 * 1 - Satellite
		 * 2 - Hybrid
		 * 3 - Terrain
		 */
		public static final String KEY_MAP_TYPE = "map_type";
		
		/**
		 * The date it got updated
		 */
		public static final String KEY_DATE_UPDATED = "date_updated";
		
		public static final String KEY_HEIGHT = "height";
		public static final String KEY_WIDTH = "width";
		
		/**
		 * The source URL of the tile
		 */
		public static final String KEY_TILE_URL = "tile_url";
		
		/**
		 * The image data of this tile
		 */
		public static final String KEY_DATA = "tile_data";
		
		public static final String KEY_DATA_SIZE = "data_size";
		
		/**
		 * The map provider (page who provides the map) of this tile:
		 * 0 - Google Maps
		 */
		public static final String KEY_MAP_PROVIDER = "map_provider";
	}
	
	/**
	 * Column names and URIs for proposals served by the provider at PMS_AUTHORITY.
	 */
	public static final class Proposals{
		/**
		 * The name of this table
		 */
		public static final String NAME = "proposals";
		
		/**
		 * The table Uri
		 */
		private static final Uri CONTENT_URI = Uri.parse("content://" + PMS_AUTHORITY + "/" + NAME);
		
		/**
		 * clientType is a path segment; email, hash and clientId are query parameters that
		 * Uri.Builder encodes, so the hash is sent under the name "password".
		 */
		public static Uri getContentUri(int clientType, String email, String hash, int clientId){
			return CONTENT_URI.buildUpon().appendPath(clientType + "").appendQueryParameter("email", email)
					.appendQueryParameter("password", hash).appendQueryParameter("clientId", clientId + "").build();
		}
		
		/**
		 * Builds .../proposals/search/{clientType}?search=...&clientId=...; "search" is the path
		 * segment before the type.
		 */
		public static Uri getSearchUri(int clientType, String searchPattern, int clientId){
			return CONTENT_URI.buildUpon().appendPath("search").appendPath(clientType + "").appendQueryParameter("search", searchPattern)
					.appendQueryParameter("clientId", clientId + "").build();
		}
		
		/**
		 * The internal ID of this proposal.
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		public static final String KEY_CLIENT_ID = "client_id";
		
		public static final String KEY_PROPOSAL_ID = "proposal_id";
		
		public static final String KEY_PROJECT_NAME = "project_name";
		
		public static final String KEY_TYPE = "type";
	}
	
	/**
	 * Column names and URIs for clients served by the provider at PMS_AUTHORITY.
	 */
	public static final class Clients{
		/**
		 * The name of this table
		 */
		public static final String NAME = "clients";
		
		/**
		 * The table Uri
		 */
		private static final Uri CONTENT_URI = Uri.parse("content://" + PMS_AUTHORITY + "/" + NAME);
		
		/**
		 * Uses the "getclients" path instead of the table name, so it does not start from
		 * CONTENT_URI.
		 */
		public static Uri getSyncContentUri(int clientType, String email, String hash){
			return Uri.parse("content://" + PMS_AUTHORITY + "/" + "getclients/" + clientType)
					.buildUpon().appendQueryParameter("email", email).appendQueryParameter("password", hash).build();
		}
		
		public static Uri getClientContentUri(int clientType, int clientId){
			return CONTENT_URI.buildUpon().appendPath(clientType + "").appendPath("" + clientId).build();
		}
		
		/**
		 * The query parameter here is named "searchPattern", while Proposals.getSearchUri uses
		 * "search"; the two providers read different names.
		 */
		public static Uri getSearchUri(int clientType, String searchPattern){
			return CONTENT_URI.buildUpon().appendPath("search").appendPath(clientType + "")
					.appendQueryParameter("searchPattern", searchPattern).build();
		}
		
		/**
		 * The internal ID of this client.
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		public static final String KEY_CLIENT_ID = "client_id";
		
		public static final String KEY_NAME = "client_name";
		
		public static final String KEY_COMPANY = "company";
		
		public static final String KEY_TYPE = "type";
	}

	
	/**
	 * Column names and the content URI for stored offline map definitions.
	 */
	public static final class OfflineMaps{
		/**
		 * The name of this table
		 */
		public static final String NAME = "offline_maps";
		
		/**
		 * The content Uri
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		/**
		 * The internal ID of this offline map.
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		public static final String KEY_NAME = "name";
		
		public static final String KEY_MAP_TYPE = "map_type";
		
		public static final String KEY_DOWNLOAD_TYPE = "download_type";
		
		public static final String KEY_MAX_ZOOM = "max_zoom";
		
		public static final String KEY_SIZE = "size";
		
		public static final String KEY_URL = "url";
		
		public static final String KEY_ZOOM = "zoom";
		
		public static final String KEY_DATE_UPDATED = "date_updated";
		
		public static final String KEY_MAP_PROVIDER = "map_provider";
		
		public static final String KEY_PROGRESS_STATUS = "progress_status";
		
		public static final String KEY_BOUNDS_NE_LAT = "bounds_ne_lat";
		
		public static final String KEY_BOUNDS_NE_LNG = "bounds_ne_lng";
		
		public static final String KEY_BOUNDS_SW_LAT = "bounds_sw_lat";
		
		public static final String KEY_BOUNDS_SW_LNG = "bounds_sw_lng";
		
		public static final String KEY_CENTER_LAT = "center_lat";
		
		public static final String KEY_CENTER_LNG = "center_lng";
	}

	/**
	 * Column names and helpers for the search history table.
	 */
	public static final class SearchHistory{
		/**
		 * The name of the database table for the search history
		 */
		public static final String NAME = "searchhistory";
		
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		/**
		 * The search string, can be of a place or coords.
		 * <P>Type: Text</P>
		 */
		public static final String KEY_SEARCH = "search";
		
		/**
		 * The time of the search in milliseconds
		 * <P>Type: INTEGER</P>
		 */
		public static final String KEY_TIME = "search_time";
		
		/**
		 * The place_id in case this search is a place.
		 * <P>Type: Text</P>
		 */
		public static final String KEY_PLACE_ID = "place_id";
		
		public static final String KEY_LATITUDE = "latitude";
		
		public static final String KEY_LONGITUDE = "longitude";
		
		/**
		 * The internal ID of this search entry (the SQLite column ID).
		 * <P>Type: UNSIGNED INTEGER</P>
		 */
		public static final String KEY_ID = "_id";
		
		/**
		 * Unpacks the LatLng; a null position throws NullPointerException here.
		 */
		public static void addSearchHistory(ContentResolver cr, String search, LatLng position){
			addSearchHistory(cr, search, position.latitude, position.longitude);
		}
		
		/**
		 * Does nothing when the resolver is null; the time stored is the current wall-clock time
		 * in milliseconds.
		 */
		public static void addSearchHistory(ContentResolver cr, String search, double latitude, double longitude){
			if (cr != null){
				ContentValues values = new ContentValues();
				values.put(KEY_SEARCH, search);
				// Stored as doubles, not scaled by 10^6 like the spot and point coordinates.
				values.put(KEY_LATITUDE, latitude);
				values.put(KEY_LONGITUDE, longitude);
				values.put(KEY_TIME, System.currentTimeMillis());
				
				cr.insert(CONTENT_URI, values);
			}
		}
		
		private static void delete(ContentResolver cr, int id){
			if (cr != null){
				// The id is concatenated into the selection; being an int, it cannot carry extra
				// SQL.
				cr.delete(CONTENT_URI, KEY_ID + "=" + id, null);
			}
		}
		
		private static void delete(ContentResolver cr, double latitude, double longitude){
			if (cr != null){
				// Matches coordinates by exact equality on doubles turned into strings, so a row
				// is deleted only when it holds the very same values written by addSearchHistory.
				cr.delete(CONTENT_URI, KEY_LATITUDE + "=" + latitude + " AND " + KEY_LONGITUDE + "=" + longitude, null);
			}
		}
		
		/**
		 * A null selection deletes every row in the history.
		 */
		public static void clear(ContentResolver cr){
			if (cr != null)
				cr.delete(CONTENT_URI, null, null);
		}
	}
	
	/**
	 * Column names and helpers for the trigger_control table, whose enabled flag the provider
	 * reads.
	 */
	public static final class TriggerControl{
		public static final String KEY_ID = "_id";
		
		public static final String KEY_NAME = "name";
		
		public static final String KEY_ENABLED = "enabled";
		
		public static final String NAME = "trigger_control";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		public static void enableTriggers(Context context){
			setTriggersEnabled(context, true);
		}
		
		public static void disableTriggers(Context context){
			setTriggersEnabled(context, false);
		}
		
		/**
		 * Updates with no selection, so every row of trigger_control gets the same enabled value.
		 */
		public static void setTriggersEnabled(Context context, boolean isEnabled){
			final ContentResolver cr = context.getContentResolver();
			Logger.i("Triggers", "Setting triggers here: " + isEnabled);
			
			ContentValues values = new ContentValues();
			// ContentValues stores the boolean; SQLite keeps it as 1 or 0.
			values.put(KEY_ENABLED, isEnabled);
			cr.update(CONTENT_URI, values, null, null);
		}
		
		/**
		 * Logs the second and third columns of each row; the cursor is never closed.
		 */
		public static void logTriggers(App context){
			Cursor c = rawQuery(context, "SELECT * FROM " + NAME, null);
			if (c != null && c.moveToFirst()){
				do{
					Logger.i("Triggers", c.getString(1) + "  " + c.getString(2));
				} while (c.moveToNext());
			}
		}
	}
	
	/**
	 * Column names and the content URI for registered MBTiles sources.
	 */
	public static final class MBTiles{
		public static final String KEY_ID = "_id";
		
		public static final String KEY_PATH = "path";
		
		public static final String KEY_PROVIDER_ID = "provider_id";
		
		public static final String KEY_PROVIDER_NAME = "provider_name";
		
		public static final String NAME = "mbtiles";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
	}
	
	/**
	 * Column names, statement type codes and helpers for the undo log table.
	 */
	public static class UndoLogs{
		public final static String KEY_ID = "_id";
		
		public final static String KEY_STATEMENT_TYPE = "statement_type";
		
		public final static String KEY_DATA_CHANGES = "data_changes";
		
		public final static String KEY_EXTRAS = "extras";
		
		public final static String KEY_STATEMENT = "statement";
		
		public final static String KEY_GEOMETRY_TYPE = "geometry_type";
		
		public final static String KEY_GEOMETRY_ID = "geometry_id";
		
		public final static String KEY_TIMESTAMP = "created_on";
		
		public final static String NAME = "undolog";
		
		/**
		 * Statement type codes stored in KEY_STATEMENT_TYPE: insert 0, delete 1, update 2.
		 * Existing rows keep these numbers, so the order must not change.
		 */
		public final static int STATEMENT_TYPE_INSERT = 0;
		
		public final static int STATEMENT_TYPE_DELETE = STATEMENT_TYPE_INSERT + 1;
		
		public final static int STATEMENT_TYPE_UPDATE = STATEMENT_TYPE_DELETE + 1;
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
		
		public static final Uri CONTENT_URI_LAST = Uri.parse("content://" + AUTHORITY + "/" + "lastundolog");
		
		/**
		 * Reads the row that the provider returns for the "lastundolog" path and deletes it, so
		 * each call consumes one entry. Returns null when the log is empty or the query fails.
		 */
		public static UndoLog popLastLog(Context context){
			Cursor cursor = null;
			try{
				cursor = context.getContentResolver().query(CONTENT_URI_LAST, STAR, null, null, null);
				if (cursor != null && cursor.moveToFirst()){
					UndoLog log = new UndoLog(cursor);
					
					// The delete runs while the cursor is still open, but the UndoLog has already
					// been built from it, so later reads do not depend on the cursor.
					deleteUndoCheckpoint(context, log.id);
					
					return log;
				}
			} catch (Exception e){
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return null;
		}
		
		/**
		 * Returns -1 when the count cannot be read, as getTableRowCount does.
		 */
		public static long getUndoCount(Context context){
			return getTableRowCount(context, NAME);
		}
		
		/**
		 * Passes the id as a bound selection argument instead of concatenating it.
		 */
		public static UndoLog popLogById(Context context, int rowid){
			return popLog(context, KEY_ID + "=?", new String[]{rowid + ""});
		}
		
		/**
		 * Reads the first matching row, deletes that row by its id and returns it; other matching
		 * rows stay in place. Returns null when nothing matches or on any exception.
		 */
		public static UndoLog popLog(Context context, String selection, String[] selectionArgs){
			Cursor cursor = null;
			try{
				cursor = context.getContentResolver().query(CONTENT_URI, STAR, selection, selectionArgs, null);
				if (cursor != null && cursor.moveToFirst()){
					UndoLog log = new UndoLog(cursor);
					
					deleteUndoCheckpoint(context, log.id);
					
					return log;
				}
			} catch (Exception e){
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return null;
		}
		
		/**
		 * Returns every undo entry and then empties the table. Returns null, not an empty list,
		 * when the table is empty or a read fails; clearTable runs only after all rows have been
		 * read.
		 */
		public static ArrayList<UndoLog> getUndoListAndClear(Context context){
			Cursor cursor = null;
			try{
				cursor = context.getContentResolver().query(CONTENT_URI, STAR, null, null, null);
				ArrayList<UndoLog> restore = new ArrayList<UndoLog>();
				if (cursor != null && cursor.moveToFirst()){
					do {
						final UndoLog log = new UndoLog(cursor);
						restore.add(log);
					} while (cursor.moveToNext());
					
					clearTable(context);
					
					return restore;
				}
			} catch (Exception e){
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return null;
		}
		
		/**
		 * This is an advanced feature. It will delete all records after
		 * the given ID. Use this when you know exactly what are the records
		 * to delete
		 */
		public static boolean deleteUndoAfter(Context context, int rowid){
			// Deletes rows whose _id is greater than rowid; for rowid 10, rows 11 and up go and
			// row 10 stays.
			final int rows = context.getContentResolver().delete(CONTENT_URI, KEY_ID + ">?", new String[]{rowid + ""});

			return rows != 0;
		}
		
		/**
		 * Deletes the record with the given ID.
		 */
		public static boolean deleteUndoCheckpoint(Context context, int rowid){
			// True only when a row with that id existed and was removed.
			final int rows = context.getContentResolver().delete(CONTENT_URI, KEY_ID + "=?", new String[]{rowid + ""});
			
			return rows != 0;
		}
		
		/**
		 * A null selection deletes every row; returns false when the table was already empty.
		 */
		public static boolean clearTable(Context context){
			final int rows = context.getContentResolver().delete(CONTENT_URI, null, null);

			return rows != 0;
		}
	}
	
}
