/*
 * Turns a stored PieAction into an effect on the device. executeAction dispatches on the action's
 * type marker. Global actions go through executeGlobalAction to accessibility global actions, root
 * key events, radio toggles or system panels. App and shortcut actions remove their marker from
 * the action string and start an activity. Root commands run on an AsyncTask. Toasts and the
 * delayed Handler need a Looper on the calling thread. Unknown global actions and malformed
 * shortcut URIs end in an error toast.
 */
package com.rallazo.halo.pie;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.rallazo.halo.R;
import com.rallazo.halo.accessibility.GlobalActions;
import com.rallazo.halo.misc.RootCommandAsyncTask;
import com.rallazo.halo.model.PieAction;
import com.rallazo.halo.util.Navigator;

import java.net.URISyntaxException;

import timber.log.Timber;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN;

public class PieActionExecutor {

   /**
    * Used for toasts, system services, the package manager and starting activities; it is stored
    * as given, not converted to the application context.
    */
   private final Context mContext;

   PieActionExecutor(Context context) {
      mContext = context;
   }

   /**
    * A null action is ignored. So is a type matching none of the four markers, such as the empty
    * type of the "none" entry built by PieActionHelper.
    */
   void executeAction(PieAction action) {
      if (action == null) {
         return;
      }
      switch (action.type) {
         case TYPE_GLOBAL:
            executeGlobalAction(action.action);
            break;

         case TYPE_APP:
            doLaunchAppAction(action.action);
            break;

         case TYPE_FLOATING_SHORTCUT:
            doFloatingShortcutAction(action.action);
            break;

         case TYPE_SHORTCUT:
            doShortcutAction(action.action);
            break;
      }
   }

   private void executeGlobalAction(String action) {
      // Removes every occurrence of the global marker before matching, so both "#back#" and
      // "#global##back#" select doBackAction; any other text shows the error toast.
      switch (action.replace(TYPE_GLOBAL, "")) {
         case BACK:
            doBackAction();
            break;
         case HOME:
            doHomeAction();
            break;
         case RECENTS:
            doRecentsAction();
            break;
         case NOTIFICATIONS:
            doShowNotificationsAction();
            break;
         case QUICK_SETTINGS:
            doShowQuickSettingsAction();
            break;
         case POWER_DIALOG:
            doShowPowerDialogAction();
            break;
         case TOGGLE_SPLIT_SCREEN:
            doToggleSplitScreenAction();
            break;
         case SWITCH_TO_LAST_APP:
            doSwitchToLastAppAction();
            break;
         case SCREENSHOT:
            // Unlike the other key actions, this sends a preformatted argument string rather than
            // a single keycode.
            doKeyAction("1000 120");
            break;
         case NOW_ON_TAP:
            doKeyAction(KeyEvent.KEYCODE_ASSIST);
            break;
         case MENU:
            doKeyAction(KeyEvent.KEYCODE_MENU);
            break;
         case TOGGLE_WIFI:
            doToggleWifiAction();
            break;
         case TOGGLE_BLUETOOTH:
            doToggleBluetoothAction();
            break;
         case SHOW_VOLUME_CONTROL:
            doShowVolumeControl();
            break;
         case SHOW_SEARCH:
            doShowSearch();
            break;
         case ASSISTANT:
            doAssistant();
            break;
         default:
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
            break;
      }
   }

   /**
    * Passes an AccessibilityService GLOBAL_ACTION_ constant to GlobalActions. The back, home,
    * recents, notifications, quick settings, power dialog and split-screen actions all go through
    * here.
    */
   private void doGlobalAction(int action) {
      Timber.d("do global action %s", action);
      GlobalActions.performAction(action);
   }

   /**
    * Sends the key through a root shell as "input keyevent <code>", e.g. KEYCODE_MENU gives "input
    * keyevent 82". The command runs asynchronously, so this returns before the key is injected;
    * without su the only effect is a toast.
    */
   private void doKeyAction(int keycode) {
      Timber.d("do key action " + keycode);
      new RootCommandAsyncTask(mContext, "input keyevent " + keycode).execute();
   }

   /**
    * String overload: the text is appended after "input keyevent " exactly as given.
    */
   private void doKeyAction(String command) {
      Timber.d("do key action " + command);
      new RootCommandAsyncTask(mContext, "input keyevent " + command).execute();
   }

   private void doBackAction() {
      Timber.d("do back action");
      doGlobalAction(GLOBAL_ACTION_BACK);
   }

   private void doHomeAction() {
      Timber.d("do home action");
      doGlobalAction(GLOBAL_ACTION_HOME);
   }

   private void doRecentsAction() {
      Timber.d("do recents action");
      doGlobalAction(GLOBAL_ACTION_RECENTS);
   }

   private void doShowNotificationsAction() {
      Timber.d("do show notifications action");
      doGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
   }

   private void doShowQuickSettingsAction() {
      Timber.d("do show quick settings action");
      doGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
   }

   private void doShowPowerDialogAction() {
      Timber.d("do show power dialog action");
      doGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
   }

   private void doToggleSplitScreenAction() {
      Timber.d("do toggle split screen action");
      doGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
   }

   private void doSwitchToLastAppAction() {
      Timber.d("do switch to last action");
      // Presses recents twice, 400 ms apart. The no-argument Handler binds to the calling thread's
      // Looper, so this must run on a thread that has one.
      doRecentsAction();
      new Handler().postDelayed(this::doRecentsAction, 400);
   }

   private void doLaunchAppAction(String action) {
      Timber.d("do launch floating app action");
      // Removes the app marker to get the package name. getLaunchIntentForPackage returns null for
      // packages without a launcher activity, and then nothing happens.
      String packageName = action.replace(TYPE_APP, "");
      Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
      if (intent != null) {
         // NEW_TASK is needed because mContext need not be an Activity, and starting an activity
         // from a non-Activity context without it throws.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         Navigator.launch(mContext, intent);
      }
   }

   private void doFloatingShortcutAction(String action) {
      Timber.d("do floating shortcut action");
      Intent intent;
      try {
         // The text after the marker is an intent URI. A malformed one throws URISyntaxException
         // and shows the error toast; any exception from the launch itself shows the same toast.
         intent = Intent.parseUri(action.replace(TYPE_FLOATING_SHORTCUT, ""), 0);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         try {
            Navigator.launch(mContext, intent);
         } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
         }
      } catch (URISyntaxException e) {
         e.printStackTrace();
         Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
      }
   }

   private void doShortcutAction(String action) {
      Timber.d("do shortcut action");
      Intent intent;
      try {
         intent = Intent.parseUri(action.replace(TYPE_SHORTCUT, ""), 0);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         try {
            // Unlike doFloatingShortcutAction, this starts the activity directly, and a launch
            // failure is only printed, with no toast; only a malformed URI shows the error toast.
            mContext.startActivity(intent);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (URISyntaxException e) {
         e.printStackTrace();
         Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
      }
   }

   private void doToggleWifiAction() {
      Timber.d("do toggle wifi action");
      WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
      // Sets WiFi to the opposite of the state read just before.
      wm.setWifiEnabled(!wm.isWifiEnabled());
   }

   private void doToggleBluetoothAction() {
      Timber.d("do toggle bluetooth action");
      // getDefaultAdapter returns null on devices without Bluetooth, in which case the toggle does
      // nothing.
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter != null) {
         if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
         } else {
            bluetoothAdapter.enable();
         }
      }
   }

   private void doShowVolumeControl() {
      Timber.d("do show volume control");
      AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
      // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only brings up the
      // volume panel.
      audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
   }

   private void doShowSearch() {
      Timber.d("do show search overlay");
      Navigator.showGlobalSearchOverlay(mContext);
   }

   private void doAssistant() {
      // Sends the same assist key as NOW_ON_TAP, through the root shell.
      doKeyAction(KeyEvent.KEYCODE_ASSIST);
   }

   // Type
   public static final String TYPE_GLOBAL = "#global#";
   /**
    * Type markers stored in PieAction.type and matched by executeAction. The app and shortcut
    * handlers also remove their marker from the action string wherever it occurs.
    */
   public static final String TYPE_APP = "#app#";
   public static final String TYPE_FLOATING_SHORTCUT = "#floating_shortcut#";
   public static final String TYPE_SHORTCUT = "#shortcut#";

   // Global actions
   public static final String BACK = "#back#";
   /**
    * Global action values stored in PieAction.action and matched in executeGlobalAction after the
    * global marker is removed.
    */
   public static final String HOME = "#home#";
   public static final String RECENTS = "#recents#";
   public static final String NOTIFICATIONS = "#notifications#";
   public static final String QUICK_SETTINGS = "#quicksettings#";
   public static final String POWER_DIALOG = "#powerdialog#";
   public static final String TOGGLE_SPLIT_SCREEN = "#togglesplitscreen#";
   public static final String SWITCH_TO_LAST_APP = "#switchtolastapp#";
   public static final String NOW_ON_TAP = "#nowontap#";
   public static final String SCREENSHOT = "#screenshot#";
   public static final String MENU = "#menu#";
   public static final String TOGGLE_WIFI = "#toggle_wifi#";
   public static final String TOGGLE_BLUETOOTH = "#toggle_bluetooth#";
   public static final String SHOW_VOLUME_CONTROL = "#show_volume_control#";
   public static final String SHOW_SEARCH = "#show_search#";
   public static final String ASSISTANT = "#assistant#";
}
