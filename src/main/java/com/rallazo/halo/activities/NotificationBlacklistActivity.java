package com.rallazo.halo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.rallazo.halo.R;
import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.AppListAdapter;
import com.rallazo.halo.model.AppInfo;
import com.rallazo.halo.provider.NotificationBlacklist;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps; a ticked app's notifications are kept out of the halo.
 */
public class NotificationBlacklistActivity extends AppCompatActivity {

    private NotificationBlacklist mBlacklist;
    private AppListAdapter<AppInfo> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBlacklist = NotificationBlacklist.getInstance(this);

        mAdapter = new AppListAdapter<AppInfo>(this) {
            @Override
            protected String getPackageName(AppInfo item) {
                return item.packageName;
            }

            @Override
            protected CharSequence getName(AppInfo item) {
                return item.appName;
            }

            @Override
            protected Boolean isChecked(AppInfo item) {
                return mBlacklist.isBlacklist(item.packageName);
            }
        };
        mAdapter.setItemClickListener((view, app) -> {
            mBlacklist.togglePackage(app.packageName);
            mAdapter.notifyItemChanged(mAdapter.getPosition(app));
        });

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        setContentView(recyclerView);

        loadApps();
    }

    private void loadApps() {
        // A copy, since the installed-apps list is shared and the filter removes from it.
        List<AppInfo> apps = new ArrayList<>(PackageHelper.getInstalledApps(this));
        if (!PreferenceHelper.shouldShowSystemApps(this)) {
            PackageHelper.removeSystemApps(apps);
        }
        mAdapter.setNewList(apps);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification_blacklist, menu);
        menu.findItem(R.id.action_show_system_apps).setChecked(PreferenceHelper.shouldShowSystemApps(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_system_apps:
                item.setChecked(!item.isChecked());
                PreferenceHelper.setShouldShowSystemApps(this, item.isChecked());
                loadApps();
                return true;
            case R.id.action_toggle_all:
                // Ticks every listed app unless all of them are ticked already; then clears the
                // blacklist.
                boolean addAll = false;
                for (AppInfo app : mAdapter.getItems()) {
                    if (!mBlacklist.isBlacklist(app.packageName)) addAll = true;
                }
                mBlacklist.toggleAll(mAdapter.getItems(), addAll);
                mAdapter.notifyDataSetChanged();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
