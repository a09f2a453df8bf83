/*
 * Robolectric tests of PieManagerActivity, which edits the pie rows, long-press actions and edge
 * gestures held by the PieManager singleton. setUp builds a fresh activity after Ui.reset, so each
 * test starts from the default layout. That layout has three buttons in the first row out of 5,
 * none in the second out of 7, and Notifications as the left gesture. Rows are found by their
 * visible text, and changes are checked in PieManager directly and, after pause, in
 * PreferenceHelper.
 */
package com.rallazo.halo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.net.Uri;

import com.rallazo.commons.ImageUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.PieButton;
import com.rallazo.halo.provider.PieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PieManagerActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActivityController<PieManagerActivity> mController;
    private PieManagerActivity mScreen;
    private PieManager mPie;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the activity is built, so the screen does not start from state
        // left by an earlier test.
        Ui.reset();
        mController = Robolectric.buildActivity(PieManagerActivity.class).setup();
        mScreen = mController.get();
        mPie = PieManager.getInstance(mContext);
    }

    private void tap(String row) {
        Ui.clickRow(Ui.list(mScreen), row, false);
    }

    @Test
    public void actionAddedThroughTheDialogLandsInItsRowAndIsSaved() {
        // A row header shows its count and limit; tapping it opens the action picker for that row,
        // and Home becomes item 0 of row index 1.
        tap("Second row (0/7)");
        Ui.pick("Home");
        assertEquals("#home#", mPie.getItem(1, 0).shortPressAction.action);
        // Tapping Home only confirms that a row with that text now exists, because clickRow throws
        // AssertionError when no row matches.
        tap("Home");

        // The second row is checked in preferences only after pause, which is where the screen
        // stores it.
        mController.pause();
        assertTrue(PreferenceHelper.getSecondPieRow(mContext).contains("#home#"));
    }

    @Test
    public void fullRowTakesNoMoreAndNoneAddsNothing() {
        tap("First row (3/5)");
        // Picking None closes the picker and leaves the count at 3.
        Ui.pick(mContext.getString(R.string.pie_action_none));
        assertEquals(3, mPie.getItemCount(0));
        tap("First row (3/5)");
        Ui.pick("Menu");
        tap("First row (4/5)");
        Ui.pick("Search");

        Dialog last = ShadowDialog.getLatestDialog();
        // At 5/5 the header shows a toast and opens no dialog, so the latest dialog is the same
        // object as before.
        tap("First row (5/5)");
        assertEquals(mContext.getString(R.string.pie_row_full), ShadowToast.getTextOfLatestToast());
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(5, mPie.getItemCount(0));
    }

    @Test
    public void shortcutComesBackThroughTheActivityResult() {
        tap("Second row (0/7)");
        Ui.pick(mContext.getString(R.string.pick_an_shortcut));
        ShadowActivity.IntentForResult picker = shadowOf(mScreen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.intent.getAction());

        // A cancelled picker result adds nothing to the row.
        shadowOf(mScreen).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, mPie.getItemCount(1));

        // picked again: added once, its icon drawn from the maker's vector icon
        tap("Second row (0/7)");
        Ui.pick(mContext.getString(R.string.pick_an_shortcut));
        picker = shadowOf(mScreen).getNextStartedActivityForResult();
        ComponentName maker = new ComponentName("com.example.maker", "com.example.maker.Create");
        // The maker activity's icon is registered so the shortcut's image can be taken from it;
        // the test later checks that imageResource decodes back into a bitmap.
        shadowOf(mContext.getPackageManager()).addActivityIcon(maker, mContext.getDrawable(R.drawable.ic_send));
        Intent shortcut = new Intent().setComponent(maker)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example");
        shadowOf(mScreen).receiveResult(picker.intent, Activity.RESULT_OK, shortcut);
        assertEquals(1, mPie.getItemCount(1));
        PieButton added = mPie.getItem(1, 0);
        assertEquals("#shortcut#", added.shortPressAction.type);
        assertEquals("Example", added.shortPressAction.name);
        assertNotNull(ImageUtil.stringToBitmap(added.shortPressAction.imageResource));
    }

    @Test
    public void longPressActionGestureMoveRemoveAndReset() {
        tap("Recents");
        // Recents has no long-press action yet, so its menu entry reads as the long-click label
        // followed by None.
        Ui.pick(mContext.getString(R.string.pie_action_long_click) + " " + mContext.getString(R.string.pie_action_none));
        Ui.pick("Back");
        assertEquals("#back#", mPie.getItem(0, 0).longPressAction.action);

        // The gesture row reads as the left-gesture label followed by its current action; picking
        // None clears the gesture to null.
        tap(mContext.getString(R.string.pie_left_gesture) + " Notifications");
        Ui.pick(mContext.getString(R.string.pie_action_none));
        assertNull(mPie.getLeftGesture());

        // A long press opens the move and remove menu; after Move up, Home is at index 0, so it
        // started at index 1.
        Ui.clickRow(Ui.list(mScreen), "Home", true);
        Ui.pick(mContext.getString(R.string.move_up));
        assertEquals("#home#", mPie.getItem(0, 0).shortPressAction.action);
        Ui.clickRow(Ui.list(mScreen), "Home", true);
        Ui.pick(mContext.getString(R.string.remove));
        assertEquals(2, mPie.getItemCount(0));

        // Reset brings back the default three first-row buttons and the Notifications gesture.
        shadowOf(mScreen).clickMenuItem(R.id.action_reset);
        assertEquals(3, mPie.getItemCount(0));
        assertEquals("#notifications#", mPie.getLeftGesture().action);
    }
}
