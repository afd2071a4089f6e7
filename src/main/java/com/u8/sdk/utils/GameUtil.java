/*
 * Looks up resource ids by type and name in the app's own package, so callers can reach resources
 * without compile-time R references. Each typed getter passes one of the type constants to a
 * single private lookup. That lookup returns 0 and logs an error when nothing matches.
 * getStringFormResouse goes one step further and returns the string itself.
 */
package com.u8.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class GameUtil {
	/**
	 * These values are the resource type names that getIdentifier expects, such as "drawable" for
	 * R.drawable entries.
	 */
	public static final String ANIM = "anim";
	public static final String COLOR = "color";
	public static final String DRAWABLE = "drawable";
	public static final String LAYOUT = "layout";
	public static final String STYLE = "style";
	public static final String STRING = "string";
	public static final String DIMEN = "dimen";
	public static final String ID = "id";

    /**
     * getIdentifier returns 0 when nothing matches, and any exception is also turned into 0, so 0
     * is the one failure value callers must check for.
     */
    private static int getResourcesIdByName(Context context, String type, String name) {
        int ret = 0;
        try {
            Resources resources = context.getResources();
            // The search is limited to this app's package name, so resources from other packages
            // are not found here.
            ret = resources.getIdentifier(name, type, context.getPackageName());
            if (ret == 0) {
                Log.e("debug", name + "资源文件读取不到！");
            }
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    public static int getAnimId(Context context, String name) {
        return getResourcesIdByName(context, ANIM, name);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourcesIdByName(context, DRAWABLE, name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourcesIdByName(context, LAYOUT, name);
    }

    public static int getViewID(Context context, String name) {
        return getResourcesIdByName(context, ID, name);
    }

    public static int getColorId(Context context, String name) {
        return getResourcesIdByName(context, COLOR, name);
    }

    public static int getDimenId(Context context, String name) {
        return getResourcesIdByName(context, DIMEN, name);
    }

    public static int getStringId(Context context, String name) {
        return getResourcesIdByName(context, STRING, name);
    }

    /**
     * The id goes straight into getString. If the name is missing, id 0 reaches
     * Resources.getString, which throws Resources.NotFoundException.
     */
    public static String getStringFormResouse(Context context, String name) {
    	return context.getResources().getString(getResourcesIdByName(context, STRING, name));
    }

    public static int getStyleId(Context context, String name) {
        return getResourcesIdByName(context, STYLE, name);
    }
}
