/*
 * Builds one intro slide in one of two ways: from a layout resource the caller supplies, or from
 * the shared intro layout filled with a title, description, image and colours. Every value is
 * passed through the fragment arguments, so the slide can be rebuilt when the fragment is
 * recreated.
 */
package com.privotec.measuremap.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotec.measuremap.R;

/*Intro Slides*/
public class IntroFragment extends Fragment {

    private static final String TAG = "IntroFragment";

    private static final String EXTRA_TITLE = "title", EXTRA_DESC = "description", EXTRA_DRAWABLE = "drawable-res",
            EXTRA_BG_COLOR = "bg-color", EXTRA_TITLE_COLOR = "title-color", EXTRA_DESC_COLOR = "desc-color",
            EXTRA_LAYOUT_ID = "layout-id";


    /**
     * This shorter form uses the primary colour as the background and -1 for both text colours; as
     * an ARGB int, -1 is opaque white, 0xFFFFFFFF.
     */
    public static IntroFragment newInstance(Context context, CharSequence title, CharSequence description, int imageDrawable) {
    	return newInstance(title, description, imageDrawable, context.getResources().getColor(R.color.colorPrimary), -1, -1);
    }
    
    public static IntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor, int titleColor, int descColor) {
    	IntroFragment sampleSlide = new IntroFragment();
    	
    	Bundle args = new Bundle();
    	args.putCharSequence(EXTRA_TITLE, title);
    	args.putCharSequence(EXTRA_DESC, description);
    	args.putInt(EXTRA_DRAWABLE, imageDrawable);
    	args.putInt(EXTRA_BG_COLOR, bgColor);
    	args.putInt(EXTRA_TITLE_COLOR, titleColor);
    	args.putInt(EXTRA_DESC_COLOR, descColor);
    	sampleSlide.setArguments(args);
    	return sampleSlide;
    }

    /**
     * Only the layout id is stored, so the slide shows that layout as it is, with no text, image
     * or background colour applied.
     */
    public static IntroFragment newInstance(int layoutId) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_LAYOUT_ID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle b = getArguments();
        // When the layout key is missing, the result is -1, which selects the built-in slide
        // below.
        int customLayout = b.getInt(EXTRA_LAYOUT_ID, -1);
        View rootView;
        if (customLayout != -1) {
            rootView = inflater.inflate(customLayout, container, false);
        } else {
            rootView = inflater.inflate(R.layout.intro, container, false);
            rootView.setBackgroundColor(b.getInt(EXTRA_BG_COLOR));

            TextView title = (TextView) rootView.findViewById(R.id.page_title);
            TextView desc = (TextView) rootView.findViewById(R.id.page_description);
            ImageView image = (ImageView) rootView.findViewById(R.id.page_image);

            title.setText(b.getCharSequence(EXTRA_TITLE));
            title.setTextColor(b.getInt(EXTRA_TITLE_COLOR));
            desc.setText(b.getCharSequence(EXTRA_DESC));
            desc.setTextColor(b.getInt(EXTRA_DESC_COLOR));

            // imageDrawable must be a valid drawable id, because getDrawable is called on it in
            // every case and throws if the resource is not found.
            int imgId = b.getInt(EXTRA_DRAWABLE);

            Drawable d = getResources().getDrawable(imgId);
            // Animated drawables are started before being set, so the slide animates as soon as it
            // appears; other drawables are set again by resource id.
            if (d instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) d;
                ad.start();
                image.setImageDrawable(ad);
            } else {
                image.setImageResource(imgId);
            }
        }
        return rootView;
    }
}
