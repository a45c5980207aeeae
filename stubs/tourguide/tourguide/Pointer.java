// Stand-in for TourGuide: a dot drawn at the centre of a step's target.
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {
    /**
     * The pointer is always white, while TourGuide's Pointer can be given a colour and gravity.
     */
    final int mColor = Color.WHITE;
}
