/*
 * Shows remote images in ImageViews, keyed by a data string that is handed to BitmapDownloader. It
 * first checks an in-memory map shared with background tasks, and otherwise starts a
 * BitmapWorkerTask on AwesomeAsyncTask.DUAL_THREAD_EXECUTOR. While a task runs, the view holds an
 * AsyncDrawable with the loading bitmap and a weak link to that task. A second request for the
 * same view uses that link to cancel or keep the running task, and a finished task uses it to
 * check that it still owns the view. Downloads run only when the network check passes, and each
 * result fades in over FADE_IN_TIME milliseconds.
 */
package com.privotec.measuremap.imageutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Constants;
import com.privotec.measuremap.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class ImageWorker {
    private static final String TAG = "ImageWorker";
    private static final int FADE_IN_TIME = 500;

    /**
     * Placeholder shown while a task runs; it stays null until one of the two setters is called,
     * and loadImage uses whatever value is set at that moment.
     */
    private Bitmap mLoadingBitmap;
    /**
     * Kept in insertion order, so the first key from the iterator is the oldest insert, which is
     * what the eviction in doInBackground removes.
     */
    private LinkedHashMap<String, Bitmap> mCache = new LinkedHashMap<String, Bitmap>();
    private App app;
    private Context mContext;
    public Resources mResources;
    private SharedPreferences privatePrefs;
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    public ImageWorker(Context context) {
        app = App.getInstance();
        mContext = context;
        mResources = context.getResources();
        privatePrefs = context.getSharedPreferences("prefs_settings", Context.MODE_PRIVATE);
    }


    public void setDefaultLoadingBitmap() {
        setLoadingBitmap(ImageResizer.decodeSampledBitmapFromResource(mResources, R.drawable.img_staticmap_defalut, Integer.MAX_VALUE
                , Integer.MAX_VALUE, null));
    }

    public void setLoadingBitmap(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * A null view does nothing. A cache hit is shown at once with no fade. When
     * cancelPotentialWork returns false, this view is already loading the same data, so no new
     * task is started.
     */
    public void loadImage(String data, ImageView imageView) {
        if(imageView != null) {
            Bitmap value;
            // The cache is also filled from the executor's threads, so every access holds its lock.
            synchronized (mCache) {
                value = mCache.get(data);
            }
            if (value != null) {
                imageView.setImageBitmap(value);
            } else if (cancelPotentialWork(data, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(mResources, mLoadingBitmap, task);
                // The AsyncDrawable must be on the view before the task runs, because
                // getAttachedImageView later compares the view's current drawable against the
                // task.
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(AwesomeAsyncTask.DUAL_THREAD_EXECUTOR, data);

            }
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable alone does not keep a finished or cancelled task
         * reachable.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskWeakReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskWeakReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskWeakReference.get();
        }
    }

    private boolean cancelPotentialWork(String data, ImageView imageView) {
        // cancel a task still bound to this view unless it is already loading the same data
        boolean result = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // data is assigned only inside doInBackground, so a task that has not started yet
            // reports null here and is cancelled even when it was queued for the same key.
            final String bitmapData = bitmapWorkerTask.data;
            if ((bitmapData == null) || (!bitmapData.equals(data))) {
                bitmapWorkerTask.cancel(true);
            } else {
                result = false;
            }
        }

        return result;

    }



    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable (for example after
     * onPostExecute has installed a TransitionDrawable), or when the task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }


    /**
     * When "download-wifi-only" is true, the Wi-Fi network must be connected or connecting.
     * Otherwise the active network, of any type, must be fully connected.
     */
    private boolean isDownloadAllowed(){
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean downloadwifionly = privatePrefs.getBoolean("download-wifi-only", false);

        if(downloadwifionly){
            if(mWifi.isConnected() || mWifi.isConnectedOrConnecting())
                result = true;
        }
        else {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if(isConnected)
                result = true;
        }

        return result;


    }

    private class BitmapWorkerTask extends AwesomeAsyncTask<String, Integer, Bitmap> {
        public String data;
        private final WeakReference<ImageView> imageViewRef;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Recorded here so that cancelPotentialWork on the UI thread can compare it with a new
            // request.
            data = args[0];
            Bitmap bitmap = null;

            Logger.i(TAG, "doInBackground - downloading "
                    + data);
            // A cancelled task, a blocked network or null data returns null, and onPostExecute
            // then leaves the placeholder in place.
            if(!isCancelled() && isDownloadAllowed() && data != null){
                bitmap = BitmapDownloader.downloadBitmap(data, Constants.Dirs.getImagesDir(app.appNameEng));
                if(bitmap != null) {
                    synchronized (mCache) {
                        // Eviction happens only while the map holds more than 100 entries. With
                        // 101 entries, one is removed and the new one is added, leaving 101; with
                        // 100 entries, nothing is removed and the map grows to 101.
                        if(mCache.size() > 100)
                            mCache.remove(mCache.entrySet().iterator().next().getKey());

                        mCache.put(data, bitmap);
                    }
                }
            }
            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap){
            super.onPostExecute(bitmap);
            if(bitmap != null) {
                // The view is returned only while its drawable still points to this task, so a
                // view that was reused for other data is not overwritten by a stale result.
                final ImageView imageView = getAttachedImageView();
                if (imageView != null) {
                    setImageDrawable(imageView, new BitmapDrawable(mResources, bitmap));
                }
            }
        }

        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        // The fade runs from transparent to the bitmap, and it starts only after the drawable is
        // on the view.
        TransitionDrawable td =
                new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(Color.TRANSPARENT),
                        drawable
                });
        imageView.setImageDrawable(td);
        td.startTransition(FADE_IN_TIME);
    }

    public void clearImages() {
        deleteFolder(new File(Constants.Dirs.getImagesDir(app.appNameEng)));
    }

    /**
     * Deletes recursively, removing children first because File.delete fails on a non-empty
     * directory; return values of delete are ignored. listFiles gives null when the path is not a
     * directory, and then only the folder itself is deleted.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if(files!=null) {
            for(File f: files) {
                if(f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }


}
