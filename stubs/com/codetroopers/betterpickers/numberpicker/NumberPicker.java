// Stand-in for betterpickers' NumberPicker: number entry without the keypad, a number field with a
// unit label beside it.
package com.codetroopers.betterpickers.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class NumberPicker extends LinearLayout {
    private final EditText mInput;
    private final TextView mLabel;
    private boolean mDecimal = true;
    private boolean mSigned = true;
    private OnNumberChangedListener mListener;

    public interface OnNumberChangedListener {
        void onNumberChanged(double number);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInput = new EditText(context);
        mLabel = new TextView(context);
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mLabel);
        updateInputType();
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null) {
                    mListener.onNumberChanged(getEnteredNumber().doubleValue());
                }
            }
        });
    }

    /** Takes the text colour of the style's android:textColor. */
    public void setTheme(int styleResId) {
        TypedArray a = getContext().obtainStyledAttributes(styleResId, new int[]{android.R.attr.textColor});
        int color = a.getColor(0, mInput.getCurrentTextColor());
        a.recycle();
        mInput.setTextColor(color);
        mLabel.setTextColor(color);
    }

    /**
     * In betterpickers this shows or hides the keypad's plus/minus key. Here it only changes the
     * field's input type, so any visibility but VISIBLE forbids a sign.
     */
    public void setPlusMinusVisibility(int visibility) {
        mSigned = visibility == VISIBLE;
        updateInputType();
    }

    /**
     * In betterpickers this shows or hides the decimal point key. Here it only lets the input type
     * allow or forbid a decimal point.
     */
    public void setDecimalVisibility(int visibility) {
        mDecimal = visibility == VISIBLE;
        updateInputType();
    }

    private void updateInputType() {
        mInput.setInputType(InputType.TYPE_CLASS_NUMBER | (mDecimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
                | (mSigned ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
    }

    public void setLabelText(String text) {
        mLabel.setText(text);
    }

    public void setNumber(double number) {
        mInput.setText(BigDecimal.valueOf(number).stripTrailingZeros().toPlainString());
    }

    public void reset() {
        mInput.setText("");
    }

    /** The number typed, 0 while the field is empty or not a number. */
    public BigDecimal getEnteredNumber() {
        try {
            return new BigDecimal(mInput.getText().toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        mListener = listener;
    }
}
