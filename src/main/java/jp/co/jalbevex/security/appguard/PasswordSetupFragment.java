/*
 * Runs a setup page where the user picks a password length. onAttach requires the host to
 * implement PasswordSetupListener. onActivityCreated fills a spinner from the entries_passlength
 * array and preselects the stored value from Settings.getPassLength. The button saves the selected
 * entry under key_pass_length and then notifies the listener. onDestroyView drops the view
 * references and onDetach drops the listener.
 */
package jp.co.jalbevex.security.appguard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

public class PasswordSetupFragment extends Fragment {
    /**
     * Holds the host activity, set in onAttach and cleared in onDetach, which is why the button
     * handler checks it for null.
     */
    private PasswordSetupListener listener;
    private Spinner lengthSpinner;
    private Button passwordButton;
    private View rootView;
    private ArrayAdapter lengthAdapter;

    public PasswordSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment PasswordSetupFragment.
     */
    public static PasswordSetupFragment newInstance() {
        return new PasswordSetupFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lengthAdapter = null;
        // Detaches the adapter from the spinner before the references are dropped.
        lengthSpinner.setAdapter(null);
        lengthSpinner = null;
        passwordButton.setOnClickListener(null);
        passwordButton = null;
        lengthAdapter = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasswordSetupListener) {
            listener = (PasswordSetupListener) context;
        } else {
            // Attaching to a host that does not implement PasswordSetupListener throws a
            // RuntimeException.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("ApplySharedPref")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lengthSpinner = (Spinner)getView().findViewById(R.id.spinnerLength);

        lengthAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item);
        String[] entries = getResources().getStringArray(R.array.entries_passlength);
        for (int i = 0; i < entries.length; i++){
            lengthAdapter.add(entries[i]);
        }
        lengthSpinner.setAdapter(lengthAdapter);
        int currentLength = Settings.getPassLength(getContext());
        // getPosition looks for the decimal string of the stored length among the entries, so 6 is
        // searched as "6". When no entry matches it returns -1, and that value goes straight to
        // setSelection.
        int index = lengthAdapter.getPosition(String.valueOf(currentLength));
        lengthSpinner.setSelection(index);

        passwordButton = (Button)getView().findViewById(R.id.btnSettingPass);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    // The chosen entry is stored as its string, not as a number, so
                    // key_pass_length holds text such as "6".
                    String pwlength = (String) lengthSpinner.getSelectedItem();
                    SharedPreferences.Editor preferences = AppGuardUtils.getPreferences(getContext()).edit();
                    // apply writes in the background, and the listener is notified right away
                    // without waiting for it.
                    preferences.putString(getString(R.string.key_pass_length), pwlength).apply();
                    listener.onFragmentInteraction(v);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setup_password, container, false);

        return rootView;
    }

    public interface PasswordSetupListener {
        void onFragmentInteraction(View v);
    }

}
