/*
 * Tests the pie settings screen by clicking its preference rows the way a tap does and then
 * checking the stored preference, the PieTrigger overlay window, the dialogs and the toasts. The
 * pie switch turns on only once three things exist: the UniqueControlsService, overlay permission
 * and the accessibility connection. Until then each click is refused with a dialog for the first
 * thing that is missing. A text speed value that is not a number is rejected with a toast.
 */
package com.rallazo.halo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.AppTesting;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.activities.PieSettingsActivity;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.pie.PieTrigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** J12: the pie switch of the pie settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PiePreferencesFragmentTest {

    /**
     * The tests read the stored preferences and string resources through this application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private PieSettingsActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        // The statics are reset before the activity is built, so this test's activity sees none of
        // the state an earlier test left behind.
        AppTesting.resetStatics();
        mActivity = Robolectric.buildActivity(PieSettingsActivity.class).setup().get();
        // Work posted to the main looper while the activity was set up runs here, before the list
        // is looked up.
        ShadowLooper.shadowMainLooper().idle();
        mList = mActivity.findViewById(android.R.id.list);
    }

    /** Clicks the row of the preference with that key, as a tap on the screen does. */
    private void click(String key) {
        // The adapter is searched by preference key, so the row is found by key and not by its
        // position on screen.
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            Object item = mList.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                // A null view is passed and the position doubles as the row id; the main looper is
                // then idled so the click's handlers have run when click returns.
                mList.performItemClick(null, i, i);
                ShadowLooper.shadowMainLooper().idle();
                return;
            }
        }
        // An unknown key fails the test at once, rather than the later asserts failing on a click
        // that did nothing.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void turningPieOnWithListenerOverlayAndAccessibilityServiceAttachesTheTrigger() {
        // Creating the service supplies the first requirement; the overlay permission and the
        // accessibility connection supply the other two.
        Robolectric.buildService(UniqueControlsService.class).create();
        ShadowSettings.setCanDrawOverlays(true);
        AppTesting.connectAccessibility();
        // Checking that no trigger exists before the click shows the click is what attached it.
        assertNull(AppTesting.window(PieTrigger.class));
        click("pie_state");
        assertTrue(PreferenceHelper.isPieEnabled(mApp));
        assertNotNull(AppTesting.window(PieTrigger.class));
    }

    /** Refused with its dialog while the listener, then the overlay, then the accessibility service is missing. */
    @Test
    public void turningPieOnIsRefusedWithTheDialogOfEachMissingNeed() {
        // Each step supplies one more requirement, so the next refusal shows the dialog for the
        // next one still missing: listener, then overlay, then accessibility.
        assertRefusedWith(R.string.notification_listener_title);
        Robolectric.buildService(UniqueControlsService.class).create();
        assertRefusedWith(R.string.system_overlay_title);
        ShadowSettings.setCanDrawOverlays(true);
        assertRefusedWith(R.string.accessibility_service_title);
    }

    private void assertRefusedWith(int title) {
        click("pie_state");
        assertFalse(PreferenceHelper.isPieEnabled(mApp));
        assertNull(AppTesting.window(PieTrigger.class));
        // The latest dialog must be the MaterialDialog the refusal opened; it is dismissed so it
        // does not stay open over the next click.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(title), dialog.getTitleView().getText().toString());
        dialog.dismiss();
    }

    @Test
    public void textThatIsNoNumberIsRefused() {
        // Clicking the speed row opens its EditTextPreference dialog, whose positive button is
        // pressed below after the text is set.
        click("pie_speed");
        PiePreferencesFragment fragment = (PiePreferencesFragment)
                mActivity.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("pie_speed")).getEditText().setText("fast");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(mApp.getString(R.string.only_numbers), ShadowToast.getTextOfLatestToast());
        // The stored speed remains 1000 after the refused input.
        assertEquals(1000, PreferenceHelper.getPieSpeed(mApp));
    }
}
