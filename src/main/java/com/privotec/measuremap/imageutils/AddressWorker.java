/*
 * Looks up street addresses for map coordinates on AsyncTask background threads and shows them in
 * TextViews or hands them to a callback. The TextView load methods first show any address that
 * AddressGetter already has cached. They then start a task unless one for the same location is
 * still running. The running task is kept as the TextView's tag, and for an AwesomePoint also on
 * the point, and that is how a later load finds and cancels it. Each task shows a searching
 * message in the theme colour before its lookup. It then shows the address, or a red no-address
 * message on failure or cancellation, and lookups use App.currentLocale.
 */
package com.privotec.measuremap.imageutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.AddressGetter;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePoint;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public class AddressWorker {
    
    private static final String TAG = "AddressWorker";
    
    /**
     * Application object handed to every task for its theme colour and strings.
     */
    App app;
    
    protected AddressWorker(App app){
        this.app = app;
    }
    
    /**
     * Each with overload returns whatever RequestManagerRetriever gives for the context, activity
     * or fragment; the constructor is protected, so code outside the package or subclasses gets
     * instances through these methods.
     */
    public static AddressWorker with(Context context) {
        return RequestManagerRetriever.get().get(context);
    }

    public static AddressWorker with(Activity activity) {
        return RequestManagerRetriever.get().get(activity);
    }

    public static AddressWorker with(AppCompatActivity activity) {
        return RequestManagerRetriever.get().get(activity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static AddressWorker with(android.app.Fragment fragment) {
        return RequestManagerRetriever.get().get(fragment);
    }
    
    public static AddressWorker with(android.support.v4.app.Fragment fragment) {
        return RequestManagerRetriever.get().get(fragment);
    }
    
    public void load(LatLng latlng, TextView view) {
        if (latlng == null || view == null) return;
        String cachedAddress = AddressGetter.getAddressFromCache(latlng);
        if (cachedAddress != null) view.setText(cachedAddress);
        // The cached text is shown first, but when a task does start, its onPreExecute replaces it
        // with the searching text until the lookup ends.
        if (cancelPotentialWork(latlng, view)) {
            AddressGetterTask task = new AddressGetterTask(app, view);
            // the running task is kept on the view so a later load can cancel it
            view.setTag(task);
            task.execute(latlng);
        }
    }
    
    public void load(AwesomePoint point, TextView view) {
        if (point == null || view == null) return;
        // The view now shows this point, so a lookup still running for a point it showed before no
        // longer writes into it.
        view.setTag(point.addressWorker);
        // A point that already holds an address, stored there by an earlier lookup or from the
        // cache, is shown without starting any task.
        if (point.address != null) {
            view.setText(point.address);
        } else {
            String cachedAddress = AddressGetter.getAddressFromCache(point);
            if (cachedAddress != null) {
                // Copying the cached address onto the point lets the next load for it skip both
                // the cache and the lookup.
                point.address = cachedAddress;
                view.setText(cachedAddress);
            }
            // When the point's own lookup is still running this is false and no second task
            // starts; the running task then writes into the view only if it is the view the task
            // was created with.
            if (cancelPotentialWork(point)) {
                AwesomeAddressGetterTask task = new AwesomeAddressGetterTask(app, view);
                // The task is stored on the point, so a later load for the same point finds and
                // can cancel it, and on the view, so that only it writes there.
                point.addressWorker = task;
                view.setTag(task);
                task.execute(point);
            }
        }
    }
    
    public void load(LatLng latlng, AddressCallback callback) {
        
    }
    
    /**
     * Returns false only when the view's current task, still unfinished, already targets an equal
     * LatLng, so no duplicate lookup starts. Any other task on the view is cancelled with
     * interruption; a finished one, such as a failed lookup, is replaced by a new one.
     */
    private static boolean cancelPotentialWork(LatLng latlng, TextView view) {
        boolean cancel = true;
        AddressGetterTask task = getAddressGetterTask(view);
        if (task != null) {
            // data is set only once doInBackground runs, so a task that has not started yet has
            // null data here and is cancelled and replaced.
            LatLng data = task.data;
            if (data != null && data.equals(latlng) && task.getStatus() != AsyncTask.Status.FINISHED) {
                cancel = false;
            } else {
                task.cancel(true);
            }
        }
        return cancel;
    }
    
    /**
     * Same rule as the LatLng overload, but the task is read from the point instead of the view,
     * and equality is decided by AwesomePoint.equals.
     */
    private static boolean cancelPotentialWork(AwesomePoint point) {
        boolean cancel = true;
        AwesomeAddressGetterTask task = getAddressWorkerTask(point);
        if (task != null) {
            AwesomePoint data = task.data;
            if (data != null && data.equals(point) && task.getStatus() != AsyncTask.Status.FINISHED) {
                cancel = false;
            } else {
                task.cancel(true);
            }
        }
        return cancel;
    }
    
    /**
     * Returns the view's tag only when it is an AddressGetterTask; a String tag, left after a
     * successful lookup, or any other tag gives null.
     */
    private static AddressGetterTask getAddressGetterTask(TextView view) {
        if (view != null) {
            Object object = view.getTag();
            if (object instanceof AddressGetterTask) return (AddressGetterTask)object;
        }
        return null;
    }
    
    /**
     * Returns the task an earlier load stored on the point, or null for a null point or one never
     * loaded.
     */
    private static AwesomeAddressGetterTask getAddressWorkerTask(AwesomePoint point) {
        if (point != null) {
            return point.addressWorker;
        }
        return null;
    }
    
    /**
     * Holds the TextView weakly so a pending lookup does not keep a destroyed view alive, and
     * writes into it only while the view's tag still holds this task.
     */
    public static class AwesomeAddressGetterTask extends AsyncTask<AwesomePoint, Integer, String> {
        
        private final App app;
        public final WeakReference<TextView> textViewWeakReference;
        /**
         * Set on the background thread from the first execute argument; cancelPotentialWork
         * compares it with the requested point.
         */
        private AwesomePoint data;
        
        public AwesomeAddressGetterTask(App app, TextView view) {
            this.app = app;
            textViewWeakReference = new WeakReference<TextView>(view);
        }

        /**
         * Runs on the UI thread before the lookup, so the searching text appears at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TextView view = getAttachedTextView();
            if (view != null) {
                view.setTextColor(app.themeColor);
                view.setText(app.getString(R.string.searching_address));
            }
        }
        
        @Override
        protected String doInBackground(AwesomePoint... points) {
            String address = null;
            if(!isCancelled() && points != null) {
                // Only the first point is looked up; further arguments are ignored.
                data = points[0];
                if (data != null) {
                    try {
                        address = AddressGetter.getAddress(data.latitude, data.longitude, App.currentLocale);
                        // Storing the result on the point lets later loads show it without a
                        // lookup; if getAddress throws, address stays null.
                        data.address = address;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return address;
        }
        
        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            TextView view = getAttachedTextView();
            if (view != null) {
                // A null address, from a failed lookup or a caught exception, shows the red
                // no-address text.
                if (isCancelled() || address == null) {
                    view.setTextColor(Color.RED);
                    view.setText(app.getString(R.string.no_address));
                } else {
                    view.setTextColor(app.themeColor);
                    view.setText(address);
                }
            }
        }
        
        private TextView getAttachedTextView() {
            TextView view = textViewWeakReference.get();
            return view != null && view.getTag() == this ? view : null;
        }
    }

    /**
     * Looks up the first LatLng and passes the address to the callback on the UI thread; when the
     * lookup fails or gives null, the callback is not called at all.
     */
    public static class AddressTaskCallback extends AsyncTask<LatLng, Integer, String> {
        
        private final App app;
        private AddressCallback mCallback;
        
        public AddressTaskCallback(App app, AddressCallback callback) {
            this.app = app;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(LatLng... latlngs) {
            String address = null;
            if(!isCancelled() && latlngs != null) {
                try {
                    // A null first LatLng throws inside the try and is caught, so the result is
                    // null and no callback follows.
                    LatLng data = latlngs[0];
                    address = AddressGetter.getAddress(data.latitude, data.longitude, App.currentLocale);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return address;
        }
        
        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            if (!isCancelled() && address != null) {
                mCallback.onAddressResponse(address);
            }
        }
    }

    /**
     * Holds the view weakly like the point task, but writes into it whenever the view still
     * exists, whatever its tag holds.
     */
    public static class AddressGetterTask extends AsyncTask<LatLng, Integer, String> {
        
        private App app;
        public final WeakReference<TextView> textViewWeakReference;
        private LatLng data;
        
        public AddressGetterTask(App app, TextView view) {
            this.app = app;
            textViewWeakReference = new WeakReference<TextView>(view);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TextView view = getAttachedTextView();
            if (view != null) {
                view.setTextColor(app.themeColor);
                view.setText(app.getString(R.string.searching_address));
            }
        }
        
        @Override
        protected String doInBackground(LatLng... latlngs) {
            String address = null;
            if(!isCancelled() && latlngs != null) {
                data = latlngs[0];
                if (data != null) {
                    try {
                        address = AddressGetter.getAddress(data.latitude, data.longitude, App.currentLocale);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return address;
        }
        
        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            TextView view = getAttachedTextView();
            if (view != null) {
                if (isCancelled() || address == null) {
                    view.setTextColor(Color.RED);
                    view.setText(app.getString(R.string.no_address));
                } else {
                    view.setTextColor(app.themeColor);
                    view.setText(address);
                    // Replacing the task with the address string means a later load finds no task
                    // on this view, so cancelPotentialWork returns true and a fresh lookup starts
                    // even for the same LatLng.
                    view.setTag(address);
                }
            }
        }
        
        private TextView getAttachedTextView() {
            return textViewWeakReference.get();
        }
    }
    
    /**
     * Receives a found address; AddressTaskCallback calls it only with a non-null address.
     */
    public interface AddressCallback {
        void onAddressResponse(String address);
    }
}
