/*
 * Lets the user clear the app's password by confirming the credentials of the account stored under
 * the reset-mail key, using account type com.google. onCreate starts the account manager's
 * confirmation with this activity as both host and callback, and run receives the outcome. A
 * confirmed result clears the stored password. Either result sends the app's finish broadcast and
 * closes this screen.
 */
package jp.co.jalbevex.security.appguard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

public class AccountActivity extends FinishOnBroadcastActivity implements
        AccountManagerCallback<Bundle> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        String resetMail = AppGuardUtils.getPreferences(getApplicationContext())
                .getString(getString(R.string.key_resetmail), null);
        // Passing this as the activity lets the account manager show its own confirmation screen;
        // the result arrives later in run instead of being returned here.
        accountManager.confirmCredentials(
                new Account(resetMail, "com.google"), null, this, this, null);

        // Close AppGuard Intent
        Intent fintent = new Intent("jp.co.jalbevex.security.appguard.ACTION_FINISH");
        sendBroadcast(fintent);
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // getResult waits for the outcome; a cancel, I/O or authenticator failure falls into
            // the empty catch blocks, leaving this screen open and nothing changed.
            Bundle bundle = future.getResult();
            if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {

                Toast.makeText(getApplicationContext(),
                        R.string.msg_reseted_pass, Toast.LENGTH_LONG).show();

                SharedPreferences p = AppGuardUtils
                        .getPreferences(getApplicationContext());
                SharedPreferences.Editor e = p.edit();
                // An empty password has length 0, so the checks that compare the password length
                // with the configured PIN length fail unless that length is itself 0.
                e.putString(
                        getApplicationContext().getString(R.string.key_pass),
                        "");
                e.commit();
            
                // Close AppGuard Intent
                Intent fintent = new Intent("jp.co.jalbevex.security.appguard.ACTION_FINISH");
                sendBroadcast(fintent);
                finish();
            }

            else {
                // Close AppGuard Intent
                Intent fintent = new Intent("jp.co.jalbevex.security.appguard.ACTION_FINISH");
                sendBroadcast(fintent);
                finish();
            }
        } catch (OperationCanceledException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } catch (AuthenticatorException e) {
            // ignore
        }
    }

}
