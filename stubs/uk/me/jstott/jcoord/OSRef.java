// Stand-in for jcoord: uk.me.jstott.jcoord.OSRef, an Ordnance Survey National Grid reference
// (easting and northing in metres on OSGB36).
package uk.me.jstott.jcoord;

public class OSRef {
    private final double mEasting;
    private final double mNorthing;

    public OSRef(double easting, double northing) {
        mEasting = easting;
        mNorthing = northing;
    }

    public double getEasting() {
        return mEasting;
    }

    public double getNorthing() {
        return mNorthing;
    }

    /** Transverse Mercator after the OS guide's formulas (radians in, {easting, northing} out). */
    static double[] transverseMercator(double phi, double lam, double a, double b, double f0,
                                       double phi0, double lam0, double e0, double n0) {
        double n = (a - b) / (a + b), n2 = n * n, n3 = n2 * n;
        double e2 = (a * a - b * b) / (a * a);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan2 = Math.tan(phi) * Math.tan(phi);
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double dp = phi - phi0, sp = phi + phi0;
        double m = b * f0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dp
                - (3 * n + 3 * n2 + 21.0 / 8 * n3) * Math.sin(dp) * Math.cos(sp)
                + (15.0 / 8 * n2 + 15.0 / 8 * n3) * Math.sin(2 * dp) * Math.cos(2 * sp)
                - 35.0 / 24 * n3 * Math.sin(3 * dp) * Math.cos(3 * sp));
        double c3 = cos * cos * cos, c5 = c3 * cos * cos;
        double ii = nu / 2 * sin * cos;
        double iii = nu / 24 * sin * c3 * (5 - tan2 + 9 * eta2);
        double iiia = nu / 720 * sin * c5 * (61 - 58 * tan2 + tan2 * tan2);
        double iv = nu * cos;
        double v = nu / 6 * c3 * (nu / rho - tan2);
        double vi = nu / 120 * c5 * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2);
        double l = lam - lam0, l2 = l * l;
        double northing = m + n0 + l2 * (ii + l2 * (iii + l2 * iiia));
        double easting = e0 + l * (iv + l2 * (v + l2 * vi));
        return new double[]{easting, northing};
    }
}
