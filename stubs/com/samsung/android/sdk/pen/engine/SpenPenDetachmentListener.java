// Stand-in for the Samsung Pen SDK: told when the S Pen is taken out of or put back in its slot.
package com.samsung.android.sdk.pen.engine;

public interface SpenPenDetachmentListener {
    void onDetached(boolean detached);
}
