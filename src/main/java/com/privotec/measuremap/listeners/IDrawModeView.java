package com.privotec.measuremap.listeners;

/** A view that turns touches into free-draw actions. */
public interface IDrawModeView {

    void setStylusOnly(boolean stylusOnly);

    void setHandleTouch(boolean handleTouch);

    /**
     * The listener gets each down, move and up, told whether a stylus made it.
     */
    void setOnActionListener(OnDrawModeActionListener listener);
}
