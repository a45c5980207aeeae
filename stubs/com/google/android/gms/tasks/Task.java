// Stand-in for Google Play services tasks: com.google.android.gms.tasks.Task, a result that
// arrives once; listeners added after completion run at once, earlier ones run on completion.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean mComplete;
    private T mResult;
    private Exception mException;
    private final List<OnCompleteListener<T>> mListeners = new ArrayList<>();

    /** Completes the task with a result (the stand-in's way to finish it). */
    public void setResult(T result) {
        finish(result, null);
    }

    /** Completes the task with a failure. */
    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(T result, Exception e) {
        List<OnCompleteListener<T>> listeners;
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = e;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<T> l : listeners) {
            l.onComplete(this);
        }
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized T getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // The library throws RuntimeExecutionException here, but this stub wraps the failure
            // in a plain RuntimeException.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        // Listeners here run on the thread that completes the task or adds the listener, whereas
        // the library posts listeners added without an Executor to the main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                if (task.isSuccessful()) {
                    listener.onSuccess(task.getResult());
                }
            }
        });
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                if (!task.isSuccessful()) {
                    listener.onFailure(task.getException());
                }
            }
        });
    }
}
