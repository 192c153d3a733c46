/*
 * Holds the sign-in state in a private preferences file and answers questions about it. The
 * presence of the level key is what marks a user as signed in; onSignedIn writes the email and
 * level and signOut removes them, each then telling the RegistrationFeatureProvider so the
 * features can be filtered again. isFeatureAvailable and shouldShowOnLaunch read the same
 * preferences on every call, so the object caches no state of its own. Subclasses only add their
 * service's form parameters.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;

import java.util.Map;

/**
 * Signs the user in with a registration service and decides, by the signed-in user's level, which
 * features the user may see. The signed-in level survives restarts in the "registration"
 * preferences. Sign-in posts the email and password, plus the service's own parameters, to the
 * registration_url setting, which answers with {"user_level": "..."}.
 */
public abstract class RegistrationClient {

    private static final String PREFERENCES = "registration";
    private static final String KEY_USER_LEVEL = "com.quavaren.registration.USER_LEVEL";
    private static final String KEY_EMAIL = "com.quavaren.registration.EMAIL";
    private static final String KEY_SKIPPED = "com.quavaren.registration.SKIPPED";

    private final Context _context;
    private final RegistrationFeatureProvider _provider;
    private final Registration _registration;
    private final boolean _showOnLaunch;

    protected RegistrationClient(FragmentActivity activity, RegistrationFeatureProvider provider,
            Registration registration, boolean showOnLaunch) {
        // Keeps the application context, so the client holds no reference to the activity it was
        // built with.
        _context = activity.getApplicationContext();
        _provider = provider;
        _registration = registration;
        _showOnLaunch = showOnLaunch;
    }

    /**
     * The service's own parameters, sent along with the email and password.
     */
    protected abstract void addSignInParameters(Map<String, String> params);

    public Fragment getLoyaltyFragment() {
        // The in-app screen, without the remind and skip buttons.
        return LoyaltyFragment.newInstance(_registration, false);
    }

    /**
     * The sign-in screen as shown on launch, with "remind me later" and "skip".
     */
    public Fragment getLaunchFragment() {
        return LoyaltyFragment.newInstance(_registration, true);
    }

    /**
     * A feature without a user level is open to everyone. Otherwise the signed-in user's level
     * must be one of the feature's levels (comma separated, case ignored).
     */
    public boolean isFeatureAvailable(Feature feature) {
        // For a required value of "gold, Silver" the split gives "gold" and " Silver"; after
        // trimming, a stored level of "silver" matches the second, case ignored.
        String required = feature.getUserLevel();
        if (TextUtils.isEmpty(required)) {
            return true;
        }
        String level = getUserLevel();
        // With nobody signed in, every feature that names a level is closed.
        if (level == null) {
            return false;
        }
        for (String allowed : required.split(",")) {
            if (allowed.trim().equalsIgnoreCase(level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the sign-in screen should open at launch: the service asks for it, nobody is
     * signed in and the user did not skip it.
     */
    public boolean shouldShowOnLaunch() {
        // signOut never clears the skip flag, so a user who skipped once is not asked at launch
        // again, even after signing out.
        return _showOnLaunch && !isSignedIn() && !getPreferences().getBoolean(KEY_SKIPPED, false);
    }

    void skipOnLaunch() {
        getPreferences().edit().putBoolean(KEY_SKIPPED, true).apply();
    }

    public boolean isSignedIn() {
        // Tests for the key rather than its value, so an empty level still counts as signed in.
        return getPreferences().contains(KEY_USER_LEVEL);
    }

    /**
     * @return the signed-in user's level, or null when nobody is signed in
     */
    public String getUserLevel() {
        return getPreferences().getString(KEY_USER_LEVEL, null);
    }

    public String getEmail() {
        return getPreferences().getString(KEY_EMAIL, null);
    }

    String getSignInUrl() {
        return _context.getString(R.string.registration_url);
    }

    void onSignedIn(String email, String userLevel) {
        getPreferences().edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_USER_LEVEL, userLevel != null ? userLevel : "")
                .apply();
        // apply writes to disk later, but the in-memory preferences already hold the new values,
        // so the provider's filtering sees them.
        _provider.onRegistrationChanged();
    }

    public void signOut() {
        // Removing the level key is what turns isSignedIn false.
        getPreferences().edit().remove(KEY_EMAIL).remove(KEY_USER_LEVEL).apply();
        _provider.onRegistrationChanged();
    }

    private SharedPreferences getPreferences() {
        return _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
