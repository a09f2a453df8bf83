/*
 * Builds the list of actions offered for a pie button and looks one up by its action string.
 * getActions creates new PieAction objects with localised names on every call. The list starts
 * with a do-nothing entry and ends with two entries for choosing an app or a shortcut. The
 * split-screen and switch-to-last-app entries appear only when SdkUtil.isNougat() is true.
 * getAction scans that list, so each lookup rebuilds it.
 */
package com.rallazo.halo.pie;

import android.content.Context;

import com.rallazo.commons.SdkUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.model.PieAction;

import java.util.ArrayList;
import java.util.List;

public class PieActionHelper {

    public static final int FIRST_ROW = 0;
    public static final int SECOND_ROW = 1;

    public static List<PieAction> getActions(Context context){
        List<PieAction> actions = new ArrayList<>();
        // Empty type and action: executeAction matches no type for it, so selecting it does
        // nothing.
        actions.add(new PieAction("", "", "", context.getString(R.string.pie_action_none)));
        actions.add(new PieAction("back", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.BACK, context.getString(R.string.pie_action_back)));
        actions.add(new PieAction("home", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.HOME, context.getString(R.string.pie_action_home)));
        actions.add(new PieAction("recents", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.RECENTS, context.getString(R.string.pie_action_recents)));
        actions.add(new PieAction("ic_more_vert", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.MENU, context.getString(R.string.pie_action_menu)));
        actions.add(new PieAction("ic_notifications", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.NOTIFICATIONS, context.getString(R.string.pie_action_notifications)));
        actions.add(new PieAction("ic_settings", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.QUICK_SETTINGS, context.getString(R.string.pie_action_quick_settings)));
        actions.add(new PieAction("ic_settings_power", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.POWER_DIALOG, context.getString(R.string.pie_action_power_dialog)));
        // When these two entries are absent, every later entry moves up two places, so list
        // positions differ with the platform version.
        if (SdkUtil.isNougat()) {
            actions.add(new PieAction("split_screen", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.TOGGLE_SPLIT_SCREEN, context.getString(R.string.pie_action_toggle_split_screen)));
        }
        if (SdkUtil.isNougat()) {
            actions.add(new PieAction("ic_repeat", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.SWITCH_TO_LAST_APP, context.getString(R.string.pie_action_switch_to_last_app)));
        }
        actions.add(new PieAction("ic_photo_album", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.SCREENSHOT, context.getString(R.string.pie_action_take_screenshot)));
        actions.add(new PieAction("ic_bluetooth", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.TOGGLE_BLUETOOTH, context.getString(R.string.pie_action_toggle_bluetooth)));
        actions.add(new PieAction("ic_wifi", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.TOGGLE_WIFI, context.getString(R.string.pie_action_toggle_wifi)));
        actions.add(new PieAction("ic_volume_up", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.SHOW_VOLUME_CONTROL, context.getString(R.string.pie_action_show_volume_control)));
        actions.add(new PieAction("ic_search", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.SHOW_SEARCH, context.getString(R.string.pie_action_search)));
        actions.add(new PieAction("assistant", PieActionExecutor.TYPE_GLOBAL, PieActionExecutor.ASSISTANT, context.getString(R.string.pie_action_assistant)));
        // These two entries also have an empty action, so getAction never returns them: a lookup
        // of the empty action stops at the earlier "none" entry.
        actions.add(new PieAction("", "", "", context.getString(R.string.choose_an_application)));
        actions.add(new PieAction("", "", "", context.getString(R.string.pick_an_shortcut)));
        return  actions;
    }

    public static PieAction getAction(Context context, String action){
        // Linear scan that returns the first entry whose action equals the argument. Any string
        // other than the listed global actions and the empty one returns null, and so does a null
        // argument.
        for (PieAction pieAction : getActions(context)) if (pieAction.action.equals(action)) return pieAction;
        return null;
    }
}
