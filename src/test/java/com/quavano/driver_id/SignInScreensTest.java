/*
 * Walks the sign-in and setup screens the way a user would, using the ScreenTestBase helpers to
 * type, tap, wait for a screen and read errors, all against the fake server. The tests cover
 * several flows: onboarding pages, sign-in validation and lockout, accepting terms, linking a
 * vehicle to a paired radio, restoring links by hardware id, switching to another client's
 * account, a remembered sign-in, and password reset. Most tests start from either freshly read
 * settings or the van's stored sign-in. signedInEarlierNowOnTheVehiclesTabsSignIn sets up the
 * shared start for three of them.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Activities.OnboardingActivity;
import com.quavano.driver_id.Fragments.LinkProcess.LinkBluetoothFragment;
import com.quavano.driver_id.Fragments.LinkProcess.LinkModeSelectFragment;
import com.quavano.driver_id.Fragments.LinkProcess.LinkVehicleSelectFragment;
import com.quavano.driver_id.Fragments.LoginProcess.LoginFragment;
import com.quavano.driver_id.Fragments.LoginProcess.ResetPasswordStep1Fragment;
import com.quavano.driver_id.Fragments.LoginProcess.ResetPasswordStep2Fragment;
import com.quavano.driver_id.Fragments.LoginProcess.TermsAndConditionsFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.LinkedVehiclesFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.ServiceModeFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.SettingsFragment;
import com.quavano.driver_id.Fragments.StandByFragment;
import com.quavano.driver_id.Model.GTHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Set;

/** Onboarding, sign in, reset, terms, linking a vehicle, the Settings screen. */
public class SignInScreensTest extends ScreenTestBase {

    /**
     * The same singleton the screens use, so its settings show what a flow saved.
     */
    private final GTHelper helper = GTHelper.getInstance();

    /**
     * Fills both fields and taps log in. Each caller checks the outcome itself, through a field
     * error or the next screen.
     */
    private void signInWith(String email, String password) {
        type(R.id.edt_emailAddress, email);
        type(R.id.edt_password, password);
        click(R.id.btn_logIn);
    }

    @Test
    public void onboardingPagesThroughToGetStarted() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        TextView title = onboarding.findViewById(R.id.txt_title);
        assertEquals(app.getString(R.string.txt_onboardingTitle1), title.getText().toString());
        // Seven taps move from page 1 to page 8.
        for (int page = 2; page <= 8; page++) onboarding.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.txt_onboardingTitle8), title.getText().toString());
        assertEquals(app.getString(R.string.btn_getStarted), ((TextView) onboarding.findViewById(R.id.btn_next)).getText().toString());
        // Going back from page 8 to page 7 must turn "Get started" back into "Next".
        onboarding.findViewById(R.id.txt_goBack).performClick();
        assertEquals(app.getString(R.string.txt_onboardingTitle7), title.getText().toString());
        assertEquals("page 7 resets the button", app.getString(R.string.btn_next), ((TextView) onboarding.findViewById(R.id.btn_next)).getText().toString());
        // Two taps: the first moves from page 7 to 8, and the second presses "Get started" and
        // opens the main screen.
        onboarding.findViewById(R.id.btn_next).performClick();
        onboarding.findViewById(R.id.btn_next).performClick();
        assertEquals(FragmentNavigationActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInChecksThePasswordThenTheEmailAndShowsTheServersRefusals() {
        // Reads the stored settings before opening, so the screen starts at login with nobody
        // signed in.
        helper.retrieveUserSettings(app);
        open();
        onScreen(LoginFragment.class);
        // The password is checked before the email: an empty password reports its own error even
        // though the email is also invalid.
        signInWith("not an email", "");
        assertEquals(app.getString(R.string.error_noPassword), error(R.id.edt_password).toString());
        // With a password present, the invalid email is reported next.
        signInWith("not an email", "x");
        assertEquals(app.getString(R.string.error_noEmail), error(R.id.edt_emailAddress).toString());

        signInWith(EMAIL, "wrong");
        waitFor("refused", () -> error(R.id.edt_password) != null && app.getString(R.string.error_failedLogin).equals(error(R.id.edt_password).toString()));
        // One refusal through the screen, then three more made directly through UserManager and
        // awaited. The fifth attempt, made through the screen, gets the lockout message instead of
        // a plain failure.
        for (int i = 0; i < 3; i++) {
            Outcome<com.quavano.driver_id.Model.Entities.GTSignInResponse> refused = new Outcome<>();
            new com.quavano.driver_id.Managers.UserManager().signIn(EMAIL, "wrong", false, app, refused);
            refused.await();
        }
        signInWith(EMAIL, "wrong");
        waitFor("locked out", () -> error(R.id.edt_password) != null && app.getString(R.string.error_lockedOut).equals(error(R.id.edt_password).toString()));
    }

    @Test
    public void aFirstSignInAcceptsTheTermsAndLinksAVehicleWithItsBluetoothDevices() {
        helper.retrieveUserSettings(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice radio = adapter.getRemoteDevice("00:11:22:33:44:55");
        // One bonded, named radio, so the Bluetooth list has exactly one row.
        shadowOf(radio).setName("Van radio");
        shadowOf(adapter).setBondedDevices(Set.of(radio));
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE);
        open();
        onScreen(LoginFragment.class);
        signInWith(EMAIL, PASSWORD);
        onScreen(TermsAndConditionsFragment.class);

        View accept = activity.findViewById(R.id.btn_accept);
        ((Switch) activity.findViewById(R.id.swi_terms)).setChecked(true);
        ((Switch) activity.findViewById(R.id.swi_privacy)).setChecked(true);
        // Two of the three switches are on, and Accept stays hidden until the third one is turned
        // on.
        assertFalse("Accept shows only when all three are on", accept.isShown());
        ((Switch) activity.findViewById(R.id.swi_privacyStatement)).setChecked(true);
        assertShown(accept);
        click(R.id.btn_terms);
        // The terms button opens a view intent outside the app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.btn_accept);
        assertTrue(helper.userSettings.hasAcceptedTerms);

        onScreen(LinkVehicleSelectFragment.class);
        RecyclerView vehicles = activity.findViewById(R.id.rec_vehicleList);
        // The server offers three vehicles. The FRAME step lets the layout passes run until the
        // three rows exist.
        waitFor("the three vehicles", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getItemCount() == 3);
        waitFor("rows laid out", () -> vehicles.getChildCount() == 3, FRAME);
        vehicles.getChildAt(0).performClick();
        onScreen(LinkBluetoothFragment.class);
        RecyclerView devices = activity.findViewById(R.id.rec_bluetoothList);
        waitFor("the paired radio", () -> devices.getChildCount() == 1, FRAME);
        devices.getChildAt(0).performClick();
        // Tapping a row marks it with the tick.
        assertShown(devices.getChildAt(0).findViewById(R.id.img_tick));
        click(R.id.txt_next);
        onScreen(LinkModeSelectFragment.class);
        // Choosing automatic mode is what makes the stored link not manual.
        click(R.id.btn_automatic);

        onScreen(StandByFragment.class);
        assertEquals(1, server.links().size());
        assertFalse(server.links().get(0).isManual);
        assertEquals("00:11:22:33:44:55", helper.userSettings.vehicleInfoLinks.get(0).linkedBluetoothDevices.get(0).address);
        // The new link is recorded on the server against this phone's didDeviceId.
        assertEquals(helper.userSettings.didDeviceId, server.links().get(0).didDeviceId);
    }

    @Test
    public void aFirstSignInOnAPhoneKnownByItsHardwareIdRestoresItsLinks() {
        TestData.signedInWithLinkedVan(this);
        String hardwareId = helper.localDeviceId;
        // Only the hardware id survives the cleared settings, so the server can match this phone
        // by it alone.
        app.getSharedPreferences("DIDSettings", android.content.Context.MODE_PRIVATE).edit().clear().commit();
        helper.retrieveUserSettings(app);
        helper.localDeviceId = hardwareId;
        open();
        onScreen(LoginFragment.class);
        signInWith(EMAIL, PASSWORD);
        onScreen(StandByFragment.class);
        // After sign-in, the van's link and the accepted terms come back from the server without
        // the terms or link screens.
        waitFor("links restored", () -> helper.userSettings.vehicleInfoLinks.size() == 1);
        assertEquals(VAN, helper.userSettings.vehicleInfoLinks.get(0).vehicleId);
        assertTrue(helper.userSettings.hasAcceptedTerms);
    }

    /** The van's driver signed in before, not remembered; the Vehicles tab asks to sign in again. */
    private void signedInEarlierNowOnTheVehiclesTabsSignIn() {
        TestData.signedInWithLinkedVan(this);
        // Signed out, and not remembered, so the Vehicles tab asks for a sign-in.
        helper.isLoggedIn = false;
        helper.userSettings.rememberMe = false;
        open();
        onScreen(StandByFragment.class);
        // Menu item 1 is the Vehicles tab.
        activity.onNavigationItemSelected(((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.nav_bottomNav)).getMenu().getItem(1));
        onScreen(LoginFragment.class);
    }

    @Test
    public void laterSignInsOpenVehiclesOrSettingsAndSettingsOpensServiceModeForAll() {
        signedInEarlierNowOnTheVehiclesTabsSignIn();
        assertEquals(app.getString(R.string.txt_signInForChanges), text(R.id.txt_title));
        signInWith(EMAIL, PASSWORD);
        onScreen(LinkedVehiclesFragment.class);

        // Menu item 2 is the Settings tab.
        activity.onNavigationItemSelected(((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.nav_bottomNav)).getMenu().getItem(2));
        onScreen(SettingsFragment.class);
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.tlb_main).findViewById(R.id.txt_title)).getText().toString());
        click(R.id.btn_serviceModeAll);
        onScreen(ServiceModeFragment.class);
        assertEquals(app.getString(R.string.btn_serviceModeAll), text(R.id.btn_setService));
        // Back from service mode returns to Settings.
        activity.onBackPressed();
        onScreen(SettingsFragment.class);
    }

    @Test
    public void anotherClientsSignInAsksFirstAndContinueDropsTheOldLinks() {
        signedInEarlierNowOnTheVehiclesTabsSignIn();
        // An account from another client triggers a question before switching. Continuing removes
        // the old links locally and on the server and stores the new client id.
        signInWith("courier@south.example", "Courier#2026");
        confirm();
        onScreen(LinkedVehiclesFragment.class);
        waitFor("old links gone from the server", () -> server.links().isEmpty());
        assertTrue(helper.userSettings.vehicleInfoLinks.isEmpty());
        assertEquals("c-200", helper.userSettings.clientId);
    }

    @Test
    public void anAccountChangeThatFailsIsReported() {
        signedInEarlierNowOnTheVehiclesTabsSignIn();
        signInWith("courier@south.example", "Courier#2026");
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The server stops after the question shows, so the confirmed change fails, shows the
        // error text and leaves the user on login.
        server.stop();
        confirm();
        waitForText(app.getString(R.string.error_accountChange));
        assertTrue(activity.currentFragment instanceof LoginFragment);
    }

    @Test
    public void aRememberedSignInGoesStraightThrough() {
        TestData.signedInWithLinkedVan(this);
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
        helper.isLoggedIn = false;
        // Only the in-memory token is cleared. The remembered sign-in still takes the user from
        // Login straight to the vehicles list.
        helper.token = null;
        open();
        activity.navigateTo("Login");
        onScreen(LinkedVehiclesFragment.class);
        assertTrue(helper.isLoggedIn);
    }

    @Test
    public void resetSendsACodeThenChecksTheFormAndSetsTheNewPassword() {
        helper.retrieveUserSettings(app);
        open();
        onScreen(LoginFragment.class);
        click(R.id.txt_passwordReset);
        onScreen(ResetPasswordStep1Fragment.class);
        // "nobody" fails the email format check before any request is sent.
        type(R.id.edt_emailAddress, "nobody");
        click(R.id.btn_sendRequest);
        assertEquals(app.getString(R.string.error_validEmail), error(R.id.edt_emailAddress).toString());
        // A well-formed address the server rejects shows the failure text, and the "Sending
        // Request" spinner is gone.
        type(R.id.edt_emailAddress, "nobody@fleet.example");
        click(R.id.btn_sendRequest);
        waitForText("Could not send the request");
        assertFalse("the spinner went", visibleTexts().contains("Sending Request"));
        type(R.id.edt_emailAddress, EMAIL);
        click(R.id.btn_sendRequest);

        onScreen(ResetPasswordStep2Fragment.class);
        // Step 2 is prefilled with the email used in step 1.
        assertEquals(EMAIL, text(R.id.edt_emailAddress));
        click(R.id.btn_changePassword);
        assertEquals(app.getString(R.string.error_noCode), error(R.id.edt_inputCode).toString());
        type(R.id.edt_inputCode, server.resetCode(EMAIL));
        // Each weak password breaks one rule: "Sh0rt!" is too short, then there is one with no
        // capitals, one with no lower case, one with no digits and one with no symbol. "Abcdef1!"
        // meets all of these rules and is accepted.
        for (String weak : new String[] {"Sh0rt!", "alllower1!", "ALLUPPER1!", "NoDigits!!", "NoSymbol12"}) {
            type(R.id.edt_password, weak);
            click(R.id.btn_changePassword);
            assertEquals(weak, app.getString(R.string.error_invalidPassword), error(R.id.edt_password).toString());
        }
        type(R.id.edt_password, "Abcdef1!");
        // The two passwords differ only in the last character, which is enough for the mismatch
        // error.
        type(R.id.edt_confirmPassword, "Abcdef1?");
        click(R.id.btn_changePassword);
        assertEquals(app.getString(R.string.error_passwordNotSame), error(R.id.edt_confirmPassword).toString());
        type(R.id.edt_confirmPassword, "Abcdef1!");
        click(R.id.btn_changePassword);
        onScreen(LoginFragment.class);
        signInWith(EMAIL, "Abcdef1!");
        waitFor("signed in", () -> helper.isLoggedIn);
        // Signing in with the new password works, and the server no longer holds a reset code for
        // the address.
        assertNull(server.resetCode(EMAIL));
    }
}
