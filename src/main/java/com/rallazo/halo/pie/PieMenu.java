/*
 * Draws and drives a pie menu: one or two rings of items in a half circle around a centre point,
 * with optional status text, gesture chevrons at both ends and snap circles on the other screen
 * edges. show(true) reads preferences, computes the geometry and animates an open fraction up to
 * 1. Touches then select items by distance and angle from the centre, start a long-press timer,
 * and on lifting run an item action, reorient to a snap edge or close. Closing animates the
 * fraction to 0 and then asks the controller to hide. Items and the centre must be set before
 * show(true), because layout reads both.
 */
package com.rallazo.halo.pie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rallazo.commons.ColorUtil;
import com.rallazo.commons.ViewUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.provider.PieManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pie itself: two rings of items around a centre on the screen edge, the status, the gesture
 * chevrons and the snap points of the other edges. All coordinates are raw screen coordinates,
 * as the controller's window fills the screen.
 */
public class PieMenu extends FrameLayout {

    /**
     * Candidate snap edges; layoutPie skips the controller's current orientation and any gravity
     * it rejects.
     */
    private static final int[] GRAVITIES = {Gravity.LEFT, Gravity.BOTTOM, Gravity.RIGHT};
    private static final int BATTERY_LOW_COLOR = Color.parseColor("#ffffab00");
    private static final int BATTERY_CRITICAL_COLOR = Color.parseColor("#ffff1744");

    private final PieController mController;
    private final PieHelper mPieHelper;
    private final Handler mHandler = new Handler();
    /**
     * Icon size in pixels; ring thickness is this times the pie-size preference.
     */
    private final int mItemSize;

    /**
     * Inner ring, in layout order.
     */
    private final List<PieItem> mItems = new ArrayList<>();
    /**
     * Outer ring; when empty, the pie has one ring.
     */
    private final List<PieItem> mItemsSecond = new ArrayList<>();
    private final Point mCenter = new Point();

    private final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mChevronPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSnapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStatusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Settings, read on every opening so that changed preferences apply at once.
    private float mThickness;
    private float mGap;
    /**
     * Degrees left free at each end of the half circle, so items share 180 - 2 * mAngle.
     */
    private int mAngle;
    private int mSpeed;
    private long mLongPressTime;
    private boolean mShowStatus;
    private boolean mHapticFeedback;
    private int mSnapColor;
    private int mStatusColor;

    // Geometry: the canvas angle where the half circle starts and the ring radii.
    private float mStartAngle;
    private float mInnerRadius;
    private float mOuterRadius;

    /**
     * Each entry is {x, y, gravity} in screen pixels.
     */
    private final List<int[]> mSnapPoints = new ArrayList<>();
    /**
     * Index into mSnapPoints, or -1 for none.
     */
    private int mActiveSnap = -1;

    private String mTime;
    private String mAmPm;
    private String mDate;
    private String mBattery;
    private int mBatteryColor;
    private String mWifi;
    private String mNetwork;

    private ValueAnimator mAnimator;
    /**
     * Open fraction from 0 to 1: it scales the rings about the centre and fades the snap points
     * and status.
     */
    private float mFraction;
    /**
     * Set while the close animation runs; touches are then ignored.
     */
    private boolean mClosing;
    /**
     * Becomes true once the finger has been within the pie; side gestures fire only after that.
     */
    private boolean mInside;
    private PieItem mCurrentItem;
    /**
     * Decides whether lifting runs the item's long or short action.
     */
    private boolean mLongPressed;

    /**
     * select() removes this callback whenever the selection changes, so mCurrentItem is non-null
     * when it runs.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            mCurrentItem.setIcon(true);
            if (mHapticFeedback) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    };

    public PieMenu(Context context, PieController controller) {
        super(context);
        mController = controller;
        mPieHelper = controller.getPieHelper();
        mItemSize = (int) context.getResources().getDimension(R.dimen.pie_item_size);

        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(ViewUtil.convertDpToPixel(1));
        mChevronPaint.setStyle(Paint.Style.STROKE);
        mChevronPaint.setStrokeWidth(ViewUtil.convertDpToPixel(2));
        mChevronPaint.setStrokeCap(Paint.Cap.ROUND);

        // Keeps the time current between openings; readStatus sets it only on each opening.
        mPieHelper.setOnClockChangedListener(time -> {
            mTime = time;
            mAmPm = mPieHelper.getAmPm();
            invalidate();
        });
    }

    public void addItem(PieItem item) {
        mItems.add(item);
        // The item's view becomes a child so super.dispatchDraw draws its icon inside the scaled
        // canvas.
        addView(item.getView());
    }

    public void addItemSecond(PieItem item) {
        mItemsSecond.add(item);
        addView(item.getView());
    }

    public void setCenter(int x, int y) {
        mCenter.set(x, y);
    }

    /**
     * Opening reads the settings, lays out the pie at the centre and animates it in. Closing
     * drops it at once; the animated close runs before the controller hides (see close()).
     */
    public void show(boolean show) {
        // Listeners are removed before cancelling, so a pending close cannot call
        // controller.show(false) on the pie being shown.
        stopAnimation();
        select(null);
        mInside = false;
        mClosing = false;
        mActiveSnap = -1;
        if (show) {
            loadSettings();
            layoutPie();
            if (mShowStatus) readStatus();
            animateTo(1f, null);
        } else {
            // A zero fraction makes dispatchDraw draw nothing.
            mFraction = 0f;
        }
        invalidate();
    }

    /**
     * Moving selects the item under the finger and may leave the pie to a gesture side. Lifting
     * runs the selected item's action, reorients on a snap point or only closes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed but ignored while closing.
        if (mClosing) return true;
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                onMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentItem != null) {
                    // The action runs before the close animation starts.
                    mController.executeAction(mCurrentItem.getAction(mLongPressed));
                    close();
                } else if (mActiveSnap != -1) {
                    // point[2] is the gravity. The pie is not closed here; the reorientation is
                    // left to the controller.
                    mController.reorient(mSnapPoints.get(mActiveSnap)[2]);
                } else {
                    close();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                close();
                break;
        }
        return true;
    }

    public void cleanUp() {
        stopAnimation();
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    private void onMove(float x, float y) {
        float distance = (float) Math.hypot(x - mCenter.x, y - mCenter.y);
        float canvasAngle = (float) Math.toDegrees(Math.atan2(y - mCenter.y, x - mCenter.x));
        // From the start of the half circle, -90..270, so that a point just behind either end
        // still counts for that end's side.
        float angle = normalize(canvasAngle - mStartAngle + 90) - 90;
        // With mAngle 20: angle 10 or -30 (behind the start) counts as a side, 100 does not.
        boolean sideOfPie = angle < mAngle || angle > 180 - mAngle;

        // Inside means within the outer radius and either in the centre hole or in the item band.
        if (distance <= mOuterRadius && (distance < mInnerRadius || !sideOfPie)) {
            mInside = true;
        } else if (mInside && sideOfPie && distance >= mInnerRadius) {
            // The finger left the pie to one side: rel 0 is the left end of a bottom pie.
            PieManager manager = PieManager.getInstance(getContext());
            // Angles below 90 lie in the half nearer the start.
            PieAction gesture = angle < 90 ? manager.getLeftGesture() : manager.getRightGesture();
            // When no gesture is set, the move falls through and keeps selecting as usual.
            if (gesture != null) {
                mController.executeAction(gesture);
                close();
                return;
            }
        }

        select(findItem(distance, canvasAngle));

        int snap = -1;
        for (int i = 0; i < mSnapPoints.size(); i++) {
            int[] point = mSnapPoints.get(i);
            // Snap points are caught within one thickness; when several overlap, the last one
            // wins.
            if (Math.hypot(x - point[0], y - point[1]) < mThickness) snap = i;
        }
        if (snap != mActiveSnap) {
            mActiveSnap = snap;
            invalidate();
        }
    }

    /**
     * Rows are bands of the ring: the first from the inner radius, the second one gap further
     * out. A hit in the gap between two items counts for the item the slot belongs to.
     */
    private PieItem findItem(float distance, float angle) {
        // The radial gap is added to the first band, so a touch between the rings selects from the
        // first row.
        float firstOuter = mInnerRadius + mThickness + mGap;
        List<PieItem> row;
        if (distance >= mInnerRadius && distance < firstOuter) row = mItems;
        else if (distance >= firstOuter && distance < mOuterRadius) row = mItemsSecond;
        else return null;

        for (PieItem item : row) {
            // Normalising handles the wrap at 360: start 350, sweep 40 and angle 10 give
            // normalize(-340) = 20, which is below 40, so it is a hit.
            if (normalize(angle - item.getStartAngle()) < item.getSweep()) return item;
        }
        return null;
    }

    /**
     * A new selection cancels the pending long press and gives the old item its short icon back.
     */
    private void select(PieItem item) {
        // Staying on the same item keeps its long-press timer running.
        if (item == mCurrentItem) return;
        mHandler.removeCallbacks(mLongPressRunnable);
        if (mCurrentItem != null) {
            mCurrentItem.setSelected(false);
            // The short icon is restored only if the long one was shown.
            if (mLongPressed) mCurrentItem.setIcon(false);
        }
        mLongPressed = false;
        mCurrentItem = item;
        if (item != null) {
            item.setSelected(true);
            // Every new selection restarts the long-press timer.
            mHandler.postDelayed(mLongPressRunnable, mLongPressTime);
        }
        invalidate();
    }

    private void close() {
        // Set first so touches arriving during the animation are ignored.
        mClosing = true;
        select(null);
        animateTo(0f, () -> mController.show(false));
    }

    private void animateTo(float to, Runnable endAction) {
        // The animation starts from the current fraction, so a close during the opening reverses
        // smoothly. Its duration is mSpeed milliseconds.
        mAnimator = ValueAnimator.ofFloat(mFraction, to).setDuration(mSpeed);
        mAnimator.addUpdateListener(animation -> {
            mFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        if (endAction != null) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator == null) return;
        // Cancelling also fires onAnimationEnd, so the listeners must go first or the end action
        // would run.
        mAnimator.removeAllListeners();
        mAnimator.cancel();
        mAnimator = null;
    }

    private void loadSettings() {
        Context context = getContext();
        mThickness = mItemSize * PreferenceHelper.getPieSize(context);
        mGap = ViewUtil.convertDpToPixel(PreferenceHelper.getPieGap(context));
        mAngle = PreferenceHelper.getPieAngle(context);
        mSpeed = PreferenceHelper.getPieSpeed(context);
        mLongPressTime = PreferenceHelper.getPieLongPressTime(context);
        mShowStatus = PreferenceHelper.shouldShowPieStatus(context);
        mHapticFeedback = PreferenceHelper.isPieHapticFeedbackEnabled(context);

        mNormalPaint.setColor(PreferenceHelper.getPieNormalItemColor(context));
        mPressedPaint.setColor(PreferenceHelper.getPiePressedItemColor(context));
        mOutlinePaint.setColor(PreferenceHelper.getPieOutlinesColor(context));
        mChevronPaint.setColor(PreferenceHelper.getPieChevronColor(context));
        mSnapColor = PreferenceHelper.getPieSnapColor(context);
        mStatusColor = PreferenceHelper.getPieStatusColor(context);
        // Text sizes follow the ring thickness.
        mStatusPaint.setTextSize(mThickness / 4);
        mTimePaint.setTextSize(mThickness * 0.75f);
    }

    /**
     * The half circle starts at getDegree() + 90 on the canvas and leaves the pie angle free at
     * both ends for the gestures. Items run from the far end backwards, so a bottom pie shows
     * the first item on the right.
     */
    private void layoutPie() {
        mStartAngle = mController.getDegree() + 90;
        mInnerRadius = mThickness;
        // With thickness 100 and gap 10: inner 100, outer 200 for one ring, or 310 for two, with
        // the second ring starting at 210.
        mOuterRadius = mInnerRadius + (mItemsSecond.isEmpty() ? mThickness : 2 * mThickness + mGap);
        layoutRow(mItems, mInnerRadius);
        layoutRow(mItemsSecond, mInnerRadius + mThickness + mGap);

        mSnapPoints.clear();
        Point size = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(size);
        for (int gravity : GRAVITIES) {
            if (gravity == mController.getOrientation() || !mController.isGravityPossible(gravity, false)) {
                continue;
            }
            switch (gravity) {
                case Gravity.LEFT:
                    // Middle of the left edge.
                    mSnapPoints.add(new int[]{0, size.y / 2, gravity});
                    break;
                case Gravity.RIGHT:
                    mSnapPoints.add(new int[]{size.x, size.y / 2, gravity});
                    break;
                default:
                    // Any other gravity, here only bottom, gets the middle of the bottom edge.
                    mSnapPoints.add(new int[]{size.x / 2, size.y, gravity});
                    break;
            }
        }
    }

    private void layoutRow(List<PieItem> row, float inner) {
        if (row.isEmpty()) return;
        // With mAngle 20 and 4 items, each slice is 35 degrees and the row ends at mStartAngle +
        // 160.
        float sweep = (180f - 2 * mAngle) / row.size();
        float end = mStartAngle + 180 - mAngle;
        for (int i = 0; i < row.size(); i++) {
            PieItem item = row.get(i);
            // Item 0 takes the last slot, from end - sweep to end.
            float start = end - (i + 1) * sweep;
            item.setGeometry(start, sweep);
            item.setPath(makeSlice(start, sweep, inner, inner + mThickness));

            double middle = Math.toRadians(start + sweep / 2);
            float radius = inner + mThickness / 2;
            View view = item.getView();
            // The icon is centred on the middle of its slice, halfway through the band.
            view.setX(mCenter.x + radius * (float) Math.cos(middle) - mItemSize / 2f);
            view.setY(mCenter.y + radius * (float) Math.sin(middle) - mItemSize / 2f);
        }
    }

    /**
     * The gap is kept as the same width at both arcs and between the rings.
     */
    private Path makeSlice(float start, float sweep, float inner, float outer) {
        // Converts half the gap into an angle at each radius (arc length over radius). A gap of 10
        // gives about 1.43 degrees at radius 200 and 2.86 at radius 100.
        float insetOuter = (float) Math.toDegrees(mGap / 2 / outer);
        float insetInner = (float) Math.toDegrees(mGap / 2 / inner);
        Path path = new Path();
        // forceMoveTo starts a new contour on the outer arc.
        path.arcTo(oval(outer), start + insetOuter, sweep - 2 * insetOuter, true);
        // A negative sweep runs the inner arc backwards, and arcTo joins the two arcs with a line,
        // forming one radial edge; close() draws the other.
        path.arcTo(oval(inner), start + sweep - insetInner, -(sweep - 2 * insetInner));
        path.close();
        return path;
    }

    private RectF oval(float radius) {
        return new RectF(mCenter.x - radius, mCenter.y - radius,
                mCenter.x + radius, mCenter.y + radius);
    }

    private void readStatus() {
        mTime = mPieHelper.getSimpleTime();
        mAmPm = mPieHelper.getAmPm();
        mDate = mPieHelper.getSimpleDate();
        mBattery = mPieHelper.getBatteryLevelReadable();
        int level = mPieHelper.getBatteryLevel();
        // Below the critical level the battery turns red, below the low level amber, otherwise it
        // uses the status colour.
        mBatteryColor = level < PieHelper.CRITICAL_BATTERY_LEVEL ? BATTERY_CRITICAL_COLOR
                : level < PieHelper.LOW_BATTERY_LEVEL ? BATTERY_LOW_COLOR
                : mStatusColor;
        mWifi = mPieHelper.getWifiSsid();
        // Without telephony there is no network line.
        mNetwork = mPieHelper.supportsTelephony()
                ? mPieHelper.getNetworkProvider() + " " + mPieHelper.getNetworkType() : null;
    }

    private static float normalize(float angle) {
        // Java's % keeps the sign, so a second % is needed: -30 becomes 330 and 400 becomes 40.
        return ((angle % 360) + 360) % 360;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mFraction <= 0f) return;
        mSnapPaint.setColor(fade(mSnapColor));
        for (int i = 0; i < mSnapPoints.size(); i++) {
            int[] point = mSnapPoints.get(i);
            // The active snap point is drawn at full thickness, the others at half.
            canvas.drawCircle(point[0], point[1], i == mActiveSnap ? mThickness : mThickness / 2, mSnapPaint);
        }
        if (mShowStatus) drawStatus(canvas);

        canvas.save();
        // Only the rings, chevrons and icons scale about the centre; the snap points and status
        // drawn above only fade.
        canvas.scale(mFraction, mFraction, mCenter.x, mCenter.y);
        for (PieItem item : mItems) drawItem(canvas, item);
        for (PieItem item : mItemsSecond) drawItem(canvas, item);
        PieManager manager = PieManager.getInstance(getContext());
        // Each chevron sits in the middle of the free angle at its end.
        if (manager.getLeftGesture() != null) drawChevron(canvas, mStartAngle + mAngle / 2f);
        if (manager.getRightGesture() != null) drawChevron(canvas, mStartAngle + 180 - mAngle / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    private void drawItem(Canvas canvas, PieItem item) {
        // The fill is drawn first, then the outline over it.
        canvas.drawPath(item.getPath(), item.isSelected() ? mPressedPaint : mNormalPaint);
        canvas.drawPath(item.getPath(), mOutlinePaint);
    }

    /**
     * An arrow in the free angle at one end, pointing out of the pie to that side.
     */
    private void drawChevron(Canvas canvas, float angle) {
        float radius = mInnerRadius + mThickness / 2;
        // The chevron's half height is an eighth of the thickness.
        float half = mThickness / 8;
        canvas.save();
        // The arrow is built pointing along +x and rotated into place.
        canvas.rotate(angle, mCenter.x, mCenter.y);
        Path path = new Path();
        path.moveTo(mCenter.x + radius - half / 2, mCenter.y - half);
        path.lineTo(mCenter.x + radius + half / 2, mCenter.y);
        path.lineTo(mCenter.x + radius - half / 2, mCenter.y + half);
        canvas.drawPath(path, mChevronPaint);
        canvas.restore();
    }

    /**
     * The status block sits beyond the pie in the direction it faces: above a bottom pie, beside
     * a side pie.
     */
    private void drawStatus(Canvas canvas) {
        // Faces 90 degrees past the start, away from the edge. For mStartAngle 180, facing is 270:
        // cos 0 gives centred text, and sin -1 puts the block above the anchor.
        double facing = Math.toRadians(mStartAngle + 90);
        float distance = mOuterRadius + mThickness / 2;
        float anchorX = mCenter.x + distance * (float) Math.cos(facing);
        float anchorY = mCenter.y + distance * (float) Math.sin(facing);
        // 0 left-aligns the text from the anchor, 1 right-aligns it, and 0.5 centres it.
        float align = Math.cos(facing) > 0.5 ? 0f : Math.cos(facing) < -0.5 ? 1f : 0.5f;

        float line = mStatusPaint.getTextSize() * 1.4f;
        // One time line plus three or four status lines.
        float height = mTimePaint.getTextSize() + line * (mNetwork != null ? 4 : 3);
        // Facing up puts the block above the anchor; otherwise it is centred on it. Adding the
        // time size moves y to the first baseline.
        float y = (Math.sin(facing) < -0.5 ? anchorY - height : anchorY - height / 2)
                + mTimePaint.getTextSize();

        mTimePaint.setColor(fade(mStatusColor));
        mStatusPaint.setColor(fade(mStatusColor));
        float timeWidth = mTimePaint.measureText(mTime);
        // Alignment uses the width of the time and AM/PM together.
        float x = anchorX - align * (timeWidth + mStatusPaint.measureText(" " + mAmPm));
        canvas.drawText(mTime, x, y, mTimePaint);
        canvas.drawText(" " + mAmPm, x + timeWidth, y, mStatusPaint);

        drawLine(canvas, mDate, anchorX, y += line, align);
        mStatusPaint.setColor(fade(mBatteryColor));
        drawLine(canvas, mBattery, anchorX, y += line, align);
        mStatusPaint.setColor(fade(mStatusColor));
        drawLine(canvas, mWifi, anchorX, y += line, align);
        // The last line has no later line, so y is not advanced.
        if (mNetwork != null) drawLine(canvas, mNetwork, anchorX, y + line, align);
    }

    /** The colour with its alpha scaled by the open fraction. */
    private int fade(int color) {
        // Alpha is scaled by the fraction, capped at 1.
        return ColorUtil.withAlpha(color, Color.alpha(color) / 255f * Math.min(1f, mFraction));
    }

    private void drawLine(Canvas canvas, String text, float anchorX, float y, float align) {
        // align shifts x left by that share of the text width.
        canvas.drawText(text, anchorX - align * mStatusPaint.measureText(text), y, mStatusPaint);
    }
}
