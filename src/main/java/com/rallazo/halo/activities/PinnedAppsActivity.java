package com.rallazo.halo.activities;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallazo.halo.R;
import com.rallazo.halo.dialogs.ApplicationPickerDialog;
import com.rallazo.halo.misc.AppListAdapter;
import com.rallazo.halo.provider.PinnedApps;

/**
 * Lists the pinned apps the halo shows; apps are pinned through the application picker, and a tap
 * on one offers to move or unpin it. The list is saved when the screen is left.
 */
public class PinnedAppsActivity extends AppCompatActivity {

    private PinnedApps mPinnedApps;
    private AppListAdapter<StatusBarNotification> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPinnedApps = PinnedApps.getInstance(this);

        mAdapter = new AppListAdapter<StatusBarNotification>(this) {
            @Override
            protected String getPackageName(StatusBarNotification item) {
                return item.getPackageName();
            }

            @Override
            protected CharSequence getName(StatusBarNotification item) {
                return item.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            }
        };
        // The adapter shows the provider's live list; changes go through the provider.
        mAdapter.setNewList(mPinnedApps.getPinnedApps());
        mAdapter.setItemClickListener((view, app) -> showOptions(mAdapter.getPosition(app)));

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        setContentView(recyclerView);
    }

    private void showOptions(int position) {
        new MaterialDialog.Builder(this)
                .items(getString(R.string.move_up), getString(R.string.move_down), getString(R.string.remove))
                .itemsCallback((dialog, view, which, text) -> {
                    if (which == 0 && position > 0) {
                        mPinnedApps.movePinnedApp(position, position - 1);
                    } else if (which == 1 && position < mPinnedApps.getPinnedAppsCount() - 1) {
                        mPinnedApps.movePinnedApp(position, position + 1);
                    } else if (which == 2) {
                        mPinnedApps.unpinApp(position);
                    }
                    mAdapter.notifyDataSetChanged();
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPinnedApps.savePinnedApps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pinned_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // The picker puts the app-launcher entry first on this screen.
                new ApplicationPickerDialog(this, app -> {
                    mPinnedApps.pinApp(app.packageName);
                    mAdapter.notifyDataSetChanged();
                });
                return true;
            case R.id.action_remove_all:
                mPinnedApps.removeAll();
                mAdapter.notifyDataSetChanged();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
