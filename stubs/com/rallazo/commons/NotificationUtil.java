// Stand-in for the maker's own library com.rallazo.commons (not served): reads notifications and
// answers them through their RemoteInput.
package com.rallazo.commons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public final class NotificationUtil {

    private NotificationUtil() {}

    public static String getNotificationTitle(StatusBarNotification sbn) {
        return getNotificationText(sbn, Notification.EXTRA_TITLE);
    }

    /** The extra under key as text, or null. */
    public static String getNotificationText(StatusBarNotification sbn, String key) {
        CharSequence text = sbn.getNotification().extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    public static boolean hasActions(Notification notification) {
        return notification.actions != null && notification.actions.length > 0;
    }

    public static boolean canReply(StatusBarNotification sbn) {
        return extractRemote(sbn) != null;
    }

    /** The first action that takes a RemoteInput, or null. */
    public static Notification.Action extractRemote(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (notification == null || !hasActions(notification)) return null;
        for (Notification.Action action : notification.actions) {
            if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                return action;
            }
        }
        return null;
    }

    /** Puts text into each of the action's RemoteInputs and sends its intent. */
    public static boolean sendReply(Notification.Action action, String text) {
        if (action == null) return false;
        Intent intent = new Intent();
        Bundle results = new Bundle();
        for (RemoteInput input : action.getRemoteInputs()) {
            results.putCharSequence(input.getResultKey(), text);
        }
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        try {
            action.actionIntent.send(Commons.getContext(), 0, intent);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
