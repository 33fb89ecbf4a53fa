/*
 * Robolectric tests that drive the account screens by tapping views and typing into fields, then
 * check the results against a local backend. Each test gets its own backend from setUp, and
 * tearDown stops it. The helpers tap a view, then wait for one of three things: a toast, an error
 * on a field, or a new activity of a given class. Assertions read the signed-in user from the
 * app's local database, and read the backend's outbox, request log and device records. Static app
 * fields such as MainActivity.checkForSignupFlow outlive a single test, so setUp sets them again
 * before each one.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.linearlistview.LinearListView;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** Accounts: sign-up with OTP, login, social sign-in, password reset, logout, profile, device registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Set anew for every test by setUp; some tests stop it partway through to make the app's
     * requests fail.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // The backend has to be running before any screen opens, because screens such as the menu
        // call it as soon as they start.
        backend = AppRun.startBackend();
        // Tests that start a screen with AppRun.start skip the splash screen, so the settings it
        // would normally load are loaded here.
        SplashActivity.loadSettings(RuntimeEnvironment.getApplication());   // for screens started directly
        // MainActivity.checkForSignupFlow is static and survives from one test to the next.
        // Setting it here is what sends a sign-up from a directly started SignInActivity on to
        // AddressActivity, as checked at the end of the second sign-up test.
        MainActivity.checkForSignupFlow = "gotoAddress";
        // Clears toasts left over from an earlier test, so that showedToast and
        // getTextOfLatestToast only see toasts raised in this one.
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        // Runs even in tests that already stopped the backend themselves to simulate a network
        // failure.
        backend.stop();
    }

    /** Taps a drawer row as a user would (the drawer acts on group expansion). */
    private static void drawerRow(MainActivity menu, int group) {
        // The drawer is opened first so that its list has laid-out children to click.
        openDrawer(menu);
        ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.navigationDrawerList);
        // getChildAt(group) takes the group index as a child position, which holds only while the
        // list is not scrolled and no group above the row is expanded. The row id comes from the
        // adapter, as it would on a real tap.
        list.performItemClick(list.getChildAt(group), group, list.getItemIdAtPosition(group));
        AppRun.idle();
    }

    /**
     * Passing false for the animate argument opens the drawer at once, so idle() does not have to
     * wait for an animation to finish.
     */
    private static void openDrawer(MainActivity menu) {
        ((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppRun.idle();
    }

    /**
     * Every id passed here must be an EditText, or the cast throws ClassCastException.
     */
    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        // The old error is cleared first because errorAfterTap waits for getError() to become
        // non-null. A leftover error from an earlier check would end that wait before the new
        // validation had run.
        field(a, id).setError(null);
        field(a, id).setText(text);
    }

    private static String toastAfter(Runnable action) throws InterruptedException {
        // Resetting first means the wait below can only end on a toast raised by the action. If
        // the action raises several toasts, only the text of the last one is returned.
        ShadowToast.reset();
        action.run();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view and waits until the field shows an error; returns it. */
    private static String errorAfterTap(Activity a, int tapId, int fieldId) throws InterruptedException {
        a.findViewById(tapId).performClick();
        // The wait ends on the first error of any kind, and the caller compares its text.
        // String.valueOf turns the CharSequence into a String; a field that never gets an error
        // would give "null" here.
        AppRun.waitFor(() -> field(a, fieldId).getError() != null);
        return String.valueOf(field(a, fieldId).getError());
    }

    /**
     * Returns the activity that from started, once the next started intent targets cls, so callers
     * can go on working with that screen.
     */
    private static <T extends Activity> T waitForStart(Activity from, Class<T> cls) throws Exception {
        // peekNextStartedActivity reads the intent without removing it, so the AppRun.follow call
        // below still finds it.
        ShadowActivity shadow = shadowOf(from);
        // A one-element array lets the lambda store the last intent it looked at, since a lambda
        // can only capture variables that are effectively final.
        final Intent[] next = new Intent[1];
        AppRun.waitFor(() -> (next[0] = shadow.peekNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        // If the wait ended without a match, this assertion shows the class that was actually
        // started, or null if nothing was.
        assertEquals(cls.getName(), next[0] == null ? null : next[0].getComponent().getClassName());
        return AppRun.follow(from);
    }

    /**
     * Reads the user the app saved in its local database, which is how the tests tell whether a
     * login or logout has taken effect. It returns null when nobody is signed in, as the
     * failed-password check relies on.
     */
    private static User currentUser() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        User user = db.getCurrentLoggedInUser();
        db.closeDB();
        return user;
    }

    /** The stored state a login leaves (Asha, u1 on the backend). */
    private static void loggedInAsAsha() {
        // Writes Asha straight into the local database, skipping the login screen. Her object id
        // has to match the backend's user for the profile screen's server calls to work. No
        // password is stored here.
        User user = new User();
        user.setObjectId("u1");
        user.setFirstName("Asha");
        user.setLastName("Rao");
        user.setEmail("asha@example.com");
        user.setPhoneNumber("9876500001");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertUser(user);
        db.closeDB();
    }

    private static LoginActivity loginFromDrawer(MainActivity menu, int row) throws Exception {
        drawerRow(menu, row);
        return waitForStart(menu, LoginActivity.class);
    }

    /**
     * Looks through the backend's outbox for the most recent code of the given kind.
     */
    private String lastCode(String kind) {
        List<Backend.Message> out = backend.outbox();
        // Scanning from the newest message backwards returns the resent code after a resend, not
        // the first one. The method returns null if no message of that kind was sent.
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i).kind.equals(kind)) {
                return out.get(i).code;
            }
        }
        return null;
    }

    /** A call straight to the backend replacement, as the app makes it; returns its answer. */
    private JSONObject post(String path, String body) throws Exception {
        // Calls the backend directly, without the app, to check what the server itself would hand
        // back.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection.getInputStream throws an IOException when the status is 400 or above.
        // The emailed-link test relies on that to show that the server refuses a request.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // ---- sign-up ---------------------------------------------------------------------------

    @Test
    public void signUpWithReferralAndOtpFromBiteBucksRowOpensBiteBucks() throws Exception {
        // Grants the permission before the menu opens. The test ends by waiting for a device
        // record linked to the new user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Drawer row 4 is the entry whose sign-up ends on BiteBuckActivity, as asserted below.
        LoginActivity login = loginFromDrawer(menu, 4);
        login.findViewById(R.id.gotoSignupButton).performClick();
        SignInActivity signUp = AppRun.follow(login);
        type(signUp, R.id.first_name, "Meera");
        type(signUp, R.id.last_name, "Iyer");
        // The e-mail is typed in mixed case; the check below lowercases the stored value, so it
        // passes whichever case the app keeps.
        type(signUp, R.id.email, "Meera@example.com");
        type(signUp, R.id.phone_number, "9876500099");
        type(signUp, R.id.password, "meera123");
        type(signUp, R.id.referralCode, "ASHA50");
        signUp.findViewById(R.id.sign_in).performClick();
        // The OTP form only shows once the server has accepted the sign-up details and sent a
        // code.
        AppRun.waitFor(() -> signUp.findViewById(R.id.otp_form).getVisibility() == View.VISIBLE);
        assertEquals("A verification code has been sent to your phone", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Referral Code Applied"));

        // The code is read from the backend's outbox, the way a user would read it from the SMS.
        type(signUp, R.id.otp, lastCode("otp"));
        signUp.findViewById(R.id.otp_verify).performClick();
        waitForStart(signUp, BiteBuckActivity.class);
        User user = currentUser();
        assertEquals("Meera", user.getFirstName());
        assertEquals("meera@example.com", user.getEmail().toLowerCase());
        assertTrue(user.getObjectId().startsWith("u"));
        // MainActivity.creditAmount is static, so it holds the credit loaded after this sign-up:
        // 50 for a user who signed up with a referral code.
        assertEquals(50, MainActivity.creditAmount);   // the referred user's reward
        // The wait returns whether a device record with the new user's id turned up; assertTrue
        // fails the test if it never did.
        assertTrue(AppRun.waitFor(() -> backend.devices().stream().anyMatch(d -> user.getObjectId().equals(d.optString("user")))));
    }

    @Test
    public void signUpRulesReferralDuplicatesAndWrongOtp() throws Exception {
        // the locality the menu that leads here has saved; the address step lists its addresses
        RuntimeEnvironment.getApplication().getSharedPreferences(UserLocationActivity2.LOCALITY_PREFERENCES, 0).edit()
                .putString(UserLocationActivity2.KEY_USER_LOCALITY, "Koramangala").commit();
        // Opened directly rather than through the drawer, which is why setUp loads the settings.
        SignInActivity signUp = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        // Each field is fixed before the next one is checked, so every tap brings up exactly one
        // new error, in the order first name, email, phone, password.
        type(signUp, R.id.first_name, "M");
        assertEquals("Must be at least 2 characters", errorAfterTap(signUp, R.id.sign_in, R.id.first_name));
        type(signUp, R.id.first_name, "Meera");
        type(signUp, R.id.email, "meera@");
        assertEquals("Enter a valid email address", errorAfterTap(signUp, R.id.sign_in, R.id.email));
        type(signUp, R.id.email, "meera@example.com");
        type(signUp, R.id.phone_number, "98765");
        assertEquals("Enter a valid mobile number", errorAfterTap(signUp, R.id.sign_in, R.id.phone_number));
        type(signUp, R.id.phone_number, "9876500001");
        type(signUp, R.id.password, "abc");
        assertEquals("Must be at least 6 characters", errorAfterTap(signUp, R.id.sign_in, R.id.password));
        type(signUp, R.id.password, "meera123");

        type(signUp, R.id.referralCode, "NOPE99");
        // An unknown referral code stops the sign-up before any code is sent, which is why no
        // verificationCode request appears in the log.
        assertEquals("Referral Code Invalid", toastAfter(() -> signUp.findViewById(R.id.sign_in).performClick()));
        assertFalse(backend.requestLog().contains("POST verificationCode"));
        type(signUp, R.id.referralCode, "");

        assertEquals("This phone number is already registered", errorAfterTap(signUp, R.id.sign_in, R.id.phone_number));
        type(signUp, R.id.phone_number, "9876500099");
        type(signUp, R.id.email, "vikram@example.com");
        assertEquals("This email is already registered", errorAfterTap(signUp, R.id.sign_in, R.id.email));
        type(signUp, R.id.email, "meera@example.com");

        signUp.findViewById(R.id.sign_in).performClick();
        AppRun.waitFor(() -> signUp.findViewById(R.id.otp_form).getVisibility() == View.VISIBLE);
        String first = lastCode("otp");
        // Picks a code that is certain to be wrong: if the real code is "1234", "4321" is typed,
        // and otherwise "1234".
        type(signUp, R.id.otp, first.equals("1234") ? "4321" : "1234");
        assertEquals("Entered verification code is incorrect", errorAfterTap(signUp, R.id.otp_verify, R.id.otp));
        // The wrong code still reaches the server, inside the user request, and nothing is saved
        // locally.
        assertTrue(backend.requestLog().contains("POST user"));   // the server checks the code, not the app
        assertNull(currentUser());

        assertEquals("A verification code has been sent to your phone",
                toastAfter(() -> signUp.findViewById(R.id.resendOtpButton).performClick()));
        // Two messages in the outbox: the first OTP and the resent one. Nothing else in this test
        // sends a message.
        assertEquals(2, backend.outbox().size());
        type(signUp, R.id.otp, lastCode("otp"));
        signUp.findViewById(R.id.otp_verify).performClick();
        // AddressActivity follows because setUp set checkForSignupFlow to "gotoAddress" and the
        // locality preference was saved at the top of the test.
        waitForStart(signUp, AddressActivity.class);
        assertEquals("meera@example.com", currentUser().getEmail());
        // the code (nor its hash) is not handed to the app
        assertFalse(post("verificationCode", "{\"phoneNumber\":\"9876500077\",\"email\":\"ravi@example.com\",\"sendHashedCode\":true}").has("code"));
    }

    // ---- login -----------------------------------------------------------------------------

    @Test
    public void loginFromMyAccountRowRefusesWrongPasswordThenOpensProfile() throws Exception {
        // Drawer row 0 is My Account, so a successful login lands on the profile screen.
        MainActivity menu = AppRun.openMenu("Koramangala");
        LoginActivity login = loginFromDrawer(menu, 0);
        type(login, R.id.email, "asha");
        assertEquals("Enter a valid email address", errorAfterTap(login, R.id.login_button, R.id.email));
        type(login, R.id.email, "asha@example.com");
        type(login, R.id.password, "wrong-one");
        // A wrong password gives only a toast and saves no user.
        assertEquals("Invalid email or password", toastAfter(() -> login.findViewById(R.id.login_button).performClick()));
        assertNull(currentUser());

        type(login, R.id.password, "secret123");
        login.findViewById(R.id.login_button).performClick();
        UserProfileActivity profile = waitForStart(login, UserProfileActivity.class);
        assertEquals("Asha", field(profile, R.id.profileNameFirst).getText().toString());
        User user = currentUser();
        assertEquals("u1", user.getObjectId());
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // The login also stores the user's addresses from the server: one address, in Koramangala.
        List<Address> addresses = db.getAllAddressesForUser(user);
        db.closeDB();
        assertEquals(1, addresses.size());
        assertEquals("Koramangala", addresses.get(0).getLocality());
        // Asha's stored credit is 100, which differs from the 50 a referred sign-up gets.
        assertEquals(100, MainActivity.creditAmount);
    }

    // ---- Google and Facebook ---------------------------------------------------------------

    @Test
    public void socialSignInLogsInKnownUserPrefillsUnknownAndReportsFailure() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Row 5 leads to ReferActivity after a login, as the Google branch asserts.
        LoginActivity login = loginFromDrawer(menu, 5);

        // Google: a failed sign-in, then one for a known e-mail
        login.findViewById(R.id.log_in_button).performClick();
        // The intent from the first tap is kept and used for both results; receiveResult sends a
        // result back for that intent.
        Intent google = shadowOf(login).getNextStartedActivityForResult().intent;
        // A cancelled result from the sign-in screen produces the "Login Failed" toast.
        assertEquals("Login Failed", toastAfter(() -> shadowOf(login).receiveResult(google, Activity.RESULT_CANCELED, null)));
        login.findViewById(R.id.log_in_button).performClick();
        // The second tap's intent is taken off the queue so that it does not match a later
        // waitForStart.
        shadowOf(login).getNextStartedActivityForResult();
        // The extras carry the display name and an e-mail that the backend knows, so the user is
        // logged in, not sent to sign-up.
        shadowOf(login).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("displayName", "Asha Rao").putExtra("email", "asha@example.com"));
        waitForStart(login, ReferActivity.class);
        assertEquals("u1", currentUser().getObjectId());

        // Facebook on the sign-up screen: an unknown e-mail fills in the form
        SignInActivity signUp = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        signUp.findViewById(R.id.fb_signin_button).performClick();
        Intent facebook = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // An e-mail the backend does not know fills in the sign-up form instead of logging in.
        shadowOf(signUp).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("id", "fb42")
                .putExtra("first_name", "Ravi").putExtra("last_name", "Kumar").putExtra("email", "ravi@example.com"));
        // The form is filled asynchronously, so the test waits until the e-mail field has text.
        AppRun.waitFor(() -> field(signUp, R.id.email).getText().length() > 0);
        assertEquals("Ravi", field(signUp, R.id.first_name).getText().toString());
        assertEquals("Kumar", field(signUp, R.id.last_name).getText().toString());
        assertEquals("ravi@example.com", field(signUp, R.id.email).getText().toString());
    }

    // ---- forgot password -------------------------------------------------------------------

    @Test
    public void forgotPasswordBySmsRejectsUnknownEmailAndWrongCodeThenOpensOrders() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Row 3 leads to MyOrdersActivity once the password has been reset.
        LoginActivity login = loginFromDrawer(menu, 3);
        login.findViewById(R.id.forgotPasswordButton).performClick();
        ForgetPasswordActivity reset = AppRun.follow(login);
        type(reset, R.id.emailforReset, "nobody@example.com");
        assertEquals("Email ID not found !", toastAfter(() -> reset.findViewById(R.id.emailforResetButton).performClick()));

        type(reset, R.id.emailforReset, "asha@example.com");
        reset.findViewById(R.id.emailforResetButton).performClick();
        // The SMS and e-mail choices only appear after the server has found the e-mail.
        AppRun.waitFor(() -> reset.findViewById(R.id.resetButtonsLayout).getVisibility() == View.VISIBLE);
        assertEquals("A recovery code has been sent to your registered phone number",
                toastAfter(() -> reset.findViewById(R.id.viaSmsReset).performClick()));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.otpPasswordResetLayout).getVisibility());
        // a wrong code is refused by the server when the new password goes with it
        type(reset, R.id.otpForForgetPassword, "000");
        // The screen moves on to the new-password form even with a wrong code, because the code is
        // only checked when the new password is sent.
        reset.findViewById(R.id.otpButton).performClick();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.newPasswordLayout).getVisibility());
        type(reset, R.id.newPassword, "newsecret1");
        type(reset, R.id.confirmNewPassword, "newsecret1");
        assertEquals("Enter Correct Recovery Code", toastAfter(() -> reset.findViewById(R.id.resetPasswordButton).performClick()));
        // After the server refuses, the code entry is shown again and the spinner is hidden, so
        // the user can retry.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.otpPasswordResetLayout).getVisibility());
        assertEquals(View.GONE, reset.findViewById(R.id.progressBarResetPassword).getVisibility());

        type(reset, R.id.otpForForgetPassword, lastCode("recovery-sms"));
        reset.findViewById(R.id.otpButton).performClick();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.newPasswordLayout).getVisibility());
        // A confirmation that does not match the new password is refused on the device, before
        // anything is sent.
        type(reset, R.id.confirmNewPassword, "newsecret2");
        assertEquals("Make sure you have entered password correctly",
                toastAfter(() -> reset.findViewById(R.id.resetPasswordButton).performClick()));
        type(reset, R.id.confirmNewPassword, "newsecret1");
        reset.findViewById(R.id.resetPasswordButton).performClick();
        waitForStart(reset, MyOrdersActivity.class);
        assertEquals("u1", currentUser().getObjectId());
        // the recovery code is not handed to the app
        assertFalse(post("resetPassword", "{\"user\":{\"id\":\"u1\",\"class\":\"in.melvarel.User\"},\"requestType\":\"SMS\"}").has("recoveryCode"));
    }

    @Test
    public void emailedResetLinkOpensNewPasswordFormAndTheNewPasswordLogsIn() throws Exception {
        // With proceedToWhere set to "goToOrder", a later login from this flow opens
        // MyOrdersActivity.
        ForgetPasswordActivity reset = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class)
                .putExtra("proceedToWhere", "goToOrder"));
        type(reset, R.id.emailforReset, "vikram@example.com");
        reset.findViewById(R.id.emailforResetButton).performClick();
        AppRun.waitFor(() -> reset.findViewById(R.id.resetButtonsLayout).getVisibility() == View.VISIBLE);
        reset.findViewById(R.id.viaEmailReset).performClick();
        AppRun.waitFor(() -> reset.findViewById(R.id.emailSentInfoText).getVisibility() == View.VISIBLE);
        assertEquals("An E-mail has been sent to your registered ID",
                ((TextView) reset.findViewById(R.id.emailSentInfoText)).getText().toString());

        // The outbox is empty when the test starts, so index 0 is the reset e-mail; the pattern
        // pulls the first link out of its text.
        Matcher link = Pattern.compile("http://\\S+").matcher(backend.outbox().get(0).text);
        assertTrue(link.find());
        // without the link's code the server changes no password
        assertThrows(IOException.class, () -> post("user", "{\"id\":\"u2\",\"password\":\"vikram456\"}"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).addCategory(Intent.CATEGORY_BROWSABLE);
        // Exactly one activity in the app must accept the link as a browsable VIEW intent; it is
        // then started by explicit class name.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        view.setClassName(handlers.get(0).activityInfo.packageName, handlers.get(0).activityInfo.name);
        Activity gate = AppRun.start(view);
        // The activity that opens the link finishes itself and passes control on to
        // ForgetPasswordActivity, which opens on the new-password form.
        assertTrue(gate.isFinishing());
        ForgetPasswordActivity newPassword = waitForStart(gate, ForgetPasswordActivity.class);
        assertEquals(View.VISIBLE, newPassword.findViewById(R.id.newPasswordLayout).getVisibility());
        type(newPassword, R.id.newPassword, "vikram456");
        type(newPassword, R.id.confirmNewPassword, "vikram456");
        newPassword.findViewById(R.id.resetPasswordButton).performClick();
        // After a reset through the link, the app goes on to UserLocationActivity2 and stores u2
        // as the signed-in user.
        waitForStart(newPassword, UserLocationActivity2.class);
        assertEquals("u2", currentUser().getObjectId());

        // Logging in with the new password shows that the change reached the server.
        LoginActivity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("proceedToWhere", "goToOrder"));
        type(login, R.id.email, "vikram@example.com");
        type(login, R.id.password, "vikram456");
        login.findViewById(R.id.login_button).performClick();
        waitForStart(login, MyOrdersActivity.class);
    }

    @Test
    public void failedLookupsStopTheSpinnerAndSaySo() throws Exception {
        // reached with the server up, then the network fails
        UserLocationActivity2.userIDForResetPassword = "u1";
        // All three screens are opened while the backend is still up, so only the actions
        // afterwards meet a dead network.
        ForgetPasswordActivity reset = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class)
                .putExtra("proceedToWhere", "goToLocation"));
        // The static user id is cleared straight after the reset screen has read it, so it does
        // not leak into later screens or tests.
        UserLocationActivity2.userIDForResetPassword = null;
        SignInActivity signUp = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        LoginActivity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("proceedToWhere", "goToRefer"));
        // From here on, every request to the backend fails to connect.
        backend.stop();
        String failed = "Something went wrong, Please try again.";

        type(reset, R.id.newPassword, "vikram456");
        type(reset, R.id.confirmNewPassword, "vikram456");
        // Each failing action is checked for two things: the same generic toast, and its spinner
        // back to GONE.
        assertEquals(failed, toastAfter(() -> reset.findViewById(R.id.resetPasswordButton).performClick()));
        assertEquals(View.GONE, reset.findViewById(R.id.progressBarResetPassword).getVisibility());

        type(signUp, R.id.referralCode, "ASHA50");
        assertEquals(failed, toastAfter(() -> signUp.findViewById(R.id.sign_in).performClick()));
        assertEquals(View.GONE, signUp.findViewById(R.id.avloadingIndicatorView).getVisibility());

        signUp.findViewById(R.id.fb_signin_button).performClick();
        Intent facebook = shadowOf(signUp).getNextStartedActivityForResult().intent;
        assertEquals(failed, toastAfter(() -> shadowOf(signUp).receiveResult(facebook, Activity.RESULT_OK, new Intent()
                .putExtra("id", "fb42").putExtra("first_name", "Ravi").putExtra("last_name", "Kumar").putExtra("email", "ravi@example.com"))));
        assertEquals(View.GONE, signUp.findViewById(R.id.avloadingIndicatorView).getVisibility());

        login.findViewById(R.id.log_in_button).performClick();
        Intent google = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(failed, toastAfter(() -> shadowOf(login).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("displayName", "Asha Rao").putExtra("email", "asha@example.com"))));
        assertEquals(View.GONE, login.findViewById(R.id.avloadingIndicatorView).getVisibility());
    }

    // ---- logout ----------------------------------------------------------------------------

    @Test
    public void logoutFromDrawerLeavesNoUserAndShowsMyAccount() throws Exception {
        loggedInAsAsha();
        MainActivity menu = AppRun.openMenu("Koramangala");
        openDrawer(menu);
        View drawer = menu.findViewById(R.id.left_drawer);
        // The drawer greets the stored user by first name.
        assertTrue(AppRun.texts(drawer).contains("Hi Asha!"));
        menu.findViewById(R.id.logoutButton).performClick();
        AppRun.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Successfully Logged Out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(currentUser());
        assertTrue(AppRun.texts(drawer).contains("My Account"));
        // The logout button is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.logoutButton).getVisibility());
    }

    // ---- profile ---------------------------------------------------------------------------

    private static void touch(View v) {
        // A single ACTION_DOWN at (1,1), inside the view's bounds, is enough for the profile
        // screen to show its edit action, as asserted below.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static UserProfileActivity profileFromDrawer() throws Exception {
        // Row 0 opens the profile when a user is already stored, instead of the login screen.
        MainActivity menu = AppRun.openMenu("Koramangala");
        drawerRow(menu, 0);
        return waitForStart(menu, UserProfileActivity.class);
    }

    @Test
    public void profileEditsNameListsAndDeletesSavedCardsAndOpensOrdersAndAddresses() throws Exception {
        loggedInAsAsha();
        // Adds one saved card for Asha on the backend before the profile screen loads its card
        // list.
        backend.addSavedCard("asha@example.com", "tok1", "512345XXXXXX2346", "MASTERCARD", "CC");
        UserProfileActivity profile = profileFromDrawer();
        assertEquals("asha@example.com", field(profile, R.id.profileEmail).getText().toString());
        assertEquals("9876500001", field(profile, R.id.profilePhone).getText().toString());

        LinearListView cards = (LinearListView) profile.findViewById(R.id.cardsListViewProfile);
        // Cards load asynchronously, so the test waits for the adapter to exist and hold exactly
        // one card.
        AppRun.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
        profile.findViewById(R.id.manageSavedCardButton).performClick();
        assertEquals(View.VISIBLE, cards.getVisibility());
        // The masked number is shown in groups of four joined by dashes: 512345XXXXXX2346 becomes
        // 5123-45XX-XXXX-2346.
        assertTrue(AppRun.texts(cards).contains("5123-45XX-XXXX-2346"));
        assertEquals("Card deleted Successfully !", toastAfter(() -> cards.findViewById(R.id.deleteCardButton).performClick()));
        assertEquals(0, cards.getAdapter().getCount());

        EditText first = field(profile, R.id.profileNameFirst);
        // The edit action stays hidden until a field is touched.
        assertFalse(profile.menu.findItem(R.id.action_edit).isVisible());
        touch(first);
        assertTrue(profile.menu.findItem(R.id.action_edit).isVisible());
        first.setText("Asha R");
        profile.menu.findItem(R.id.action_edit).getActionView().performClick();
        // Saving runs through the server; the wait ends once the new first name reaches the local
        // database, and the edit action is then hidden again.
        assertTrue(AppRun.waitFor(() -> "Asha R".equals(currentUser().getFirstName())));
        assertFalse(profile.menu.findItem(R.id.action_edit).isVisible());

        profile.findViewById(R.id.viewPreviousOrderButton).performClick();
        waitForStart(profile, MyOrdersActivity.class);
        profile.findViewById(R.id.manageAddressButton).performClick();
        assertEquals(AddressActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // The address button sets MainActivity.addressRoute to "Profile" before starting
        // AddressActivity.
        assertEquals("Profile", MainActivity.addressRoute);
    }

    @Test
    public void profileRefusesAnEmailTakenByAnotherUserAndSaysSoWhenASaveGetsNoAnswer() throws Exception {
        loggedInAsAsha();
        UserProfileActivity profile = profileFromDrawer();
        touch(field(profile, R.id.profileEmail));
        field(profile, R.id.profileEmail).setText("vikram@example.com");
        // Vikram already has this e-mail on the backend, so the save is refused and the stored
        // e-mail does not change.
        assertEquals("An account with this email address already exists!",
                toastAfter(() -> profile.menu.findItem(R.id.action_edit).getActionView().performClick()));
        assertEquals("asha@example.com", currentUser().getEmail());

        // With the backend stopped, a save gets no answer: the error toast appears, the spinner is
        // hidden, and the stored e-mail stays as it was.
        backend.stop();
        touch(field(profile, R.id.profileEmail));
        field(profile, R.id.profileEmail).setText("asha.rao@example.com");
        assertEquals("Error updating profile, please try again.",
                toastAfter(() -> profile.menu.findItem(R.id.action_edit).getActionView().performClick()));
        assertEquals(View.GONE, profile.findViewById(R.id.avloadingIndicatorView).getVisibility());
        assertEquals("asha@example.com", currentUser().getEmail());
    }

    // ---- device registration ---------------------------------------------------------------

    @Test
    public void deviceIsRegisteredOnFirstMenuLoadAndAgainForTheUserWhoLogsIn() throws Exception {
        // the launcher asks for the phone state; the user taps Allow (and starts the app again below)
        Activity launcher = AppRun.launch();
        // On first launch the launcher asks for READ_PHONE_STATE; the activity it starts next is
        // taken off the queue so it does not match a later wait.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(launcher).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Opening the menu with the permission granted registers exactly one device, at first with
        // no user.
        AppRun.waitFor(() -> backend.devices().size() == 1);
        // The GCM token is fetched again with the same sender id and must equal the identifier
        // stored on the device record.
        String token = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("YOUR_GCM_SENDER_ID");
        JSONObject device = backend.devices().get(0);
        assertEquals(token, device.getString("identifier"));
        assertTrue(device.isNull("user"));
        assertEquals("hub1", device.getString("hub"));

        LoginActivity login = loginFromDrawer(menu, 3);
        type(login, R.id.email, "asha@example.com");
        type(login, R.id.password, "secret123");
        login.findViewById(R.id.login_button).performClick();
        waitForStart(login, MyOrdersActivity.class);
        // Logging in updates the same device record with the user id rather than adding a second
        // one, so the count stays at 1.
        AppRun.waitFor(() -> "u1".equals(backend.devices().get(0).optString("user")));
        assertEquals(1, backend.devices().size());
        assertEquals("u1", backend.devices().get(0).optString("user"));
        // The Parse installation must also end up subscribed to both "registered" and the channel
        // for u1, and the test waits until it is.
        assertTrue(AppRun.waitFor(() -> {
            List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("registered") && channels.contains("user_u1");
        }));
    }
}
