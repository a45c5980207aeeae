package com.privotec.measuremap.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

/**
 * The coordinate units of the info windows and exports (DMS, DM, UTM, OS grid), the
 * colour hex form of MMP files, and the area and length measures.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest {

    // Westminster, WGS84
    private static final LatLng POINT = new LatLng(51.50073, -0.12463);

    /**
     * SphericalUtil's radius is static, so a radius set by an earlier test would otherwise change
     * the area and length results below.
     */
    @Before
    public void defaultEarthRadius() {
        // the settings screen of an earlier test may have chosen another datum's radius
        SphericalUtil.setEarthRadiusMajor(6371009);
    }

    @Test
    public void degreesMinutesSeconds() {
        // by hand: 0.50073 * 60 = 30.0438', 0.0438 * 60 = 2.628"; 0.12463 * 60 = 7.4778', 0.4778 * 60 = 28.668"
        assertEquals("51°30'02.63\"", Utils.decimalToDMS(POINT.latitude));
        // The sign stays in front even with 0 degrees, so western longitudes under one degree keep
        // their minus. Minutes are padded to two digits and seconds rounded to two decimals.
        assertEquals("-0°07'28.67\"", Utils.decimalToDMS(POINT.longitude));
        // Degrees-minutes keeps four decimals of minutes: 0.50073 * 60 = 30.0438.
        assertEquals("51°30.0438'", Utils.decimalToDM(POINT.latitude));
        assertEquals("-0°07.4778'", Utils.decimalToDM(POINT.longitude));
    }

    @Test
    public void utmOnTwoEllipsoidsAndOsGrid() {
        // expected values from PROJ 9.1 (proj +proj=utm +zone=30 +a=.. +es=..), not from this code
        UTMRef wgs84 = Utils.toUTMRef(POINT, Constants.Ellipsoide.EQUATORIAL_RADIUS[0],
                Constants.Ellipsoide.ECCENTRICITY_SQUARED[0]);
        // The 0.01 tolerance is one centimetre of easting or northing.
        assertEquals(699565.3267, wgs84.getEasting(), 0.01);
        assertEquals(5709430.8161, wgs84.getNorthing(), 0.01);
        assertEquals("30U", "" + wgs84.getLngZone() + wgs84.getLatZone());
        // International 1924
        UTMRef intl = Utils.toUTMRef(POINT, Constants.Ellipsoide.EQUATORIAL_RADIUS[25],
                Constants.Ellipsoide.ECCENTRICITY_SQUARED[25]);
        // On the 1924 ellipsoid the same point moves about 9.59 m east and 117.89 m north from its
        // WGS84 position.
        assertEquals(699574.9167, intl.getEasting(), 0.01);
        assertEquals(5709548.7094, intl.getNorthing(), 0.01);
        // southern hemisphere: Sydney, 56H with the 10 000 km false northing
        UTMRef sydney = Utils.toUTMRef(new LatLng(-33.8568, 151.2153), Constants.Ellipsoide.EQUATORIAL_RADIUS[0],
                Constants.Ellipsoide.ECCENTRICITY_SQUARED[0]);
        assertEquals(334900.5697, sydney.getEasting(), 0.01);
        // The northing counts from 10 000 000 m: 10 000 000 - 6 252 288.75 = 3 747 711.25 m south
        // of the equator.
        assertEquals(6252288.7529, sydney.getNorthing(), 0.01);
        assertEquals("56H", "" + sydney.getLngZone() + sydney.getLatZone());

        // PROJ cs2cs, WGS84 -> OSGB36 with the OS guide's Helmert parameters, then OS grid TM
        OSRef os = new uk.me.jstott.jcoord.LatLng(POINT.latitude, POINT.longitude).toOSRef();
        assertEquals(530267.7376, os.getEasting(), 0.01);
        assertEquals(179644.0002, os.getNorthing(), 0.01);
    }

    @Test
    public void colourHexReadsBack() {
        // The alpha of 0x80 must be dropped by getHexFromColor, so parsing its six digits gives an
        // opaque colour.
        int color = Color.argb(0x80, 0x12, 0xAB, 0xEF);
        assertEquals("12ABEF", Utils.getHexFromColor(color));
        assertEquals(Color.rgb(0x12, 0xAB, 0xEF), Color.parseColor("#" + Utils.getHexFromColor(color)));
        // With alpha the hex has eight digits, AARRGGBB, which parseColor reads back to the exact
        // int.
        assertEquals(color, Color.parseColor("#" + Utils.getHexFromColorWithAlpha(color)));
    }

    @Test
    public void areaAndLength() {
        // 0.01 degree square on the equator: R^2 * dLng * (sin lat2 - sin lat1), R = 6371009 m
        List<LatLng> square = Arrays.asList(new LatLng(0, 0), new LatLng(0, 0.01),
                new LatLng(0.01, 0.01), new LatLng(0.01, 0));
        // (6371009)^2 * (0.01 * pi / 180) * sin(0.01°) is about 1 236 434.66 m², checked to within
        // 1 m².
        assertEquals(1236434.66, Utils.getPolygonArea(square), 1);
        // two degrees along a meridian: R * 2 * pi / 180
        List<LatLng> path = Arrays.asList(new LatLng(0, 0), new LatLng(1, 0), new LatLng(2, 0));
        assertEquals(222390.17, SphericalUtil.computeLength(path), 0.01);
        assertEquals(2 * Math.PI * 100, Utils.getCirclePerimeter(100), 1e-9);

        ArrayList<LatLng> circle = Utils.getCirclePoints(POINT, 100);
        // There is one point per degree from 0 to 360 inclusive, so the last repeats the first and
        // the ring closes.
        assertEquals(361, circle.size());
        assertEquals(circle.get(0), circle.get(360));
        assertEquals(100, SphericalUtil.computeDistanceBetween(POINT, circle.get(90)), 1e-6);
        // This is a linear rescale: 200 / 255 = 0.784.
        assertEquals(0.78, Utils.map(200, 0, 255, 0, 1), 0.005);
    }
}
