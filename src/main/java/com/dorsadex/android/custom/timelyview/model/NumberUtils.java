/*
 * Supplies digit shapes to the timer view and splits integers into digits for it.
 * getControlPointsFor maps a value from -1 to 9 to the control points of the instance returned by
 * the matching shape class's getInstance. getDigits breaks a number into its decimal digits, least
 * significant first.
 */
package com.dorsadex.android.custom.timelyview.model;

import com.dorsadex.android.custom.timelyview.model.number.Eight;
import com.dorsadex.android.custom.timelyview.model.number.Five;
import com.dorsadex.android.custom.timelyview.model.number.Four;
import com.dorsadex.android.custom.timelyview.model.number.Nine;
import com.dorsadex.android.custom.timelyview.model.number.Null;
import com.dorsadex.android.custom.timelyview.model.number.One;
import com.dorsadex.android.custom.timelyview.model.number.Seven;
import com.dorsadex.android.custom.timelyview.model.number.Six;
import com.dorsadex.android.custom.timelyview.model.number.Three;
import com.dorsadex.android.custom.timelyview.model.number.Two;
import com.dorsadex.android.custom.timelyview.model.number.Zero;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class NumberUtils {

    /**
     * -1 selects the Null shape; any value outside -1 to 9 throws InvalidParameterException, which
     * reaches the view's animate calls.
     */
    public static float[][] getControlPointsFor(int number) {
        switch (number) {
            case -1:
                return Null.getInstance().getControlPoints();
            case 0:
                return Zero.getInstance().getControlPoints();
            case 1:
                return One.getInstance().getControlPoints();
            case 2:
                return Two.getInstance().getControlPoints();
            case 3:
                return Three.getInstance().getControlPoints();
            case 4:
                return Four.getInstance().getControlPoints();
            case 5:
                return Five.getInstance().getControlPoints();
            case 6:
                return Six.getInstance().getControlPoints();
            case 7:
                return Seven.getInstance().getControlPoints();
            case 8:
                return Eight.getInstance().getControlPoints();
            case 9:
                return Nine.getInstance().getControlPoints();
            default:
                throw new InvalidParameterException("Unsupported number requested: " + number);
        }
    }

    public static int[] getDigits(int num) {
        int number = num;
        ArrayList<Integer> array = new ArrayList<Integer>();
        // The do-while gives 0 the single digit [0], and 120 gives [0, 2, 1]. A negative number
        // ends after one pass with a negative remainder, so -1 gives [-1] and -5 gives [-5], which
        // getControlPointsFor rejects.
        do {
            int digit = number % 10;
            number = number / 10;
            array.add(digit);
        } while (number > 0);
        Integer[] digits = new Integer[array.size()];
        // toPrimitive unboxes the Integer array into an int array.
        return ArrayUtils.toPrimitive(array.toArray(digits));
    }
}
