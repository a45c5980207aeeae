// Stand-in for jcoord: uk.me.jstott.jcoord.UTMRef, a UTM reference (easting and northing in
// metres, longitude zone number, latitude band letter).
package uk.me.jstott.jcoord;

public class UTMRef {
    private final double mEasting;
    private final double mNorthing;
    private final char mLatZone;
    private final int mLngZone;

    public UTMRef(double easting, double northing, char latZone, int lngZone) {
        mEasting = easting;
        mNorthing = northing;
        mLatZone = latZone;
        mLngZone = lngZone;
    }

    public double getEasting() {
        return mEasting;
    }

    public double getNorthing() {
        return mNorthing;
    }

    public char getLatZone() {
        return mLatZone;
    }

    public int getLngZone() {
        return mLngZone;
    }
}
