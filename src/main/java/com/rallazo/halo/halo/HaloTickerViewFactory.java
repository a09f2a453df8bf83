/*
 * Turns a StatusBarNotification into a ticker view for the halo. createNotificationView picks a
 * media or a default layout from the notification's template extra, then binds a header (app icon,
 * app name, relative post time), content (title, text, large icon) and action slots. Each layout
 * is inflated only once and its holder is reused, so every call rebinds and returns the same view
 * object, and an earlier result changes with it. The expanded flag from setExpanded controls
 * summary line count and action visibility at the next bind, and setExpanded also updates the
 * holders that already exist.
 */
package com.rallazo.halo.halo;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallazo.commons.NotificationUtil;
import com.rallazo.commons.SdkUtil;
import com.rallazo.commons.ViewUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.helper.PackageHelper;
import com.rallazo.halo.util.Utils;
import com.rallazo.materialistic.MaterialColorHelper;

import java.util.concurrent.TimeUnit;

/**
 * This class creates ticker views from a status bar notification
 */
class HaloTickerViewFactory {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Written only by setExpanded and read while binding content and actions.
     */
    private boolean mExpanded;

    // view holders
    private TickerViewHolder mDefaultViewHolder;
    private TickerViewHolder mMediaViewHolder;

    HaloTickerViewFactory(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void destroy() {
        mContext = null;
        mInflater = null;
        mDefaultViewHolder = null;
        mMediaViewHolder = null;
    }

    /**
     * The template extra is matched case-insensitively for the substring "media"; a notification
     * without a template uses the default layout.
     */
    View createNotificationView(StatusBarNotification sbn) {
        String template = getTemplate(sbn);
        if (template != null
                && template.toLowerCase().contains("media")) {
            return createMediaNotificationView(sbn);
        } else {
            return createDefaultNotificationView(sbn);
        }
    }

    // creates a default ticker view for the notification
    // reuses the view holder so the layout is only inflated once
    private View createDefaultNotificationView(StatusBarNotification sbn) {
        if (mDefaultViewHolder == null) {
            mDefaultViewHolder = new TickerViewHolder(mInflater.inflate(R.layout.halo_ticker_default, null));
        }
        // header
        int color = adjustColorIfNecessary(sbn.getNotification().color);
        // Pinned apps get no post time in the header.
        boolean showTime = !Utils.isPinnedApp(sbn);
        bindHeader(mDefaultViewHolder, sbn, color, showTime);
        // content
        bindContent(mDefaultViewHolder, sbn, true);
        // actions
        bindActions(mDefaultViewHolder, sbn, false);
        // done
        return mDefaultViewHolder.itemView;
    }

    private View createMediaNotificationView(StatusBarNotification sbn) {
        if (mMediaViewHolder == null) {
            mMediaViewHolder = new TickerViewHolder(mInflater.inflate(R.layout.halo_ticker_media, null));
        }
        // apply color to header
        int color = adjustColorIfNecessary(sbn.getNotification().color);
        // The media layout never shows the post time, leaves its summary line count to the layout,
        // and binds actions as icon buttons.
        bindHeader(mMediaViewHolder, sbn, color, false);
        // content
        bindContent(mMediaViewHolder, sbn, false);
        // actions
        bindActions(mMediaViewHolder, sbn, true);
        return mMediaViewHolder.itemView;
    }

    private void bindHeader(TickerViewHolder viewHolder, StatusBarNotification sbn, @ColorInt int color,
                            boolean showTime) {
        // app icon
        boolean isPinnedApp = Utils.isPinnedApp(sbn);
        // getAppIcon returns null on failure, which clears the image view; the icon is then tinted
        // with the adjusted notification color.
        Drawable appIcon = getAppIcon(mContext, sbn, isPinnedApp);
        viewHolder.appIcon.setImageDrawable(appIcon);
        viewHolder.appIcon.setColorFilter(color);

        // app name
        String appName =
                isPinnedApp ? mContext.getString(R.string.pinned_app) : PackageHelper.getAppName(mContext, sbn.getPackageName());
        // A null app name is shown as an empty string rather than leaving the previous
        // notification's name.
        viewHolder.appName.setText(appName != null ? appName : "");
        viewHolder.appName.setTextColor(color);

        // post time
        if (showTime) {
            String postTimeText = getPostTimeText(mContext, sbn);
            viewHolder.time.setText(postTimeText);
            viewHolder.timeDivider.setVisibility(View.VISIBLE);
            viewHolder.time.setVisibility(View.VISIBLE);
        } else {
            viewHolder.timeDivider.setVisibility(View.GONE);
            viewHolder.time.setVisibility(View.GONE);
        }
    }

    private void bindContent(TickerViewHolder viewHolder, StatusBarNotification sbn, boolean showLimitedLines) {
        // title
        String title = NotificationUtil.getNotificationTitle(sbn);
        // Hidden when the title is null or empty, but the text is still set so the reused view
        // does not keep old content.
        viewHolder.title.setVisibility(title != null && !title.isEmpty()
                ? View.VISIBLE : View.GONE);
        viewHolder.title.setText(title);

        // text
        String text = NotificationUtil.getNotificationText(sbn, Notification.EXTRA_TEXT);
        viewHolder.summary.setVisibility(text != null && !text.isEmpty()
                ? View.VISIBLE : View.GONE);
        if (showLimitedLines) {
            // Applied only for the default layout: two summary lines when expanded, one when
            // collapsed.
            viewHolder.summary.setMaxLines(mExpanded ? 2 : 1);
        }
        viewHolder.summary.setText(text);

        // Setting a null bitmap when there is no large icon clears the picture left by the
        // previously bound notification.
        viewHolder.image.setVisibility(sbn.getNotification().largeIcon == null
                ? View.GONE : View.VISIBLE);
        viewHolder.image.setImageBitmap(sbn.getNotification().largeIcon);
    }

    /**
     * Hides every slot first because the holder is reused and may still show actions from an
     * earlier notification.
     */
    private void bindActions(TickerViewHolder viewHolder, StatusBarNotification sbn, boolean isMediaNotification) {
        // reset actions
        for (int i = 0; i < viewHolder.actionContainer.getChildCount(); i++) {
            viewHolder.actionContainer.getChildAt(i).setVisibility(View.GONE);
        }
        if (NotificationUtil.hasActions(sbn.getNotification())) {
            Notification.Action[] actions = sbn.getNotification().actions;
            int actionViewIndex = 0;
            int addedActionsCount = 0;
            for (Notification.Action action : actions) {
                if (SdkUtil.isNougat() && action.getRemoteInputs() != null) {
                    // actions with remote inputs can't be answered directly in halo
                    continue;
                }
                // Shown actions fill container slots in order, so the n-th shown action uses the
                // n-th child.
                // Actions beyond the layout's slots are not shown.
                if (actionViewIndex == viewHolder.actionContainer.getChildCount()) break;
                // The media layout's slots must be ImageButtons and the default layout's
                // TextViews; any other child type makes these casts throw.
                if (isMediaNotification) {
                    ImageButton actionView =
                            (ImageButton) viewHolder.actionContainer.getChildAt(actionViewIndex);
                    actionView.setVisibility(View.VISIBLE);
                    bindMediaActionView(actionView, action,
                            adjustColorIfNecessary(sbn.getNotification().color), sbn.getPackageName());
                } else {
                    TextView actionView =
                            (TextView) viewHolder.actionContainer.getChildAt(actionViewIndex);
                    actionView.setVisibility(View.VISIBLE);
                    bindDefaultActionView(actionView, action,
                            adjustColorIfNecessary(sbn.getNotification().color));
                    // no margins if there is only one action view
                    if (viewHolder.actionContainer.getChildCount() == 1) {
                        ViewUtil.setMargins(actionView, 0, 0, 0, 0);
                    }
                }
                addedActionsCount++;
                actionViewIndex++;
            }
            // The container shows only when expanded and at least one action was bound; if every
            // action was skipped for remote input, it stays hidden.
            if (mExpanded && addedActionsCount > 0) {
                viewHolder.actionContainer.setVisibility(View.VISIBLE);
                // Checked for null because a layout may have no action_background view.
                if (viewHolder.actionBackground != null) {
                    viewHolder.actionBackground.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.actionContainer.setVisibility(View.GONE);
                if (viewHolder.actionBackground != null) {
                    viewHolder.actionBackground.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.actionContainer.setVisibility(View.GONE);
            if (viewHolder.actionBackground != null) {
                viewHolder.actionBackground.setVisibility(View.GONE);
            }
        }
    }

    private void bindDefaultActionView(@NonNull TextView actionView, Notification.Action action,
                                       @ColorInt int color) {
        actionView.setText(action.title);
        actionView.setTextColor(color);
        actionView.setOnClickListener(new ActionClickListener(action));
    }

    /**
     * Loads the icon through the posting app's package context, since the action's icon belongs to
     * that app; Nougat and later use the Icon object, older versions the int resource id. If
     * loading fails, the reused button keeps its previous drawable, but the click listener is
     * still replaced.
     */
    private void bindMediaActionView(@NonNull ImageButton actionView, Notification.Action action,
                                     @ColorInt int color, @NonNull String packageName) {
        try {
            Context res = mContext.createPackageContext(packageName, 0);
            Drawable icon = SdkUtil.isNougat() ? action.getIcon().loadDrawable(res)
                    : res.getDrawable(action.icon);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            actionView.setImageDrawable(icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionView.setOnClickListener(new ActionClickListener(action));
    }

    /**
     * Applies the new visibility to holders that already exist and stores the flag for later
     * binds. Collapsing always hides the actions; expanding shows them only when the container has
     * at least one child slot, which counts layout children, not bound actions.
     */
    void setExpanded(boolean expanded) {
        int actionsVisibility = expanded ? View.VISIBLE : View.GONE;

        if (mDefaultViewHolder != null
                // only set expanded if there are actions
                && (actionsVisibility == View.GONE
                || (actionsVisibility == View.VISIBLE
                && mDefaultViewHolder.actionContainer.getChildCount() > 0))) {
            mDefaultViewHolder.actionBackground.setVisibility(actionsVisibility);
            mDefaultViewHolder.actionContainer.setVisibility(actionsVisibility);
        }
        if (mMediaViewHolder != null
                // only set expanded if there are actions
                && (actionsVisibility == View.GONE
                || (actionsVisibility == View.VISIBLE
                && mMediaViewHolder.actionContainer.getChildCount() > 0))) {
            // Only the container is toggled for the media holder; its action background is left as
            // is.
            mMediaViewHolder.actionContainer.setVisibility(actionsVisibility);
        }
        mExpanded = expanded;
    }

    @ColorInt
    private int adjustColorIfNecessary(@ColorInt int color) {
        // A notification color equal to COLOR_DEFAULT, white or transparent is replaced by the
        // icon color from MaterialColorHelper; any other color is returned unchanged.
        return color == Notification.COLOR_DEFAULT
                || color == Color.WHITE
                || color == Color.TRANSPARENT
                ? MaterialColorHelper.getIconColor(mContext, false) : color;
    }

    private String getTemplate(StatusBarNotification sbn) {
        // EXTRA_TEMPLATE holds the class name of the notification's style, or null when it has
        // none.
        return sbn.getNotification().extras.getString(Notification.EXTRA_TEMPLATE);
    }

    /**
     * On Nougat and later the small Icon is loaded through the posting package's context; on older
     * versions the int icon id is resolved against this app's own context for pinned apps and
     * against the posting package otherwise. Any failure is logged and gives null.
     */
    private static Drawable getAppIcon(@NonNull Context context,
                                       @NonNull StatusBarNotification sbn, boolean isPinnedApp) {
        try {
            Context res = context.createPackageContext(sbn.getPackageName(), 0);
            return SdkUtil.isNougat() ? sbn.getNotification().getSmallIcon().loadDrawable(res)
                    : ContextCompat.getDrawable(isPinnedApp ? context : res,
                    sbn.getNotification().icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Elapsed time is floored to whole units; for example, 90 minutes gives 1 hour (one_hour_ago),
     * 150 minutes gives 2 hours (hours_ago), 1500 minutes gives 25 hours and so 1 day
     * (one_day_go), and under one minute gives now.
     */
    private static String getPostTimeText(Context context, @NonNull StatusBarNotification sbn) {
        long millisDiff = System.currentTimeMillis() - sbn.getPostTime();
        long mins = TimeUnit.MILLISECONDS.toMinutes(millisDiff);
        if (mins >= 60) {
            long hours = TimeUnit.MINUTES.toHours(mins);
            if (hours >= 24) {
                long days = TimeUnit.HOURS.toDays(hours);
                return days == 1
                        ? context.getString(R.string.one_day_go)
                        : context.getString(R.string.days_ago, days);
            } else {
                return hours == 1
                        ? context.getString(R.string.one_hour_ago)
                        : context.getString(R.string.hours_ago, hours);
            }
        } else if (mins < 60 && mins != 0) {
            return mins == 1
                    ? context.getString(R.string.one_minute_ago)
                    : context.getString(R.string.minutes_ago, mins);
        } else {
            return context.getString(R.string.now);
        }
    }

    /**
     * Looks up each layout's child views once so rebinding does not search the hierarchy again; a
     * view missing from a layout leaves its field null.
     */
    private static class TickerViewHolder {

        final View itemView;

        final ImageView appIcon;
        final TextView appName;
        final TextView timeDivider;
        final TextView time;

        final TextView title;
        final TextView summary;

        final LinearLayout actionContainer;
        final View actionBackground;

        final ImageView image;

        private TickerViewHolder(View itemView) {
            this.itemView = itemView;

            appIcon = this.itemView.findViewById(R.id.app_icon);
            appName = this.itemView.findViewById(R.id.app_name);
            timeDivider = this.itemView.findViewById(R.id.time_divider);
            time = this.itemView.findViewById(R.id.time);

            title = this.itemView.findViewById(R.id.title);
            summary = this.itemView.findViewById(R.id.summary);

            actionContainer = this.itemView.findViewById(R.id.action_container);
            actionBackground = this.itemView.findViewById(R.id.action_background);

            image = this.itemView.findViewById(R.id.image);
        }
    }

    /**
     * Sends the action's PendingIntent on click; if the sender has cancelled it, the exception is
     * logged and the click does nothing.
     */
    private static class ActionClickListener implements View.OnClickListener {

        private final Notification.Action mAction;

        private ActionClickListener(Notification.Action action) {
            mAction = action;
        }

        @Override
        public void onClick(View v) {
            try {
                mAction.actionIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

}
