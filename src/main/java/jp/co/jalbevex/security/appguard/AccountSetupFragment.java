/*
 * Runs a setup page where the user picks one of the device's Google accounts or skips that step.
 * onAttach requires the host to implement AccountSetupListener, onActivityCreated binds the
 * buttons, spinner and adapter, and onResume reloads the account list each time the page returns
 * to the front. Continue stores the selected account name under key_resetmail. Skip stores
 * SKIPPED_ACCOUNT as true and an empty key_resetmail. Both then pass the clicked view to the
 * listener. onDestroyView releases the view references and onDetach drops the listener.
 */
package jp.co.jalbevex.security.appguard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import jp.co.jalbevex.security.appguard.util.IntentHelper;

public class AccountSetupFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the host activity, set in onAttach and cleared in onDetach, which is why the click
     * handlers check it for null.
     */
    private AccountSetupListener listener;
    private Spinner accountSpinner;
    private Button addAccountButton;
    private Button continueButton;
    /**
     * Raw adapter of account-name strings, created in onActivityCreated and shown in
     * accountSpinner.
     */
    private ArrayAdapter accountAdapter;
    private Button skipButton;
    private View rootView;

    public AccountSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment AccountSetupFragment.
     */
    public static AccountSetupFragment newInstance() {
        return new AccountSetupFragment();
    }

    /**
     * Runs from onResume, after onActivityCreated has created the views. With no Google accounts
     * it disables the spinner and the continue button and leaves the adapter's items as they were.
     * Otherwise it refills the adapter with the account names, so two accounts give two spinner
     * entries, and enables both controls.
     */
    private void loadGoogleAccounts() {
        AccountManager am = AccountManager.get(getContext());
        Account[] accounts = am.getAccountsByType("com.google");

        if(accounts.length == 0){
            // Googleアカウントが登録されていない
            accountSpinner.setEnabled(false);
            continueButton.setEnabled(false);
        }
        else{
            // Clearing first keeps repeated resumes from adding the same names twice.
            accountAdapter.clear();
            for(int i = 0; i < accounts.length; i++){
                accountAdapter.add(accounts[i].name);
            }
            accountSpinner.setEnabled(true);
            continueButton.setEnabled(true);
            accountAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        accountSpinner.setAdapter(null);
        accountSpinner = null;

        addAccountButton.setOnClickListener(null);
        addAccountButton = null;

        continueButton.setOnClickListener(null);
        continueButton = null;

        skipButton.setOnClickListener(null);
        skipButton = null;

        accountAdapter = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so an account added in the system screen shows up when the user
        // comes back.
        loadGoogleAccounts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("InlinedApi")
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.buttonAddAccount:
            {
                // On Oreo and later the account chooser is started with request code 1.
                // onActivityResult only calls super, so the list is refreshed by onResume instead.
                if (AppGuardUtils.isOreoOrLater()) {
                    startActivityForResult(IntentHelper.createAccountChooserIntent(), 1);
                }
                else {
                    // Before Oreo, opens the system add-account screen limited to the Google
                    // account type.
                    Intent addAccountIntent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    addAccountIntent.putExtra(android.provider.Settings.EXTRA_ACCOUNT_TYPES, new String[]{
                            "com.google"
                    });
                    getContext().startActivity(addAccountIntent);
                }
            }
            break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement AccountSetupListener throws a
        // RuntimeException.
        if (context instanceof AccountSetupListener) {
            listener = (AccountSetupListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("ApplySharedPref")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        addAccountButton = (Button)view.findViewById(R.id.buttonAddAccount);
        addAccountButton.setOnClickListener(this);
        // On Oreo and later the button opens a chooser, so its label becomes
        // choose_google_account.
        if (AppGuardUtils.isOreoOrLater()) {
            addAccountButton.setText(R.string.choose_google_account);
        }

        accountSpinner = (Spinner)view.findViewById(R.id.spinner);
        accountAdapter=new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accountAdapter);

        continueButton = (Button)view.findViewById(R.id.buttonContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The spinner is enabled only after loadGoogleAccounts found at least one
                    // account, so a save happens only when a name is there to select.
                    if(accountSpinner.isEnabled()) {

                        String selectedAccount = (String) accountSpinner.getSelectedItem();
                        SharedPreferences.Editor preferences = AppGuardUtils.getPreferences(getContext()).edit();
                        // apply writes in the background, and the listener is called right after
                        // without waiting for it.
                        preferences.putString(getString(R.string.key_resetmail), selectedAccount).apply();
                    }

                    listener.onFragmentInteraction(v);
                }
            }
        });

        skipButton = (Button)view.findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the skip flag and blanks key_resetmail in a single edit, so both values
                // change together.
                AppGuardUtils.getPreferences(getContext()).edit()
                        .putBoolean("SKIPPED_ACCOUNT", true)
                        .putString(getString(R.string.key_resetmail), "").apply();
                if (listener != null) {
                    listener.onFragmentInteraction(v);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setup_account, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface AccountSetupListener {
        void onFragmentInteraction(View v);
    }

}
