/*
 * Keeps a list of pending local alerts as a JSON array in private SharedPreferences under the key
 * "data", and keeps one AlarmManager alarm armed for the alert with the earliest date. Navigation
 * actions "schedule" and "cancel" edit the list, and every edit ends in launchAlert, which cancels
 * the previous alarm, drops expired entries and arms an RTC alarm for the soonest one. When the
 * alarm fires, ScheduledService posts a notification, or skips it while the app is in the
 * foreground unless the alert asks otherwise. It then removes that alert, which arms the next one.
 * Tapping the notification reaches LocalNotificationsBroadcastReceiver, which also re-arms the
 * alarm after boot; alert dates are seconds since the epoch.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

@TroposphereController
public class LocalNotificationsController extends Controller<View> {
    /**
     * Serves as the log tag and also as the notification channel id used by ScheduledService.
     */
    public static final String TAG = "local_notifications";
    private static final String PREF_NAME = "local_notifications";
    /**
     * Holds the alarm armed last, so launchAlert can cancel it. Every alarm uses request code 0
     * and the same service component, so AlarmManager.set replaces an earlier equal alarm even
     * when this field is null after a process restart.
     */
    private static PendingIntent intent;

    public LocalNotificationsController(NavigationManager navManager) {
        super(navManager);
    }

    @Override
    protected void init() throws Exception {
        // Posted to the activity handler rather than run inline, so the alarm is re-armed from the
        // stored list each time the controller initialises.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                launchAlert(TroposphereActivity.getActivity());
            }
        });
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        return false;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {
        // Both actions need an id; a missing or empty one ends with a bad-request response to the
        // listener and no change to the list.
        String id = params.optString("id");
        if (TextUtils.isEmpty(id)) {
            if (Utils.isLoggingEnabled()) {
                Logger.logf(TAG, "Aborting alert, bad params [id=%s]", id);
            }
            CacheResponse.badRequestResponse().notifyListener(listener);
            return;
        }

        // "schedule" stores the whole params object as the alert, so any extra fields are saved as
        // well. Unknown actions change nothing.
        switch (action) {
            case "schedule":
                listener.requestFinished(addAlertToList(TroposphereActivity.getActivity(), params));
                break;
            case "cancel":
                removeAlertFromList(TroposphereActivity.getActivity(), id);
                break;
        }
    }

    /**
     * Rejects alerts without a date (optLong gives -1) or without text. It then replaces any entry
     * with the same id, appends, saves and re-arms. Example: with
     * [{id:a,date:100},{id:b,date:50}], scheduling {id:a,date:30} gives
     * [{id:b,date:50},{id:a,date:30}].
     */
    private static CacheResponse addAlertToList(Context context, JSONObject alert) {
        long date = alert.optLong("date", -1);
        String alertText = alert.optString("alert");
        if (date < 0 || TextUtils.isEmpty(alertText)) {
            if (Utils.isLoggingEnabled()) {
                Logger.logf(TAG, "Aborting alert, bad params [date=%d, alert=%s", date, alert);
            }
            return CacheResponse.badRequestResponse();
        }

        SharedPreferences prefs = prefs(context);
        String data = prefs.getString("data", "[]");
        JSONArray list = new JSONArray(data);
        String id = alert.getString("id");
        // Ids stay unique because of this replace step, so stopping at the first match is enough.
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                list.remove(i);
                break;
            }
        }
        list.add(alert);
        // apply() updates the in-memory preferences at once, so the launchAlert call below already
        // reads the new list.
        prefs.edit().putString("data", list.toString()).apply();
        Logger.logf(TAG, "after[%s] -> %s", id, list);
        launchAlert(context);
        return CacheResponse.okResponse();
    }

    /**
     * Prunes expired entries first, then returns the entry with the smallest date, or null for an
     * empty list. The strict comparison keeps the earliest entry in list order on ties: for dates
     * [300, 200, 200], the entry at index 1 wins.
     */
    public static JSONObject findBestAlert(Context context) {
        removeExpired(context);

        String data = prefs(context).getString("data", "[]");
        JSONArray list = new JSONArray(data);
        JSONObject best = null;
        long bestDate = -1;
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            long date = item.getLong("date");
            if (best == null || bestDate > date) {
                best = item;
                bestDate = date;
            }
        }
        return best;
    }

    private static void removeExpired(Context context) {
        SharedPreferences prefs = prefs(context);
        String data = prefs.getString("data", "[]");
        JSONArray list = new JSONArray(data);
        int size = list.size();
        if (size == 0) return;

        // Compared in seconds. Example: with now = 1000, an alert dated 999 is dropped and one
        // dated 1000 is kept.
        long now = System.currentTimeMillis() / 1000L;
        JSONArray toDelete = new JSONArray();
        for (int i = 0; i < size; i++) {
            JSONObject item = list.getJSONObject(i);
            long date = item.getLong("date");
            if (date < now) {
                toDelete.add(item);
            }
        }
        // Writes back only when something expired, so a normal read leaves the stored list alone.
        if (!toDelete.isEmpty()) {
            list.removeAll(toDelete);
            prefs.edit().putString("data", list.toString()).apply();
        }
    }

    /**
     * Re-arms even when no entry matched. ScheduledService relies on this, since it calls the
     * method after an alarm fires to arm the next alert.
     */
    public static void removeAlertFromList(Context context, String id) {
        SharedPreferences prefs = prefs(context);
        String data = prefs.getString("data", "[]");
        JSONArray list = new JSONArray(data);
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                list.remove(i);
                prefs.edit().putString("data", list.toString()).apply();
                break;
            }
        }
        launchAlert(context);
    }

    public static void launchAlert(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (LocalNotificationsController.intent != null) {
            mgr.cancel(LocalNotificationsController.intent);
        }

        JSONObject alert = findBestAlert(context);
        if (alert != null) {
            Intent i = new Intent(context, ScheduledService.class);
            String id = alert.getString("id");
            i.putExtra("alert", alert.getString("alert"));
            i.putExtra("id", id);
            i.putExtra("show_in_foreground", alert.optBoolean("show_in_foreground"));

            // Converts seconds to the milliseconds AlarmManager expects, so a date of 90 becomes
            // 90000. RTC is a non-waking alarm, so it is delivered once the device is next awake.
            long date = alert.getLong("date") * 1000L;

            // FLAG_UPDATE_CURRENT swaps in the new extras when an equal PendingIntent exists, so
            // the service receives the current alert's text and id.
            LocalNotificationsController.intent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mgr.set(AlarmManager.RTC, date, LocalNotificationsController.intent);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static class LocalNotificationsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.logf(TAG, "RECEIVED %s", action);
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                launchAlert(context);
            } else if (action.equals(context.getPackageName() + ".LOCAL_NOTIFICATIONS")) {
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notifications always use id 1, so each new one replaces the last and this cancel
                // clears whichever is shown.
                mNotifyMgr.cancel(1);

                // Opens the main activity only when no activity exists or it is in the background.
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context.
                if (TroposphereActivity.getActivity() == null || !TroposphereActivity.getActivity().isForeground()) {
                    Intent i = new Intent(context, Utils.getMainActivityClass(context));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, one fired alarm at a time.
     */
    public static class ScheduledService extends IntentService {

        public ScheduledService() {
            super("LocalNotificationsService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            boolean showInForeground = intent.getBooleanExtra("show_in_foreground", false);
            TroposphereActivity activity = TroposphereActivity.getActivity();
            if (activity != null && activity.isForeground() && !showInForeground) {
                // Not shown, but done with: the next alert is scheduled.
                removeAlertFromList(this, intent.getStringExtra("id"));
                return;
            }

            // Finds the small icon by its drawable name "notification"; getIdentifier returns 0
            // when no such resource exists.
            int smallId = this.getResources().getIdentifier("notification", "drawable", this.getPackageName());

            // From Android O a notification must name an existing channel; creating a channel with
            // the same id again does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(TAG, getString(R.string.local_notifications_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TAG)
                    .setSmallIcon(smallId)
                    .setContentTitle(intent.getStringExtra("alert"));

            Intent resultIntent = new Intent(this, LocalNotificationsBroadcastReceiver.class);
            //Package-specific action so the receiver recognises a tap on the notification
            resultIntent.setAction(getPackageName() + ".LOCAL_NOTIFICATIONS");
            Logger.logf(TAG, "ACTION: " + resultIntent.getAction());
            // Request code 0 and the fixed action mean every notification shares one broadcast
            // PendingIntent, updated in place.
            PendingIntent resultPendingIntent =
                    PendingIntent.getBroadcast(
                            this,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

            builder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyMgr.notify(1, builder.build());

            //This takes care of removing the alert from the scheduled list.
            removeAlertFromList(this, intent.getStringExtra("id"));
        }
    }
}
