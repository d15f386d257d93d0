package jp.co.jalbevex.security.appguard;

import android.app.Activity;

/**
 * Base of the older version's screens, GuardList and PassLock.
 */
public class BaseActivity extends Activity {
}
