package com.rallazo.halo.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.rallazo.commons.ImageUtil;

/**
 * Some helpful shortcut functions
 */

public class ShortcutHelper {

    /**
     * Converts the icon of a shortcut to a string
     *
     * @param context
     *            the context
     * @param data
     *            The intent containing information about the shortcut
     * @return A string representing the icon, or an empty string if none was found
     */
    public static String createShortcutIconString(Context context, Intent data) {
        // Stays empty when no icon can be found from any source.
        String icon = "";
        // The first source tried is a bitmap carried directly in the shortcut intent.
        Bitmap iconBitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (iconBitmap == null) { // no icon was set
            // The second source is a resource reference inside the shortcut's own package.
            Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (iconResource != null) {
                try {
                    Resources resources = context.getPackageManager().getResourcesForApplication(iconResource.packageName);
                    // resourceName is a fully qualified name, so the type and package arguments
                    // are null. An unknown name gives id 0, and the decode then returns null,
                    // which leads to the activity icon below.
                    iconBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(iconResource.resourceName, null, null));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else { // got an icon from the shortcut intent
            icon = ImageUtil.bitmapToString(iconBitmap);
        }
        // The last source is the icon of the activity that the shortcut intent resolves to.
        if (iconBitmap == null) { // icon is still null
            try {
                iconBitmap = toBitmap(context.getPackageManager().getActivityIcon(data));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Whichever source produced a bitmap, it is encoded here.
        if (iconBitmap != null) icon = ImageUtil.bitmapToString(iconBitmap);
        return icon;
    }

    /**
     * A bitmap drawable's own bitmap; any other drawable, such as an adaptive or vector icon, is
     * drawn at its own size (at least 1 px).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
