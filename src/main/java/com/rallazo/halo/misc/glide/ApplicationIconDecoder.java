/*
 * Turns a package name into a Glide resource holding that app's icon, read from the package
 * manager. The app-launcher marker is mapped to this app's own package first. A package the
 * manager does not know decodes to null rather than throwing.
 */
package com.rallazo.halo.misc.glide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.rallazo.halo.provider.PinnedApps;

/**
 * Decodes a package name into that app's icon; the app-launcher marker gives this app's icon.
 */
public class ApplicationIconDecoder implements ResourceDecoder<String, Drawable> {

    private final Context mContext;

    public ApplicationIconDecoder(Context context) {
        // Only the application context is kept, so the decoder holds no reference to an activity
        // passed in by a list adapter.
        mContext = context.getApplicationContext();
    }

    @Override
    public Resource<Drawable> decode(String packageName, int width, int height) {
        String name = PinnedApps.APP_LAUNCHER.equals(packageName) ? mContext.getPackageName() : packageName;
        try {
            Drawable icon = mContext.getPackageManager().getApplicationIcon(name);
            return new DrawableResource<Drawable>(icon) {
                @Override
                public int getSize() {
                    // Each cached icon counts as 1 against Glide's memory cache size, whatever its
                    // pixel size.
                    return 1;
                }

                // Recycling is a no-op, so Glide never releases or reuses the icon drawable
                // itself.
                @Override
                public void recycle() {
                }
            };
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getId() {
        // Every instance returns the same id, so icons from different decoder instances share
        // cache keys.
        return ApplicationIconDecoder.class.getName();
    }
}
