/*
 * Builds a dialog from a Builder's settings: the constructor inflates the material_dialog layout,
 * binds its views, then fills title, message, custom view and buttons. A null text hides the
 * matching view, and the neutral button is always hidden. A button click asks its listener first
 * and dismisses only when there is no listener or it returns true.
 */
package com.privotec.measuremap.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.privotec.measuremap.R;

import butterknife.ButterKnife;

/**
 * Dialog with an optional title, message or custom view and up to two buttons. A button's
 * listener returns whether the dialog closes; a button without a label is hidden.
 */
public class MaterialDialog extends Dialog {

    View contentView;
    View backView;
    TextView messageTextView;
    TextView titleTextView;
    Button btnPositive;
    Button btnNegative;
    Button btnNeutral;

    private MaterialDialog(Builder builder) {
        super(builder.mContext);
        // Must come before setContentView; Android rejects window feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.material_dialog);
        // Binding runs after setContentView so the layout's views exist; every line below uses the
        // view fields and relies on this step having filled them.
        ButterKnife.bind(this);

        showText(titleTextView, builder.mTitle);
        showText(messageTextView, builder.mMessage);
        // contentView is cast to ViewGroup, so the layout must put a container there for the
        // custom view to be added into.
        if (builder.mCustomView != null) {
            ((ViewGroup) contentView).addView(builder.mCustomView);
        }
        setupButton(btnPositive, builder.mPositiveText, builder.mPositiveListener, DialogInterface.BUTTON_POSITIVE);
        setupButton(btnNegative, builder.mNegativeText, builder.mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
        // The Builder has no neutral setter, so this button is hidden in every dialog.
        btnNeutral.setVisibility(View.GONE);
        // Stays false unless the builder's setter was called.
        setCanceledOnTouchOutside(builder.mCancelOnTouchOutside);
    }

    /**
     * Works on the bound button, so it can only be called after create.
     */
    public void setPositiveButtonEnabled(boolean enabled) {
        btnPositive.setEnabled(enabled);
    }

    public Button getPositiveButton() {
        return btnPositive;
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        // Visibility depends on null only: an empty string still shows the view.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void setupButton(Button button, CharSequence text, final OnClickListener listener, final int which) {
        showText(button, text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener returning false keeps the dialog open, so the caller can keep it up
                // after the click; with no listener, any click closes it.
                if (listener == null || listener.onClick(MaterialDialog.this, which)) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Called when a button is clicked; returning true closes the dialog.
     */
    public interface OnClickListener {
        boolean onClick(MaterialDialog dialog, int which);
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mCustomView;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private OnClickListener mPositiveListener;
        private OnClickListener mNegativeListener;
        private boolean mCancelOnTouchOutside;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Resource overloads resolve the string at once with the builder's context and then behave
         * like the String setter.
         */
        public Builder setTitle(int titleId) {
            return setTitle(mContext.getString(titleId));
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getString(messageId));
        }

        public Builder setCustomView(View view) {
            mCustomView = view;
            return this;
        }

        /** Applied when the dialog is created, so a later setCanceledOnTouchOutside wins. */
        public Builder setCancelOnTouchOutside(boolean cancel) {
            mCancelOnTouchOutside = cancel;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return setPositiveButton(mContext.getString(textId), listener);
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setNegativeButton(mContext.getString(textId), listener);
        }

        public MaterialDialog create() {
            return new MaterialDialog(this);
        }
    }
}
