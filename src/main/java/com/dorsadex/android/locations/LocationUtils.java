package com.dorsadex.android.locations;

import android.location.Location;

public class LocationUtils {

    /**
     * 1000 * 60 * 2 = 120000 ms.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new
     *                            one
     * @return true if the new Location is better, based on recency and accuracy.
     */
    public static boolean isBetterLocation(final Location location,
                                           final Location currentBestLocation) {
        // The new location must be non-null; only the current best may be null. Within two minutes
        // either way, a more accurate fix wins. Otherwise a newer fix wins if it is not less
        // accurate, or if it is at most 200 m worse and from the same provider.
        boolean isLocationBetter;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isLocationBetter = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                isLocationBetter = true;
            } else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                isLocationBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Accuracy is in meters, and lower is better. The int cast truncates, so a fix 0.8
                // m worse gives 0 and counts as equally accurate.
                boolean isLessAccurate = accuracyDelta > 0;

                boolean isMoreAccurate = accuracyDelta < 0;
                // More than 200 m worse.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isLocationBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isLocationBetter = true;
                } else isLocationBetter = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return isLocationBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(final String provider1, final String provider2) {
        // Two null providers count as the same; a null and a non-null never do.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
