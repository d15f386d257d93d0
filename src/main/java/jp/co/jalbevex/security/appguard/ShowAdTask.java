package jp.co.jalbevex.security.appguard;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows PassLock's ad slot, which AdLifecycle fills, once the lock screen is up.
 */
public class ShowAdTask extends AsyncTask<Void, Void, Void> {
    private final PassLock passLock;

    public ShowAdTask(PassLock passLock) {
        this.passLock = passLock;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        passLock.adContainer = (ViewGroup) passLock.findViewById(R.id.adContainer);
        passLock.adContainer.setVisibility(View.VISIBLE);
    }
}
