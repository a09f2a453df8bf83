/*
 * Shows a pie menu in a full-screen overlay and places it at the edge the user touched. At
 * construction it builds a PieMenu, fills it with two rows of buttons and then hides itself. The
 * first touch while hidden picks a centre on the configured edge and shows the pie. Later touches
 * go straight to the menu. The stored gravity is read through a remap: in landscape with the
 * always-bottom preference, rotation 90 becomes RIGHT and rotation 270 becomes LEFT. cleanUp
 * releases the helper's receivers and must run before the view is dropped.
 */
package com.rallazo.halo.pie;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallazo.commons.ScreenUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.model.PieButton;
import com.rallazo.halo.provider.PieManager;
import com.rallazo.halo.util.Utils;

/**
 * Overlay container that hosts the {@link PieMenu}, positions it at the touched screen edge
 * and forwards touch events and actions.
 */
public class PieController extends FrameLayout {

    private final Context mContext;
    private final Display mDisplay;
    private UniqueControlsService mPieService;
    private PieMenu mPie;
    private PieHelper mPieHelper;
    private PieActionExecutor mActionExecutor;

    /**
     * Gravity as passed in or set by reorient; callers should read it through getOrientation so
     * the landscape remap applies.
     */
    private int mOrientation;
    private int mItemSize;
    /**
     * Both preferences are read once in the constructor, so later changes do not reach this
     * instance.
     */
    private boolean mAlwaysBottom;
    private boolean mPieCenter;
    /**
     * Set by both show overloads and read by onTouchEvent to choose between opening the pie and
     * forwarding the event.
     */
    private boolean mShowing;

    public PieController(UniqueControlsService pieService, int orientation) {
        super(pieService);

        mContext = getContext();
        mDisplay = ((WindowManager) pieService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mPieService = pieService;
        mOrientation = orientation;
        mPieHelper = new PieHelper(mPieService);
        mActionExecutor = new PieActionExecutor(mContext);
        // getDimension returns pixels as a float; the cast truncates any fraction.
        mItemSize = (int) mContext.getResources().getDimension(R.dimen.pie_item_size);
        mAlwaysBottom = PreferenceHelper.isPieAlwaysBottomEnabled(mContext);
        mPieCenter = PreferenceHelper.shouldShowPieCentered(mContext);

        // A FrameLayout skips drawing by default, so this flag is needed for the view to draw.
        setWillNotDraw(false);

        // The menu must exist before show(false), because show calls mPie.show; the overlay starts
        // GONE.
        setControlPanel();
        show(false);
    }

    /**
     * Unregisters the helper's broadcast receivers, lets the menu release its own state, then
     * detaches it.
     */
    void cleanUp() {
        mPieHelper.cleanUp();
        mPie.cleanUp();
        removeView(mPie);
    }

    /**
     * The first touch shows the pie at the touched position, later touches go to the menu.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isShowing()) {
            // The bottom edge uses the touch's raw X as the position along the edge; the side
            // edges use raw Y. The event stays unconsumed, so it is not passed on to the menu.
            show((int) (getOrientation() == Gravity.BOTTOM ? event.getRawX() : event.getRawY()));
            return false;
        } else {
            return mPie.onTouchEvent(event);
        }
    }

    /**
     * Buttons keep the order PieManager returns; the first row goes in through addItem and the
     * second through addItemSecond.
     */
    private void populateMenu() {
        for (PieButton button : PieManager.getInstance(mContext).getRow(PieActionHelper.FIRST_ROW))
            mPie.addItem(makeItem(button));
        for (PieButton button : PieManager.getInstance(mContext).getRow(PieActionHelper.SECOND_ROW))
            mPie.addItemSecond(makeItem(button));
    }

    private PieItem makeItem(PieButton button) {
        // Each item is a square ImageView of the pie item size, with its icon centred and not
        // scaled.
        ImageView view = new ImageView(mContext);
        view.setMinimumWidth(mItemSize);
        view.setMinimumHeight(mItemSize);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setLayoutParams(new LayoutParams(mItemSize, mItemSize));
        return new PieItem(view, button);
    }

    private void setCenter(int x, int y) {
        mPie.setCenter(x, y);
    }

    private void setControlPanel() {
        mPie = new PieMenu(mContext, this);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mPie.setLayoutParams(params);

        // The menu is filled before it is added as a child, so it already holds every item when
        // attached.
        populateMenu();

        addView(mPie);
    }

    PieHelper getPieHelper() {
        return mPieHelper;
    }

    /**
     * Re-applies the current visibility, saves the new edge, then asks the service to reorient.
     * The pie centre is recomputed only on the next first touch.
     */
    void reorient(int orientation) {
        mOrientation = orientation;
        show(mShowing);

        // Save new orientation to preferences.
        PreferenceHelper.setPieOrientation(mContext, orientation);

        mPieService.reorientPie();
    }

    /**
     * Controller interface
     */
    boolean isShowing() {
        return mShowing;
    }

    void show(boolean show) {
        mShowing = show;
        setVisibility(show ? VISIBLE : GONE);
        mPie.show(show);
    }

    /**
     * rawValue is the touch position along the active edge. Example on a 1080x1920 display: RIGHT,
     * not centred, touch at y 700 gives centre (1080, 700). BOTTOM, centred, gives (540, 1920).
     */
    private void show(int rawValue) {
        mShowing = true;
        setVisibility(VISIBLE);

        int x = 0;
        int y = 0;

        Point size = new Point(0, 0);
        // getRealSize reports the full display size, including areas used by system bars.
        mDisplay.getRealSize(size);
        int displayWidth = size.x;
        int displayHeight = size.y;

        switch (getOrientation()) {
            case Gravity.LEFT:
                y = mPieCenter ? displayHeight / 2 : rawValue;
                break;
            case Gravity.RIGHT:
                x = displayWidth;
                y = mPieCenter ? displayHeight / 2 : rawValue;
                break;
            // Any gravity other than LEFT or RIGHT is treated as the bottom edge.
            default:
                x = mPieCenter ? displayWidth / 2 : rawValue;
                y = displayHeight;
                break;
        }

        setCenter(x, y);
        // Calling this after setCenter makes the menu appear at the new centre.
        show(true);
    }

    /**
     * The remap applies only in landscape with always-bottom enabled, at rotation 90 or 270; in
     * every other case the input is returned unchanged.
     */
    private int convertAbsoluteToRelativeGravity(int gravity) {
        if (ScreenUtil.isLandscape() && mAlwaysBottom) {
            switch (Utils.getRotation(mContext)) {
                case Surface.ROTATION_90:
                    return Gravity.RIGHT;
                case Surface.ROTATION_270:
                    return Gravity.LEFT;
            }
        }

        return gravity;
    }

    private int convertRelativeToAbsoluteGravity(int gravity) {
        if (ScreenUtil.isLandscape() && mAlwaysBottom) {
            switch (Utils.getRotation(mContext)) {
                case Surface.ROTATION_90:
                    return Gravity.RIGHT;
                case Surface.ROTATION_270:
                    return Gravity.LEFT;
            }
        }

        return gravity;
    }

    /**
     * Unless forceVisible is set, the landscape always-bottom case allows only the matching edge:
     * rotation 270 accepts only LEFT. Otherwise any non-zero gravity passes.
     */
    public boolean isGravityPossible(int gravity, boolean forceVisible) {
        if (!forceVisible && ScreenUtil.isLandscape() && mAlwaysBottom) {
            switch (Utils.getRotation(mContext)) {
                case Surface.ROTATION_90:
                    return gravity == Gravity.RIGHT;
                case Surface.ROTATION_270:
                    return gravity == Gravity.LEFT;
            }
        }
        return convertRelativeToAbsoluteGravity(gravity) != 0;
    }

    public int getOrientation() {
        return convertAbsoluteToRelativeGravity(mOrientation);
    }

    /**
     * Angle per edge: LEFT 180, RIGHT 0, BOTTOM 90, and 0 for anything else.
     */
    public int getDegree() {
        int gravity = convertAbsoluteToRelativeGravity(mOrientation);
        switch (gravity) {
            case Gravity.LEFT:
                return 180;
            case Gravity.RIGHT:
                return 0;
            case Gravity.BOTTOM:
                return 90;
        }
        return 0;
    }

    public void executeAction(PieAction action) {
        mActionExecutor.executeAction(action);
    }

}
