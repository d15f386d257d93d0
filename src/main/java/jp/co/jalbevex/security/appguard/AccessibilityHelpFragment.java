/*
 * Shows a setup page that sends the user to the system accessibility settings. The view is
 * inflated in onCreateView, the buttons are wired in onActivityCreated and unwired in
 * onDestroyView, so onActivityCreated needs the view that onCreateView produced. Tapping the
 * accessibility button opens the system accessibility settings and, on Lollipop or later, lays a
 * short-lived help overlay over them. Below Lollipop the layout shows a separate description
 * instead. The FAQ button opens a URL taken from resources and finishes the host activity.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AccessibilityHelpFragment extends Fragment implements View.OnClickListener {

    private Button accessibilityButton;

    public AccessibilityHelpFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment AccessibilityHelpFragment.
     */
    public static AccessibilityHelpFragment newInstance() {
        return new AccessibilityHelpFragment();
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment, and the overlay-removal runnable runs there.
     */
    private Handler handler = new Handler();

    // Shows the accessibility help text as an overlay and removes it after two seconds.
    private void showAccessibilityOverlay(){
        final View view = View.inflate(getContext(), R.layout.accessibility_help, null);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android O and later take TYPE_APPLICATION_OVERLAY for app overlay windows, while older
        // releases use TYPE_SYSTEM_ALERT.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay's area pass to the settings screen
        // underneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x=0;
        params.y=0;
        final WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // Fixes the overlay's orientation for the two seconds it is shown.
        AppGuardUtils.lockScreenOrientation(windowManager, params);
        TextView tv = ((TextView)view.findViewById(R.id.accessibilityDescription));
        tv.setText(getString(R.string.accessibility_help, getString(R.string.app_name)));
        // The view is added to the window manager rather than to this fragment's hierarchy, so it
        // stays on screen over the settings activity started just before.
        windowManager.addView(view, params);
        // Nothing cancels this callback, so the view is removed 2000 ms after posting whatever
        // state the fragment is in by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(view);
            }
        }, 2000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the listener releases the anonymous click listener, which holds a reference to
        // this fragment.
        accessibilityButton.setOnClickListener(null);
        accessibilityButton = null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accessibilityButton = (Button)getView().findViewById(R.id.btnSettingAccesibility);
        accessibilityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The settings activity is started first and the overlay added afterwards, so the
                // overlay appears above the settings screen.
                AccessibilityHelpFragment.this.startActivity(new Intent(
                        android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS
                ));
                if (AppGuardUtils.isLollipopOrLater()) {
                    showAccessibilityOverlay();
                }
            }
        });

        // The FAQ button's clicks go to this fragment's own onClick.
        Button faqButton = (Button)getView().findViewById(R.id.buttonFaq);
        faqButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // Only the FAQ button id is handled, and any other id does nothing.
            case R.id.buttonFaq: {
                String url = getString(R.string.faq5);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Finishing the host after launching the URL means pressing back does not return
                // to this setup page.
                getActivity().finish();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_accessibility, container, false);
        // Shows the older description only below Lollipop, the same check that decides whether the
        // overlay appears.
        view.findViewById(R.id.pre_lollipop_accessibility_description).setVisibility(
                AppGuardUtils.isLollipopOrLater() ? View.GONE : View.VISIBLE);
        return view;
    }

}
