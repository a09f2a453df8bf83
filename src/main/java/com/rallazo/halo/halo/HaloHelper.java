/*
 * Builds the drawables, bitmaps and text that a halo bubble shows for a notification.
 * createHaloOverlayIcon stacks a tinted vector icon for one overlay action over the tinted bubble
 * background. createRoundIcon paints, on a transparent square the size of the bubble, either the
 * notification's large icon clipped to a circle or the posting app's icon centred. getTickerText
 * joins the notification title and text. All three methods are static and share no state.
 */
package com.rallazo.halo.halo;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.service.notification.StatusBarNotification;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

import com.rallazo.commons.ColorUtil;
import com.rallazo.commons.NotificationUtil;
import com.rallazo.commons.ViewUtil;
import com.rallazo.halo.R;
import com.rallazo.materialistic.MaterialColorHelper;

class HaloHelper {

    static Drawable createHaloOverlayIcon(@NonNull Context context,
                                          @ColorInt int bubbleColor,
                                          HaloEffectBase.Overlay overlay) {
        // add our bubble background
        Drawable haloBubbleBackground = ContextCompat.getDrawable(context, R.drawable.halo_bg);
        // The color's alpha is forced to full, so MULTIPLY tints the background with the bubble
        // color whatever alpha the caller passes.
        haloBubbleBackground.setColorFilter(ColorUtil.withAlpha(bubbleColor, 1f), PorterDuff.Mode.MULTIPLY);
        haloBubbleBackground.mutate();
        int iconId = 0;
        // Each of the six overlay values selects one vector icon resource.
        switch (overlay) {
            case BACK_LEFT:
                iconId = R.drawable.ic_arrow_back;
                break;
            case BACK_RIGHT:
                iconId = R.drawable.ic_arrow_forward;
                break;
            case SILENCE:
                iconId = R.drawable.ic_notifications_paused;
                break;
            case CLEAR_ALL:
                iconId = R.drawable.ic_clear_all;
                break;
            case DISMISS:
                iconId = R.drawable.ic_clear;
                break;
            case TRASH:
                iconId = R.drawable.ic_delete;
                break;
        }
        Drawable overlayIcon = VectorDrawableCompat
                .create(context.getResources(), iconId, null);
        // SRC_IN keeps the icon's shape but paints it in the text color that MaterialColorHelper
        // picks for this bubble color, so the glyph contrasts with the background.
        overlayIcon.setColorFilter(MaterialColorHelper.getPrimaryTextColorFor(context, bubbleColor), PorterDuff.Mode.SRC_IN);
        overlayIcon.mutate();
        LayerDrawable overlayIconWithBackground =
                new LayerDrawable(new Drawable[]{haloBubbleBackground, overlayIcon});
        // Layer 1 is the icon, inset by a third of the background height on each side; for
        // example, a 48px background gives 16px insets, leaving the icon a centred 16px square.
        int iconMargin =
                haloBubbleBackground.getIntrinsicHeight() / 3;
        overlayIconWithBackground.setLayerInset(1, iconMargin,
                iconMargin,
                iconMargin,
                iconMargin);
        return overlayIconWithBackground;
    }

    /**
     * Creates a round icon for halo notifications.
     * If the notification has a large enough large icon it is cropped into a circle,
     * otherwise the app icon is drawn centered.
     *
     * @return bitmap with the round icon
     */
    static Bitmap createRoundIcon(@NonNull Context context, @NonNull StatusBarNotification sbn) {
        Bitmap croppedImage;
        Bitmap mutableBitmap;
        int width;
        int height;

        int bubbleSize = context.getResources().
                getDimensionPixelSize(R.dimen.halo_bubble_size);

        // Fixed 30dp size for the fallback app icon, converted to pixels.
        int iconSize = ViewUtil.convertDpToPixel(30);

        // Width and height stay 0 when there is no large icon, which sends control to the app-icon
        // branch below.
        if (sbn.getNotification().largeIcon != null) {
            width = sbn.getNotification().largeIcon.getWidth();
        } else {
            width = 0;
        }
        if (sbn.getNotification().largeIcon != null) {
            height = sbn.getNotification().largeIcon.getHeight();
        } else {
            height = 0;
        }

        croppedImage = Bitmap.createBitmap(bubbleSize,
                bubbleSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(croppedImage);
        // Fills the new bitmap with full transparency so every pixel outside the circle or app
        // icon stays see-through.
        c.drawARGB(0, 0, 0, 0);
        // The large icon is used only if it is at least half the bubble wide; for example, with a
        // 60px bubble a 29px-wide icon falls back to the app icon.
        if (sbn.getNotification().largeIcon != null && width >= bubbleSize / 2) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // adjust the radius to make it fit icon
            c.drawCircle(bubbleSize / 2, bubbleSize / 2,
                    bubbleSize / 2.3f, paint);
            // The circle just drawn acts as a mask: with SRC_IN, the bitmap drawn next keeps only
            // the pixels inside that circle of radius bubbleSize / 2.3.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            int newWidth = bubbleSize;
            // Scales the height in proportion to a width of bubbleSize; for example, a 200x100
            // icon with a 60px bubble becomes 60x30.
            int newHeight = height * newWidth / width;
            mutableBitmap = Bitmap.createScaledBitmap(sbn.getNotification().largeIcon,
                    newWidth, newHeight, true);
            // A null source rect takes the whole scaled bitmap, which is then drawn stretched over
            // the full bubble square.
            c.drawBitmap(mutableBitmap, null, new Rect(
                    0,
                    0,
                    bubbleSize,
                    bubbleSize
            ), paint);
        } else {
            try {
                Drawable d = context.getPackageManager().getApplicationIcon(sbn.getPackageName());
                // Margin that centres the icon; a 60px bubble with a 30px icon gives 15, so the
                // bounds are 15..45 on both axes.
                int rectangleSide = (bubbleSize - iconSize) / 2;
                d.setBounds(rectangleSide, rectangleSide, bubbleSize - rectangleSide,
                        bubbleSize - rectangleSide);
                d.draw(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return croppedImage;
    }

    /**
     * Returns title and text joined by a newline, which is added only when both are non-null; a
     * null part becomes empty, so a title "A" with null text gives "A", while an empty but
     * non-null title with text "B" gives "\nB".
     */
    static String getTickerText(StatusBarNotification sbn) {
        String title = NotificationUtil.getNotificationTitle(sbn);
        String text = NotificationUtil.getNotificationText(sbn, Notification.EXTRA_TEXT);

        String separator = "\n";
        String firstSeparator = separator;

        if (title == null) {
            title = "";
            firstSeparator = "";
        }

        if (text == null) {
            firstSeparator = "";
            text = "";
        }

        return title + firstSeparator + text;
    }

}
