/*
 * Loads the stored blacklist string once in the constructor, lets subclasses change only that
 * in-memory copy through the add and remove helpers, and writes it back to preferences when
 * togglePackage or toggleAll finishes. getBlacklist reads preferences on every call and does not
 * return the in-memory copy.
 */
package com.rallazo.halo.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.AppInfo;

import java.util.List;

/**
 * Keeps one package blacklist in memory as a single string and persists it under the key from
 * getPrefKey(). Each package name is stored between two semicolons, and membership looks for
 * the whole name.
 */
abstract class BaseBlacklist {

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private String mBlacklist;

    BaseBlacklist(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = PreferenceHelper.getPreferences(mContext);
        // getPrefKey runs here, before any subclass constructor body has run, so an override must
        // not depend on subclass fields.
        setBlacklist(getBlacklist());
    }

    protected Context getContext() {
        return mContext;
    }

    protected String getBlacklist() {
        return mPreferences.getString(getPrefKey(), "");
    }

    protected void setBlacklist(String list) {
        mBlacklist = list;
    }

    protected void saveBlacklist() {
        mPreferences.edit().putString(getPrefKey(), mBlacklist).apply();
    }

    protected abstract String getPrefKey();

    public boolean isBlacklist(String packageName) {
        // The semicolons stop partial matches. For the stored entry ";com.ab;", a lookup of com.a
        // searches for ";com.a;", which is not found.
        return mBlacklist.contains(";" + packageName + ";");
    }

    protected void addToBlacklist(String packageName) {
        setBlacklist(mBlacklist + ";" + packageName + ";");
    }

    protected void removeFromBlacklist(String packageName) {
        // replace drops every occurrence, so a package that toggleAll appended twice is removed
        // completely.
        setBlacklist(mBlacklist.replace(";" + packageName + ";", ""));
    }

    public void togglePackage(String packageName) {
        if (isBlacklist(packageName)) {
            removeFromBlacklist(packageName);
        } else {
            addToBlacklist(packageName);
        }
        saveBlacklist();
    }

    public void toggleAll(List<AppInfo> appInfos, boolean addAll) {
        if (addAll) {
            for (AppInfo appInfo : appInfos) {
                addToBlacklist(appInfo.packageName);
            }
        } else {
            setBlacklist("");
        }
        saveBlacklist();
    }
}
