/*
 * Shows the sign-in screen and runs the sign-in request. newInstance packs the Registration
 * feature and an on-launch flag into the arguments, and onAttach takes the client and request
 * queue from the host activity. onCreateView binds the views and calls updateState, which derives
 * every visibility and the button's enabled state from whether the client reports a signed-in user
 * and whether _request is in flight. signIn validates the form, builds the parameters from the
 * client plus email and password, and posts them; the response handlers clear _request, record the
 * sign-in through the client and refresh the screen, while onDestroyView cancels a request still
 * pending.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ErrorTextWatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in screen of the registration feature: email and password, or, when signed in, who is
 * signed in and a sign-out button. The host activity must implement FeatureSupportInterface (for
 * the client) and VolleyProvider.
 */
public class LoyaltyFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = LoyaltyFragment.class.getSimpleName();

    /**
     * The argument keys must match those read in onAttach and updateState; onLaunch true adds the
     * remind and skip buttons while nobody is signed in.
     */
    public static LoyaltyFragment newInstance(Registration registration, boolean onLaunch) {
        LoyaltyFragment fragment = new LoyaltyFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.registration.FEATURE", registration);
        args.putBoolean("com.quavaren.registration.ON_LAUNCH", onLaunch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-null only while a sign-in POST is in flight; updateState treats it as the busy flag, and
     * both response handlers and onDestroyView reset it.
     */
    private Registration _feature;
    /**
     * Null when the host has no registration client; sign-in is then disabled and the sign-out and
     * skip clicks leave the client untouched.
     */
    private RegistrationClient _client;
    private VolleyProvider _volleyProvider;
    private Request<String> _request;

    private TextView _signedIn;
    private View _form;
    private TextInputLayout _emailLayout;
    private EditText _email;
    private TextInputLayout _passwordLayout;
    private EditText _password;
    private TextView _error;
    private ProgressBar _progress;
    private Button _signIn;
    private Button _signOut;
    private View _launchButtons;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the host activity does not implement
        // FeatureSupportInterface and VolleyProvider.
        _client = ((FeatureSupportInterface) context).getRegistrationClient();
        _volleyProvider = (VolleyProvider) context;
        // onAttach runs before onCreateView, so _feature is set by the time the colours and texts
        // are read there.
        _feature = getArguments().getParcelable("com.quavaren.registration.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        TextView reason = (TextView) view.findViewById(R.id.loyaltyReason);
        // A null or empty reason hides the line with GONE, which removes it from the layout rather
        // than leaving blank space.
        if (!TextUtils.isEmpty(_feature.getReasonText())) {
            reason.setText(_feature.getReasonText());
            reason.setTextColor(colors.getForeground());
        } else {
            reason.setVisibility(View.GONE);
        }

        _signedIn = (TextView) view.findViewById(R.id.loyaltySignedIn);
        _signedIn.setTextColor(colors.getForeground());
        _form = view.findViewById(R.id.loyaltyForm);
        _emailLayout = (TextInputLayout) view.findViewById(R.id.loyaltyEmailLayout);
        _email = (EditText) view.findViewById(R.id.loyaltyEmail);
        _passwordLayout = (TextInputLayout) view.findViewById(R.id.loyaltyPasswordLayout);
        _password = (EditText) view.findViewById(R.id.loyaltyPassword);
        _error = (TextView) view.findViewById(R.id.loyaltyError);
        _progress = (ProgressBar) view.findViewById(R.id.loyaltyProgress);
        _signIn = (Button) view.findViewById(R.id.loyaltySignIn);
        _signOut = (Button) view.findViewById(R.id.loyaltySignOut);

        ErrorTextWatcher.watch(_email, true);
        ErrorTextWatcher.watch(_password, false);
        _signIn.setOnClickListener(this);
        _signOut.setOnClickListener(this);
        _launchButtons = view.findViewById(R.id.loyaltyLaunchButtons);
        view.findViewById(R.id.loyaltyRemind).setOnClickListener(this);
        view.findViewById(R.id.loyaltySkip).setOnClickListener(this);

        Button legal = (Button) view.findViewById(R.id.loyaltyLegal);
        // The legal button needs both a label and a link; with either missing it is hidden, so the
        // click branch that parses the link only runs with a non-empty link.
        if (!TextUtils.isEmpty(_feature.getLegalButtonText()) && !TextUtils.isEmpty(_feature.getLegalButtonLink())) {
            legal.setText(_feature.getLegalButtonText());
            legal.setOnClickListener(this);
        } else {
            legal.setVisibility(View.GONE);
        }

        // Sets the first visibilities, including for a user who was already signed in on an
        // earlier run.
        updateState();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Volley does not deliver a response for a cancelled request, so the handlers never run
        // against the views of a destroyed layout.
        if (_request != null) {
            _request.cancel();
            _request = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loyaltySignIn) {
            signIn();
        } else if (id == R.id.loyaltySignOut) {
            if (_client != null) {
                _client.signOut();
            }
            // Refreshes right away: the client has already removed the stored email and level, so
            // the form comes back.
            updateState();
        } else if (id == R.id.loyaltyRemind || id == R.id.loyaltySkip) {
            // Remind: the screen opens again on the next launch. Skip: it does not.
            if (id == R.id.loyaltySkip && _client != null) {
                _client.skipOnLaunch();
            }
            logEvent(id == R.id.loyaltySkip ? EventTrackerInterface.EventType.REGISTRATION_SKIP
                    : EventTrackerInterface.EventType.REGISTRATION_REMIND);
            // Opens the first feature returned for parent 0 whose display type is HOME_SCREEN; if
            // none matches, the click only logs the event and the screen stays.
            for (Feature feature : ((FeatureSupportInterface) getActivity()).getFeaturesWithParent(0)) {
                if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    feature.onSelected(getActivity(), (FeatureSupportInterface) getActivity());
                    break;
                }
            }
        } else if (id == R.id.loyaltyLegal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_feature.getLegalButtonLink()));
            // With no app able to view the link the tap does nothing, instead of startActivity
            // throwing ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    private void updateState() {
        // Signed in means the level key exists in the client's preferences, so a level stored as
        // an empty string still counts as signed in.
        boolean signedIn = _client != null && _client.isSignedIn();
        boolean busy = _request != null;
        _signedIn.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            // The string is formatted with the stored email and user level as its two arguments.
            _signedIn.setText(getString(R.string.registration_signed_in, _client.getEmail(), _client.getUserLevel()));
        }
        _form.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        _signOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // Remind and skip show only on the launch screen and only before sign-in; the in-app
        // screen never shows them.
        _launchButtons.setVisibility(!signedIn && getArguments().getBoolean("com.quavaren.registration.ON_LAUNCH")
                ? View.VISIBLE : View.GONE);
        // Disabled while a request is in flight, which keeps a second tap from starting a parallel
        // sign-in and overwriting _request.
        _signIn.setEnabled(!busy && _client != null);
        _progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void signIn() {
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        final String email = _email.getText().toString().trim();
        String password = _password.getText().toString();
        boolean valid = true;
        // Both fields are checked before returning, so an invalid email and an empty password show
        // their errors together.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailLayout.setErrorEnabled(true);
            _emailLayout.setError(getString(R.string.registration_error_email));
            valid = false;
        }
        if (password.isEmpty()) {
            _passwordLayout.setErrorEnabled(true);
            _passwordLayout.setError(getString(R.string.registration_error_password));
            valid = false;
        }
        // A missing client stops here silently, after any field errors have been shown.
        if (!valid || _client == null) {
            return;
        }

        final Map<String, String> params = new HashMap<>();
        // Service parameters go in first, so the email and password put afterwards replace any
        // same-named keys the service added.
        _client.addSignInParameters(params);
        params.put("email", email);
        params.put("password", password);
        // Volley cannot encode a null value, so unset service parameters are left out.
        while (params.values().remove(null)) { }

        // Hides the previous attempt's error before the new request starts.
        _error.setVisibility(View.GONE);
        _request = new StringRequest(Request.Method.POST, _client.getSignInUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        _request = null;
                        try {
                            // A body without user_level yields the empty string, which still
                            // stores a level and so counts as signed in; only an unparseable body
                            // is treated as a failure.
                            _client.onSignedIn(email, new JSONObject(response).optString("user_level", ""));
                            logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
                            // Reached only after a successful sign-in, so a failed attempt keeps
                            // the password for a retry.
                            _password.setText(null);
                        } catch (JSONException e) {
                            Log.w(TAG, "Unreadable sign-in response: " + e.getMessage());
                            showError(R.string.registration_error_failed);
                        }
                        // The response can arrive after the fragment is detached; updateState
                        // calls getString, which throws once the fragment is no longer attached.
                        if (isAdded()) {
                            updateState();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        _request = null;
                        // With no network response, as on a timeout or no connection, the status
                        // is 0 and the generic failure shows; 401 and 403 show the bad-credentials
                        // message.
                        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        showError(status == 401 || status == 403 ? R.string.registration_error_credentials
                                : R.string.registration_error_failed);
                        if (isAdded()) {
                            updateState();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams to build the form-encoded POST body from the map filled
                // above.
                return params;
            }
        };
        _request.setShouldCache(false);
        _volleyProvider.getRequestQueue().add(_request);
        // Shows the progress bar and disables the sign-in button while the request runs.
        updateState();
    }

    private void logEvent(EventTrackerInterface.EventType type) {
        // Events are logged only when the host activity tracks them; otherwise they are dropped.
        if (getActivity() instanceof EventTrackerInterface) {
            ((EventTrackerInterface) getActivity()).logEvent(type);
        }
    }

    private void showError(int message) {
        // _error stays null until onCreateView has run.
        if (_error != null) {
            _error.setText(message);
            _error.setVisibility(View.VISIBLE);
        }
    }
}
