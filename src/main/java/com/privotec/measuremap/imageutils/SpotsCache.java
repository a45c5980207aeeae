package com.privotec.measuremap.imageutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.privotec.measuremap.utils.Utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SpotsCache extends BaseCache<Bitmap, Bitmap> {

    private static final String TAG = "SpotsCache";

    private SpotsCache(CacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Return an existing spotsCache for the current UI instance, or create
     * one if it doesn't already exist.
     */
    public static SpotsCache getInstance(FragmentManager fragmentManager,
                                         CacheParams cacheParams) {
        // Search for, or create an instance of the non-UI RetainFragment
        final RetainFragment mRetainFragment = findOrCreateRetainFragment(fragmentManager, TAG);

        // See if we already have an SpotsCache stored in RetainFragment
        SpotsCache spotsCache = (SpotsCache) mRetainFragment.getObject();

        // No existing SpotsCache, create a new one
        if (spotsCache == null) {
            // Keeping the instance in the retained fragment lets one cache outlive configuration
            // changes; cacheParams is used only on first creation and ignored after that.
            spotsCache = new SpotsCache(cacheParams);
            mRetainFragment.setObject(spotsCache);
        }

        return spotsCache;
    }

    protected Set<SoftReference<Bitmap>> mReusableBitmaps;

    /**
     * Initialize the cache, providing all parameters.
     *
     * @param cacheParams The cache parameters to initialize the cache
     */
    @Override
    protected void init(CacheParams cacheParams) {
        // The params are stored before the memory and disk caches are set up, because both read
        // their sizes and flags from mCacheParams.
        mCacheParams = cacheParams;

        // Set up memory cache
        if (mCacheParams.memoryCacheEnabled) {
            // If we're running on Honeycomb or newer, create a set of reusable bitmaps that can be
            // populated into the inbitmap field of BitmapFactory.Options. Note that the set is
            // of SoftReferences which will actually not be very effective due to the garbage
            // collector being aggressive clearing Soft/WeakReferences. A better approach
            // would be to use a strongly references bitmaps, however this would require some
            // balancing of memory usage between this set and the bitmap LruCache. It would also
            // require knowledge of the expected size of the bitmaps. From Honeycomb to JellyBean
            // the size would need to be precise, from KitKat onward the size would just need to
            // be the upper bound (due to changes in how inBitmap can re-use bitmaps).
            if (Utils.hasHoneycomb()) {
                // The set is built only on Honeycomb or later, and entryRemoved adds to it under
                // the same check, so the set is never touched while null.
                mReusableBitmaps =
                        Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
            }

            mMemoryCache = new LruCache<String, Bitmap>(mCacheParams.memCacheSize) {

                /**
                 * Notify the removed entry that is no longer being cached.
                 */
                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    // Every entry that leaves the cache, whether evicted, replaced or removed,
                    // goes into the reusable set so a later decode can draw its pixels into that
                    // memory through inBitmap.
                    if (Utils.hasHoneycomb()) {
                        // We're running on Honeycomb or later, so add the bitmap
                        // to a SoftReference set for possible use with inBitmap later
                        mReusableBitmaps.add(new SoftReference<>(oldValue));
                    }
                }

                /**
                 * Measure item size in kilobytes rather than units which is more practical
                 * for a bitmap cache
                 */
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    final int bitmapSize = getValueSize(bitmap) / 1024;
                    // LruCache sizes are in kilobytes here, so a bitmap under 1024 bytes would
                    // count as 0 and never push the cache toward eviction; it is counted as 1
                    // instead.
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }
            };
        }

        // By default the disk cache is not initialized here as it should be initialized
        // on a separate thread due to disk access.
        if (cacheParams.initDiskCacheOnCreate) {
            // Set up disk cache
            initDiskCache();
        }
    }

    @Override
    protected void copyValue(Bitmap value, OutputStream out) throws IOException {
        value.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
    }

    @Override
    protected Bitmap getValueFromInputStream(InputStream inputStream) throws IOException {
        // The cast assumes the disk cache hands over a FileInputStream; any other stream type
        // throws ClassCastException.
        final FileDescriptor fd = ((FileInputStream) inputStream).getFD();

        // Decode bitmap, but we don't want to sample so give
        // MAX_VALUE as the target dimensions
        return ImageResizer.decodeSampledBitmapFromDescriptor(
                fd, Integer.MAX_VALUE, Integer.MAX_VALUE, this);
    }


    /**
     * @param options - BitmapFactory.Options with out* options populated
     * @return Bitmap that case be used for inBitmap
     */
    @Override
    protected Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        Bitmap bitmap = null;

        // mReusableBitmaps stays null when the memory cache is off or on older platforms, and in
        // that case no bitmap is offered for reuse.
        if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
            // The synchronized set locks single calls only; walking it with an iterator needs the
            // set's own lock held for the whole loop.
            synchronized (mReusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
                Bitmap item;

                while (iterator.hasNext()) {
                    item = iterator.next().get();

                    // A cleared reference or an immutable bitmap can never serve as inBitmap, so
                    // both are dropped from the set here rather than checked again on the next
                    // search.
                    if (null != item && item.isMutable()) {
                        // Check to see it the item can be used for inBitmap
                        if (canUseForInBitmap(item, options)) {
                            bitmap = item;

                            // Remove from reusable set so it can't be used again
                            iterator.remove();
                            break;
                        }
                    } else {
                        // Remove from the set if the reference has been cleared.
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }


    /**
     * Get the size in bytes of a bitmap.
     *
     * @param bitmap
     * @return size in bytes
     */
    @Override
    public int getValueSize(Bitmap bitmap) {
        // Newer platforms report the real allocation, which can exceed the pixel size of a reused
        // bitmap; older ones fall back to byteCount, or to row bytes times height.
        return Utils.hasKitkat() ? bitmap.getAllocationByteCount() :
                Utils.hasHoneycombMR1() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
    }


}
