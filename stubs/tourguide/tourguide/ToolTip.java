// Stand-in for TourGuide: the title and description shown beside a step's target.
package tourguide.tourguide;

import android.graphics.Color;

public class ToolTip {
    String mTitle = "";
    String mDescription = "";
    int mBackgroundColor = Color.DKGRAY;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }
}
