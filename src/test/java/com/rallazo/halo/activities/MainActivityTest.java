/*
 * Robolectric tests of the main settings screen. Each test starts MainActivity, reaches
 * HaloPreferencesFragment as the fragment at android.R.id.content, and drives it through Ui
 * helpers (preference taps, menu items, dialog picks). It then checks the dialogs, toasts, started
 * intents and the values PreferenceHelper reads back. setUp calls Ui.reset before every test so
 * process-wide state from an earlier test does not carry over. One test reads the service's
 * private mHalo field to see whether the halo object was rebuilt.
 */
package com.rallazo.halo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.fragments.HaloPreferencesFragment;
import com.rallazo.halo.helper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the keys of the entries that are enabled only with the full version; the unpaid
     * check and the paid check both loop over this array.
     */
    private static final String[] PAID_ENTRIES = {"notification_manager", "pinned_apps", "halo_colors", "halo_ninja_mode"};

    @Before
    public void setUp() throws Exception {
        Ui.reset();
    }

    private static MainActivity start() {
        // setup() runs create, start and resume; idling the main looper afterwards lets work
        // posted during startup run before the test inspects dialogs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        return activity;
    }

    private static HaloPreferencesFragment settings(MainActivity activity) {
        return (HaloPreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String title() {
        // This throws NullPointerException when the latest dialog is not a MaterialDialog, because
        // latestMaterialDialog returns null in that case.
        return Ui.latestMaterialDialog().getTitleView().getText().toString();
    }

    private static Object halo(UniqueControlsService service) throws Exception {
        // The field is private, so it is read through reflection; the last test expects it to be
        // null when no halo is running.
        Field field = UniqueControlsService.class.getDeclaredField("mHalo");
        field.setAccessible(true);
        return field.get(service);
    }

    @Test
    public void mainScreenShowsTheChangelogOnceAndOpensItsDialogs() {
        MainActivity activity = start();
        assertEquals("Changelog", title());
        // The first launch stores the version whose changelog it has just shown.
        assertEquals("2.3.3", PreferenceHelper.getChangelogVersion(activity));
        Ui.latestMaterialDialog().dismiss();

        // A second launch finds that stored version and opens no dialog, so the latest dialog is
        // still the dismissed changelog.
        activity = start();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_broadcasts);
        assertEquals("Broadcast intents", title());
        shadowOf(activity).clickMenuItem(R.id.action_changelog);
        assertEquals("Changelog", title());
        shadowOf(activity).clickMenuItem(R.id.action_licences);
        Dialog licences = ShadowDialog.getLatestDialog();
        // The licences dialog is a support-library AlertDialog rather than a MaterialDialog, so
        // title() cannot read it and its class is checked instead.
        assertTrue(licences instanceof android.support.v7.app.AlertDialog && licences.isShowing());

        Ui.clickPreference(settings(activity), "pie");
        assertEquals(PieSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void haloSwitchIsRefusedWithoutAccessAndShowsTheAdOnceAllowed() {
        MainActivity activity = start();
        HaloPreferencesFragment settings = settings(activity);

        // With no notification listener service running, the switch opens the listener-access
        // dialog and stays off.
        Ui.clickPreference(settings, "halo_state");
        assertEquals(activity.getString(R.string.notification_listener_title), title());
        assertFalse(PreferenceHelper.isHaloEnabled(activity));

        // Once the service exists, the next refusal is about overlay permission.
        Robolectric.buildService(UniqueControlsService.class).create();
        Ui.clickPreference(settings, "halo_state");
        assertEquals(activity.getString(R.string.system_overlay_title), title());
        assertFalse(PreferenceHelper.isHaloEnabled(activity));
        // No alert dialog has been shown yet, because both switch attempts were refused.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With overlay permission granted, the switch turns on and the ad dialog appears with its
        // expected message.
        ShadowSettings.setCanDrawOverlays(true);
        Ui.clickPreference(settings, "halo_state");
        assertTrue(PreferenceHelper.isHaloEnabled(activity));
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertTrue(shadowOf(ad).getMessage().toString().startsWith("Ad stand-in"));
    }

    @Test
    public void paidEntriesAndTheAdFollowThePurchase() {
        MainActivity unpaid = start();
        for (String key : PAID_ENTRIES) assertFalse(key, settings(unpaid).findPreference(key).isEnabled());

        // The purchase cache is written before the next start, so the new activity reads the
        // full-version state; the earlier unpaid activity keeps what it built.
        Ui.buyFullVersion();
        MainActivity paid = start();
        for (String key : PAID_ENTRIES) assertTrue(key, settings(paid).findPreference(key).isEnabled());
        // For a paid install, showInterstitial opens no dialog, so the latest alert dialog stays
        // null.
        paid.showInterstitial();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void inactiveAlphaAbove100IsRefusedWithItsToast() {
        MainActivity activity = start();
        Ui.clickPreference(settings(activity), "halo_inactive_alpha");
        EditTextPreference alpha = (EditTextPreference) settings(activity).findPreference("halo_inactive_alpha");
        // 101 is one over the limit of 100 named in the toast, so the stored alpha keeps its value
        // of 1f.
        alpha.getEditText().setText("101");
        ((AlertDialog) alpha.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();

        assertEquals(activity.getString(R.string.value_to_high) + " 100", ShadowToast.getTextOfLatestToast());
        assertEquals(1f, PreferenceHelper.getHaloInactiveAlpha(activity), 0f);
    }

    /**
     * Opens the colour screen through the preference's click listener, picks the list entry by its
     * visible text, finds the visible colour chooser by its fragment tag, types the hex value into
     * its custom view and confirms.
     */
    private static void chooseColour(MainActivity activity, String entry, String tag, String hex) {
        Preference colours = settings(activity).findPreference("halo_colors");
        // The entry is disabled without the full version, so its screen is started directly.
        colours.getOnPreferenceClickListener().onPreferenceClick(colours);
        Ui.pick(entry);
        MaterialDialog chooser = (MaterialDialog) ColorChooserDialog.findVisible(
                activity.getSupportFragmentManager(), "[MD_COLOR_CHOOSER]").getDialog();
        // A stored colour outside the presets opens the custom (hex) view at once.
        if (!chooser.getCustomView().findViewById(R.id.md_colorChooserCustomFrame).isShown()) {
            // The neutral button switches the chooser from its presets to the custom view that
            // holds the hex input.
            chooser.getActionButton(DialogAction.NEUTRAL).performClick();
        }
        ((EditText) chooser.getCustomView().findViewById(R.id.md_hexInput)).setText(hex);
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        Ui.idle();
    }

    @Test
    public void chosenColourIsStoredAndTheRunningHaloRestarted() throws Exception {
        MainActivity activity = start();
        // The halo must be enabled before the service is created; otherwise there is no halo for a
        // colour change to restart.
        PreferenceHelper.setHaloEnabled(activity, true);
        UniqueControlsService service = Robolectric.buildService(UniqueControlsService.class).create().get();
        Object halo = halo(service);
        assertNotNull(halo);

        chooseColour(activity, "Bubble colour", PreferenceHelper.HALO_BUBBLE_COLOR, "FF336699");
        // The hex text FF336699 is read as ARGB, with alpha FF.
        assertEquals(0xFF336699, PreferenceHelper.getHaloBubbleColor(activity));
        assertNotNull(halo(service));
        // A different non-null object shows that the service dropped the old halo and built a new
        // one after the colour change.
        assertNotSame(halo, halo(service));

        // A halo switched off is not brought back by a colour change.
        PreferenceHelper.setHaloEnabled(activity, false);
        chooseColour(activity, "Badge colour", PreferenceHelper.HALO_BADGE_COLOR, "FF00FF00");
        assertEquals(0xFF00FF00, PreferenceHelper.getHaloBadgeColor(activity));
        assertNull(halo(service));
    }
}
