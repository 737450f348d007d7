/*
 * Loads the emotion names and images from two parallel resource arrays into one static ordered
 * map, and hands out copies of those images sized for inline text. loadEmotions must run before
 * getSmallDrawable, because it sets the resources and the small size that the copies use. A later
 * call rebuilds the map in place.
 */
package com.galrato.yiweibo.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.galrato.yiweibo.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emotion table of res/values/emotions.xml: names (the text between [ and ]) and their images,
 * in the table's order.
 */
public class EmotionUtils {

    private static final Map<String, Drawable> sNormalEmotionMap = new LinkedHashMap<String, Drawable>();
    private static Resources sResources;
    /** Side of an emotion shown in text, about the text size. */
    private static int sSmallSize;

    /**
     * Called from Application.onCreate, before YiweiboApp's context is set, so it uses only ctx.
     */
    public static void loadEmotions(Context ctx) {
        sResources = ctx.getResources();
        // 18sp converted to pixels for the current display; for example, 36 px at a scaled density
        // of 2.
        sSmallSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                sResources.getDisplayMetrics());
        String[] names = sResources.getStringArray(R.array.emotion_names);
        TypedArray images = sResources.obtainTypedArray(R.array.emotion_images);
        sNormalEmotionMap.clear();
        // Names and images are paired by index, so both arrays must list their entries in the same
        // order, with an image for every name.
        for (int i = 0; i < names.length; i++) {
            sNormalEmotionMap.put(names[i], images.getDrawable(i));
        }
        images.recycle();
    }

    /**
     * A new drawable sized for text, sharing the image with the table's; null for an unknown name.
     */
    public static Drawable getSmallDrawable(String name) {
        Drawable normal = sNormalEmotionMap.get(name);
        if (normal == null) {
            return null;
        }
        // A fresh drawable from the constant state gets bounds of its own, so sizing it leaves the
        // map's drawable untouched.
        Drawable drawable = normal.getConstantState().newDrawable(sResources);
        drawable.setBounds(0, 0, sSmallSize, sSmallSize);
        return drawable;
    }

    public static Map<String, Drawable> getNormalEmotionMap() {
        return sNormalEmotionMap;
    }
}
