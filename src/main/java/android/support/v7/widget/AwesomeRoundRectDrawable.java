/*
 * Public subclass in RoundRectDrawable's package; passes color and radius straight to the parent
 * constructor.
 */
package android.support.v7.widget;

public class AwesomeRoundRectDrawable extends RoundRectDrawable {

    public AwesomeRoundRectDrawable(int backgroundColor, float radius) {
        super(backgroundColor, radius);
    }

}
