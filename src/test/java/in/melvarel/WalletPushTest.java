/*
 * Robolectric tests of the screens opened from the menu's drawer (wallet, refer and earn,
 * notifications, contact, large orders, about) and of push messages and the install-referrer
 * broadcast. Each test starts a fresh Backend, zeroes the static credit fields and stores user u1
 * in the local database, which the screens then use for the user's code and credits. openRow taps
 * drawer rows by position, so the tests depend on their order: 2 notifications, 4 wallet, 5 refer,
 * 6 contact, 7 about. Push tests send a broadcast the way the system would, check which service it
 * resolves to, then build and run that service by hand and read the notifications it posts.
 */
package in.melvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import backend.Backend;

/** Wallet, refer and earn, notifications, contact, large orders, about, push, install referrer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalletPushTest {

    /**
     * Action of the broadcast that delivers a GCM message; deliverGcm sends it to the app's own
     * package.
     */
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() {
        backend = AppRun.startBackend();
        // Static credit fields are zeroed so values from an earlier test cannot show before this
        // test's server response arrives.
        MainActivity.creditAmount = 0;
        MainActivity.promotionalCredits = 0;
        MainActivity.transactionalCredits = 0;
        User user = new User();
        user.setObjectId("u1");
        user.setFirstName("Asha");
        user.setEmail("asha@example.com");
        user.setPhoneNumber("9876500001");
        // u1 is stored locally so screens that read the stored user get this id, name, email and
        // phone.
        new DBHelper(app).insertUser(user);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Taps a drawer row of the menu as a user does and builds the screen it opens. */
    private static <T extends Activity> T openRow(MainActivity menu, int row) throws Exception {
        ExpandableListView drawer = menu.findViewById(R.id.navigationDrawerList);
        // performItemClick needs the row's view, position and id; getChildAt indexes laid-out
        // children, so it matches the row position here because the drawer starts at its top.
        drawer.performItemClick(drawer.getChildAt(row), row, drawer.getItemIdAtPosition(row));
        // Returns the activity the menu started, cast to the type the caller expects.
        return AppRun.follow(menu);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String sharedText(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void walletRowAndWalletScreenShowTheUsersCredits() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        ((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        View drawer = menu.findViewById(R.id.navigationDrawerList);
        // u1 holds 100 promotional and 20 transactional credits
        assertTrue(AppRun.waitFor(() -> AppRun.texts(drawer).contains("Rs.120")));

        BiteBuckActivity wallet = openRow(menu, 4);
        // The wallet screen shows the same total with a space, Rs. 120.
        assertTrue(AppRun.waitFor(() -> text(wallet, R.id.bite_buck_amount).equals("Rs. 120")));
    }

    @Test
    public void walletScreenSaysSoWhenTheServerIsDown() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        // Stopped after the menu loaded, so only the wallet's own request fails.
        backend.stop();
        BiteBuckActivity wallet = openRow(menu, 4);
        assertTrue(AppRun.waitFor(() -> text(wallet, R.id.bite_buck_text).startsWith("Could not load")));
        // The amount stays empty rather than showing a stale or zero value.
        assertEquals("", text(wallet, R.id.bite_buck_amount));
    }

    @Test
    public void referScreenSharesTheCodeThroughEachRowAndOpensTheFaq() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        ReferActivity refer = openRow(menu, 5);
        // Waits for the code to arrive from the server before any share button is used.
        assertTrue(AppRun.waitFor(() -> text(refer, R.id.referCode).equals("ASHA50")));
        assertEquals("Invite a friend to MelvaRel. They get Rs. 50.", text(refer, R.id.referTextLine1));
        assertEquals("Once they order and we deliver, you get Rs. 50.", text(refer, R.id.referTextLine2));
        ShadowActivity shadow = shadowOf(refer);

        refer.findViewById(R.id.whatsappRefer).performClick();
        // With no share app installed, WhatsApp and Hangouts show a toast and start no activity.
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
        refer.findViewById(R.id.hangoutsRefer).performClick();
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        refer.findViewById(R.id.clipRefer).performClick();
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The clipboard text is the message every share row below must carry unchanged.
        assertTrue(clip, clip.contains("referral code ASHA50") && clip.contains("Rs. 50 off"));

        refer.findViewById(R.id.messengerRefer).performClick();
        Intent messenger = shadow.getNextStartedActivity();
        // The share intent is addressed to the Messenger package.
        assertEquals("com.facebook.orca", messenger.getPackage());
        assertEquals(clip, sharedText(messenger));

        refer.findViewById(R.id.twitterRefer).performClick();
        String tweet = shadow.getNextStartedActivity().getDataString();
        // The tweet text is URL-encoded in the link, so spaces appear as plus signs, giving
        // Rs.+50+off.
        assertTrue(tweet, tweet.startsWith("https://twitter.com/intent/tweet?text=") && tweet.contains("ASHA50")
                && tweet.contains("Rs.+50+off"));

        refer.findViewById(R.id.emailRefer).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertEquals(clip, sharedText(email));

        // An SMS app is installed just before the tap, so the view intent for the mms-sms type
        // resolves.
        installActivity("com.android.mms", Intent.ACTION_VIEW, "vnd.android-dir/mms-sms");
        refer.findViewById(R.id.messageRefer).performClick();
        Intent sms = shadow.getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(clip, sms.getStringExtra("sms_body"));

        android.support.v7.widget.Toolbar toolbar = refer.findViewById(R.id.toolbar);
        // The FAQ item uses an action view, so the click goes to that view rather than to the menu
        // item.
        toolbar.getMenu().findItem(R.id.action_faq).getActionView().performClick();
        FAQActivity faq = AppRun.follow(refer);
        assertTrue(text(faq, R.id.faq_text).startsWith("Refer and Earn: how it works"));
    }

    /** Installs an app whose activity takes the action on the data type. */
    private void installActivity(String pkg, String action, String type) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Share");
        // Robolectric's package manager only resolves implicit intents to activities it has been
        // told about.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // startActivity resolves implicit intents only to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void installedShareAppsGetTheMessageAndMissingOnesSaySo() throws Exception {
        // Installed before the refer screen opens, so the WhatsApp share can resolve.
        installActivity("com.whatsapp", Intent.ACTION_SEND, "text/plain");
        MainActivity menu = AppRun.openMenu("Koramangala");
        ReferActivity refer = openRow(menu, 5);
        assertTrue(AppRun.waitFor(() -> text(refer, R.id.referCode).equals("ASHA50")));

        refer.findViewById(R.id.whatsappRefer).performClick();
        Intent shared = shadowOf(refer).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        assertTrue(sharedText(shared).contains("ASHA50"));

        // From here Robolectric throws ActivityNotFoundException for intents nothing resolves, so
        // Messenger and SMS hit their not-found paths and show toasts.
        shadowOf(app).checkActivities(true);
        refer.findViewById(R.id.messengerRefer).performClick();
        assertEquals("Messenger not found!", ShadowToast.getTextOfLatestToast());
        refer.findViewById(R.id.messageRefer).performClick();
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsListTheHubsMessagesWithTheirDates() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        NotificationAndOfferActivity notices = openRow(menu, 2);
        ListView list = notices.findViewById(R.id.notificationListView);
        // Two rows are laid out once both hub messages have loaded.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2));
        // AppRun.texts gathers the texts of both rows, so index 1 is the first row's date line and
        // index 2 is the second message.
        List<String> rows = AppRun.texts(list);
        assertEquals("Lunch is on: try the new Thai Green Curry today.", rows.get(0));
        // Formatted with the same pattern and the default time zone and locale, so this reads as
        // today's date.
        assertEquals(new SimpleDateFormat("EEEE, dd MMM").format(new Date()), rows.get(1));
        assertEquals("Refer a friend and you both get 50 credits.", rows.get(2));
        assertEquals(View.GONE, notices.findViewById(R.id.noNotifications).getVisibility());
    }

    @Test
    public void noNotificationsShowsTheEmptyTextAndAnErrorLeavesItHidden() throws Exception {
        // The screen is started directly, so settings, hub and order date are set by hand instead
        // of through the menu.
        SplashActivity.loadSettings(app);
        SplashActivity.hubId = "hub1";
        MainActivity.orderDate = "20200101";  // before every message
        Intent open = new Intent(app, NotificationAndOfferActivity.class);
        NotificationAndOfferActivity empty = AppRun.start(open);
        assertTrue(AppRun.waitFor(() -> empty.findViewById(R.id.noNotifications).getVisibility() == View.VISIBLE));

        backend.stop();
        // The same intent, now against a stopped server.
        NotificationAndOfferActivity failed = AppRun.start(open);
        assertTrue(AppRun.waitFor(() -> failed.findViewById(R.id.avloadingIndicatorView).getVisibility() == View.GONE));
        // After a failed load the empty text stays hidden, so a server error is not shown as there
        // being no notifications.
        assertEquals(View.GONE, failed.findViewById(R.id.noNotifications).getVisibility());
    }

    @Test
    public void contactUsShowsTheHubNumberAndDialsOrMailsIt() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        SupportActivity support = openRow(menu, 6);
        assertEquals("804-000-1001", text(support, R.id.contact_phone_text));

        support.findViewById(R.id.contact_phone).performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number carries the +91 prefix, with a U+2015 character between it and the digit
        // groups.
        assertEquals("+91\u2015804 000 1001", dial.getData().getSchemeSpecificPart());

        support.findViewById(R.id.contact_email).performClick();
        // The email intent is wrapped in a chooser, and the scheme-specific part of its data is
        // the support address.
        Intent email = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", email.getData().getSchemeSpecificPart());
    }

    private static void fill(LargeOrdersActivity form, String name, String email, String phone, String needs) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) form.findViewById(R.id.requirements)).setText(needs);
        // Fills all four fields and submits the form once.
        form.findViewById(R.id.submit_large_order).performClick();
    }

    /** Submits the form and waits for the error the rules put on the field. */
    private static String errorOf(LargeOrdersActivity form, int field) throws Exception {
        EditText view = form.findViewById(field);
        // The old error is cleared first, so the wait below sees only the error from this submit.
        view.setError(null);
        form.findViewById(R.id.submit_large_order).performClick();
        assertTrue(AppRun.waitFor(() -> view.getError() != null));
        return view.getError().toString();
    }

    @Test
    public void largeOrderEnquiryFromContactUsIsSent() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        SupportActivity support = openRow(menu, 6);
        support.findViewById(R.id.contact_large_orders).performClick();
        LargeOrdersActivity form = AppRun.follow(support);

        fill(form, "Asha Rao", "asha@example.com", "9876500001", "Lunch for 40 on Friday");
        // Success shows the success screen and hides the form.
        assertTrue(AppRun.waitFor(() -> form.findViewById(R.id.success_screen).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, form.findViewById(R.id.default_screen).getVisibility());
        // The latest outbox entry is the message this form sent.
        Backend.Message sent = backend.outbox().get(backend.outbox().size() - 1);
        assertEquals("large-order", sent.kind);
        assertTrue(sent.text, sent.text.contains("Lunch for 40 on Friday") && sent.text.contains("9876500001"));
    }

    @Test
    public void largeOrderRulesShowTheirErrorsAndAFailedSendShowsTheFailureScreen() throws Exception {
        // Opened directly, not from the menu, so settings are loaded first.
        SplashActivity.loadSettings(app);
        LargeOrdersActivity form = AppRun.start(new Intent(app, LargeOrdersActivity.class));

        // Each rule is checked in field order: the field is made valid before the next one is
        // tested, so each submit fails on exactly one field.
        assertEquals("This field is required.", errorOf(form, R.id.name));
        ((EditText) form.findViewById(R.id.name)).setText("A");
        // One character is below the two-character minimum.
        assertEquals("Must be at least 2 characters", errorOf(form, R.id.name));
        ((EditText) form.findViewById(R.id.name)).setText("Asha");
        ((EditText) form.findViewById(R.id.email)).setText("asha@example");
        assertEquals("Enter a valid email address", errorOf(form, R.id.email));
        ((EditText) form.findViewById(R.id.email)).setText("asha@example.com");
        ((EditText) form.findViewById(R.id.phone_number)).setText("98765");
        assertEquals("Enter a valid mobile number", errorOf(form, R.id.phone_number));
        ((EditText) form.findViewById(R.id.phone_number)).setText("9876500001");
        assertEquals("This field is required.", errorOf(form, R.id.requirements));
        // No enquiry reaches the server while any rule fails.
        assertTrue(backend.outbox().isEmpty());

        backend.stop();
        // Every field is valid, but the server is down, so sending fails.
        fill(form, "Asha", "asha@example.com", "9876500001", "Dinner for 25");
        assertTrue(AppRun.waitFor(() -> form.findViewById(R.id.failure_screen).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, form.findViewById(R.id.success_screen).getVisibility());
    }

    @Test
    public void aboutUsOpensFromTheLastDrawerRow() throws Exception {
        MainActivity menu = AppRun.openMenu("Koramangala");
        AboutUsActivity about = openRow(menu, 7);
        assertTrue(text(about, R.id.about_us_text).startsWith("MelvaRel brings home-style meals"));
    }

    /** Delivers a GCM message as the system does: broadcast to the GcmReceiver, which starts the listener service. */
    private Service deliverGcm(Bundle data) throws Exception {
        // The message is scoped to the app's package and carries a sender id and the given data as
        // extras.
        Intent message = new Intent(GCM_RECEIVE).setPackage(app.getPackageName()).putExtra("from", "123456").putExtras(data);
        app.sendBroadcast(message);
        // Runs the receiver the broadcast reached.
        AppRun.idle();
        Intent start = shadowOf(app).getNextStartedService();
        // The receiver starts a service, and the started intent must resolve to
        // MyGCMListenerService.
        assertEquals(MyGCMListenerService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        // Robolectric does not run started services, so the service is built and its
        // onStartCommand is called here.
        Service service = Robolectric.buildService(MyGCMListenerService.class, start).create().startCommand(0, 1).get();
        // The service stops itself once it has handled the message, so any notification has been
        // posted by then.
        assertTrue(AppRun.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        return service;
    }

    private static Bundle moEngage(String title, String alert) {
        Bundle data = new Bundle();
        // The push_from marker sets these apart from the bundle in
        // otherAndSilentMessagesPostNothing, which has none.
        data.putString("push_from", "moengage");
        data.putString("gcm_title", title);
        data.putString("gcm_alert", alert);
        return data;
    }

    @Test
    public void moEngagePushBecomesANotificationWithItsTitle() throws Exception {
        AppRun.launch();
        deliverGcm(moEngage("Lunch is served", "Paneer Butter Masala is back today"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Lunch is served", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paneer Butter Masala is back today", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void selfNotifyPushIsPostedWithItsTitleAndText() throws Exception {
        Bundle own = moEngage("Dinner is served", "Thai Green Curry is on tonight");
        // Marks the MoEngage push for the app's own notification path.
        own.putString("ex_self_notify", "1");
        deliverGcm(own);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Dinner is served", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Thai Green Curry is on tonight", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_action_logo, posted.get(0).getSmallIcon().getResId());
        // The notification's channel must exist on the manager, since newer Android releases drop
        // notifications posted to a missing channel.
        assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
    }

    @Test
    public void otherAndSilentMessagesPostNothing() throws Exception {
        // no screen started: the app's process alone registers CustomPushListener
        Bundle other = new Bundle();
        // A bundle with no push_from marker, as from another sender.
        other.putString("message", "from another sender");
        deliverGcm(other);
        Bundle silent = moEngage("Silent", "update");
        // Marked as a silent update, so it must post nothing either.
        silent.putString("ex_self_silent_update", "1");
        deliverGcm(silent);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void installReferrerBroadcastIsRecorded() {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=friend&utm_campaign=ASHA50");
        // The install-referrer broadcast must resolve to InstallReceiverProxy as its first
        // receiver.
        assertEquals(InstallReceiverProxy.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(install, 0).get(0).activityInfo.name);
        app.sendBroadcast(install);
        // Runs the receiver before the stored referrer is read.
        AppRun.idle();
        assertEquals("utm_source=friend&utm_campaign=ASHA50",
                app.getSharedPreferences("moengage_standin", Context.MODE_PRIVATE).getString("install_referrer", null));
    }
}
