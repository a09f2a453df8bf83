/*
 * Keeps the app's halo, pie and miscellaneous settings in one private SharedPreferences file and
 * exposes each setting as a static getter, with a setter for some. Every accessor reopens the file
 * through getPreferences, and every getter passes a default that is returned while the key is
 * absent. Writes go through apply, so the in-memory value changes at once and the disk write
 * follows in the background. Flags, colors and positions are stored as typed values, while sizes,
 * counts and priorities are stored as strings and parsed on each read.
 */
package com.rallazo.halo.helper;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.rallazo.halo.Constants;
import com.rallazo.halo.pie.PieTrigger;

/**
 * Saves and loads states of preferences
 */

@SuppressWarnings("ConstantConditions")
public class PreferenceHelper {

    /**
     * This value is part of the file name, so changing it makes getPreferences open a different
     * file: "2" would give "shared_prefs_2", and every value saved under "1" would read back as
     * its default.
     */
    public static final String PREFS_VERSION = "1";
    /**
     * Resolves to "shared_prefs_1" while PREFS_VERSION is "1"; this one name is the only file the
     * class reads or writes.
     */
    public static final String SHARED_PREFS = "shared_prefs_" + PREFS_VERSION;

    // Misc
    public static final String VERSION = "saved_version";
    /**
     * Stored as a string, unlike VERSION, which holds an int, so the changelog marker and the
     * saved version are compared separately.
     */
    public static final String CHANGELOG_VERSION = "changelog_version";

    /**
     * A boolean read by shouldShowSystemApps and written by setShouldShowSystemApps; it is false
     * until set.
     */
    public static final String SHOW_SYSTEM_APPS = "show_system_apps";

    // Halo
    public static final String HALO_STATE = "halo_state";
    /**
     * Halo keys up to HALO_RESPECT_DO_NOT_DISTURB_MODE mix value types: sizes, alpha, strategy and
     * priorities are stored as strings and parsed on read, while position, side and colors are
     * stored as ints or booleans.
     */
    public static final String HALO_NINJA_MODE = "halo_ninja_mode";
    public static final String HALO_HIDE_TICKER = "halo_hide_ticker";
    public static final String HALO_POSITION_Y = "halo_position_y";
    public static final String HALO_LEFT = "halo_left";
    /**
     * Holds a float as text; getHaloSize parses it on each call rather than storing a float.
     */
    public static final String HALO_SIZE = "halo_size";
    public static final String HALO_SHOW_ON_GOING_NOTIFICATIONS = "halo_show_on_going";
    public static final String HALO_PING_ON_UNLOCK = "halo_ping_on_unlock";
    public static final String HALO_BUBBLE_COLOR = "halo_bubble_color";
    public static final String HALO_BADGE_COLOR = "halo_badge_color";
    /**
     * Holds a whole-number percentage as text; getHaloInactiveAlpha turns it into a 0-based
     * fraction.
     */
    public static final String HALO_INACTIVE_ALPHA = "halo_inactive_alpha";
    public static final String HALO_HAPTIC_FEEDBACK = "halo_haptic_feedback";
    public static final String HALO_HIDE_HEADS_UP = "halo_hide_heads_up";
    /**
     * The only halo key whose string lacks the "halo_" prefix; its value is a single string read
     * and written whole by getPinnedApps and setPinnedApps.
     */
    public static final String HALO_PINNED_APPS = "pinned_apps";
    public static final String HALO_GROUPED_NOTIFICATIONS_STRATEGY = "halo_grouped_notifications_strategy";
    /**
     * The min and max priority keys hold integers as text, parsed by
     * getHaloMinNotificationPriority and getHaloMaxNotificationPriority.
     */
    public static final String HALO_NOTIFICATION_PRIORITY_MIN = "halo_notification_priority_min";
    public static final String HALO_NOTIFICATION_PRIORITY_MAX = "halo_notification_priority_max";
    public static final String HALO_RESPECT_DO_NOT_DISTURB_MODE = "halo_respect_do_not_disturb_mode";

    public static final String HALO_SHOW_ONLY_MESSAGES = "halo_show_only_messages";
    public static final String HALO_OPEN_QUICK_REPLY = "halo_open_quick_reply";

    // Pie
    public static final String PIE_STATE = "pie_state";
    /**
     * Stored as an int gravity value, not as text, unlike the size and timing keys below.
     */
    public static final String PIE_ORIENTATION = "pie_orientation";
    public static final String PIE_FIRST_ROW = "pie_first_row";
    public static final String PIE_SECOND_ROW = "pie_second_row";
    public static final String PIE_LEFT_GESTURE = "pie_left_gesture";
    public static final String PIE_RIGHT_GESTURE = "pie_right_gesture";
    /**
     * PIE_SIZE through PIE_TRIGGER_WIDTH, and PIE_LONG_PRESS_TIME, hold numbers as text that the
     * matching getters parse; storing a non-number under them makes those getters throw
     * NumberFormatException.
     */
    public static final String PIE_SIZE = "pie_size";
    public static final String PIE_GAP = "pie_gap";
    public static final String PIE_ANGLE = "pie_angle";
    public static final String PIE_SPEED = "pie_speed";
    public static final String PIE_SHOW_STATUS = "pie_show_status";
    public static final String PIE_ALWAYS_BOTTOM = "pie_always_bottom";
    public static final String PIE_TRIGGER_HEIGHT = "pie_trigger_height";
    public static final String PIE_TRIGGER_WIDTH = "pie_trigger_width";
    /**
     * The six pie color keys hold ints and can be read or written through getColor and setColor as
     * well as the named getters.
     */
    public static final String PIE_CHEVRON_COLOR = "pie_chevron_color";
    public static final String PIE_ITEM_COLOR_NORMAL = "pie_item_color_normal";
    public static final String PIE_ITEM_COLOR_PRESSED = "pie_item_color_pressed";
    public static final String PIE_OUTLINES_COLOR = "pie_outlines_color";
    public static final String PIE_STATUS_COLOR = "pie_status_color";
    public static final String PIE_SNAP_COLOR = "pie_snap_color";
    public static final String PIE_MANAGER_FIRST_START = "pie_manager_first_start";
    public static final String PIE_LONG_PRESS_TIME = "pie_long_press_time";
    public static final String PIE_CENTER = "pie_center";
    public static final String PIE_HAPTIC_FEEDBACK = "pie_haptic_feedback";

    /**
     * MODE_PRIVATE limits the file to this app; Android hands back the same cached
     * SharedPreferences object for the same name within a process, so repeated calls are cheap and
     * all accessors share one view of the data.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved version of the app
     *
     * @param context
     *            The context
     * @return The saved version
     */
    public static int getSavedVersion(Context context) {
        // Returns 0 when no version was ever saved, for example on a first run.
        return getPreferences(context).getInt(VERSION, 0);
    }

    /**
     * Sets the saved version of the app
     *
     * @param context
     *            The context
     * @param version
     *            The version to save
     */
    public static void setSavedVersion(Context context, int version) {
        // Because apply updates memory before the disk write finishes, a getSavedVersion call
        // right after this sees the new value.
        getPreferences(context).edit().putInt(VERSION, version).apply();
    }

    /**
     * Gets the changelog version;
     */
    public static String getChangelogVersion(Context context) {
        return getPreferences(context).getString(CHANGELOG_VERSION, "");
    }

    /**
     * Sets the changelog version
     */
    public static void setChangelogVersion(Context context, String version) {
        getPreferences(context).edit().putString(CHANGELOG_VERSION, version).apply();
    }

    /**
     * Gets whether the user wants to see the system apps
     *
     * @param context
     *            The context
     * @return True if system apps should be visible
     */
    public static boolean shouldShowSystemApps(Context context) {
        return getPreferences(context).getBoolean(SHOW_SYSTEM_APPS, false);
    }

    /**
     * Sets whether the user wants to see the system apps
     *
     * @param context
     *            The context
     * @param show
     *            True if system apps should be visible
     */
    public static void setShouldShowSystemApps(Context context, boolean show) {
        getPreferences(context).edit().putBoolean(SHOW_SYSTEM_APPS, show).apply();
    }

    /**
     * Gets the halo state
     *
     * @param context
     *            The context
     * @return The state
     */
    public static boolean isHaloEnabled(Context context) {
        return getPreferences(context).getBoolean(HALO_STATE, false);
    }

    /**
     * Sets the halo state
     *
     * @param context
     *            The context
     * @param enabled
     *            The state to save
     */
    public static void setHaloEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(HALO_STATE, enabled).apply();
    }

    public static boolean isHaloNinjaMode(Context context) {
        // No setter for this key exists in this class, so the value stays false unless something
        // else writes it under HALO_NINJA_MODE.
        return getPreferences(context).getBoolean(HALO_NINJA_MODE, false);
    }

    public static boolean shouldHideHaloTicker(Context context) {
        return getPreferences(context).getBoolean(HALO_HIDE_TICKER, false);
    }

    public static int getHaloPositionY(Context context) {
        // Defaults to 50 until setHaloPositionY stores an int.
        return getPreferences(context).getInt(HALO_POSITION_Y, 50);
    }

    public static void setHaloPositionY(Context context, int positionY) {
        getPreferences(context).edit().putInt(HALO_POSITION_Y, positionY).apply();
    }

    public static boolean isHaloLeft(Context context) {
        // Defaults to true, so the halo counts as on the left side until setHaloLeft stores false.
        return getPreferences(context).getBoolean(HALO_LEFT, true);
    }

    public static void setHaloLeft(Context context, boolean left) {
        getPreferences(context).edit().putBoolean(HALO_LEFT, left).apply();
    }

    public static float getHaloSize(Context context) {
        // Float.parseFloat accepts a trailing type suffix, so the default "1.0f" parses to 1.0; a
        // stored value such as "1.5" gives 1.5.
        return Float.parseFloat(getPreferences(context).getString(HALO_SIZE, "1.0f"));
    }

    public static boolean shouldShowOnGoingNotifications(Context context) {
        return getPreferences(context).getBoolean(HALO_SHOW_ON_GOING_NOTIFICATIONS, true);
    }

    public static boolean shouldHaloPingOnUnlock(Context context) {
        return getPreferences(context).getBoolean(HALO_PING_ON_UNLOCK, true);
    }

    public static int getHaloBubbleColor(Context context) {
        // Returns the stored int color, or the default from Constants when none was saved;
        // setColor with HALO_BUBBLE_COLOR changes what this returns.
        return getPreferences(context).getInt(HALO_BUBBLE_COLOR, Constants.HALO_COLORS.DEFAULT_BUBBLE_COLOR);
    }

    public static int getHaloBadgeColor(Context context) {
        return getPreferences(context).getInt(HALO_BADGE_COLOR, Constants.HALO_COLORS.DEFAULT_BADGE_COLOR);
    }

    public static float getHaloInactiveAlpha(Context context) {
        // Parses the stored percentage and divides by 100: the default "100" gives 1.0, and "40"
        // gives 0.4. Text that is not a whole number, such as "40.5", throws
        // NumberFormatException.
        return Integer.valueOf(getPreferences(context).getString(HALO_INACTIVE_ALPHA, String.valueOf(100))) / 100f;
    }

    public static boolean isHaloHapticFeedbackEnabled(Context context) {
        return getPreferences(context).getBoolean(HALO_HAPTIC_FEEDBACK, true);
    }

    public static boolean shouldHideHeadsUpNotifications(Context context) {
        return getPreferences(context).getBoolean(HALO_HIDE_HEADS_UP, false);
    }

    public static String getPinnedApps(Context context) {
        // The string is returned exactly as setPinnedApps stored it; splitting it into apps is
        // left to the caller.
        return getPreferences(context).getString(HALO_PINNED_APPS, "");
    }

    public static void setPinnedApps(Context context, String pinnedApps) {
        getPreferences(context).edit().putString(HALO_PINNED_APPS, pinnedApps).apply();
    }

    public static int getHaloGroupedNotificationStrategy(Context context) {
        // The default is the text "1", so an unset strategy reads as 1.
        return Integer.valueOf(getPreferences(context).getString(HALO_GROUPED_NOTIFICATIONS_STRATEGY, String.valueOf(1)));
    }

    public static int getHaloMinNotificationPriority(Context context) {
        // Defaults to Notification.PRIORITY_MIN (-2), and the max getter below defaults to
        // PRIORITY_MAX (2), so unset values span the whole priority range; a stored "-1" would
        // raise the lower bound to -1.
        return Integer.valueOf(getPreferences(context).getString(
                HALO_NOTIFICATION_PRIORITY_MIN, String.valueOf(Notification.PRIORITY_MIN)));
    }

    public static int getHaloMaxNotificationPriority(Context context) {
        return Integer.valueOf(getPreferences(context).getString(
                HALO_NOTIFICATION_PRIORITY_MAX, String.valueOf(Notification.PRIORITY_MAX)));
    }

    public static boolean shouldHaloRespectDoNotDisturbMode(Context context) {
        return getPreferences(context).getBoolean(HALO_RESPECT_DO_NOT_DISTURB_MODE, true);
    }

    public static boolean showOnlyMessagesInHalo(Context context) {
        return getPreferences(context).getBoolean(HALO_SHOW_ONLY_MESSAGES, false);
    }

    public static boolean openQuickReplyHalo(Context context) {
        return getPreferences(context).getBoolean(HALO_OPEN_QUICK_REPLY, true);
    }

    public static boolean isPieEnabled(Context context) {
        return getPreferences(context).getBoolean(PIE_STATE, false);
    }

    public static void setIsPieEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(PIE_STATE, enabled).apply();
    }

    public static int getPieOrientation(Context context) {
        // Defaults to Gravity.BOTTOM; setPieOrientation stores any int without checking that it is
        // a gravity value.
        return getPreferences(context).getInt(PIE_ORIENTATION, Gravity.BOTTOM);
    }

    public static void setPieOrientation(Context context, int orientation) {
        getPreferences(context).edit().putInt(PIE_ORIENTATION, orientation).apply();
    }

    public static String getFirstPieRow(Context context) {
        // The first-row, second-row and gesture keys each hold one opaque string, returned as
        // stored by their setters.
        return getPreferences(context).getString(PIE_FIRST_ROW, "");
    }

    public static void setFirstPieRow(Context context, String firstRow) {
        getPreferences(context).edit().putString(PIE_FIRST_ROW, firstRow).apply();
    }

    public static String getSecondPieRow(Context context) {
        return getPreferences(context).getString(PIE_SECOND_ROW, "");
    }

    public static void setSecondPieRow(Context context, String secondRow) {
        getPreferences(context).edit().putString(PIE_SECOND_ROW, secondRow).apply();
    }

    public static String getPieLeftGesture(Context context) {
        return getPreferences(context).getString(PIE_LEFT_GESTURE, "");
    }

    public static void setPieLeftGesture(Context context, String leftGesture) {
        getPreferences(context).edit().putString(PIE_LEFT_GESTURE, leftGesture).apply();
    }

    public static String getPieRightGesture(Context context) {
        return getPreferences(context).getString(PIE_RIGHT_GESTURE, "");
    }

    public static void setPieRightGesture(Context context, String rightGesture) {
        getPreferences(context).edit().putString(PIE_RIGHT_GESTURE, rightGesture).apply();
    }

    public static float getPieSize(Context context) {
        // String.valueOf(1f) yields "1.0", which parses back to 1.0, so the default survives the
        // round trip through text.
        return Float.parseFloat(getPreferences(context).getString(PIE_SIZE, String.valueOf(1f)));
    }

    public static int getPieGap(Context context) {
        // Uses Integer.parseInt, so a stored decimal such as "1.5" throws NumberFormatException
        // instead of being rounded.
        return Integer.parseInt(getPreferences(context).getString(PIE_GAP, String.valueOf(1)));
    }

    public static int getPieAngle(Context context) {
        return Integer.parseInt(getPreferences(context).getString(PIE_ANGLE, String.valueOf(12)));
    }

    public static int getPieSpeed(Context context) {
        // The default is "1000", parsed to the int 1000.
        return Integer.parseInt(getPreferences(context).getString(PIE_SPEED, String.valueOf(1000)));
    }

    public static boolean shouldShowPieStatus(Context context) {
        return getPreferences(context).getBoolean(PIE_SHOW_STATUS, true);
    }

    public static boolean isPieAlwaysBottomEnabled(Context context) {
        return getPreferences(context).getBoolean(PIE_ALWAYS_BOTTOM, true);
    }

    public static int getPieTriggerHeight(Context context) {
        // The PieTrigger default is turned into text only to be parsed back, so an unset height
        // equals PieTrigger.DEFAULT_TRIGGER_HEIGHT; the width getter below works the same way.
        return Integer.parseInt(getPreferences(context).getString(PIE_TRIGGER_HEIGHT, String.valueOf(PieTrigger.DEFAULT_TRIGGER_HEIGHT)));
    }

    public static int getPieTriggerWidth(Context context) {
        return Integer.parseInt(getPreferences(context).getString(PIE_TRIGGER_WIDTH, String.valueOf(PieTrigger.DEFAULT_TRIGGER_WIDTH)));
    }

    public static int getPieChevronColor(Context context) {
        return getPreferences(context).getInt(PIE_CHEVRON_COLOR, Constants.PIE_COLORS.DEFAULT_CHEVRON_COLOR);
    }

    public static int getPieNormalItemColor(Context context) {
        return getPreferences(context).getInt(PIE_ITEM_COLOR_NORMAL, Constants.PIE_COLORS.DEFAULT_ITEM_COLOR_NORMAL);
    }

    public static int getPiePressedItemColor(Context context) {
        return getPreferences(context).getInt(PIE_ITEM_COLOR_PRESSED, Constants.PIE_COLORS.DEFAULT_ITEM_COLOR_PRESSED);
    }

    public static int getPieOutlinesColor(Context context) {
        return getPreferences(context).getInt(PIE_OUTLINES_COLOR, Constants.PIE_COLORS.DEFAULT_OUTLINES_COLOR);
    }

    public static int getPieStatusColor(Context context) {
        return getPreferences(context).getInt(PIE_STATUS_COLOR, Constants.PIE_COLORS.DEFAULT_STATUS_COLOR);
    }

    public static int getPieSnapColor(Context context) {
        return getPreferences(context).getInt(PIE_SNAP_COLOR, Constants.PIE_COLORS.DEFAULT_SNAP_COLOR);
    }

    public static boolean isPieManagerFirstStart(Context context) {
        // Defaults to false, so until setPieManagerFirstStart stores true this reports false.
        return getPreferences(context).getBoolean(PIE_MANAGER_FIRST_START, false);
    }

    public static void setPieManagerFirstStart(Context context, boolean firstStart) {
        getPreferences(context).edit().putBoolean(PIE_MANAGER_FIRST_START, firstStart).apply();
    }

    public static long getPieLongPressTime(Context context) {
        // Parsed as a long; the default "2000" gives 2000.
        return Long.parseLong(getPreferences(context).getString(PIE_LONG_PRESS_TIME, "2000"));
    }

    public static boolean shouldShowPieCentered(Context context) {
        return getPreferences(context).getBoolean(PIE_CENTER, true);
    }

    public static boolean isPieHapticFeedbackEnabled(Context context) {
        return getPreferences(context).getBoolean(PIE_HAPTIC_FEEDBACK, true);
    }

    /**
     * Reads an int under any caller-given key, so getColor(context, PIE_SNAP_COLOR,
     * Constants.PIE_COLORS.DEFAULT_SNAP_COLOR) returns the same as getPieSnapColor. Passing a key
     * that holds a string, such as PIE_SIZE, makes SharedPreferences throw ClassCastException.
     */
    public static int getColor(Context context, String key, int defaultVal) {
        return getPreferences(context).getInt(key, defaultVal);
    }

    public static void setColor(Context context, String key, int color) {
        // Writes an int under any key, so it also changes what the named color getters return when
        // given one of their keys; apply makes the new color visible to getColor immediately.
        getPreferences(context).edit().putInt(key, color).apply();
    }
}
