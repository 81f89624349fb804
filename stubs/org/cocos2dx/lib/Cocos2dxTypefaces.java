/*
 * Stand-in for the Cocos2d-x engine's typeface cache (the engine is a host program, not rebuilt
 * here): loads a font file from the app's assets once and keeps it by name.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;
import java.util.HashMap;

public class Cocos2dxTypefaces {
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = sTypefaces.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            sTypefaces.put(assetName, typeface);
        }
        return typeface;
    }
}
