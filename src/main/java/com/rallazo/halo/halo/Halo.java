package com.rallazo.halo.halo;

import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.NotificationHub;
import com.rallazo.halo.util.Utils;

// PLACEHOLDER: compile-only until the halo issue lands.
public class Halo extends FrameLayout {
    public final NotificationHub mHub;

    public Halo(UniqueControlsService service) {
        super(service);
        mHub = service.getHub();
    }

    public WindowManager.LayoutParams getWMParams() {
        return new WindowManager.LayoutParams(1, 1, Utils.getOverlayFlag(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.graphics.PixelFormat.TRANSLUCENT);
    }

    public void skipFirstStart() {}

    public void loadLastNotification() {}

    public void onNotificationPosted(StatusBarNotification sbn) {}

    public void onNotificationRemoved(StatusBarNotification sbn) {}

    public void cleanUp() {}
}
