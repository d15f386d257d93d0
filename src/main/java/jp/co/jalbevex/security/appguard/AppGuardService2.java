/*
 * Watches window-state changes and starts the lock overlay through GuardService when a guarded app
 * comes to the front and its unlock period has passed. Settings are cached in fields: loadSettings
 * fills them in onCreate, and ACTION_UPDATE_SETTING intents from sendSettingsUpdate replace them.
 * In each ExpiringRecord of lockedApps, an expiresAt of -1 marks the app unlocked, 0 is the reset
 * value, and other values are the time in milliseconds when the unlock period ends. currentPackage
 * and currentClass hold the last handled window so repeats are skipped. A receiver resets timers
 * on screen off, unlocks apps on request and clears that window state.
 */
package jp.co.jalbevex.security.appguard;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.util.List;

public class AppGuardService2 extends AccessibilityService {

	/**
	 * These caches mirror sendSettingsUpdate's extras; locking runs only while serviceEnabled is
	 * true and passLengthSetting equals passWordLength.
	 */
	private boolean serviceEnabled;
	private long unlockTimeSetting;
	private int passLengthSetting;
	private int passWordLength;
	private boolean shouldLockRecent;
	/**
	 * Filled in onCreate, by reloadLockedApps, or on the first window event if still null;
	 * unlockPackage and startUnlockTimers change its records in place.
	 */
	private List<ExpiringRecord> lockedApps = null;
	private List<ResolveInfo> homeActivities;
	private List<InputMethodInfo> inputMethods;
	private String currentPackage = null;
	private String currentClass = null;
	private boolean initialized = false;
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Refreshes the cached home activities so launcher changes take effect, then starts
			// GuardService.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeActivities = getPackageManager().queryIntentActivities(
						homeIntent, 0);

				GuardService.start(context);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Resets all timers, sends the user home if the front window is this app or a
				// guarded app, forgets the window, then asks GuardService to remove its view and
				// stop.
				resetUnlockTimers();

				if ("jp.co.jalbevex.security.appguard".equals(
						currentPackage)) {
					AppGuardUtils.goToHome(context);
				} else {
					final int N = lockedApps.size();
					for (int i = 0; i < N; i++) {
						final ExpiringRecord record = lockedApps.get(i);
						if (record.packageName.equals(currentPackage)) {
							AppGuardUtils.goToHome(context);
							break;
						}
					}
				}
				currentPackage = currentClass = null;

				GuardService.requestRemove(context);
				GuardService.requestStop(context);
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				final String reason = intent
						.getStringExtra("reason");
				AppGuardUtils.debugLog("===CLOSE_SYSTEM_DIALOGS:"
						+ reason + " pkg:" + currentPackage + "/"
						+ currentClass);
				// With recent-app locking on and guarding active, opening recents shows the guard
				// for a placeholder package; the return skips the remove request below.
				if ("recentapps"
						.equals(reason)) {
					if (shouldLockRecent) {
						if (serviceEnabled
								&& passLengthSetting == passWordLength) {
							currentPackage = "UNKNOWN_PACKAGE";
							currentClass = "UNKNOWN_CLASS";
							GuardService.startGuard(context, currentPackage,
									false);
							return;
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						ActivityInfo aInfo = Settings
								.getHomeActivityInfo(context);
						if (aInfo != null
								&& "com.google.android.apps.nexuslauncher"
										.equals(aInfo.packageName)) {
							if ("com.google.android.apps.nexuslauncher.NexusLauncherActivity"
									.equals(currentClass)) {
								currentPackage = currentClass = null;
								return;
							}
						} else {
							if ("com.android.quickstep.RecentsActivity"
									.equals(currentClass)) {
								currentPackage = currentClass = null;
								return;
							}
						}
					}
				} else if ("dream"
						.equals(reason)) {
					return;
				}
				currentPackage = currentClass = null;
				GuardService.requestRemove(context);
			} else if ("jp.co.jalbevex.security.appguard.ACTION_GUARD_UNLOCK".equals(action)) {
				// on unlock
				final String pkgName = intent.getStringExtra("extra_package");
				unlockPackage(pkgName);
			}
		}
	};

	/**
	 * The extra names must match those read under ACTION_UPDATE_SETTING in onStartCommand, where a
	 * missing enable flag defaults to true.
	 */
	public static void sendSettingsUpdate(Context context) {
		Intent setupIntent = new Intent(context, AppGuardService2.class);
		setupIntent.setAction("jp.co.jalbevex.security.appguard.ACTION_UPDATE_SETTING");
		setupIntent.putExtra("mbServiceEnable",
				Settings.isAppGuardEnabled(context));
		setupIntent.putExtra("mUnlocktimeSetting",
				Settings.getUnlockDelay(context));
		setupIntent.putExtra("mPassLengthSetting",
				Settings.getPassLength(context));
		setupIntent.putExtra("mPassWordLength",
				Settings.getPassword(context).length());
		setupIntent.putExtra("mShouldLockRecent",
				Settings.isLockRecentEnabled(context));
		context.startService(setupIntent);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType()) {
			final CharSequence name = event.getPackageName();
			if (name != null) {
				handleWindowChange(event);
			}
		}
	}

	@Override
	public void onInterrupt() {
		// Not Implemented
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			GuardService.requestRelayout(this);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

		filter.addAction("jp.co.jalbevex.security.appguard.ACTION_GUARD_UNLOCK");
		// Not exported, so the unlock action comes only from this app, while system screen and
		// dialog broadcasts still arrive.
		ContextCompat.registerReceiver(this, screenReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
		loadSettings();
		lockedApps = AppGuardUtils.loadGuardList(this);
		initialized = false;

		// handleWindowChange treats these packages as the home screen; the screen-on handler
		// queries them again.
		final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeActivities = getPackageManager().queryIntentActivities(homeIntent,
				0);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		screenReceiver = null;
		super.onDestroy();
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start-lock guards this app's own package, read-lockapp replaces the list, and
		// update-setting copies the extras into the cached fields; other or null intents go only
		// to the superclass.
		if (intent != null && "jp.co.jalbevex.security.appguard.ACTION_START_LOCK".equals(intent.getAction())) {
			GuardService.startGuard(this, getPackageName(), false);
		} else if(intent != null && "jp.co.jalbevex.security.appguard.ACTION_READ_LOCKAPP".equals(intent.getAction())){
			reloadLockedApps();
		} else if (intent != null && "jp.co.jalbevex.security.appguard.ACTION_UPDATE_SETTING".equals(intent.getAction())) {
			serviceEnabled = intent.getBooleanExtra("mbServiceEnable", true);
			unlockTimeSetting = intent.getLongExtra("mUnlocktimeSetting", 0);
			passLengthSetting = intent.getIntExtra("mPassLengthSetting", 0);
			passWordLength = intent.getIntExtra("mPassWordLength", 0);
			shouldLockRecent = intent.getBooleanExtra("mShouldLockRecent",
					false);

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void loadSettings() {
		serviceEnabled = Settings.isAppGuardEnabled(this);
		unlockTimeSetting = Settings.getUnlockDelay(this);
		passLengthSetting = Settings.getPassLength(this);
		passWordLength = Settings.getPassword(this).length();
		shouldLockRecent = Settings.isLockRecentEnabled(this);

		if ("jp.co.jalbevex.security.appguard".equals(currentPackage)) {
			currentPackage = currentClass = null;

		}
	}

	private void lockPackage(String packageName) {
		// The third startGuard argument is true when no browser resolves for a plain http URL. It
		// is false only when the package is com.android.vending or the resolved browser's package
		// name ends with it, as when the package is the browser itself.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://"));

		final ResolveInfo res = getPackageManager()
				.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
		GuardService
				.startGuard(
						this,
						packageName,
						res == null
								|| (!"com.android.vending".equals(packageName) && !res.activityInfo.packageName
										.endsWith(packageName)));
	}

	public void reloadLockedApps(){
		lockedApps = AppGuardUtils.loadGuardList(this);
	}
	/**
	 * Starts the countdown for each app marked unlocked (-1) except the one being entered;
	 * entering this app starts none. The end is now + (unlockTimeSetting - 1) * 1000 + 750 ms: 5
	 * seconds gives now + 4750, 0 gives now - 250, already past.
	 */
	private void startUnlockTimers(String packageName) {
		final long currentTime = System.currentTimeMillis();
		final int N = lockedApps.size();
		for (int i = 0; i < N; i++) {
			final ExpiringRecord record = lockedApps.get(i);
			if (record.expiresAt == -1) {
				if (!packageName.equals(record.packageName)
						&& !packageName
								.equals("jp.co.jalbevex.security.appguard")) {
					record.expiresAt = currentTime + (unlockTimeSetting - 1)
							* 1000 + 750;
				}
			}
		}
	}

	void handleWindowChange(AccessibilityEvent event) {
		if (!initialized) {
			// first event: make sure the lock list is loaded and reset the timers
			initialized = true;
			if (lockedApps == null) {
				lockedApps = AppGuardUtils.loadGuardList(this);
			}
			resetUnlockTimers();
		}
		// Nothing is handled while guarding is off or the password length differs from the
		// configured PIN length.
		if (!serviceEnabled || passLengthSetting != passWordLength)
			return;

		final String packageName = event.getPackageName().toString();

		final CharSequence className = event.getClassName();

		final String windowClass = className == null ? "" : className
				.toString();

		if ("jp.co.jalbevex.security.appguard".equals(packageName)) {
			// do nothing. it is opened by my app.
			return;
		}

		// currentClass is set together with currentPackage everywhere, so it is non-null here.
		if (currentPackage != null && currentPackage.equals(packageName)
				&& currentClass.equals(windowClass)) // repeated launch of same
													// activity (such as home
													// activity)
			return;

		// A package counts as home when it matches a home activity's package, unless that name is
		// a prefix of com.android.settings.
		if (homeActivities != null) {
			boolean foundHome = false;
			for (ResolveInfo info : homeActivities) {
				if (packageName.equals(info.activityInfo.packageName)
						&& !"com.android.settings".startsWith(info.activityInfo.packageName)
				) {
					foundHome = true;
					break;
				}
			}
			if (foundHome) {
				// still at home screen
				currentPackage = packageName;
				currentClass = windowClass;

				if (unlockTimeSetting != -1) {
					// An empty name matches no package and is not AppGuard's package, so every
					// unlocked app with a package name starts its timer.
					startUnlockTimers("");
				}
				return;
			}
		}

		// Don't lock non-launchable apps (e.g system launcher)
		if (getPackageManager().getLaunchIntentForPackage(packageName) == null)
			return;
		if ("com.android.settings".equals(packageName)
				&& "com.android.settings.password.ConfirmDeviceCredentialActivity"
						.equals(windowClass)) {
			return; // ignore a password confirmation dialog.
		}
		

		// From Android O, the overlay-permission settings screen locks directly, without the
		// guarded-list or timer checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& "com.android.settings".equals(packageName)
                && "com.android.settings.Settings$AppDrawOverlaySettingsActivity".equals(windowClass)){
			this.currentPackage = packageName;
			this.currentClass = windowClass;
			lockPackage(packageName);
			return;
		}
		// ignore input methods and the system UI
		if (!"com.google.android.googlequicksearchbox".equals(packageName)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (inputMethods == null) {
					inputMethods = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.getEnabledInputMethodList();
				}
				if (inputMethods != null) {
					for (InputMethodInfo info : inputMethods) {
						if (event.getPackageName().equals(info.getPackageName())) {
							return;
						}
					}
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "com.android.systemui"
					.equals(packageName)) {
				return;
			}
		}
		// shouldLockPackage locks currentPackage, so it must hold this package before the call.
		currentPackage = packageName;
		currentClass = windowClass;
		shouldLockPackage(packageName);
	}

	/**
	 * Starts the other unlocked apps' timers first, then checks this package. Under the -1 unlock
	 * setting no timers run, so an app is locked unless its record is -1, and stays unlocked until
	 * screen off resets it. Otherwise the app is locked when isExpired says so. Null and this app
	 * never lock.
	 */
	private boolean shouldLockPackage(String packageName) {
		if (packageName == null)
			return false;

		if (unlockTimeSetting != -1) {
			startUnlockTimers(packageName);
		}

		if (packageName.equals("jp.co.jalbevex.security.appguard")) {
			return false;
		}

		final int n = lockedApps.size();
		for (int i = 0; i < n; i++) {
			final ExpiringRecord record = lockedApps.get(i);
			if (packageName.equals(record.packageName)) {
				// if timer is -1, lock unless the app was unlocked
				if (unlockTimeSetting == -1) {
					if (record.expiresAt != -1) {
						lockPackage(currentPackage);
						return true;
					}
					continue;
				}
				if (record.isExpired()) {
					lockPackage(currentPackage);
					return true;
				}

			}
		}

		return false;
	}

	public void unlockPackage(String pkgName) {
		// Marks only the first matching record unlocked, then saves the whole list even when no
		// name matched; an empty or null list returns without saving.
		if (lockedApps == null || lockedApps.isEmpty()) {
			return;
		}
		final int N = lockedApps.size();

		for (int i = 0; i < N; i++) {
			final ExpiringRecord record = lockedApps.get(i);
			if (record.packageName.equals(pkgName)) {
				// mark as unlocked; timers are reset when the screen turns off
				record.expiresAt = -1;
				break;
			}
		}
		
		AppGuardUtils.saveGuardList(this, lockedApps);
	}

	void resetUnlockTimers() {
		// Setting every record to 0 removes all unlocked marks, so under the -1 setting each
		// guarded app locks on its next appearance.
		if (lockedApps == null)
			return;

		final int n = lockedApps.size();
		for (int i = 0; i < n; i++) {
			lockedApps.get(i).expiresAt = 0;
		}
	}
	
	
	/**
	 * Through a start intent, makes the running service replace its list with what loadGuardList
	 * returns.
	 */
	public static void requestReloadLockedApps(Context context){
		final Intent intent =new Intent(context, AppGuardService2.class);
		intent.setAction("jp.co.jalbevex.security.appguard.ACTION_READ_LOCKAPP");
		context.startService(intent);
	}
}
