package com.velrorex.wearintervaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {

    private ActivityController<WearIntervalTimerWearActivity> controller;
    private WearIntervalTimerWearActivity watch;

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs every teardown callback in order, so a test that leaves the timer running still
            // goes through pause and stop before destroy.
            controller.pause().stop().destroy();
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.velrorex.fittimer", Context.MODE_PRIVATE);
    }

    /**
     * The stub inflates its layout when it is attached, which setup's visible step does, so views
     * can be found once this returns.
     */
    private void start() {
        controller = Robolectric.buildActivity(WearIntervalTimerWearActivity.class).setup();
        watch = controller.get();
    }

    private String text(int id) {
        return ((TextView) watch.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        watch.findViewById(id).performClick();
    }

    /** The page that holds the view with this id: faces and layouts stand on every page. */
    private View pageOf(int id) {
        // The view's parent is a container inside the page, so its parent's parent is the page;
        // findViewById on the activity returns only the first match among the pages.
        return (View) watch.findViewById(id).getParent().getParent();
    }

    private int image(View view) {
        // Reads the resource id the drawable was made from, which is how the tests tell face_bg_1
        // from face_bg_2.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Swipes page by page, as a user does, up to the given page. */
    private void swipeTo(int page) {
        // One page per step, idling in between, so the pager's page-change handling runs for each
        // page passed.
        while (watch.fitTimerPager.getCurrentItem() < page) {
            watch.fitTimerPager.setCurrentItem(watch.fitTimerPager.getCurrentItem() + 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Durations are stored in seconds; repetitions as a plain count.
     */
    private void saveSettings(int hi, int lo, int reps, boolean beep) {
        prefs().edit().putInt("com.velrorex.fittimer.hi_duration", hi).putInt("com.velrorex.fittimer.lo_duration", lo)
                .putInt("com.velrorex.fittimer.repetition", reps).putBoolean("com.velrorex.fittimer.beep", beep).commit();
    }

    @Test
    public void startsInTheRectLayoutWithSavedSettings() {
        // 75 s shows as 01 and 15; with 30 s of rest and 3 repetitions, the total is (75 + 30) × 3
        // = 315 s, shown as 05:15.
        saveSettings(75, 30, 3, true);
        start();
        assertNotNull(watch.findViewById(R.id.frmMainRect));
        assertEquals("IDLE", text(R.id.task));
        assertEquals(R.drawable.beep_on, image(watch.findViewById(R.id.btn_beep)));
        assertEquals(R.drawable.face_bg_1, image(pageOf(R.id.task).findViewById(R.id.face_bg)));
        assertEquals("01", text(R.id.hi_duration));
        assertEquals("15", text(R.id.hi_duration_sec));
        swipeTo(3);
        assertEquals("3", text(R.id.lblrepeat));
        assertEquals("05:15", text(R.id.totaltime));
        assertEquals("30", text(R.id.lo_duration_sec));
    }

    @Test
    @Config(qualifiers = "round")
    public void startsInTheRoundLayoutWithSavedSettings() {
        saveSettings(40, 20, 2, false);
        start();
        assertNotNull(watch.findViewById(R.id.frmMainRound));
        assertNull(watch.findViewById(R.id.frmMainRect));
        assertEquals(R.drawable.beep_off, image(watch.findViewById(R.id.btn_beep)));
        assertEquals("40", text(R.id.hi_duration_sec));
    }

    /** Real time passes for the timer's thread; then the ticks it posted run. */
    private void letTimePass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String task, long millis) throws InterruptedException {
        // Polls every 20 ms until the label matches or the time runs out, then asserts, so a
        // missed change fails showing the last label seen.
        long end = System.currentTimeMillis() + millis;
        while (!task.equals(text(R.id.task)) && System.currentTimeMillis() < end) {
            letTimePass(20);
        }
        assertEquals(task, text(R.id.task));
    }

    @Test(timeout = 90000)
    public void timerRunsWorkAndRestForEachRepetitionThenFinishes() throws Exception {
        // 5 s of work and 5 s of rest for 2 repetitions: four 5 s phases, 20 s in all.
        saveSettings(5, 5, 2, true);
        start();
        Vibrator vibrator = (Vibrator) watch.getSystemService(Context.VIBRATOR_SERVICE);
        View faceTimer = pageOf(R.id.task).findViewById(R.id.face_timer);
        View faceReps = pageOf(R.id.task).findViewById(R.id.face_reps);
        click(R.id.btn_startstop);
        assertEquals("WORKOUT", text(R.id.task));
        assertEquals(R.drawable.stop, image(watch.findViewById(R.id.btn_startstop)));
        letTimePass(1500);
        // After 1.5 s the seconds read 01, and the timer face turns 360° / 5 s = 72° per second,
        // so it is at 72°.
        assertEquals("01", text(R.id.timer_sec));
        assertEquals(72f, faceTimer.getRotation(), 0.01f);
        assertTrue(shadowOf(vibrator).isVibrating());

        // the timer's label keeps the task while the settings pages are in view
        swipeTo(2);
        // 1.5 s + 6.5 s = 8 s, past the 5 s work phase and into rest.
        letTimePass(6500);
        watch.fitTimerPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("REST", text(R.id.task));
        // The reps face turns 360° over 2 repetitions: 0° during the first and 180° during the
        // second.
        assertEquals(0f, faceReps.getRotation(), 0.01f);
        waitFor("WORKOUT", 6000);
        assertEquals(180f, faceReps.getRotation(), 0.01f);

        // a reset in the warning window starts the repetitions and the warning anew
        letTimePass(1100);
        // Cancelling first means the later isVibrating check can only pass if the restarted run
        // vibrates again.
        vibrator.cancel();
        // Reset, then start, runs both repetitions anew, which the REST, WORKOUT, REST, FINISHED
        // waits below trace.
        click(R.id.btn_reset);
        click(R.id.btn_startstop);
        letTimePass(1100);
        assertTrue(shadowOf(vibrator).isVibrating());
        waitFor("REST", 7000);
        waitFor("WORKOUT", 6000);
        assertEquals(180f, faceReps.getRotation(), 0.01f);
        waitFor("REST", 6000);
        waitFor("FINISHED", 6000);
        assertEquals(0f, faceReps.getRotation(), 0.01f);
        assertEquals(R.drawable.start, image(watch.findViewById(R.id.btn_startstop)));
        assertFalse(watch.timerStarted);
    }

    @Test
    public void startStopAgainStopsAndResetClears() throws Exception {
        start();
        click(R.id.btn_startstop);
        letTimePass(1200);
        // A second click stops the timer; the seconds label must not move during the 1.2 s that
        // follow.
        click(R.id.btn_startstop);
        assertFalse(watch.timerStarted);
        assertEquals(R.drawable.start, image(watch.findViewById(R.id.btn_startstop)));
        String stoppedAt = text(R.id.timer_sec);
        letTimePass(1200);
        assertEquals(stoppedAt, text(R.id.timer_sec));

        click(R.id.btn_reset);
        assertEquals("IDLE", text(R.id.task));
        assertEquals("00", text(R.id.timer));
        assertEquals("00", text(R.id.timer_sec));
        assertEquals(0f, pageOf(R.id.task).findViewById(R.id.face_timer).getRotation(), 0.01f);
    }

    @Test
    public void beepTogglesAndIsRestoredOnTheNextStart() {
        start();
        // Beep starts off when nothing is saved, so the first click turns it on and saves true; a
        // fresh activity then reads it back.
        click(R.id.btn_beep);
        assertEquals(R.drawable.beep_on, image(watch.findViewById(R.id.btn_beep)));
        assertTrue(prefs().getBoolean("com.velrorex.fittimer.beep", false));
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.beep_on, image(watch.findViewById(R.id.btn_beep)));
        click(R.id.btn_beep);
        assertEquals(R.drawable.beep_off, image(watch.findViewById(R.id.btn_beep)));
        assertFalse(prefs().getBoolean("com.velrorex.fittimer.beep", true));
    }

    @Test
    public void workDurationKeepsItsLimitsAndUpdatesTheTotal() {
        // From 12 s, three clicks stop at 10 s, the floor. Selecting minutes then adds 60 s,
        // giving 70 s shown as 01 and 10.
        saveSettings(12, 10, 1, false);
        start();
        swipeTo(1);
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_minus);
        }
        assertEquals("10", text(R.id.hi_duration_sec));
        assertEquals(10, prefs().getInt("com.velrorex.fittimer.hi_duration", 0));
        click(R.id.hi_duration);
        click(R.id.btn_plus);
        assertEquals("01", text(R.id.hi_duration));
        assertEquals(70, prefs().getInt("com.velrorex.fittimer.hi_duration", 0));
        click(R.id.hi_duration_sec);
        // 52 clicks from 10 s: 49 take the seconds to 59 and the rest leave them there, so 119 s
        // is the cap.
        for (int i = 0; i < 52; i++) {
            click(R.id.btn_plus);
        }
        assertEquals("59", text(R.id.hi_duration_sec));
        assertEquals(119, prefs().getInt("com.velrorex.fittimer.hi_duration", 0));
        click(R.id.hi_duration);
        // From 1:59, the first minute decrement gives 0:59; the second would go below the 10 s
        // floor and is held at 0:10. Plus then gives 70 s, and the total is (70 + 10) × 1 = 80 s =
        // 01:20.
        click(R.id.btn_minus);
        click(R.id.btn_minus);
        assertEquals("00", text(R.id.hi_duration));
        assertEquals("10", text(R.id.hi_duration_sec));
        click(R.id.btn_plus);
        swipeTo(3);
        assertEquals("01:20", text(R.id.totaltime));
    }

    @Test
    public void restDurationKeepsItsLimitsAndUpdatesTheTotal() {
        saveSettings(20, 15, 2, false);
        start();
        swipeTo(2);
        // From 15 s, eight clicks stop at the 10 s floor; the total is (20 + 10) × 2 = 60 s =
        // 01:00.
        for (int i = 0; i < 8; i++) {
            click(R.id.btn_minus_2);
        }
        assertEquals("10", text(R.id.lo_duration_sec));
        assertEquals("01:00", text(R.id.totaltime));
        click(R.id.lo_duration);
        // A minute step makes rest 70 s, so the total is (20 + 70) × 2 = 180 s = 03:00.
        click(R.id.btn_plus_2);
        assertEquals("01", text(R.id.lo_duration));
        assertEquals(70, prefs().getInt("com.velrorex.fittimer.lo_duration", 0));
        assertEquals("03:00", text(R.id.totaltime));
        click(R.id.lo_duration_sec);
        for (int i = 0; i < 52; i++) {
            click(R.id.btn_plus_2);
        }
        assertEquals("59", text(R.id.lo_duration_sec));
        assertEquals(119, prefs().getInt("com.velrorex.fittimer.lo_duration", 0));
    }

    @Test
    public void repetitionsStayAtLeastOne() {
        saveSettings(20, 10, 2, false);
        start();
        swipeTo(3);
        // 3 repetitions of 20 + 10 s give 90 s = 01:30; four minus clicks stop at 1, giving 00:30.
        click(R.id.btn_plus_3);
        assertEquals("3", text(R.id.lblrepeat));
        assertEquals("01:30", text(R.id.totaltime));
        for (int i = 0; i < 4; i++) {
            click(R.id.btn_minus_3);
        }
        assertEquals("1", text(R.id.lblrepeat));
        assertEquals(1, prefs().getInt("com.velrorex.fittimer.repetition", 0));
        assertEquals("00:30", text(R.id.totaltime));
    }

    @Test
    public void facesWalkAndWrapAtBothEnds() {
        start();
        // Page 4 holds the face chooser. Prev from the starting face wraps to the last one, and
        // next then walks forward through the faces in order.
        swipeTo(4);
        click(R.id.btn_prev);
        assertEquals("ASTER", text(R.id.lbl_face));
        assertEquals("LOCKED", text(R.id.lbl_settings));
        click(R.id.btn_next);
        assertEquals("MINIMAL RED", text(R.id.lbl_face));
        assertEquals("UNLOCKED", text(R.id.lbl_settings));
        click(R.id.btn_next);
        assertEquals("BASIC BLUE", text(R.id.lbl_face));
        click(R.id.btn_next);
        assertEquals("PATRIOT", text(R.id.lbl_face));
        assertEquals("LOCKED", text(R.id.lbl_settings));
        assertEquals(View.VISIBLE, watch.findViewById(R.id.btn_unlock).getVisibility());
        assertEquals(R.drawable.face_bg_3, image(pageOf(R.id.lbl_settings).findViewById(R.id.face_bg)));
    }


    @Test
    public void applyingAnUnlockedFaceShowsItOnEveryPage() {
        start();
        swipeTo(4);
        View facesPage = pageOf(R.id.lbl_settings);
        click(R.id.btn_next);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.btn_apply).getVisibility());
        // Applying saves face 2 and returns to page 0; after the looper idles, every page shows
        // the _2 drawables.
        click(R.id.btn_apply);
        assertEquals(2, prefs().getInt("com.velrorex.fittimer.face", 0));
        assertEquals(0, watch.fitTimerPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.face_bg_2, image(pageOf(R.id.task).findViewById(R.id.face_bg)));
        assertEquals(R.drawable.face_timer_2, image(pageOf(R.id.lbl_hi).findViewById(R.id.face_timer)));
        assertEquals(R.drawable.face_reps_2, image(facesPage.findViewById(R.id.face_reps)));
    }

    @Test
    public void lockedFaceWaitsForThePhoneThenShowsItsAnswer() {
        start();
        swipeTo(4);
        click(R.id.btn_prev);
        click(R.id.btn_unlock);
        assertEquals("CHECK PHONE", text(R.id.lbl_settings));
        assertEquals(View.VISIBLE, watch.findViewById(R.id.img_checkphone).getVisibility());
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.btn_unlock).getVisibility());

        // A cancel restores the locked state and stores nothing; a bought message for the same
        // face stores face_14 and offers apply instead of unlock.
        watch.onMessageReceived(PhoneAppTest.message("cancel/face/14"));
        assertEquals("LOCKED", text(R.id.lbl_settings));
        assertEquals(View.VISIBLE, watch.findViewById(R.id.btn_unlock).getVisibility());
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.img_checkphone).getVisibility());
        assertFalse(prefs().getBoolean("com.velrorex.fittimer.face_14", false));

        click(R.id.btn_unlock);
        watch.onMessageReceived(PhoneAppTest.message("bought/face/14"));
        assertEquals("UNLOCKED", text(R.id.lbl_settings));
        assertEquals(View.VISIBLE, watch.findViewById(R.id.btn_apply).getVisibility());
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.btn_unlock).getVisibility());
        assertTrue(prefs().getBoolean("com.velrorex.fittimer.face_14", false));
    }

    @Test
    public void unlockMessageOnlyStoresTheFace() {
        start();
        // An unlock message only writes the preference; the pager stays on page 0.
        watch.onMessageReceived(PhoneAppTest.message("unlock/face/6"));
        assertTrue(prefs().getBoolean("com.velrorex.fittimer.face_6", false));
        assertEquals(0, watch.fitTimerPager.getCurrentItem());
    }
}
