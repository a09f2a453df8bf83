/*
 * Builds and holds the views of a floating halo overlay: a bubble (background, app icon, overlay
 * glyph), a number badge, a ticker content panel and a dismiss bubble. The constructor inflates
 * the layouts, builds tinted overlay icons, adds only the content panel as a child of this
 * FrameLayout, then sizes and colors everything. The getter/setter pairs keep each visual property
 * in a field, in the form ObjectAnimator property names need. animateHaloBatch posts badge updates
 * to a Handler and drops any update still pending. While an overlay glyph is shown the badge is
 * hidden and not redrawn.
 */
package com.rallazo.halo.halo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallazo.commons.NotificationUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.MaxWidthCardView;
import com.rallazo.halo.util.Utils;
import com.rallazo.materialistic.MaterialColor;

/**
 * The class has only a Context constructor, so it cannot be inflated from XML; lint's warning
 * about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class HaloEffectBase extends FrameLayout {
    private final Context mContext;
    /**
     * Told the expanded state whenever setHaloContentExpanded changes it.
     */
    final HaloTickerViewFactory mHaloTickerViewFactory;

    /**
     * Halo coordinates are only stored here; no view in this class is moved by them.
     */
    private int mHaloX;
    private int mHaloY;
    private float mHaloAlpha = 1f;
    private float mHaloScale = 1f;

    private final Drawable mHaloDismiss;
    private final Drawable mHaloBackL;
    private final Drawable mHaloBackR;
    private final Drawable mHaloClearAll;
    private final Drawable mHaloSilence;
    private final Drawable mHaloTrash;
    private final Drawable mHaloIconDefault;
    private final Drawable mHaloIconMessage;
    private final Drawable mHaloIconPersistent;
    private final Drawable mHaloIconPinned;
    /**
     * Null means no overlay. When non-null, the posted badge update skips redrawing the badge.
     */
    private Drawable mHaloCurrentOverlay;
    final View mHaloBubble; // holds background and app icon
    final ImageView mHaloBg;
    final ImageView mHaloIcon;
    final ImageView mHaloOverlay;
    final View mHaloNumberView;
    final RelativeLayout mHaloNumberContainer;
    final TextView mHaloNumber;
    final ImageView mHaloNumberIcon;
    /**
     * Mirrors the last values applied to mHaloContentView, so getters return them without reading
     * the view.
     */
    private int mHaloContentY = 0;
    private float mHaloContentAlpha = 0f;
    private boolean mHaloContentExpanded;
    final View mHaloContentView;
    final MaxWidthCardView mHaloTickerWrapper;
    final FrameLayout mHaloContentContainer;
    final TextView mHaloGestureText;
    /**
     * The flip animator spins the badge on rotationY. The alpha animator fades it and is cancelled
     * before each badge redraw.
     */
    final CustomObjectAnimator msgNumberFlipAnimator = new CustomObjectAnimator(this);
    final CustomObjectAnimator msgNumberAlphaAnimator = new CustomObjectAnimator(this);
    /**
     * Created on the constructing thread. Each animateHaloBatch call clears it, so at most one
     * badge update waits at a time.
     */
    private final Handler mAnimQueue = new Handler();
    final View mDismissContainer;
    final ImageView mDismissBubble;
    private float mDismissScale = 1f;

    HaloEffectBase(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        mContext = context;
        mHaloTickerViewFactory = new HaloTickerViewFactory(mContext);

        // The bubble color tints every overlay glyph except the trash glyph, which is black. The
        // dismiss bubble gets its own red trash glyph.
        int color = PreferenceHelper.getHaloBubbleColor(mContext);
        mHaloDismiss = HaloHelper.createHaloOverlayIcon(mContext, color, Overlay.DISMISS);
        mHaloBackL = HaloHelper.createHaloOverlayIcon(mContext, color, Overlay.BACK_LEFT);
        mHaloBackR = HaloHelper.createHaloOverlayIcon(mContext, color, Overlay.BACK_RIGHT);
        mHaloClearAll = HaloHelper.createHaloOverlayIcon(mContext, color, Overlay.CLEAR_ALL);
        mHaloSilence = HaloHelper.createHaloOverlayIcon(mContext, color, Overlay.SILENCE);
        mHaloTrash = HaloHelper.createHaloOverlayIcon(mContext, Color.BLACK, Overlay.TRASH);
        mHaloIconDefault = VectorDrawableCompat.create(getResources(), R.drawable.ic_notifications, mContext.getTheme());
        mHaloIconMessage = VectorDrawableCompat.create(getResources(), R.drawable.ic_message, mContext.getTheme());
        mHaloIconPersistent = VectorDrawableCompat.create(getResources(), R.drawable.ic_lock, mContext.getTheme());
        mHaloIconPinned = ContextCompat.getDrawable(mContext, R.drawable.halo_pinned_app);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null root, so these views get no parent layout params; updateResources
        // measures and lays them out by hand.
        mHaloBubble = inflater.inflate(R.layout.halo_bubble, null);
        mHaloBg = mHaloBubble.findViewById(R.id.halo_bg);
        mHaloIcon = mHaloBubble.findViewById(R.id.app_icon);
        mHaloOverlay = mHaloBubble.findViewById(R.id.halo_overlay);
        mHaloNumberView = inflater.inflate(R.layout.halo_number, null);
        mHaloNumberContainer = mHaloNumberView.findViewById(R.id.container);
        mHaloNumber = mHaloNumberView.findViewById(R.id.number);
        mHaloNumberIcon = mHaloNumberView.findViewById(R.id.icon);
        mHaloNumberIcon.setImageDrawable(mHaloIconMessage);
        mHaloContentView = inflater.inflate(R.layout.halo_speech, null);
        mHaloTickerWrapper = mHaloContentView.findViewById(R.id.ticker_wrapper);
        mHaloContentContainer = mHaloContentView.findViewById(R.id.ticker_content);
        mHaloGestureText = mHaloContentView.findViewById(R.id.ticker_gesture_text);
        // Only the content panel becomes a child here; the bubble, badge and dismiss views are not
        // added.
        addView(mHaloContentView);
        setHaloContentAlpha(0);
        // mHaloContentExpanded already defaults to false, so this call returns at the equality
        // check and does nothing.
        setHaloContentExpanded(false);
        mDismissContainer = inflater.inflate(R.layout.halo_dismiss_bubble, null);
        mDismissBubble = mDismissContainer.findViewById(R.id.dismiss_bubble);
        mDismissBubble.setImageDrawable(HaloHelper.createHaloOverlayIcon(mContext, MaterialColor.Red._600.getAsColor(), Overlay.TRASH));
        // Before layout getWidth() and getHeight() are 0, so isPortrait is false and the ticker's
        // max width is 0 until this runs again.
        updateResources();
        setColors();
    }

    /**
     * Scales each base dimension by truncating to int; for example, a 100 px dimension at scale
     * 0.75 gives 75 px.
     */
    void setHaloSize(float scale) {
        int haloSize = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.halo_bubble_size) * scale);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(haloSize, haloSize);
        // One params instance is shared by all four bubble views, so changing it later changes all
        // of them.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mHaloBg.setLayoutParams(params);
        mHaloIcon.setLayoutParams(params);
        mHaloOverlay.setLayoutParams(params);
        mDismissBubble.setLayoutParams(params);
        int container = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.md_icon_size) * scale);
        int number = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.halo_number_icon_size) * scale);
        int textSize = (int) (mContext.getResources().getDimensionPixelSize(R.dimen.md_typography_body1) * scale);
        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(container, container);
        mHaloNumberContainer.setLayoutParams(containerParams);
        RelativeLayout.LayoutParams icParams =
                new RelativeLayout.LayoutParams(container, container);
        icParams.addRule(RelativeLayout.CENTER_VERTICAL);
        icParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mHaloNumber.setLayoutParams(icParams);
        // The text size comes from a pixel dimension, so COMPLEX_UNIT_PX keeps it from being
        // scaled a second time.
        mHaloNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        RelativeLayout.LayoutParams icnParams =
                new RelativeLayout.LayoutParams(number, number);
        icnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        icnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mHaloNumberIcon.setLayoutParams(icnParams);
    }

    private void setColors() {
        int bubbleColor = PreferenceHelper.getHaloBubbleColor(mContext);
        // MULTIPLY tints the background while keeping its shading. SRC_IN gives the badge
        // background a flat color inside its existing shape.
        mHaloBg.setColorFilter(bubbleColor, PorterDuff.Mode.MULTIPLY);
        int numberBgColor = PreferenceHelper.getHaloBadgeColor(mContext);
        mHaloNumberContainer.getBackground().setColorFilter(numberBgColor, PorterDuff.Mode.SRC_IN);
    }

    public int getHaloContentY() {
        return mHaloContentY;
    }

    public void setHaloContentY(int y) {
        mHaloContentY = y;
        mHaloContentView.setY(y);
    }

    public float getHaloContentAlpha() {
        return mHaloContentAlpha;
    }

    public void setHaloContentAlpha(float alpha) {
        mHaloContentView.setAlpha(alpha);
        mHaloContentAlpha = alpha;
    }

    public boolean isHaloContentExpanded() {
        return mHaloContentExpanded;
    }

    public void setHaloContentExpanded(boolean expanded) {
        // Skipping unchanged values avoids a redundant call into the factory and a width
        // recalculation.
        if (mHaloContentExpanded == expanded) return;
        mHaloTickerViewFactory.setExpanded(expanded);
        mHaloContentExpanded = expanded;
        updateResources();
    }

    public int getHaloX() {
        return mHaloX;
    }

    public void setHaloX(int x) {
        mHaloX = x;
    }

    public int getHaloY() {
        return mHaloY;
    }

    public void setHaloY(int y) {
        mHaloY = y;
    }

    public float getHaloAlpha() {
        return mHaloAlpha;
    }

    public void setHaloAlpha(float alpha) {
        // The badge follows the new alpha only while the bubble root is not fully transparent, or
        // while the badge already matches the previous halo alpha. This check runs before
        // mHaloAlpha is updated. A badge faded on its own stays as it is while the bubble is
        // hidden.
        if (mHaloBubble.getAlpha() != 0 || mHaloNumberView.getAlpha() == getHaloAlpha()) {
            mHaloNumberView.setAlpha(alpha);
        }
        mHaloBg.setAlpha(alpha);
        mHaloIcon.setAlpha(alpha);
        mHaloOverlay.setAlpha(alpha);
        mHaloAlpha = alpha;
    }

    public float getHaloScale() {
        return mHaloScale;
    }

    /**
     * Only the bubble's three layers scale; the badge and the dismiss bubble keep their size.
     */
    public void setHaloScale(float scale) {
        mHaloBg.setScaleY(scale);
        mHaloBg.setScaleX(scale);
        mHaloIcon.setScaleY(scale);
        mHaloIcon.setScaleX(scale);
        mHaloOverlay.setScaleY(scale);
        mHaloOverlay.setScaleX(scale);
        mHaloScale = scale;
    }

    public float getDismissScale() {
        return mDismissScale;
    }

    public void setDismissScale(float scale) {
        mDismissBubble.setScaleX(scale);
        mDismissBubble.setScaleY(scale);
        mDismissScale = scale;
    }

    /**
     * The last count and type shown on the badge; the posted update compares against them to
     * decide whether to flip.
     */
    private int mHaloMessageNumber = 0;
    private MessageType mHaloMessageType = MessageType.MESSAGE;
    /**
     * The posted runnable reads these fields rather than the arguments, so it uses the values of
     * the latest call.
     */
    private int mMsgCount;
    private int mValue;

    public void animateHaloBatch(int totalHaloNumber,
                                 int lastHaloMessageNumber,
                                 int duration, int offset,
                                 StatusBarNotification n) {
        // Maps the notification to a badge type, then delegates.
        animateHaloBatch(totalHaloNumber, lastHaloMessageNumber, duration, offset, getHaloMessageType(n));
    }

    public void animateHaloBatch(int totalHaloNumber,
                                 int lastHaloMessageNumber,
                                 int duration,
                                 int startDelay,
                                 MessageType type) {

        mMsgCount = lastHaloMessageNumber;
        mValue = totalHaloNumber;
        // Any update still queued is dropped, including when the early fade-out below returns.
        mAnimQueue.removeCallbacksAndMessages(null);

        // A message count of 0 with no total fades the badge out after startDelay and queues
        // nothing.
        if (mMsgCount == 0 && mValue < 1) {
            msgNumberAlphaAnimator.animate(ObjectAnimator.ofFloat(mHaloNumberContainer, "alpha", 0f).setDuration(duration),
                    new DecelerateInterpolator(),
                    null,
                    startDelay,
                    null);
            return;
        }

        mAnimQueue.postDelayed(() -> {
            if (mHaloCurrentOverlay == null) {
                msgNumberAlphaAnimator.cancel(true);
                // The badge alpha before it is blanked; anything other than 1 forces the flip
                // below.
                float old = mHaloNumberContainer.getAlpha();
                mHaloNumberContainer.setAlpha(0f);
                mHaloNumber.setAlpha(0f);
                mHaloNumberIcon.setAlpha(0f);

                // A positive message count wins over the total and is shown at this view's own
                // alpha. A negative total with no count matches no branch, so the badge stays
                // hidden.
                if (mMsgCount > 0) {
                    mHaloNumber.setText(String.valueOf(mMsgCount));
                    mHaloNumberContainer.setAlpha(getAlpha());
                    mHaloNumber.setAlpha(getAlpha());
                } else if (mValue == 0 && mMsgCount < 1) {
                    if (type == MessageType.PINNED) {
                        mHaloNumberIcon.setImageDrawable(mHaloIconPinned);
                    } else if (type == MessageType.SYSTEM) {
                        mHaloNumberIcon.setImageDrawable(mHaloIconPersistent);
                    } else if (type == MessageType.MESSAGE) {
                        mHaloNumberIcon.setImageDrawable(mHaloIconMessage);
                    } else {
                        mHaloNumberIcon.setImageDrawable(mHaloIconDefault);
                    }
                    mHaloNumberContainer.setAlpha(1f);
                    mHaloNumberIcon.setAlpha(1f);
                } else if (mValue > 0 && mValue < 100) {
                    mHaloNumber.setText(String.valueOf(mValue));
                    mHaloNumberContainer.setAlpha(1f);
                    mHaloNumber.setAlpha(1f);
                } else if (mValue >= 100) {
                    mHaloNumber.setText("+");
                    mHaloNumberContainer.setAlpha(1f);
                    mHaloNumber.setAlpha(1f);
                }
                // A badge with nothing to count fades out after startDelay, unless duration is -1,
                // which keeps it showing.
                if (mValue < 1 && mMsgCount < 1 && duration != -1) {
                    msgNumberAlphaAnimator.animate(ObjectAnimator.ofFloat(mHaloNumberContainer, "alpha", 0f).setDuration(duration),
                            new DecelerateInterpolator(),
                            null,
                            startDelay,
                            null);
                }

                // Flips when the badge was not fully visible, the type changed, or the count
                // changed. The exception is two counts both above 99, which both show "+": 120 to
                // 150 does not flip, while 5 to 6 does.
                if (old != 1f || mHaloMessageType != type || (mValue !=
                        mHaloMessageNumber && !(mValue > 99 && mHaloMessageNumber > 99))) {
                    msgNumberFlipAnimator.animate(ObjectAnimator.ofFloat(mHaloNumberContainer, "rotationY", -180f, 0f).setDuration(500),
                            new DecelerateInterpolator(),
                            null);
                }
            }
            // Recorded even when an overlay made the redraw skip, so the next comparison uses
            // these values.
            mHaloMessageNumber = mValue;
            mHaloMessageType = type;
        }, startDelay);
    }

    /**
     * NONE maps to a null drawable in setHaloOverlay, which clears the glyph.
     */
    enum Overlay {NONE, TRASH, BACK_LEFT, BACK_RIGHT, DISMISS, SILENCE, CLEAR_ALL}

    enum MessageType {
        DEFAULT,
        MESSAGE,
        PINNED, SYSTEM
    }

    /**
     * The drawable is swapped only when it changes, but the alpha is applied on every call. Any
     * overlay other than NONE fades the badge out over 100 ms. Going back to NONE does not restore
     * the badge; it returns on the next animateHaloBatch.
     */
    public void setHaloOverlay(Overlay overlay, float alpha) {
        Drawable targetOverlay;

        switch (overlay) {
            case TRASH:
                targetOverlay = mHaloTrash;
                break;
            case BACK_LEFT:
                targetOverlay = mHaloBackL;
                break;
            case BACK_RIGHT:
                targetOverlay = mHaloBackR;
                break;
            case DISMISS:
                targetOverlay = mHaloDismiss;
                break;
            case SILENCE:
                targetOverlay = mHaloSilence;
                break;
            case CLEAR_ALL:
                targetOverlay = mHaloClearAll;
                break;
            default:
                targetOverlay = null;
        }

        if (targetOverlay != mHaloCurrentOverlay) {
            mHaloOverlay.setImageDrawable(targetOverlay);
            mHaloCurrentOverlay = targetOverlay;

            if (overlay != Overlay.NONE) {
                msgNumberAlphaAnimator.animate(ObjectAnimator.ofFloat(mHaloNumberContainer, "alpha", 0f).setDuration(100), new DecelerateInterpolator(), null);
            }
        }
        mHaloOverlay.setAlpha(alpha);

        invalidate();
    }

    /**
     * Order decides ties: a pinned app's ongoing notification is PINNED, and an ongoing
     * notification that can be replied to is SYSTEM.
     */
    MessageType getHaloMessageType(StatusBarNotification notification) {
        if (Utils.isPinnedApp(notification)) {
            return MessageType.PINNED;
        } else if (notification.isOngoing()) {
            return MessageType.SYSTEM;
        } else if (NotificationUtil.canReply(notification)) {
            return MessageType.MESSAGE;
        } else {
            return MessageType.DEFAULT;
        }
    }

    /**
     * In portrait the ticker may take 95% of the width minus one bubble; for example, 1080 wide
     * with a 150 px bubble gives 1026 − 150 = 876. In landscape it takes 95% of the height, so
     * 1080 tall gives 1026.
     */
    public void updateResources() {
        boolean isPortrait = getWidth() < getHeight();
        int haloSize = mContext.getResources().getDimensionPixelSize(R.dimen.halo_bubble_size);
        int width;
        if (isPortrait) {
            width = (int) (getWidth() * 0.95f) - haloSize;
        } else {
            width = (int) (getHeight() * 0.95f);
        }
        mHaloTickerWrapper.setMaxWidth(width);
        // While the gesture hint is visible the ticker wraps its content, otherwise it fills the
        // computed width.
        int tickerWidth = mHaloGestureText.getVisibility() == VISIBLE
                ? LinearLayout.LayoutParams.WRAP_CONTENT : width;

        LinearLayout.LayoutParams tickerParams =
                new LinearLayout.LayoutParams(tickerWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        mHaloTickerWrapper.setLayoutParams(tickerParams);
        // getSize strips the mode bits, so each view is measured with its previous measured size
        // as an UNSPECIFIED spec. It is then laid out with zero bounds.
        mHaloContentView.measure(MeasureSpec.getSize(mHaloContentView.getMeasuredWidth()),
                MeasureSpec.getSize(mHaloContentView.getMeasuredHeight()));
        mHaloContentView.layout(0, 0, 0, 0);
        mHaloBubble.measure(MeasureSpec.getSize(mHaloBubble.getMeasuredWidth()),
                MeasureSpec.getSize(mHaloBubble.getMeasuredHeight()));
        mHaloBubble.layout(0, 0, 0, 0);
        mHaloNumberView.measure(MeasureSpec.getSize(mHaloNumberView.getMeasuredWidth()),
                MeasureSpec.getSize(mHaloNumberView.getMeasuredHeight()));
        mHaloNumberView.layout(0, 0, 0, 0);
        mDismissContainer.measure(MeasureSpec.getSize(mDismissContainer.getMeasuredWidth()),
                MeasureSpec.getSize(mDismissContainer.getMeasuredHeight()));
        mDismissContainer.layout(0, 0, 0, 0);
    }

    /**
     * Returns new window params on each call instead of the view's stored params. They give a
     * full-screen, translucent, non-focusable window of the type from Utils.getOverlayFlag().
     * FLAG_NOT_TOUCHABLE sends touches to the windows beneath it.
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Utils.getOverlayFlag(),
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity measures window offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }
}
