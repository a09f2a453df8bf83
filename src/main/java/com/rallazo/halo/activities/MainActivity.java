package com.rallazo.halo.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.dialogs.BroadcastsDialog;
import com.rallazo.halo.dialogs.ChangelogDialog;
import com.rallazo.halo.dialogs.LicencesDialog;
import com.rallazo.halo.fragments.HaloPreferencesFragment;
import com.rallazo.halo.helper.BillingHelper;
import com.rallazo.halo.helper.PreferenceHelper;

import timber.log.Timber;

/**
 * The launcher screen: the halo settings, the way to the pie settings, the halo colours and the
 * about dialogs.
 */
public class MainActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback {

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInterstitialAd = new InterstitialAd(this);

        HaloPreferencesFragment fragment = new HaloPreferencesFragment();
        // commitNow creates the fragment's preferences here, so the colours entry can be hooked.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.findPreference("halo_colors").setOnPreferenceClickListener(preference -> {
            showHaloColorsDialog();
            return true;
        });

        showChangelogOnce();
    }

    /**
     * Shows the changelog when the saved changelog version is not this app's version name.
     */
    private void showChangelogOnce() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!version.equals(PreferenceHelper.getChangelogVersion(this))) {
                new ChangelogDialog(this);
                PreferenceHelper.setChangelogVersion(this, version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "own package not found");
        }
    }

    /**
     * Shows the interstitial ad, only to users without the full version.
     */
    public void showInterstitial() {
        if (!BillingHelper.isPurchased(this, BillingHelper.FULL_VERSION)) {
            mInterstitialAd.show();
        }
    }

    private void showHaloColorsDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.halo_colors)
                .items(getString(R.string.halo_bubble_color), getString(R.string.halo_badge_color))
                .itemsCallback((dialog, view, position, text) -> {
                    // The chooser's tag is the preference key the chosen colour is stored under.
                    boolean bubble = position == 0;
                    new ColorChooserDialog.Builder(this, bubble ? R.string.halo_bubble_color : R.string.halo_badge_color)
                            .tag(bubble ? PreferenceHelper.HALO_BUBBLE_COLOR : PreferenceHelper.HALO_BADGE_COLOR)
                            .preselect(bubble ? PreferenceHelper.getHaloBubbleColor(this) : PreferenceHelper.getHaloBadgeColor(this))
                            .show(this);
                })
                .show();
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, int selectedColor) {
        PreferenceHelper.setColor(this, dialog.tag(), selectedColor);
        // The halo reads its colours when it is attached, so a running halo is attached anew.
        if (UniqueControlsService.INSTANCE != null && PreferenceHelper.isHaloEnabled(this)) {
            UniqueControlsService.INSTANCE.restartHalo();
        }
    }

    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_broadcasts:
                new BroadcastsDialog(this);
                return true;
            case R.id.action_changelog:
                new ChangelogDialog(this);
                return true;
            case R.id.action_licences:
                new LicencesDialog(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
