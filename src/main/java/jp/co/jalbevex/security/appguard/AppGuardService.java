/*
 * A started and bound service polls the foreground app on a repeating alarm and opens the PIN
 * screen when a guarded package comes to the front. Each alarm delivery reaches onStartCommand and
 * then checkForegroundApp. That method stops the service when guarding is off or the PIN lengths
 * differ, and counts ticks while the screen is off. Otherwise it finds the foreground package and
 * passes a newly arrived package, or an unchanged exempt one, to lockIfGuarded. The guard list is
 * kept in the private file guard_lst as "package,expiresAt" lines: loadGuardList reads it into
 * guardedApps, and unlockPackage, saveGuardList and saveGuardNames write it back. expiresAt is -1
 * for an unlocked entry, 0 after a reset, and otherwise a wall-clock deadline in milliseconds set
 * by scheduleRelock.
 */
package jp.co.jalbevex.security.appguard;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches the foreground app and shows the PIN lock when a guarded app comes up.
 * Driven by a repeating alarm.
 */
public class AppGuardService extends Service {

    private final static String TAG = AppGuardService.class.getSimpleName();

    /**
     * Guarded apps that are checked again on every tick while they stay in the foreground.
     */
    private static String[] exemptPackages = new String[]{
            "jp.co.nttdocomo.carriermail",
            "jp.mufg.bk.applisp.app",
            "jp.amazon.mShop.android"
    };

    /**
     * Used to build the PassLock class name, and by scheduleRelock to hold off countdowns while
     * this app's own screen is in front.
     */
    private final String ownPackage = "jp.co.jalbevex.security.appguard";

    /**
     * Returned by onBind to every client that binds, such as GuardList and PassLock.
     */
    private final IBinder binder = new LocalBinder(this);
    /**
     * Read in onCreate and reloadSettings; when false, the next tick or reload cancels the alarm
     * and stops the service.
     */
    private boolean enabled;
    /**
     * False until the first checkForegroundApp call, which then starts the alarm, posts the
     * notification and resets lock times exactly once per service instance.
     */
    private boolean started;
    /**
     * Seconds before an unlocked app relocks after leaving the front, as used by scheduleRelock;
     * -1 means relock at once.
     */
    private long lockDelay;
    /**
     * The service stops whenever this differs from currentPinLength, so a stored PIN whose length
     * doesn't match the saved length leaves guarding off.
     */
    private int savedPinLength;
    private int currentPinLength;
    private PowerManager powerManager = null;
    private ActivityManager activityManager = null;
    /**
     * In-memory copy of guard_lst; expiresAt changes made here reach the file only when
     * unlockPackage rewrites it.
     */
    private List<ExpiringRecord> guardedApps = null;
    /**
     * Last foreground package seen, seeded from Settings; null makes the next screen-on tick treat
     * whatever is in front as new.
     */
    String foregroundPackage = null;
    long lastCheckTime = 0;
    /**
     * Consecutive ticks with the screen off; reset to 0 on any screen-on tick.
     */
    int screenOffTicks = 0;
    private boolean listDirty = false;
    /**
     * True while the package in front is in exemptPackages, which lets every tick reach
     * lockIfGuarded instead of only the first.
     */
    boolean exemptForeground = false;
    /**
     * Recomputed by loadGuardList; when false, the exempt check in checkForegroundApp is skipped
     * entirely.
     */
    private boolean hasExemptApps = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
     */
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();

        // Listens for both screen-off and screen-on broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(this.screenReceiver, filter);

        this.enabled = Settings.isAppGuardEnabled(getApplicationContext());
        this.lockDelay = Settings.getUnlockDelay(getApplicationContext());
        this.savedPinLength = Settings.getPassLength(getApplicationContext());
        // The stored password's length is compared against the saved length; a mismatch disables
        // guarding.
        this.currentPinLength = Settings.getPassword(getApplicationContext()).length();
        this.powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        this.foregroundPackage = Settings.getLastPackage(getApplicationContext());
        // Loads the list once here; checkForegroundApp reloads it only if it is still null.
        this.guardedApps = this.loadGuardList();
        this.activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        this.started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each repeating-alarm delivery restarts the service with the "alarm" extra and lands
        // here, so this runs once per tick.
        checkForegroundApp(intent, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs one polling tick; the intent and startId are not read.
     */
    void checkForegroundApp(Intent intent, int startId) {
        if (!this.started) {
            this.started = true;
            // Start the polling alarm
            this.scheduleAlarm(true);
            // Posted after the alarm starts so the service is in the foreground while it polls.
            this.updateNotification();

            if (this.guardedApps == null) {
                this.guardedApps = this.loadGuardList();
            }
            // Sets every in-memory entry to 0 on first start, so unlocks recorded in guard_lst do
            // not carry over into a new service instance.
            this.resetLockTimes();
        }
        // Checked on every tick, so turning guarding off in Settings takes effect at the next
        // alarm.
        if (!this.enabled || this.savedPinLength != this.currentPinLength) {
            this.scheduleAlarm(false);
            this.stopSelf();
            return;
        }

        // Stop the service once the screen has been off for more than 20 ticks
        if (!this.powerManager.isScreenOn()) {
            // The alarm repeats every 500 ms, so the 21st screen-off tick, about 10.5 seconds in,
            // stops the service; the system may deliver repeating alarms less often than this.
            ++this.screenOffTicks;
            if (this.screenOffTicks > 20) {
                this.screenOffTicks = 0;
                this.scheduleAlarm(false);
                this.stopSelf();
            }
            // No foreground check is made while the screen is off.
            return;
        }

        // Screen is on: find the foreground package
        this.screenOffTicks = 0;
        String currentPackage = null;

        // Above KitKat the package comes from the running-process list; on KitKat and older it
        // comes from the top running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            currentPackage = getForegroundPackage();
        } else {
            ComponentName foreground = getForegroundActivity();
            if (foreground != null) {
                currentPackage = foreground.getPackageName();
            }
        }
        // A changed package is recorded and rechecked against the exempt list. For example, when a
        // guarded non-exempt app stays in front, only its first tick reaches lockIfGuarded; later
        // ticks return at the else branch, so the user is not prompted again while staying in it.
        if (this.foregroundPackage == null || !this.foregroundPackage.equals(currentPackage)) {
            this.foregroundPackage = currentPackage;
            this.exemptForeground = false;
            if (this.hasExemptApps) {
                for (String exempt : AppGuardService.exemptPackages) {
                    if (exempt.equals(this.foregroundPackage)) {
                        this.exemptForeground = true;
                        break;
                    }
                }
            }
        } else if (!this.exemptForeground) {
            return;
        }

        this.lockIfGuarded(currentPackage);
    }

    /**
     * Returns true when the PIN screen was launched. A lockDelay of -1 means relock at once, so
     * any entry not marked unlocked (-1) prompts. Otherwise the countdown of the other unlocked
     * entries is started first, and an entry prompts once its isExpired() returns true.
     */
    private boolean lockIfGuarded(String pkg) {
        // A null package, meaning no foreground app was found, never prompts.
        if (pkg != null) {
            // Countdowns for other unlocked entries start before the scan, so leaving an unlocked
            // app starts its relock timer on the next changed tick.
            if (this.lockDelay != -1) {
                this.scheduleRelock(pkg);
            }
            int count = this.guardedApps.size();
            for (int i = 0; i < count; ++i) {
                ExpiringRecord ge = this.guardedApps.get(i);

                if (pkg.equals(ge.packageName)) {
                    if (this.lockDelay == -1) {
                        // With lockDelay -1, an entry with expiresAt 0 or a deadline prompts; one
                        // marked -1 by unlockPackage does not.
                        if (ge.expiresAt != -1) {
                            launchPassLock(ge.packageName);
                            return true;
                        }
                    } else if (ge.isExpired()) {
                        launchPassLock(ge.packageName);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes the foreground notification when notifications are turned off in Settings; otherwise
     * it posts or replaces notification id 1.
     */
    private void updateNotification() {
        if (!Settings.isNotificationEnabled(getApplicationContext())) {
            stopForeground(true);
            return;
        }

        int icon = R.drawable.ic_notification;
        int str = R.string.enableservice;

        // Uses the same condition that stops the service, so the disabled icon and text show
        // whenever guarding would stop.
        if (!this.enabled || this.currentPinLength != this.savedPinLength) {
            icon = R.drawable.ic_notification_disabled;
            str = R.string.disableservice;
        }

        Intent notificationIntent = new Intent(this, AppGuard.class);
        // Tapping the notification opens AppGuard.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
                new NotificationCompat.Builder(this, "channel_01")
                        .setSmallIcon(icon)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(str))
                        .setContentIntent(contentIntent)
                        .build();
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        // Releases the foreground notification and the screen receiver registered in onCreate.
        stopForeground(true);
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Reads guard_lst afresh rather than returning guardedApps, so names come from the file as
     * last written.
     */
    public List<String> getGuardList() {
        return this.listPackageNames();
    }

    /**
     * Writes every name with expiresAt 0 and reloads, so saving a selection relocks all guarded
     * apps, including ones unlocked earlier.
     */
    public void setGuardList(List<String> newList) {
        this.saveGuardNames(newList);
        this.guardedApps = this.loadGuardList();
    }

    /**
     * The argument is ignored; clearing foregroundPackage makes the next tick treat the app in
     * front as newly arrived.
     */
    public void resetForeground(String pkg) {
        this.foregroundPackage = null;
    }

    /**
     * Marks the first entry named pkg as unlocked (-1) and rewrites the whole list, so other
     * entries' current deadlines are saved too. A null or empty list returns without writing; an
     * unmatched name still rewrites the file unchanged.
     */
    public void unlockPackage(String pkg) {
        if ((this.guardedApps == null) || (this.guardedApps.isEmpty())) return;

        int count = this.guardedApps.size();
        for (int i = 0; i < count; ++i) {
            ExpiringRecord ge = this.guardedApps.get(i);

            if (ge.packageName.equals(pkg)) {
                ge.expiresAt = -1;
                this.listDirty = true;
                break;
            }
        }

        this.saveGuardList(this.guardedApps);
    }

    /**
     * NEW_TASK is needed because the activity is started from a service. The "package" extra is
     * read by PassLock.onResume, and the package is also stored as the last package.
     */
    private void launchPassLock(String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(ownPackage, ownPackage + ".PassLock");
        intent.putExtra("package", pkg);
        Settings.setLastPackage(getApplicationContext(), pkg);

        startActivity(intent);
    }

    /**
     * Returns only the names, in file order, from a fresh read of guard_lst.
     */
    private List<String> listPackageNames() {
        List<String> result = new ArrayList<>();
        List<ExpiringRecord> pkgs = this.loadGuardList();

        for (ExpiringRecord ge : pkgs) {
            result.add(ge.packageName);
        }

        return result;
    }

    /**
     * A missing or unreadable file yields an empty list. hasExemptApps is cleared only once the
     * file opens, so a missing file leaves its old value.
     */
    private List<ExpiringRecord> loadGuardList() {
        this.listDirty = true;
        List<ExpiringRecord> guarded = new ArrayList<>();
        try {
            FileInputStream fis = openFileInput("guard_lst");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line;

            this.hasExemptApps = false;

            while ((line = br.readLine()) != null) {
                ExpiringRecord ge = new ExpiringRecord();
                // For example, "com.example.app,-1" gives an unlocked entry, while a line without
                // a comma or with a non-numeric deadline gets 0.
                String[] pair = line.split(",");

                // Only a line made of commas, such as ",", splits into zero parts and is skipped;
                // an empty line yields one empty name.
                if (pair.length < 1) {
                    continue;
                } else if (pair.length < 2) {
                    ge.expiresAt = 0;
                } else {
                    try {
                        ge.expiresAt = Long.parseLong(pair[1]);
                    } catch (Exception ex) {
                        ge.expiresAt = 0;
                    }
                }
                ge.packageName = pair[0];
                guarded.add(ge);

                // Remember whether any exempt app is guarded
                if (!this.hasExemptApps) {
                    for (String exempt : AppGuardService.exemptPackages) {
                        if (ge.packageName.equals(exempt)) {
                            this.hasExemptApps = true;
                            break;
                        }
                    }
                }
            }

            br.close();
            isr.close();
            fis.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }

        return guarded;
    }

    /**
     * Rewrites guard_lst in the format loadGuardList reads. MODE_PRIVATE replaces the old
     * content, and write errors are dropped.
     */
    void saveGuardList(List<ExpiringRecord> guarded) {
        try (FileOutputStream fos = openFileOutput("guard_lst", MODE_PRIVATE)) {
            OutputStreamWriter osr = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osr);

            for (ExpiringRecord ge : guarded) {
                // Written in the "package,expiresAt" format that loadGuardList reads back.
                bw.write(ge.packageName + "," + ge.expiresAt);
                bw.newLine();
            }

            bw.close();
            osr.close();
            fos.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * Replaces guard_lst with the given names, each with expiresAt 0.
     */
    void saveGuardNames(List<String> names) {
        try (FileOutputStream fos = openFileOutput("guard_lst", MODE_PRIVATE)) {
            OutputStreamWriter osr = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osr);

            for (String name : names) {
                bw.write(name + "," + 0);
                bw.newLine();
            }

            bw.close();
            osr.close();
            fos.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * Changes only the in-memory list; guard_lst keeps its old deadlines until the next write.
     */
    void resetLockTimes() {
        if (guardedApps == null) return;

        int count = this.guardedApps.size();
        for (int i = 0; i < count; ++i) {
            ExpiringRecord ge = this.guardedApps.get(i);
            ge.expiresAt = 0;
        }
    }

    /**
     * Asks for just the top running task and returns its top activity, or null when the call
     * returns null.
     */
    private ComponentName getForegroundActivity() {
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        return (taskList != null) ? taskList.get(0).topActivity : null;
    }

    /**
     * Starts the relock countdown of unlocked apps other than the one in the foreground.
     *
     * @param currentPackage package now in the foreground
     */
    private void scheduleRelock(String currentPackage) {
        long current = System.currentTimeMillis();
        int count = this.guardedApps.size();
        for (int i = 0; i < count; ++i) {
            ExpiringRecord ge = this.guardedApps.get(i);

            // Only entries marked unlocked get a countdown; entries that already have a deadline
            // keep it.
            if (ge.expiresAt == -1) {
                // No countdown starts for the app in front, or while this app's own screen, such
                // as the PIN screen, is in front.
                if (!currentPackage.equals(ge.packageName) && !currentPackage.equals(ownPackage)) {
                    // For example, a lockDelay of 5 gives a deadline 4000 ms after now.
                    ge.expiresAt = current + (this.lockDelay - 1) * 1000;
                    // Countdowns live only in memory until unlockPackage next rewrites the file.
                    this.listDirty = false;
                }
            }
        }
    }

    /**
     * Cancels first so that starting again replaces the alarm instead of adding a second one; the
     * PendingIntent built here matches the earlier one because the intent and request code are
     * identical.
     */
    private void scheduleAlarm(boolean start) {
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent reguardIntent = new Intent(getApplicationContext(), AppGuardService.class);
        reguardIntent.putExtra("alarm", true);
        PendingIntent reguardAlarm = PendingIntent.getService(getApplicationContext(), 0, reguardIntent, PendingIntent.FLAG_IMMUTABLE);
        alarm.cancel(reguardAlarm);
        if (start) {
            // Fires from elapsed time 0, which has already passed, so the first tick comes at once
            // and then about every 500 ms; ELAPSED_REALTIME does not wake a sleeping device.
            alarm.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    0,
                    500,
                    reguardAlarm);
        }
    }

    /**
     * Re-reads settings, restarts the alarm and refreshes the notification, then stops the service
     * if guarding is now off. The guard list is not reloaded here.
     */
    void reloadSettings() {
        this.enabled = Settings.isAppGuardEnabled(getApplicationContext());
        this.lockDelay = Settings.getUnlockDelay(getApplicationContext());
        this.savedPinLength = Settings.getPassLength(getApplicationContext());
        this.currentPinLength = Settings.getPassword(getApplicationContext()).length();
        this.foregroundPackage = Settings.getLastPackage(getApplicationContext());

        this.scheduleAlarm(true);

        this.updateNotification();

        if ((!this.enabled)
                || (this.savedPinLength != this.currentPinLength)) {
            this.scheduleAlarm(false);
            this.stopSelf();
        }
    }

    /**
     * Returns null when no process holds exactly one package.
     */
    private String getForegroundPackage() {

        // First running process that holds exactly one package
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pkgList.length == 1) {
                return appProcess.pkgList[0];
            }
        }
        return null;
    }

}
