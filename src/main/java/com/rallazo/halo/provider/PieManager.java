/*
 * Holds the pie's two button rows and its left and right gesture actions in memory, and stores
 * them in preferences as Gson JSON through PreferenceHelper. The constructor writes defaults on
 * first start and then loads all four values; any exception during loading resets everything to
 * the defaults. addItem, removeItem, moveItem and the gesture setters change memory and broadcast
 * ACTION_UPDATE_PIE_ITEMS but persist nothing, so saveItems must be called to keep their changes.
 * getRow strips null entries and returns the live lists that the other methods edit.
 */
package com.rallazo.halo.provider;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.model.PieButton;
import com.rallazo.halo.pie.PieActionExecutor;
import com.rallazo.halo.pie.PieActionHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PieManager {

    /**
     * getMaxItems returns these caps; addItem itself does not check them.
     */
    public static final int MAX_FIRST_ROW_ITEMS = 5;
    public static final int MAX_SECOND_ROW_ITEMS = 7;

    private static PieManager sInstance;
    private final Context mContext;
    private final Gson mGson;
    /**
     * These are full generic types, so that when reading a list Gson builds PieButton elements
     * rather than generic maps.
     */
    private final Type mGsonType;
    private final Type mGsonGestureType;

    private final List<PieButton> mFirstRow = new ArrayList<>();
    private final List<PieButton> mSecondRow = new ArrayList<>();

    private PieAction mLeftGesture;
    private PieAction mRightGesture;

    /**
     * Keeps the application context, so the singleton holds no activity; contexts passed on later
     * calls are ignored.
     */
    public static PieManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PieManager.class) {
                if (sInstance == null) {
                    sInstance = new PieManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private PieManager(Context context) {
        mContext = context;
        mGson = new Gson();
        mGsonType = new TypeToken<List<PieButton>>(){}.getType();
        mGsonGestureType = new TypeToken<PieAction>(){}.getType();
        // we have to reset on the first start
        createIfNecessary();
        // Runs after createIfNecessary so that, on first start, the defaults that were just saved
        // are what gets read back.
        createItems();
    }

    private void createItems() {
        mFirstRow.clear();
        mSecondRow.clear();
        try {
            // If a stored row parses to null, addAll throws a NullPointerException, which the
            // catch below turns into a reset.
            mFirstRow.addAll(mGson.fromJson(PreferenceHelper.getFirstPieRow(mContext), mGsonType));
            mSecondRow.addAll(mGson.fromJson(PreferenceHelper.getSecondPieRow(mContext), mGsonType));
            mLeftGesture = mGson.fromJson(PreferenceHelper.getPieLeftGesture(mContext), mGsonGestureType);
            mRightGesture = mGson.fromJson(PreferenceHelper.getPieRightGesture(mContext), mGsonGestureType);
        } catch (Exception e) {
            // Clears both rows, so a failure partway through loading leaves no half-loaded state.
            // It also saves the defaults over the unreadable data.
            resetItems();
        }
    }

    public void saveItems() {
        PreferenceHelper.setFirstPieRow(
                mContext, mGson.toJson(mFirstRow, mGsonType));
        PreferenceHelper.setSecondPieRow(
                mContext, mGson.toJson(mSecondRow, mGsonType));
        PreferenceHelper.setPieLeftGesture(mContext, mGson.toJson(mLeftGesture, mGsonGestureType));
        PreferenceHelper.setPieRightGesture(mContext, mGson.toJson(mRightGesture, mGsonGestureType));
        notifyPie();
    }

    /**
     * position may range from 0 to the row size inclusive. row must be FIRST_ROW or SECOND_ROW, or
     * getRow throws IllegalArgumentException.
     */
    public void addItem(int row, PieButton button, int position) {
        getRow(row).add(position, button);
        notifyPie();
    }

    public void removeItem(int row, int position) {
        getRow(row).remove(position);
        notifyPie();
    }

    public List<PieButton> getRow(int row) {
        switch (row) {
            case PieActionHelper.FIRST_ROW:
                // remove null values
                for (int i = mFirstRow.size() - 1; i >= 0; i--) {
                    if (mFirstRow.get(i) == null) {
                        mFirstRow.remove(i);
                    }
                }
                // The live list is returned, so changes made by callers alter the manager's state
                // directly.
                return mFirstRow;
            case PieActionHelper.SECOND_ROW:
                // remove null values
                for (int i = mSecondRow.size() - 1; i >= 0; i--) {
                    if (mSecondRow.get(i) == null) {
                        mSecondRow.remove(i);
                    }
                }
                return mSecondRow;
            default:
                throw new IllegalArgumentException("this should not happen");
        }
    }

    public PieAction getLeftGesture() {
        return mLeftGesture;
    }

    public void setLeftGesture(PieAction pieAction) {
        mLeftGesture = pieAction;
        notifyPie();
    }

    public PieAction getRightGesture() {
        return mRightGesture;
    }

    public void setRightGesture(PieAction pieAction) {
        mRightGesture = pieAction;
        notifyPie();
    }

    /**
     * The left gesture wins when both gestures are set.
     */
    public PieAction getAvailableAction() {
        if (mLeftGesture != null) {
            return mLeftGesture;
        } else if (mRightGesture != null) {
            return mRightGesture;
        } else {
            return null;
        }
    }

    public boolean isGestureAvailable() {
        return mLeftGesture != null || mRightGesture != null;
    }

    public boolean bothGesturesAvailable() {
        return mLeftGesture != null && mRightGesture != null;
    }

    public void moveItem(int row, int fromPos, int toPos) {
        // Swaps the two positions rather than shifting the items between them: moving 0 to 2 in
        // [A, B, C] gives [C, B, A], not [B, C, A].
        Collections.swap(getRow(row), fromPos, toPos);
        notifyPie();
    }

    public int getItemCount(int row) {
        return getRow(row).size();
    }

    public PieButton getItem(int row, int position) {
        return getRow(row).get(position);
    }

    public void notifyPie() {
        mContext.sendBroadcast(new Intent(UniqueControlsService.ACTION_UPDATE_PIE_ITEMS));
    }

    /**
     * Defaults are recents, home and back in the first row, an empty second row, notifications on
     * the left gesture and quick settings on the right. saveItems then both persists them and
     * broadcasts.
     */
    public void resetItems() {
        mFirstRow.clear();
        mSecondRow.clear();
        mFirstRow.add(new PieButton(PieActionHelper.getAction(mContext, PieActionExecutor.RECENTS), null));
        mFirstRow.add(new PieButton(PieActionHelper.getAction(mContext, PieActionExecutor.HOME), null));
        mFirstRow.add(new PieButton(PieActionHelper.getAction(mContext, PieActionExecutor.BACK), null));
        mLeftGesture = PieActionHelper.getAction(mContext, PieActionExecutor.NOTIFICATIONS);
        mRightGesture = PieActionHelper.getAction(mContext, PieActionExecutor.QUICK_SETTINGS);
        saveItems();
    }

    private void createIfNecessary() {
        // A false result means the defaults were never written. The flag is set to true first and
        // resetItems then saves them, so later starts skip this while the flag stays set.
        if (!PreferenceHelper.isPieManagerFirstStart(mContext)) {
            PreferenceHelper.setPieManagerFirstStart(mContext, true);
            resetItems();
        }
    }

    public int getMaxItems(int row) {
        switch (row) {
            case PieActionHelper.FIRST_ROW:
                return MAX_FIRST_ROW_ITEMS;
            case PieActionHelper.SECOND_ROW:
                return MAX_SECOND_ROW_ITEMS;
            default:
                // Unknown rows give -1 here, whereas getRow throws for them.
                return -1;
        }
    }
}
