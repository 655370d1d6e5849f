/*
 * Tests the phone app under Robolectric against the billing stub. Unlocks are read back from the
 * shared preferences file the app writes, store pages are reached through the pager adapter's
 * private views list, and watch messages go through a real listener service instance. A test pays
 * for an item by calling markPaid on the activity's helper before clicking, since the stub
 * otherwise answers every purchase as unpaid. tearDown destroys whatever activity a test started,
 * so each test's activity ends its lifecycle.
 */
package com.velrorex.wearintervaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {

    private ActivityController<WearIntervalTimerActivity> controller;
    private WearIntervalTimerActivity phone;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Same file and key prefixes the app uses for unlocks; Robolectric gives each test a fresh
     * application, so every test starts with nothing owned.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.velrorex.fittimer", Context.MODE_PRIVATE);
    }

    private void start() {
        // setup runs create, start, postCreate, resume and visible, so the pager and its buttons
        // exist when this returns.
        controller = Robolectric.buildActivity(WearIntervalTimerActivity.class).setup();
        phone = controller.get();
    }

    private View page(int n) {
        // views is a private field of the pager's adapter that holds every page, so buttons on
        // pages not in view can still be found. Page 0 is the manual, and 1 and 2 are the store
        // pages.
        List<View> views = ReflectionHelpers.getField(phone.pager.getAdapter(), "views");
        return views.get(n);
    }

    private Button button(int page, int id) {
        return (Button) page(page).findViewById(id);
    }

    /**
     * Looks up btn_buy_<n> by name, as Interface does, so loops can walk button numbers.
     */
    private int buyButtonId(int button) {
        return phone.getResources().getIdentifier("btn_buy_" + button, "id", phone.getPackageName());
    }

    /**
     * A missing key reads as "0", so a face never stored and a locked face look the same.
     */
    private String face(int id) {
        return prefs().getString("com.velrorex.unlocked_face_" + id, "0");
    }

    /** The watch's message as Play services would hand it to the phone's listener. */
    static MessageEvent message(final String path) {
        // A MessageEvent with only the path filled in; the data is null and the request id is 0.
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return null; }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    private static void fromWatch(String path) {
        // setupService creates the service and runs onCreate; idling the main looper then delivers
        // the local broadcast to a receiver, if one is registered.
        WearIntervalTimerListenerService service = Robolectric.setupService(WearIntervalTimerListenerService.class);
        service.onMessageReceived(message(path));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheManualWithSavedUnlocksShown() {
        // Face 9 is the first face of the second store page, so button 3 on page 2 (9 − 6) shows
        // it. Setting only the pack key unlocks page 1's deal button but not that page's face
        // buttons.
        prefs().edit().putString("com.velrorex.unlocked_face_9", "1").putString("com.velrorex.unlocked_pack_1", "1").commit();
        start();
        assertEquals(0, phone.pager.getCurrentItem());
        assertEquals("Visit Store", phone.visitButton.getText().toString());
        assertEquals("UNLOCKED", button(2, R.id.btn_buy_3).getText().toString());
        assertEquals("UNLOCKED", button(1, R.id.btn_getdeal).getText().toString());
        assertEquals("BUY PATRIOT", button(1, R.id.btn_buy_3).getText().toString());

        // a face bought while the app was away shows on the page in view when it comes back
        controller.pause().stop();
        prefs().edit().putString("com.velrorex.unlocked_face_3", "1").commit();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UNLOCKED", ((Button) phone.pager.findViewById(R.id.btn_buy_3)).getText().toString());
    }

    @Test
    public void visitButtonAndSwipingKeepPageAndLabelInStep() {
        start();
        // Each click flips between pages 0 and 1, and the label names where the next click goes;
        // swiping to page 2 alone must switch the label too.
        phone.visitButton.performClick();
        assertEquals(1, phone.pager.getCurrentItem());
        assertEquals("How To Use", phone.visitButton.getText().toString());
        phone.visitButton.performClick();
        assertEquals(0, phone.pager.getCurrentItem());
        assertEquals("Visit Store", phone.visitButton.getText().toString());
        phone.pager.setCurrentItem(2);
        assertEquals("How To Use", phone.visitButton.getText().toString());
    }

    @Test
    public void unpaidFaceIsNeitherStoredNorShown() {
        start();
        phone.pager.setCurrentItem(1);
        // The stub answers unpaid, so only the requested id is kept in buyFaceId; nothing is
        // stored or relabelled.
        button(1, R.id.btn_buy_5).performClick();
        assertEquals("5", phone.buyFaceId);
        assertEquals("0", face(5));
        assertEquals("BUY MARKSMAN", button(1, R.id.btn_buy_5).getText().toString());
    }

    @Test
    public void paidFaceIsUnlockedOnEitherStorePage() {
        start();
        phone.apiBindings.iabHelper.markPaid("theme.4");
        phone.apiBindings.iabHelper.markPaid("theme.10");
        phone.pager.setCurrentItem(1);
        // Button 4 on page 1 is face 4, while the same button on page 2 is face 10 (4 + 6), which
        // is why face 9 must stay locked.
        button(1, R.id.btn_buy_4).performClick();
        assertEquals("UNLOCKED", button(1, R.id.btn_buy_4).getText().toString());
        assertEquals("1", face(4));

        phone.pager.setCurrentItem(2);
        button(2, R.id.btn_buy_4).performClick();
        assertEquals("UNLOCKED", button(2, R.id.btn_buy_4).getText().toString());
        assertEquals("1", face(10));
        assertEquals("0", face(9));
    }

    @Test
    public void paidPackUnlocksTheSixFacesOfItsPage() {
        start();
        // Only pack 2 is paid, so the deal on page 1 leaves face 3 locked. Page 2's deal then
        // unlocks faces 9 to 14 behind buttons 3 to 8.
        phone.apiBindings.iabHelper.markPaid("pack.2");
        phone.pager.setCurrentItem(1);
        button(1, R.id.btn_getdeal).performClick();
        assertEquals("0", face(3));

        phone.pager.setCurrentItem(2);
        button(2, R.id.btn_getdeal).performClick();
        for (int i = 3; i <= 8; i++) {
            // Button i on page 2 stands for face i + 6, e.g. button 3 for face 9.
            assertEquals("1", face(i + 6));
            assertEquals("UNLOCKED", button(2, buyButtonId(i)).getText().toString());
        }
        assertEquals("1", prefs().getString("com.velrorex.unlocked_pack_2", "0"));
        assertEquals("UNLOCKED", button(2, R.id.btn_getdeal).getText().toString());
    }

    @Test
    public void restoreShowsTheNoticeAndRestoresOwnedItems() {
        start();
        phone.apiBindings.iabHelper.markPaid("theme.12");
        phone.apiBindings.iabHelper.markPaid("pack.1");
        // Restore shows a dialog and replays the owned items: theme.12 lands on page 2 button 6,
        // and pack.1 unlocks faces 3 to 8 on page 1, while face 9 stays locked.
        phone.findViewById(R.id.btn_restore).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", face(12));
        assertEquals("UNLOCKED", button(2, R.id.btn_buy_6).getText().toString());
        for (int i = 3; i <= 8; i++) {
            assertEquals("1", face(i));
            assertEquals("UNLOCKED", button(1, buyButtonId(i)).getText().toString());
        }
        assertEquals("1", prefs().getString("com.velrorex.unlocked_pack_1", "0"));
        assertEquals("0", face(9));
    }

    @Test
    public void rateOpensTheStorePage() {
        start();
        phone.findViewById(R.id.btn_rate).performClick();
        Intent intent = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.velrorex.wearintervaltimer", intent.getDataString());
    }

    @Test
    public void optionsMenuInflatesAndHandlesItsItem() {
        start();
        RoboMenu menu = new RoboMenu(phone);
        assertTrue(phone.onCreateOptionsMenu(menu));
        assertTrue(phone.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void notificationsArePosted() {
        start();
        NotificationManager manager = (NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call adds one posted notification. The second one carries the group key, and the
        // multi-page one holds one extra page besides its main one.
        phone.sendNote();
        assertEquals(1, shadowOf(manager).size());
        phone.sendMultipleNotifications();
        assertEquals(2, shadowOf(manager).size());
        assertEquals("group_key_emails", shadowOf(manager).getNotification(2).getGroup());
        phone.sendMultiPageNotification();
        Notification twoPages = shadowOf(manager).getNotification(3);
        assertEquals(1, new NotificationCompat.WearableExtender(twoPages).getPages().size());
    }

    @Test
    public void watchPurchaseStartsInTheOpenApp() {
        start();
        // With the app open, its receiver takes the broadcast, so the purchase runs in place: the
        // pager is on item 1, face 9 unlocks behind page 2's button 3, and no activity is started.
        phone.apiBindings.iabHelper.markPaid("theme.9");
        fromWatch("/phone/buyface/9");
        assertEquals(1, phone.pager.getCurrentItem());
        assertEquals("1", face(9));
        assertEquals("UNLOCKED", button(2, R.id.btn_buy_3).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void watchPurchaseStartsTheClosedApp() {
        // No activity exists, so the broadcast finds no receiver and the service starts the
        // activity with face_id "11".
        fromWatch("/phone/buyface/11");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("11", intent.getStringExtra("face_id"));

        // The activity is only created here so that markPaid reaches its helper before the
        // remaining lifecycle steps, by whose end face 11 must be bought.
        controller = Robolectric.buildActivity(WearIntervalTimerActivity.class, intent).create();
        phone = controller.get();
        phone.apiBindings.iabHelper.markPaid("theme.11");
        controller.start().postCreate(null).resume().visible();
        assertEquals(1, phone.pager.getCurrentItem());
        assertEquals("1", face(11));
        // Face 11 is button 5 on page 2 (11 − 6).
        assertEquals("UNLOCKED", button(2, R.id.btn_buy_5).getText().toString());
    }

    @Test
    public void otherWatchMessagesStartNoPurchase() {
        // A path other than buyface starts nothing while the app is closed. While it is open, the
        // broadcast neither sets boughtFromWatch nor moves the pager.
        fromWatch("/phone/activeface/3");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        start();
        fromWatch("/phone/activeface/3");
        assertFalse(phone.boughtFromWatch);
        assertEquals(0, phone.pager.getCurrentItem());
    }

    @Test
    public void watchBeepMakesTheTone() {
        // The beep path makes its tone without any activity running.
        fromWatch("/phone/beep");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
