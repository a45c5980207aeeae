// Stand-in for jcoord: uk.me.jstott.jcoord.LatLng, a WGS84 position. toOSRef() shifts it to OSGB36
// (Helmert transform) and projects it on the OS National Grid, after the Ordnance Survey's guide
// "A guide to coordinates systems in Great Britain".
package uk.me.jstott.jcoord;

public class LatLng {
    private final double mLatitude;
    private final double mLongitude;

    public LatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * This stub shifts WGS84 to OSGB36 before projecting, unlike jcoord, whose toOSRef projects
     * the stored latitude and longitude unchanged.
     */
    public OSRef toOSRef() {
        // WGS84 (GRS80 axes) to cartesian, height 0
        double a = 6378137, e2 = 0.00669437999014;
        double phi = Math.toRadians(mLatitude), lam = Math.toRadians(mLongitude);
        double nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        double x = nu * Math.cos(phi) * Math.cos(lam);
        double y = nu * Math.cos(phi) * Math.sin(lam);
        double z = (1 - e2) * nu * Math.sin(phi);
        // Helmert WGS84 -> OSGB36
        double s = 20.4894e-6, sec = Math.PI / 180 / 3600;
        double rx = -0.1502 * sec, ry = -0.2470 * sec, rz = -0.8421 * sec;
        double x2 = -446.448 + (1 + s) * x - rz * y + ry * z;
        double y2 = 125.157 + rz * x + (1 + s) * y - rx * z;
        double z2 = -542.060 - ry * x + rx * y + (1 + s) * z;
        // cartesian to latitude/longitude on Airy 1830
        a = 6377563.396;
        double b = 6356256.909;
        e2 = (a * a - b * b) / (a * a);
        double p = Math.hypot(x2, y2);
        phi = Math.atan2(z2, p * (1 - e2));
        for (int i = 0; i < 10; i++) {
            nu = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
            phi = Math.atan2(z2 + e2 * nu * Math.sin(phi), p);
        }
        double[] en = OSRef.transverseMercator(phi, Math.atan2(y2, x2), a, b, 0.9996012717,
                Math.toRadians(49), Math.toRadians(-2), 400000, -100000);
        return new OSRef(en[0], en[1]);
    }
}
