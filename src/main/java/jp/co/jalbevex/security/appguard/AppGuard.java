/*
 * Main screen where the user marks installed apps to guard and turns guarding on or off. Loader 1
 * supplies the app list to the adapter, and each tap saves the selection at once. The switch
 * writes the enable preference and pushes all settings to the accessibility service. Every resume
 * reloads the list, refreshes the lock indicators, records the open time and pushes settings
 * again. Once after creation or a new intent, a resume also asks the service for the lock screen
 * when guarding is on and a full-length PIN exists.
 */
package jp.co.jalbevex.security.appguard;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.jalbevex.security.appguard.loader.InstalledAppLoader;
import jp.co.jalbevex.security.capture.CaptureListActivity;

public class AppGuard extends FinishOnBroadcastActivity implements
		LoaderCallbacks<List<AppEntry>>, OnNavigationItemSelectedListener {
	AppListAdapter adapter;
	private SharedPreferences prefs;
	private ViewGroup emptyView;
	private ListView selectedListView;
	private boolean shouldRefresh = true;
	private LoaderManager loaderManager;
	/**
	 * True only when the stored password's length equals the configured PIN length; with length 4,
	 * a stored "12" or an empty password gives false.
	 */
	private boolean isPinSet() {
		return Settings.getPassword(this).length() == Settings
				.getPassLength(this);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; on screen off it sends the app's
	 * finish action.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Intent sintent = new Intent();
				sintent.setAction("jp.co.jalbevex.security.appguard.ACTION_FINISH");
				getBaseContext().sendBroadcast(sintent);
			}
		}
	};

	/**
	 * setChecked runs last; if it changes the state it fires the switch listener, which saves the
	 * same value, pushes settings and calls back here.
	 */
	private void updateLockUi() {
		((TextView) findViewById(R.id.SetPin))
				.setVisibility(isPinSet() ? View.GONE : View.VISIBLE);
		SwitchCompat switchView = (SwitchCompat)findViewById(R.id.enableService);
		if (Settings.isAppGuardEnabled(this)) {
			switchView.setText(R.string.enableservice);
			switchView.setBackgroundColor(ContextCompat.getColor(this,R.color.accent));
		} else {
			switchView.setText(R.string.msg_maininfoalert);
			switchView.setBackgroundColor(ContextCompat.getColor(this,R.color.grey));
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		switchView
				.setChecked(Settings.isAppGuardEnabled(this));

	}

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appguard_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().findItem(R.id.nav_capture).setVisible(MyApplication.hasFrontCamera(this));

		// Loader 1 is the only loader; onResume fetches it by this id and onDestroy destroys it.
		// onLoadFinished needs the adapter created at the end of this method.
		loaderManager = getSupportLoaderManager();
		loaderManager.initLoader(1, null, this);

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);

		prefs = AppGuardUtils.getPreferences(this);

		emptyView = (ViewGroup) findViewById(R.id.emptyView);

		selectedListView = (ListView) findViewById(R.id.selectedlist);
		// A tap flips whether an app is guarded and saves it. While this app is an active device
		// administrator, unchecking the Settings app still unchecks it but also shows a warning.
		selectedListView.setOnItemClickListener((parent, view, position, id) -> {
			AppEntry value = adapter.getItem(position);
			if (value == null)
				return;
			final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			if (dpm.isAdminActive(new ComponentName(this,
					MyDeviceAdminReceiver.class))
					&& value.packageName.equals("com.android.settings")
					&& value.checked) {
				value.checked = false;
				Toast.makeText(AppGuard.this,
						getString(R.string.google_app_alert), Toast.LENGTH_LONG)
						.show();
			} else {
				value.checked = !value.checked;
			}
			adapter.saveSelection();
		});
		final SwitchCompat enableService = (SwitchCompat) findViewById(R.id.enableService);
		enableService.setChecked(Settings
				.isAppGuardEnabled(this));
		// The order matters: save the flag, then send settings so the service's cached copy
		// matches, then redraw.
		enableService.setOnCheckedChangeListener((view, isChecked) -> {
			prefs.edit().putBoolean(getString(R.string.key_enable), isChecked)
					.apply();
			AppGuardService2.sendSettingsUpdate(this);
			updateLockUi();
		});

		shouldRefresh = true;
		// On first launch with no stored password, a setup dialog appears that a tap outside
		// cannot dismiss; closing it refreshes the UI and pushes settings. The launched flag is
		// saved whether or not the dialog was shown.
		if (!prefs.getBoolean("ALREADY_LAUNCHED", false)) {
			if (Settings.getPassword(this).equals("")) {
				Dialog passSetup = new PasswordSetupDialog(this,
						R.style.DialogTheme);

				passSetup.setOnDismissListener(dialog -> {
					updateLockUi();
					// push the new settings to the service
					AppGuardService2.sendSettingsUpdate(this);
				});
				passSetup.setCanceledOnTouchOutside(false);
				passSetup.show();
			}
			prefs.edit().putBoolean("ALREADY_LAUNCHED", true).apply();
		}
		adapter = new AppListAdapter(this, R.layout.list_installed,
				new ArrayList<>());
		selectedListView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Releases the loader, list listener and adapter, and unregisters the receiver registered
		// in onCreate before the superclass call.
		loaderManager.destroyLoader(1);
		selectedListView.setOnItemClickListener(null);
		selectedListView.setAdapter(null);
		adapter.clear();
		adapter = null;
		emptyView = null;
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

    @Override
    protected void onNewIntent(Intent i) {
        // Makes the next onResume request the lock again, as after onCreate.
        shouldRefresh = true;
        super.onNewIntent(i);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_settings) {
			// open settings menu
			Intent i = new Intent(AppGuard.this, Settings.class);
			startActivity(i);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A forced reload shows the progress view and hides the list until onLoadFinished swaps
		// them back.
		final Loader<?> loader = getSupportLoaderManager().getLoader(1);
		if (loader != null) {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			selectedListView.setVisibility(View.GONE);
			loader.forceLoad();
		}
		updateLockUi();
		// The flag is cleared first, so the lock request happens at most once per creation or new
		// intent; the condition is the same test as isPinSet.
		if (shouldRefresh) {
			shouldRefresh = false;
			if (Settings.isAppGuardEnabled(this)
					&& (Settings.getPassword(this).length() == Settings
							.getPassLength(this))) {
                final Intent intent = new Intent(this, AppGuardService2.class);
                    intent.setAction("jp.co.jalbevex.security.appguard.ACTION_START_LOCK");
                    startService(intent);
            	}
        }
		AppGuardUtils.getPreferences(this).edit()
				.putLong("LAST_OPEND_TIME_MILLIS", System.currentTimeMillis()).apply();
		AppGuardService2.sendSettingsUpdate(this);
	}

	@NonNull
	@Override
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		return new InstalledAppLoader(this);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<AppEntry>> loader,
			List<AppEntry> data) {
		// An empty result shows the empty view in place of the list. Once the adapter is updated,
		// the list handed in is emptied.
		adapter.updateApps(data);
		findViewById(R.id.progress).setVisibility(View.GONE);
		if (data.isEmpty()) {
			selectedListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			selectedListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		data.removeAll(data);
	}

	@Override
	public void onLoaderReset(Loader<List<AppEntry>> loader) {
		// Do Nothing
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Capture opens only when its setting is on, otherwise a toast explains. Every selection
		// closes the drawer and is reported as handled.
		switch (item.getItemId()) {
			case R.id.nav_manage:
				Intent i = new Intent(AppGuard.this, Settings.class);
				startActivity(i);
				break;

			case R.id.nav_capture:
				if (Settings.isCaptureEnabled(this)) {
                    startActivity(new Intent(this, CaptureListActivity.class));
                } else {
                    Toast.makeText(this, R.string.message_capturelist_toast, Toast.LENGTH_LONG).show();
                }
				break;

			default:
				break;
		}

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
	}

}
