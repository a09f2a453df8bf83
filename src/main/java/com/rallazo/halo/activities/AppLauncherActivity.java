package com.rallazo.halo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.AppListAdapter;
import com.rallazo.halo.model.AppInfo;
import com.rallazo.halo.util.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by the app-launcher pinned app: lists the launchable apps and launches the one tapped.
 */
public class AppLauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A copy, since the installed-apps list is shared and the filters remove from it.
        List<AppInfo> apps = new ArrayList<>(PackageHelper.getInstalledApps(this));
        if (!PreferenceHelper.shouldShowSystemApps(this)) {
            PackageHelper.removeSystemApps(apps);
        }
        PackageHelper.removeNoIntentApps(apps);

        AppListAdapter<AppInfo> adapter = new AppListAdapter<AppInfo>(this) {
            @Override
            protected String getPackageName(AppInfo item) {
                return item.packageName;
            }

            @Override
            protected CharSequence getName(AppInfo item) {
                return item.appName;
            }
        };
        adapter.setNewList(apps);
        adapter.setItemClickListener((view, app) -> {
            Navigator.launch(this, new Intent(app.launchIntent));
            finish();
        });

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
    }
}
