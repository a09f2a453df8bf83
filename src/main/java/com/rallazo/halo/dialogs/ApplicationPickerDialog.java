/*
 * Shows a searchable list of installed apps, reports the tapped one through
 * ApplicationPickerCallback, then closes. The app list is loaded once by a background AsyncTask
 * into mOriginalInstalledApps. Each filter pass copies that list into mInstalledApps, which the
 * inner adapter reads, then narrows it by search text, the system-app preference and whether the
 * app has a launch intent. When the host is PinnedAppsActivity and the search is empty, an extra
 * entry built from this app's own info is put first.
 */
package com.rallazo.halo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rallazo.halo.Constants;
import com.rallazo.halo.R;
import com.rallazo.halo.activities.PinnedAppsActivity;
import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.AppViewHolder;
import com.rallazo.halo.misc.glide.ApplicationIconDecoder;
import com.rallazo.halo.misc.glide.PassthroughModelLoader;
import com.rallazo.halo.model.AppInfo;
import com.rallazo.halo.provider.PinnedApps;

import java.util.ArrayList;
import java.util.List;

public class ApplicationPickerDialog {

    private final PackageManager mPackageManager;

    private final AppCompatActivity mActivity;
    private final ApplicationPickerCallback mCallback;

    private AppListAdapter mAdapter;
    /**
     * Holds the full result of the background load; it is only added to and never filtered.
     */
    private final List<AppInfo> mOriginalInstalledApps = new ArrayList<>();
    /**
     * Holds the filtered copy that the adapter shows; it is rebuilt from mOriginalInstalledApps on
     * every text change.
     */
    private final List<AppInfo> mInstalledApps = new ArrayList<>();

    /**
     * Starts empty, so the first load keeps every app until the user types.
     */
    private String mSearchText = "";

    private final AlertDialog mDialog;

    public ApplicationPickerDialog(AppCompatActivity activity, ApplicationPickerCallback callback) {
        mActivity = activity;
        mCallback = callback;

        mPackageManager = mActivity.getPackageManager();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        View dialogRoot = mActivity.getLayoutInflater().inflate(R.layout.dialog_add_pie_item, null);
        builder.setView(dialogRoot);

        // mAdapter is created in initRecyclerView, and both updateApps and the load's
        // onPostExecute notify it, so it has to exist before either of them can run.
        initRecyclerView(dialogRoot);
        initEditText(dialogRoot);

        builder.setTitle(mActivity.getString(R.string.application_picker_dialog_title));

        builder.setNegativeButton(mActivity.getString(R.string.md_cancel_label), (dialogInterface, i) -> destroyDialog());

        mDialog = builder.create();
        // Both the cancel button and an item tap close the dialog through destroyDialog.
        mDialog.setOnDismissListener(dialogInterface -> destroyDialog());
        mDialog.show();
    }

    private void destroyDialog() {
        mDialog.dismiss();
    }

    private void initRecyclerView(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mAdapter = new AppListAdapter();
        recyclerView.setAdapter(mAdapter);

        loadInstalledApps();
    }

    private void initEditText(View root) {
        final EditText filter = root.findViewById(R.id.filter);
        // The filter field is made visible here, so the picker always shows a search box whatever
        // visibility the layout sets.
        filter.setVisibility(View.VISIBLE);

        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Each keystroke rebuilds the list from the full original. For example, typing
                // "ma" after "m" filters all apps again rather than the earlier "m" results.
                mSearchText = charSequence.toString();
                updateApps();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void loadInstalledApps() {
        // The slow package query runs off the main thread. onPostExecute then fills both lists and
        // refreshes the adapter on the main thread; the activity is passed in as the Context
        // parameter.
        new AsyncTask<Context, Void, List<AppInfo>>() {
            @Override
            protected List<AppInfo> doInBackground(Context... params) {
                return PackageHelper.getInstalledApps(params[0]);
            }

            @Override
            protected void onPostExecute(List<AppInfo> appInfos) {
                super.onPostExecute(appInfos);

                // Text typed before the load finishes is already in mSearchText, so the same
                // filtering that updateApps does is applied to the new list.
                mOriginalInstalledApps.addAll(appInfos);
                mInstalledApps.addAll(mOriginalInstalledApps);
                PackageHelper.filterApps(mInstalledApps, mSearchText);

                // System apps are dropped unless the user's preference shows them. The preference
                // is read on every pass, so a change applies at the next keystroke.
                if (!PreferenceHelper.shouldShowSystemApps(mActivity)) {
                    PackageHelper.removeSystemApps(mInstalledApps);
                }

                PackageHelper.removeNoIntentApps(mInstalledApps);

                if(mActivity instanceof PinnedAppsActivity) {
                    if (mSearchText.isEmpty()) {
                        try {
                            // The extra entry is built from the ApplicationInfo of
                            // Constants.PACKAGE_NAME. Its packageName is then replaced with
                            // PinnedApps.APP_LAUNCHER so that binding can recognise it.
                            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(Constants.PACKAGE_NAME, 0);

                            AppInfo launcherEntry = new AppInfo(appInfo, mPackageManager);
                            launcherEntry.packageName = PinnedApps.APP_LAUNCHER;
                            // Index 0 puts the entry at the top, and it is added only while the
                            // search is empty, so any filter text hides it.
                            mInstalledApps.add(0, launcherEntry);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // app not installed
                        }
                    }
                }

                mAdapter.notifyDataSetChanged();
            }
        }.execute(mActivity);
    }

    private void updateApps() {
        // Clearing first stops earlier results and the launcher entry from piling up across
        // keystrokes.
        mInstalledApps.clear();
        mInstalledApps.addAll(mOriginalInstalledApps);

        PackageHelper.filterApps(mInstalledApps, mSearchText);

        if (!PreferenceHelper.shouldShowSystemApps(mActivity)) {
            PackageHelper.removeSystemApps(mInstalledApps);
        }

        PackageHelper.removeNoIntentApps(mInstalledApps);

        if(mActivity instanceof PinnedAppsActivity) {
            if (mSearchText.isEmpty()) {
                try {
                    ApplicationInfo appInfo = mPackageManager.getApplicationInfo(Constants.PACKAGE_NAME, 0);

                    AppInfo launcherEntry = new AppInfo(appInfo, mPackageManager);
                    launcherEntry.packageName = PinnedApps.APP_LAUNCHER;
                    mInstalledApps.add(0, launcherEntry);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // app not installed
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads mInstalledApps directly, so notifyDataSetChanged must be called after every change to
     * that list.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_app, parent, false);
            return new AppViewHolder(root);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            final AppInfo info = mInstalledApps.get(holder.getAdapterPosition());

            // The icon is loaded from the package-name string through a custom model loader and
            // icon decoder, with the disk cache turned off.
            Glide.with(mActivity)
                    .using(new PassthroughModelLoader(), String.class)
                    .from(String.class)
                    .as(Drawable.class)
                    .decoder(new ApplicationIconDecoder(mActivity))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(info.packageName)
                    .into(holder.icon);

            // The launcher entry takes its label from a string resource instead of its app name.
            if(info.packageName.equals(PinnedApps.APP_LAUNCHER)) {
                holder.appName.setText(mActivity.getString(R.string.app_launcher));
            } else {
                holder.appName.setText(info.appName);
            }

            // The row's checkbox is hidden; in this picker a tap selects the app rather than
            // toggling anything.
            holder.checkBox.setVisibility(View.GONE);

            holder.itemView.setOnClickListener((v) -> {
                // The callback runs before the dialog closes.
                mCallback.appSelected(info);
                destroyDialog();
            });
        }

        @Override
        public void onViewRecycled(AppViewHolder holder) {
            super.onViewRecycled(holder);
            // Clearing Glide's request on recycle stops a late icon load from landing in a reused
            // row.
            Glide.clear(holder.icon);
        }

        @Override
        public int getItemCount() {
            return mInstalledApps.size();
        }
    }

    /**
     * Receives the tapped entry, which can be the launcher entry whose packageName is
     * PinnedApps.APP_LAUNCHER.
     */
    public interface ApplicationPickerCallback {
        void appSelected(AppInfo app);
    }
}
