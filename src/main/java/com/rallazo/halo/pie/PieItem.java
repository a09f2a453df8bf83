/*
 * Holds one slice of the pie menu. It wraps an ImageView and keeps a short-press action and an
 * optional long-press action. It also stores the slice's start angle and sweep, an animation
 * offset, a selected flag and a drawing Path that the menu supplies. The constructor shows the
 * short-press icon; setIcon can switch to the long-press icon, and getAction returns the matching
 * action.
 */
package com.rallazo.halo.pie;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.rallazo.commons.ImageUtil;
import com.rallazo.commons.ViewUtil;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.model.PieButton;
import com.rallazo.halo.util.Utils;

class PieItem {

    private final ImageView view;
    private final PieAction shortPressAction;
    private final PieAction longPressAction;
    /**
     * Stays null until the menu calls setPath.
     */
    private Path path;

    private boolean selected;

    private float start;
    private float sweep;
    /**
     * Offset added to the start angle by getStartAngle; 0 unless changed.
     */
    private float animate;

    PieItem(ImageView view, PieButton button) {
        this.view = view;
        this.shortPressAction = button.shortPressAction;
        this.longPressAction = button.longPressAction;
        setIcon(false);
        setAnimationAngle(getAnimationAngle());
        setAlpha(getAlpha());
    }

    Path getPath() {
        return path;
    }

    void setPath(Path path) {
        this.path = path;
    }

    private float getAlpha() {
        return view != null ? view.getAlpha() : 1;
    }

    private void setAlpha(float alpha) {
        if (view != null) view.setAlpha(alpha);
    }

    private float getAnimationAngle() {
        return animate;
    }

    private void setAnimationAngle(float a) {
        animate = a;
    }

    boolean isSelected() {
        return selected;
    }

    /**
     * Set this item to be selected.
     *
     * @param selected the selected state
     */
    void setSelected(boolean selected) {
        this.selected = selected;
        // Mirrors the state onto the view so selected-state drawables can react.
        if (view != null) view.setSelected(selected);
    }

    void setGeometry(float st, float sw) {
        start = st;
        sweep = sw;
    }

    float getStartAngle() {
        // Example: a start of 30 with an animation offset of 10 gives 40.
        return start + animate;
    }

    float getSweep() {
        return sweep;
    }

    View getView() {
        return view;
    }

    PieAction getAction(boolean longPress) {
        // A long press falls back to the short-press action when no long-press action is set.
        if (longPress && longPressAction != null) return longPressAction;
        return shortPressAction;
    }

    /**
     * Uses the same long-press fallback as getAction. A missing resource id (-1), a missing app
     * icon or a bitmap that will not decode leaves the current image. Action types not listed are
     * ignored.
     */
    void setIcon(boolean longPress) {
        PieAction action = !longPress || longPressAction == null ? shortPressAction : longPressAction;
        switch (action.type) {
            case PieActionExecutor.TYPE_GLOBAL:
                int res = Utils.getResourceIdFromName(view.getContext(), action.imageResource);
                if (res != -1) view.setImageResource(res);
                break;
            case PieActionExecutor.TYPE_APP:
                Drawable d = PieHelper.createPieIcon(action.action, view.getContext());
                if (d != null) view.setImageDrawable(d);
                break;
            case PieActionExecutor.TYPE_SHORTCUT:
            case PieActionExecutor.TYPE_FLOATING_SHORTCUT:
                // Shortcut images are decoded from their string form and scaled to 24dp square
                // without filtering.
                int size = ViewUtil.convertDpToPixel(24);
                Bitmap b = ImageUtil.stringToBitmap(action.imageResource);
                if (b != null) b = Bitmap.createScaledBitmap(b, size, size, false);
                if (b != null) view.setImageBitmap(b);
                break;
        }
    }

    void setColor(int color) {
        // SRC_ATOP tints only the drawable's opaque pixels, so the icon keeps its shape. A
        // drawable must already be set.
        view.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
