/*
 * Gathers stateless helpers: density conversion, spherical geometry through SphericalUtil, colour
 * and text formatting, coordinate strings and a UTM projection, intents for the maps and Street
 * View screens, build and API-level checks, and file and byte-size formatting. No method keeps
 * state between calls.
 */
package com.privotec.measuremap.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.privotec.measuremap.BuildConfig;
import com.privotec.measuremap.R;
import com.privotec.measuremap.main.StreetViewActivity;
import com.privotec.measuremap.model.AwesomePoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.me.jstott.jcoord.UTMRef;

/**
 * Static helpers used across the app: units, colours, text, geometry and coordinate formats.
 */
public final class Utils {

    private static final String TAG = "Utils";
    /**
     * Indexed by latitude band in toUTMRef; the last letter appears twice so index 20 (80° to 84°)
     * maps to it as well as index 19.
     */
    private static final String UTM_BANDS = "CDEFGHJKLMNPQRSTUVWXX";

    private Utils() {
    }

    public static int convertDipToPixels(Context context, float dips) {
        // Adds 0.5 before the int cast to round to nearest; e.g. 50 dp at density 2.625 is 131.25
        // + 0.5, giving 131.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int convertPixelsFromDp(Context context, float dp) {
        return convertDipToPixels(context, dp);
    }

    /** Rescales value linearly from [inMin, inMax] to [outMin, outMax]. */
    public static double map(double value, double inMin, double inMax, double outMin, double outMax) {
        // e.g. map(5, 0, 10, 100, 200) = 150; equal inMin and inMax divide by zero, giving
        // infinity or NaN.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /** Geodesic circle outline, one point per degree of heading; the last point closes the ring. */
    public static ArrayList<LatLng> getCirclePoints(LatLng center, double radius) {
        ArrayList<LatLng> points = new ArrayList<>(361);
        for (int heading = 0; heading < 360; heading++) {
            points.add(SphericalUtil.computeOffset(center, radius, heading));
        }
        // The closing copy of the first point makes 361 points.
        points.add(points.get(0));
        return points;
    }

    public static ArrayList<LatLng> getCirclePoints(double latitude, double longitude, double radius) {
        return getCirclePoints(new LatLng(latitude, longitude), radius);
    }

    /** Area in square metres, on the sphere SphericalUtil uses. */
    public static double getPolygonArea(List<LatLng> points) {
        return SphericalUtil.computeArea(points);
    }

    public static double getCircleArea(double radius) {
        return Math.PI * radius * radius;
    }

    public static double getCirclePerimeter(double radius) {
        return 2 * Math.PI * radius;
    }

    /** Mean of the vertices (a closing vertex equal to the first counts once); (0, 0) if empty. */
    public static LatLng getPolygonCenter(List<LatLng> points) {
        int n = points.size();
        // A ring closed by repeating its first point would count that vertex twice; e.g. [A, B, C,
        // A] averages A, B and C.
        if (n > 1 && points.get(0).equals(points.get(n - 1))) {
            n--;
        }
        double lat = 0, lng = 0;
        if (n == 0) {
            // callers store the centre of a polygon that has no points yet
            return new LatLng(lat, lng);
        }
        for (int i = 0; i < n; i++) {
            lat += points.get(i).latitude;
            lng += points.get(i).longitude;
        }
        return new LatLng(lat / n, lng / n);
    }

    /** getPolygonCenter of the points' positions. */
    public static LatLng getPolygonCenter(AwesomePoint[] points) {
        List<LatLng> positions = new ArrayList<>();
        for (AwesomePoint p : points) {
            positions.add(p.getPosition());
        }
        return getPolygonCenter(positions);
    }

    /** RRGGBB, no '#'. */
    public static String getHexFromColor(int color) {
        // Masking drops the alpha byte so six digits print; e.g. 0xFF336699 gives 336699.
        return String.format("%06X", color & 0xFFFFFF);
    }

    /** AARRGGBB, no '#'. */
    public static String getHexFromColorWithAlpha(int color) {
        // A negative int prints as its unsigned hex; e.g. 0x80FF0000 gives 80FF0000.
        return String.format("%08X", color);
    }

    public static int convertColorToHue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Hue in degrees from 0 to below 360, truncated to int.
        return (int) hsv[0];
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness scaled to 80 percent; alpha is carried over unchanged.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed, so value.data holds the colour itself.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    public static String getAndroidDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model string already starts with it.
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }

    /** One coordinate as degrees, minutes, seconds, e.g. -0.12463 gives -0°07'28.67". */
    public static String decimalToDMS(double coordinate) {
        // Works in hundredths of an arc second so one rounding carries into seconds, minutes and
        // degrees; e.g. 0.12463 × 360000 = 44866.8, rounded to 44867, gives 0°, 7' and 28.67". The
        // sign is added separately so values above -1 keep it.
        long hundredths = Math.round(Math.abs(coordinate) * 360000);
        return String.format(Locale.US, "%s%d°%02d'%05.2f\"", coordinate < 0 ? "-" : "",
                hundredths / 360000, hundredths / 6000 % 60, hundredths % 6000 / 100.0);
    }

    /** One coordinate as degrees and decimal minutes, e.g. 51.50073 gives 51°30.0438'. */
    public static String decimalToDM(double coordinate) {
        // Same approach in ten-thousandths of a minute; e.g. 51.50073 × 600000 = 30900438 gives
        // 51° and 300438 / 10000 = 30.0438'.
        long tenThousandths = Math.round(Math.abs(coordinate) * 600000);
        return String.format(Locale.US, "%s%d°%07.4f'", coordinate < 0 ? "-" : "",
                tenThousandths / 600000, tenThousandths % 600000 / 10000.0);
    }

    /** UTM reference of a position on the ellipsoid given by its equatorial radius and e². */
    public static UTMRef toUTMRef(LatLng position, double equatorialRadius, double eccentricitySquared) {
        double lat = position.latitude, lng = position.longitude;
        // 6° zones counted from 180° W; the % 60 sends longitude 180 back to zone 1.
        int zone = (int) Math.floor((lng + 180) / 6) % 60 + 1;
        // The two irregular zone regions of the UTM grid override the plain 6° rule.
        if (lat >= 56 && lat < 64 && lng >= 3 && lng < 12) {
            zone = 32;
        } else if (lat >= 72 && lat < 84 && lng >= 0 && lng < 42) {
            zone = lng < 9 ? 31 : lng < 21 ? 33 : lng < 33 ? 35 : 37;
        }
        // 8° bands counted from 80° S, clamped to indices 0 to 20.
        char band = UTM_BANDS.charAt((int) Math.max(0, Math.min(20, Math.floor((lat + 80) / 8))));
        double a = equatorialRadius, e2 = eccentricitySquared, k0 = 0.9996;
        // l is the longitude from the zone's central meridian at zone·6 − 183; e.g. zone 31 is
        // centred on 3° E.
        double phi = Math.toRadians(lat), l = Math.toRadians(lng - (zone * 6 - 183));
        double sin = Math.sin(phi), cos = Math.cos(phi), t2 = Math.tan(phi) * Math.tan(phi);
        // nu and rho include the scale factor k0, so the series below give scaled metres directly.
        double nu = a * k0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * k0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        // meridian arc (Ordnance Survey guide, Annex C) with n from the axes
        double b = a * Math.sqrt(1 - e2), n = (a - b) / (a + b), n2 = n * n, n3 = n2 * n;
        double m = b * k0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * phi
                - (3 * n + 3 * n2 + 21.0 / 8 * n3) * Math.sin(phi) * Math.cos(phi)
                + (15.0 / 8 * n2 + 15.0 / 8 * n3) * Math.sin(2 * phi) * Math.cos(2 * phi)
                - 35.0 / 24 * n3 * Math.sin(3 * phi) * Math.cos(3 * phi));
        double c3 = cos * cos * cos, c5 = c3 * cos * cos, l2 = l * l;
        double northing = m + l2 * (nu / 2 * sin * cos + l2 * (nu / 24 * sin * c3 * (5 - t2 + 9 * eta2)
                + l2 * nu / 720 * sin * c5 * (61 - 58 * t2 + t2 * t2)));
        // The 500000 m false easting keeps eastings positive across the zone.
        double easting = 500000 + l * (nu * cos + l2 * (nu / 6 * c3 * (nu / rho - t2)
                + l2 * nu / 120 * c5 * (5 - 18 * t2 + t2 * t2 + 14 * eta2 - 58 * t2 * eta2)));
        // Southern latitudes add a 10000000 m false northing.
        return new UTMRef(easting, lat < 0 ? northing + 10000000 : northing, band, zone);
    }

    /** Opens the position, labelled with the address when known, in a maps app. */
    public static void showInGoogleMaps(Context context, String address, LatLng position) {
        showInGoogleMaps(context, address, position.latitude, position.longitude);
    }

    public static void showInGoogleMaps(Context context, String address, double latitude, double longitude) {
        String at = latitude + "," + longitude;
        // The address, when given, is URI-encoded and appended in parentheses after the
        // coordinates in the q parameter.
        String label = address != null ? "(" + Uri.encode(address) + ")" : "";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at + "?q=" + at + label));
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start one.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no maps app: " + e.getMessage());
        }
    }

    public static void showStreetView(Context context, LatLng position) {
        showStreetView(context, position.latitude, position.longitude);
    }

    public static void showStreetView(Context context, double latitude, double longitude) {
        Intent intent = new Intent(context, StreetViewActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        // Same rule as showInGoogleMaps, but a failure to start is not caught here.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** True in the Pro build (its application id ends with "pro"); not a purchase check. */
    public static boolean hasProVersion() {
        return BuildConfig.APPLICATION_ID.endsWith("pro");
    }

    /** Tells that the described feature needs the Pro version; unlocks nothing. */
    public static void showUpgradeToProDialog(Activity activity, String featureDesc) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.pro_version_needed)
                .setMessage(featureDesc)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the unit power; e.g. 1536 bytes with si false gives log 1536 / log 1024 ≈ 1.06,
        // truncated to 1, and prints "1.5 kiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %s%sB", bytes / Math.pow(unit, exp),
                "kMGTPE".charAt(exp - 1), si ? "" : "i");
    }

    public static long getFolderSize(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a file that is not a directory or on an I/O error, and then the
        // file's own length is used; directories add up their children recursively.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /** The text with [offset, offset + length) in bold and the given colour ("#rrggbb"). */
    public static Spanned highlightText(String text, int offset, int length, String color) {
        SpannableString span = new SpannableString(text);
        // offset and length are clamped into the text, so out-of-range values shrink the span
        // instead of throwing; e.g. 5 characters, offset 3, length 10 give [3, 5).
        // Color.parseColor still throws on a malformed colour.
        int start = Math.max(0, Math.min(offset, text.length()));
        int end = Math.max(start, Math.min(offset + length, text.length()));
        span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence getColoredString(String text, String color) {
        return highlightText(text, 0, text.length(), color);
    }

    public static String getTime() {
        // Local time with a fixed US locale, so the digits are always ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean isMBTiles(String fileName) {
        // Case-insensitive extension check.
        return fileName.toLowerCase(Locale.US).endsWith(".mbtiles");
    }

    /** Six digits HHMMSS, most significant first (hours modulo 100). */
    public static int[] getTimerDigitsFromMilliSeconds(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        // Hours wrap at 100 to fit two digits; e.g. 3723000 ms is 3723 s, giving 01:02:03 and {0,
        // 1, 0, 2, 0, 3}.
        int h = (int) (seconds / 3600 % 100), m = (int) (seconds / 60 % 60), s = (int) (seconds % 60);
        return new int[]{h / 10, h % 10, m / 10, m % 10, s / 10, s % 10};
    }

    /**
     * Each of these checks compares the running API level with a release constant.
     */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
