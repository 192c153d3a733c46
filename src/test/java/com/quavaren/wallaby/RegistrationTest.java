/*
 * Robolectric tests of the loyalty sign-in screen reached through "My Account". They check that a
 * good sign-in adds "Members Lounge" to the menu and signing out removes it, that bad credentials
 * or an empty email show their errors, and that skipping the launch prompt opens Home, is tracked,
 * and is not asked again. The shared signIn helper fills the form, taps Sign In, and waits for the
 * progress view to go away, so each test inspects the screen only after the stub server has
 * answered.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.LauncherTest.content;
import static com.quavaren.wallaby.LauncherTest.launch;
import static com.quavaren.wallaby.LauncherTest.menu;
import static com.quavaren.wallaby.LauncherTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Gigya;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    private static View signIn(MainActivity activity, String email, String password) throws Exception {
        View view = content(activity).getView();
        ((EditText) view.findViewById(R.id.loyaltyEmail)).setText(email);
        ((EditText) view.findViewById(R.id.loyaltyPassword)).setText(password);
        view.findViewById(R.id.loyaltySignIn).performClick();
        // Waits up to ten seconds of real time for the request to finish; GONE on the progress
        // view marks the end of both success and failure.
        Idle.until(() -> view.findViewById(R.id.loyaltyProgress).getVisibility() == View.GONE, 10000);
        return view;
    }

    @Test
    public void signingInShowsTheMemberFeaturesAndSigningOutHidesThem() throws Exception {
        MainActivity activity = launch(null);
        // Before sign-in the member-only item must be absent; it appears only once a signed-in
        // state exists.
        assertFalse(menu(activity).contains("Members Lounge"));
        select(activity, "My Account");
        View view = signIn(activity, "gold@example.com", "gold-pass");
        assertTrue(menu(activity).contains("Members Lounge"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.loyaltySignedIn).getVisibility());
        select(activity, "Members Lounge");
        // The lounge opens as a web page fragment.
        assertTrue(content(activity) instanceof WebLinkFragment);

        select(activity, "My Account");
        // Signing out must both remove the menu item and show the sign-in form again.
        content(activity).getView().findViewById(R.id.loyaltySignOut).performClick();
        assertFalse(menu(activity).contains("Members Lounge"));
        assertEquals(View.VISIBLE, content(activity).getView().findViewById(R.id.loyaltyForm).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndKeepsThemHidden() throws Exception {
        MainActivity activity = launch(null);
        select(activity, "My Account");
        View view = signIn(activity, "gold@example.com", "wrong");
        TextView error = (TextView) view.findViewById(R.id.loyaltyError);
        assertEquals(View.VISIBLE, error.getVisibility());
        // A rejected password is reported with the credentials message, not the email one.
        assertEquals(activity.getString(R.string.registration_error_credentials), error.getText().toString());
        assertFalse(menu(activity).contains("Members Lounge"));
    }

    @Test
    public void anEmptyEmailShowsItsErrorUntilFilled() throws Exception {
        MainActivity activity = launch(null);
        select(activity, "My Account");
        View view = signIn(activity, "", "gold-pass");
        TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.loyaltyEmailLayout);
        // getError returns a CharSequence, so String.valueOf turns it into text that compares with
        // the resource string.
        assertEquals(activity.getString(R.string.registration_error_email), String.valueOf(layout.getError()));
        ((EditText) view.findViewById(R.id.loyaltyEmail)).setText("gold@example.com");
        // Typing into the field clears the error at once, without another sign-in attempt.
        assertNull(layout.getError());
    }

    @Test
    public void skipOnLaunchOpensHomeLogsItAndIsNotShownAgain() throws Exception {
        MainActivity activity = launch(null);
        // A service that asks for the sign-in screen on launch (the stub config's do not).
        RegistrationClient client = new Gigya(new JsonObject()).getClient(activity, activity,
                activity.getAppConfig().getRegistrationFeature());
        // The precondition matters: if the client would not show on launch, the final assertion
        // would prove nothing.
        assertTrue(client.shouldShowOnLaunch());
        activity.showFeatureFragment(null, client.getLaunchFragment());
        Idle.forMillis(300);
        // Clearing the recorded hits means index 0 below is the first hit sent by the skip tap.
        Tracker.SENT_FOR_TESTS.clear();
        content(activity).getView().findViewById(R.id.loyaltySkip).performClick();
        Idle.forMillis(300);
        assertTrue(content(activity) instanceof ScrollingContainerFragment);
        assertEquals(activity.getString(R.string.ga_action_registration_skip), Tracker.SENT_FOR_TESTS.get(0).get("&ea"));
        // The same client now reports that the prompt should not be shown, so the skip is
        // remembered.
        assertFalse(client.shouldShowOnLaunch());
    }
}
