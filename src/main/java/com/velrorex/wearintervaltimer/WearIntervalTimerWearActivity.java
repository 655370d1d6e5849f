/*
 * Runs a high-intensity interval timer on a watch. A five-page pager holds the running timer face,
 * editors for the work seconds, the rest seconds and the repetition count, and a face picker.
 * Settings live in private SharedPreferences: they are read back into the shared int fields when
 * pages are built and written on every button press. A java.util.Timer ticks once a second and
 * drives phase switching on the UI thread, rotating face images and vibrating near each phase end.
 * Messages go to and from the paired phone through the Wearable MessageApi, and everything depends
 * on onCreate's inflation callback having built the adapter and pager first.
 */
package com.velrorex.wearintervaltimer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Receives phone messages once onConnected registers it as a listener. Message and connection
 * callbacks can arrive off the UI thread, so any UI work they do is posted with runOnUiThread.
 */
public class WearIntervalTimerWearActivity extends Activity implements MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks{

    private static String TAG = "WearIntervalTimer_W";
    /**
     * Number of pager pages; getCount returns it and instantiateItem handles positions 0 to 4.
     */
    private static int NUM_VIEWS = 5;
    /**
     * Highest face number. btn_prev and btn_next wrap between 1 and this value, which is also the
     * last index of faces.
     */
    private static int MAX_FACE = 14; // total 14 watch faces
    FitTimerPagerAdapter fitTimerAdapter;
    ViewPager fitTimerPager;
    Context context;
    Node node;
    TextView selectedView;
    Timer timer;
    Vibrator vibe;
    SharedPreferences prefs;
    static final String TRAIN = "WORKOUT";
    static final String REST = "REST";
    /**
     * seconds counts ticks in the current phase and is 1-based while running; repCount counts
     * completed work-plus-rest cycles.
     */
    int seconds = 0, repCount = 0;
    /**
     * rest tells which phase is running. vibrating blocks repeat warnings inside one phase and is
     * cleared at each phase switch.
     */
    boolean rest = false, timerStarted = false, vibrating = false;
    /**
     * Android vibration pattern in milliseconds, alternating off and on and starting with no
     * delay: five 500 ms pulses with 200 ms gaps, about 3.3 seconds in all.
     */
    long[] pattern = {0, 500, 200, 500, 200, 500, 200, 500, 200, 500};
    /**
     * Durations are whole seconds, and these defaults match the ones used when reading
     * preferences. timerFace is 1-based.
     */
    int hiDuration = 20, loDuration = 10, repetition = 8, timerFace = 1;
    float totalTime = 0; //in minutes
    boolean beep = false, confirmBuy = false, layoutInflated  = false;
    /**
     * Minute and second halves of the two durations as edited on pages 1 and 2; the duration
     * fields are rebuilt from them as min*60+sec.
     */
    int currentPage = 0, hiDurationMin = 0, hiDurationSec = 0, loDurationMin = 0, loDurationSec = 0;
    /**
     * Indexed by face number, so index 0 stays empty and names run from 1 to MAX_FACE.
     */
    String faces[] = {"", "MINIMAL RED", "BASIC BLUE","PATRIOT","REACTOR","MARKSMAN","GAMMA BLUE","RED OKTOBER", "MYTHIC", "OUTLAW", "FIGHTER",
            "TACTICIAN", "KNIGHT", "HOUSEPLANT", "ASTER"};

    /**
     * Path sent to every connected node when a warning vibration fires with beep on.
     */
    public static final String WEAR_PATH = "/phone/beep";
    GoogleApiClient mGoogleApiClient = null;
    MessageApi.MessageListener listener = null;
    private Node peerNode;

    /**
     * Runs once adding the message listener in onConnected has completed.
     */
    private ResultCallback<Status> resultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            log("Status: " + status.getStatus().isSuccess());
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }
            }.execute();
        }
    };
    public void log(String message){
    }
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the timer page to its idle look, zeroes the counters, then stops the tick. It writes
     * to the page-0 labels, so page 0 must already have been instantiated. It is also called from
     * inside the tick when the last repetition ends; java.util.Timer allows cancel from within a
     * running task.
     */
    private void timerReset(){
        fitTimerAdapter.lblTask.setText("IDLE");
        fitTimerAdapter.lblTimer.setText("00");
        fitTimerAdapter.lblTimerSec.setText("00");
        fitTimerAdapter.faceTimer.setRotation(0);
        fitTimerAdapter.faceReps.setRotation(0);
        fitTimerAdapter.btnStartStop.setImageResource(R.drawable.start);
        seconds = 0;
        repCount = 0;
        rest = false;
        vibrating = false;
        timerStop();
    }

    public void timerStop(){
        // With no timer ever created this does nothing, so a reset before the first start only
        // changes labels and counters.
        if(timer != null){
            timer.cancel();
            timer.purge();
            // Cleared so that the next start press creates a fresh Timer, since a cancelled Timer
            // can't schedule again.
            timerStarted = false;

            fitTimerAdapter.btnStartStop.setImageResource(R.drawable.start);
        }
    }
    private void vibrate(){
        // The vibrating flag makes this fire once per phase, even though the tick calls it every
        // second during the last seconds of a phase.
        if(!vibe.hasVibrator() || vibrating){
            return;
        }
        // Repeat index -1 plays the pattern once.
        vibe.vibrate(pattern, -1);
        vibrating = true;
        if(beep){
            // sendHandheldMessage blocks while it waits for connected nodes, so it runs on an
            // AsyncTask instead of on the UI thread that calls vibrate.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    sendHandheldMessage(WEAR_PATH);
                    return null;
                }
            }.execute();

        }

    }
    /**
     * Left-pads values under 10 with one zero: 7 gives "07", 12 gives "12", and 125 keeps all
     * three digits.
     */
    public String zeroPad(int n){
        String zero = "";
        if(n < 10) {
            zero = "0";
        }
        zero += n;
        return zero;
    }
    /**
     * Splits seconds into minutes and seconds for the two timer labels, so 75 shows as "01" and
     * "15". Below 60 the minute label stays "00".
     */
    public void updateTime(){
        int min, minSec;
        if(seconds > 59) {
            // seconds / 60 is integer division, already truncated before Math.round sees it, so
            // 119 gives 1.
            min = Math.round(seconds / 60);
            minSec = seconds % 60;
            fitTimerAdapter.lblTimer.setText("" + zeroPad(min));
            fitTimerAdapter.lblTimerSec.setText("" + zeroPad(minSec));
        }
        else{
            fitTimerAdapter.lblTimer.setText("00");
            fitTimerAdapter.lblTimerSec.setText("" + zeroPad(seconds));
        }
    }
    /**
     * Toggles between running and paused. A pause keeps seconds, rest and repCount, so the next
     * start resumes the same phase where it left off.
     */
    private void timerStartStop(){
        if(timerStarted){
            timerStop();
            timerStarted = false;
            log("timer stopped");
        }
        else {
            timerStarted = true;

            fitTimerAdapter.btnStartStop.setImageResource(R.drawable.stop);
            // When resuming inside a rest phase, the label keeps showing REST.
            if(!rest) {
                fitTimerAdapter.lblTask.setText(TRAIN);
            }

            log("timer started");
            // The first tick comes one second after start and then every second. The task only
            // posts to the UI thread, so all counter fields are changed there.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seconds += 1;
                            updateTime();
                            float rotation = 0;

                            if (rest) {
                                // Past the phase length the arc is drawn at one second, matching
                                // the seconds = 1 that the switch below sets on this same tick.
                                int sec = seconds > loDuration ? 1 : seconds;
                                // Fraction of the phase done, as degrees: with loDuration 10,
                                // second 4 gives 144 degrees.
                                rotation = (sec / (loDuration *1.0f)) * 360f;
                                fitTimerAdapter.faceTimer.setRotation(rotation);

                            } else {
                                int sec = seconds > hiDuration ? 1 : seconds;
                                rotation = (sec / (hiDuration * 1.0f)) * 360f;
                                fitTimerAdapter.faceTimer.setRotation(rotation);

                            }
                            // The warning starts once more than the phase length minus 5 has
                            // passed; with hiDuration 20 it fires at second 16. For 5-second
                            // phases the condition already holds on the first tick.
                            if (seconds > (hiDuration - 5) && !rest) {
                                vibrate();
                            } else if (seconds > (loDuration - 5) && rest) {
                                vibrate();
                            }
                            // A phase of N seconds shows 1 to N, and tick N+1 starts the next
                            // phase already at second 1. With 20 s work and 10 s rest, one cycle
                            // takes 30 ticks.
                            if (seconds > hiDuration && !rest) {
                                seconds = 1;
                                rest = true;
                                fitTimerAdapter.lblTask.setText(REST);
                                updateTime();
                                //reset so the warning vibration can fire again in the rest period
                                vibrating = false;
                            } else if (seconds > loDuration && rest) {
                                seconds = 1;
                                rest = false;
                                fitTimerAdapter.lblTask.setText(TRAIN);
                                updateTime();
                                vibrating = false;
                                // A repetition counts as done when its rest phase ends.
                                repCount += 1;
                                //reached the last repetition, so we stop the timer here
                                if (repCount >= repetition) {
                                    repCount = 0;
                                    timerReset();
                                    fitTimerAdapter.lblTask.setText("FINISHED");
                                }
                                //rotates the repetitions face
                                rotation = (repCount / (repetition * 1.0f)) * 360f;
                                fitTimerAdapter.faceReps.setRotation(rotation);
                            }
                        }
                    });

                }
            }, 1000, 1000);
        }
    }
    /**
     * Total session length is (work + rest) * repetitions seconds. For example, 25 s work, 10 s
     * rest and 5 reps give 175 s, shown as "02:55", with totalTime about 2.92 minutes.
     */
    public void updateTotalTime(){
        int totalMin =0, totalSec = 0;

        totalMin = Math.round(((hiDuration + loDuration) * repetition) / 60);
        totalSec = ((hiDuration + loDuration) * repetition) % 60;
        totalTime =  ((hiDuration + loDuration) * repetition) / 60f;

        // lblTotalTime is bound only once page 3 has been instantiated, so earlier calls just
        // update totalTime.
        if(fitTimerAdapter.lblTotalTime != null) {
            fitTimerAdapter.lblTotalTime.setText(zeroPad(totalMin) + ":" + zeroPad(totalSec));
        }
    }
    /**
     * Applies the current timerFace's images to whichever page view is passed. Unlock state comes
     * from a per-face boolean preference whose key ends in the face number; faces 1 and 2 are set
     * true in onStart.
     */
    public void updateTimerFace(View view){
        boolean unlocked = prefs.getBoolean("com.velrorex.fittimer.face_"+timerFace, false);


        log("timerface "+timerFace+" = "+unlocked);

        // Only the face-picker page shows the LOCKED or UNLOCKED caption.
        if(view == fitTimerAdapter.setting4View) {
            TextView lblSettings = (TextView) view.findViewById(R.id.lbl_settings);
            if(unlocked){
                lblSettings.setText("UNLOCKED");
            }
            else{
                lblSettings.setText("LOCKED");
            }
        }

        // Other pages switch images only to an unlocked face, while the picker page always
        // previews the selected face, even a locked one.
        if(unlocked || view == fitTimerAdapter.setting4View) {
            // Drawables are looked up by name built from the face number, so face 3 uses
            // face_bg_3, face_reps_3 and face_timer_3.
            int res_id_bg = getResources().getIdentifier("face_bg_" + timerFace, "drawable", getPackageName());
            int res_id_reps = getResources().getIdentifier("face_reps_" + timerFace, "drawable", getPackageName());
            int res_id_timer = getResources().getIdentifier("face_timer_" + timerFace, "drawable", getPackageName());

            log("face bg id = "+res_id_bg);

            ImageView faceBg = (ImageView) view.findViewById(R.id.face_bg);
            ImageView faceReps = (ImageView) view.findViewById(R.id.face_reps);
            ImageView faceTimer = (ImageView) view.findViewById(R.id.face_timer);
            TextView lblFace = (TextView) view.findViewById(R.id.lbl_face);

            log("faceBg imageview = "+faceBg);

            ImageButton btnUnlock = (ImageButton) view.findViewById(R.id.btn_unlock);
            ImageButton btnApply = (ImageButton) view.findViewById(R.id.btn_apply);

            faceBg.setImageResource(res_id_bg);
            faceReps.setImageResource(res_id_reps);
            faceTimer.setImageResource(res_id_timer);

            // Unlock and apply buttons exist only on some page layouts, hence the null checks;
            // when both exist, exactly one of them is visible.
            if(btnUnlock != null)
                btnUnlock.setVisibility(unlocked? View.INVISIBLE: View.VISIBLE);
            if(btnApply != null)
                btnApply.setVisibility(unlocked? View.VISIBLE: View.INVISIBLE);
            if(lblFace != null) {
                lblFace.setText(faces[timerFace]);
            }
        }

    }
    /**
     * Clamps the editable values. Each duration is at least 5 s and minutes are never negative.
     * Seconds run 0 to 59 once minutes are above zero, and 10 to 59 at zero minutes. Repetitions
     * are at least 1. Seconds never carry into minutes: 0:59 plus one stays 0:59, and 1:00 minus
     * one stays 1:00.
     */
    public void limitsCheck(){
        // hiDuration and loDuration are clamped here, but callers rebuild them from minutes and
        // seconds right after, which overwrites these two values.
        hiDuration = hiDuration < 5 ? 5: hiDuration;
        hiDurationMin = hiDurationMin < 0? 0: hiDurationMin;
        if(hiDurationMin > 0){
            hiDurationSec = hiDurationSec < 0? 0: hiDurationSec;
        }
        else{
            hiDurationSec = hiDurationSec < 10? 10: hiDurationSec;
        }
        hiDurationSec = hiDurationSec > 59? 59: hiDurationSec;
        loDuration = loDuration < 5? 5: loDuration;
        loDurationMin = loDurationMin < 0? 0: loDurationMin;

        if(loDurationMin > 0){
            loDurationSec = loDurationSec < 0? 0: loDurationSec;
        }
        else{
            loDurationSec = loDurationSec < 10? 10: loDurationSec;
        }
        loDurationSec = loDurationSec > 59? 59: loDurationSec;
        repetition = repetition < 1? 1: repetition;
    }
    /**
     * direction is +1 or -1 from the plus and minus buttons, and the highlighted label in
     * selectedView decides whether minutes or seconds move. selectedView must already be set,
     * which onPageSelected does when page 1 is entered.
     */
    public void updateHiDuration(int direction){
        if(selectedView.getId() == R.id.hi_duration){
            hiDurationMin = hiDurationMin + direction;
            limitsCheck();
            //if the minute reaches 0, then 10 seconds is the minimum
            if(hiDurationMin <= 0) {
                hiDurationSec = 10;
                fitTimerAdapter.lblHiDurationSec.setText("" + zeroPad(hiDurationSec));
            }
            fitTimerAdapter.lblHiDuration.setText(""+zeroPad(hiDurationMin));
        }
        else{
            hiDurationSec = hiDurationSec + direction;
            limitsCheck();
            fitTimerAdapter.lblHiDurationSec.setText(""+zeroPad(hiDurationSec));
        }
        //total time in seconds
        hiDuration = hiDurationMin*60+hiDurationSec;
        prefs.edit().putInt("com.velrorex.fittimer.hi_duration", hiDuration).apply();
        log("hi duration = "+hiDuration);
    }
    /**
     * Follows the same steps as updateHiDuration, but for the rest duration on page 2 with its own
     * preference key.
     */
    public void updateLoDuration(int direction){
        if(selectedView.getId() == R.id.lo_duration){
            loDurationMin = loDurationMin + direction;
            limitsCheck();
            //if the minute reaches 0, then 10 seconds is the minimum
            if(loDurationMin <= 0) {
                loDurationSec = 10;
                fitTimerAdapter.lblLoDurationSec.setText("" + zeroPad(loDurationSec));
            }
            fitTimerAdapter.lblLoDuration.setText(""+zeroPad(loDurationMin));
        }
        else{
            loDurationSec = loDurationSec + direction;
            limitsCheck();
            fitTimerAdapter.lblLoDurationSec.setText(""+zeroPad(loDurationSec));
        }
        //total time in seconds
        loDuration = loDurationMin*60+loDurationSec;
        // Saving on every press keeps the value across restarts; page 2 reads it back when
        // instantiated.
        prefs.edit().putInt("com.velrorex.fittimer.lo_duration", loDuration).apply();
        log("lo duration = "+loDuration);

    }
    /**
     * Single click handler for every button and editable label on all pages, dispatched by view
     * id. Selecting a label un-highlights the previous selectedView, so selectedView must be
     * non-null before any label is tapped.
     */
    public void buttonClicked(View view){
        switch(view.getId()){
            case R.id.hi_duration:
                log("minutes selected");
                selectedView.setTextColor(Color.WHITE);
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                ((TextView)view).setTextColor(Color.BLACK);
                ((TextView)view).setBackgroundColor(0xAAFFFFFF);
                selectedView = (TextView)view;
                break;
            case R.id.hi_duration_sec:
                log("seconds selected");
                selectedView.setTextColor(Color.WHITE);
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                ((TextView)view).setTextColor(Color.BLACK);
                ((TextView)view).setBackgroundColor(0xAAFFFFFF);
                selectedView = (TextView)view;
                break;
            // Total time depends on both durations, so it is recomputed after each edit.
            case R.id.btn_plus:
                updateHiDuration(1);
                updateTotalTime();
                break;
            case R.id.btn_minus:
                updateHiDuration(-1);
                updateTotalTime();
                break;
            case R.id.lo_duration:
                log("minutes selected");
                selectedView.setTextColor(Color.WHITE);
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                ((TextView)view).setTextColor(Color.BLACK);
                ((TextView)view).setBackgroundColor(0xAAFFFFFF);
                selectedView = (TextView)view;
                break;
            case R.id.lo_duration_sec:
                log("seconds selected");
                selectedView.setTextColor(Color.WHITE);
                selectedView.setBackgroundColor(Color.TRANSPARENT);
                ((TextView)view).setTextColor(Color.BLACK);
                ((TextView)view).setBackgroundColor(0xAAFFFFFF);
                selectedView = (TextView)view;
                break;
            case R.id.btn_plus_2:
                updateLoDuration(1);
                updateTotalTime();
                break;
            case R.id.btn_minus_2:
                updateLoDuration(-1);
                updateTotalTime();
                break;
            // The repetition count has no upper clamp; limitsCheck only keeps it at 1 or more.
            case R.id.btn_plus_3:
                repetition += 1;
                limitsCheck();
                fitTimerAdapter.lblRepetition.setText(""+ repetition);
                updateTotalTime();
                prefs.edit().putInt("com.velrorex.fittimer.repetition", repetition).apply();
                break;
            case R.id.btn_minus_3:
                repetition -= 1;
                limitsCheck();
                fitTimerAdapter.lblRepetition.setText("" + repetition);
                updateTotalTime();
                prefs.edit().putInt("com.velrorex.fittimer.repetition", repetition).apply();
                break;
            // Asks the phone to unlock the selected face. The page shows a check-phone image until
            // a bought or cancel message arrives in onMessageReceived.
            case R.id.btn_unlock:
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        sendHandheldMessage("/phone/buyface/"+timerFace);
                        return null;
                    }
                }.execute();

                fitTimerAdapter.lblSettings.setText("CHECK PHONE");
                fitTimerAdapter.btnUnlock.setVisibility(View.INVISIBLE);
                fitTimerAdapter.imgCheckPhone.setVisibility(View.VISIBLE);

                confirmBuy = false;
                break;
            case R.id.btn_apply:
                // Refreshes all five pages with the selected face; a locked face changes only the
                // picker page.
                updateTimerFace(fitTimerAdapter.timerView);
                updateTimerFace(fitTimerAdapter.setting1View);
                updateTimerFace(fitTimerAdapter.setting2View);
                updateTimerFace(fitTimerAdapter.setting3View);
                updateTimerFace(fitTimerAdapter.setting4View);

                boolean unlocked = prefs.getBoolean("com.velrorex.fittimer.face_" + timerFace, false);

                // Only an unlocked face becomes the saved active face, which loadLayouts and
                // instantiateItem read back as the starting face.
                if(unlocked) {
                    prefs.edit().putInt("com.velrorex.fittimer.face", timerFace).apply();
                    if(fitTimerAdapter.btnApply != null) {
                        fitTimerPager.setCurrentItem(0);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                sendHandheldMessage("/phone/activeface/"+timerFace);
                                return null;
                            }
                        }.execute();
                    }
                }
                break;
            // Steps back through the faces, wrapping from 1 to MAX_FACE.
            case R.id.btn_prev:
                timerFace -= 1;
                timerFace = timerFace < 1 ? MAX_FACE : timerFace;
                updateTimerFace(fitTimerAdapter.setting4View);
                //restores the ui of settings page 4
                if(fitTimerAdapter.imgCheckPhone.getVisibility() == View.VISIBLE){
                    fitTimerAdapter.lblSettings.setVisibility(View.VISIBLE);
                    fitTimerAdapter.lblFace.setVisibility(View.VISIBLE);
                    fitTimerAdapter.imgCheckPhone.setVisibility(View.INVISIBLE);
                }
                break;
            // Steps forward, wrapping from MAX_FACE back to 1.
            case R.id.btn_next:
                timerFace += 1;
                timerFace = timerFace <= MAX_FACE ? timerFace : 1;
                updateTimerFace(fitTimerAdapter.setting4View);
                //restores the ui of settings page 4
                if(fitTimerAdapter.imgCheckPhone.getVisibility() == View.VISIBLE){
                    fitTimerAdapter.lblSettings.setVisibility(View.VISIBLE);
                    fitTimerAdapter.lblFace.setVisibility(View.VISIBLE);
                    fitTimerAdapter.imgCheckPhone.setVisibility(View.INVISIBLE);
                }
                break;
            // Beep decides whether warning vibrations also send WEAR_PATH to the phone.
            case R.id.btn_beep:
                beep = beep? false: true;
                prefs.edit().putBoolean("com.velrorex.fittimer.beep", beep).apply();
                if(beep){
                    fitTimerAdapter.btnBeep.setImageResource(R.drawable.beep_on);
                }
                else{
                    fitTimerAdapter.btnBeep.setImageResource(R.drawable.beep_off);
                }
                log("beep = "+beep);
                break;
            case R.id.btn_startstop:
                timerStartStop();
                break;
            case R.id.btn_reset:
                timerReset();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the screen, the round-or-rectangular layout stub, the Wearable client and the saved
     * settings. The stub inflates its layout later, so all view work sits in the inflation
     * listener. That listener reads prefs, which is assigned at the end of this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the inflater lookups in the listener and the adapter, where this refers to
        // other objects.
        context = WearIntervalTimerWearActivity.this;

        // We do not want the screen to be locked
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final WatchViewStub stub = new WatchViewStub(this);

        stub.setRectLayout(R.layout.fittimer_rect_layout);
        stub.setRoundLayout(R.layout.fittimer_round_layout);
        addContentView(stub, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                log("onLayoutInflated()");
                fitTimerAdapter = new FitTimerPagerAdapter();
                // frmMainRect exists only in the rectangular layout, so a null lookup means the
                // round layout was chosen and pages get extra offsets.
                LinearLayout frmMain = (LinearLayout)findViewById(R.id.frmMainRect);
                if (frmMain == null) {
                    log("round screen detected");

                    fitTimerAdapter.roundScreen = true;
                } else {
                    log("rectangular screen detected");
                    fitTimerAdapter.roundScreen = false;
                }
                layoutInflated = true;
                fitTimerPager = (ViewPager) findViewById(R.id.pager);
                fitTimerPager.setAdapter(fitTimerAdapter);
                // Inflates the page views the adapter hands out and applies the saved face to
                // them.
                fitTimerAdapter.loadLayouts();
                fitTimerPager.setCurrentItem(0);
                // Entering page 1 or 2 highlights the seconds label unless one of that page's
                // labels is already selected, so plus and minus always have a target.
                fitTimerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        currentPage = position;
                        switch(position){
                            case 1:
                                if(selectedView != fitTimerAdapter.lblHiDuration && selectedView != fitTimerAdapter.lblHiDurationSec){
                                    fitTimerAdapter.lblHiDuration.setTextColor(Color.WHITE);
                                    fitTimerAdapter.lblHiDuration.setBackgroundColor(Color.TRANSPARENT);
                                    selectedView = fitTimerAdapter.lblHiDurationSec;
                                    selectedView.setTextColor(Color.BLACK);
                                    selectedView.setBackgroundColor(0xAAFFFFFF);
                                    selectedView.requestFocus();
                                }
                                break;
                            case 2:
                                if(selectedView != fitTimerAdapter.lblLoDuration && selectedView != fitTimerAdapter.lblLoDurationSec){
                                    fitTimerAdapter.lblLoDuration.setTextColor(Color.WHITE);
                                    fitTimerAdapter.lblLoDuration.setBackgroundColor(Color.TRANSPARENT);
                                    selectedView = fitTimerAdapter.lblLoDurationSec;
                                    selectedView.setTextColor(Color.BLACK);
                                    selectedView.setBackgroundColor(0xAAFFFFFF);
                                    selectedView.requestFocus();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

                // The three face image fields are repointed at this newly inflated timer layout.
                fitTimerAdapter.timerView = inflater.inflate(R.layout.fittimer_timer_layout, null);

                fitTimerAdapter.faceBg = (ImageView)fitTimerAdapter.timerView.findViewById(R.id.face_bg );
                fitTimerAdapter.faceReps = (ImageView)fitTimerAdapter.timerView.findViewById(R.id.face_reps);
                fitTimerAdapter.faceTimer = (ImageView)fitTimerAdapter.timerView.findViewById(R.id.face_timer);

            }
        });
        // Create the Google API Client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        log("onConnectionFailed: " + connectionResult);
                    }
                })
                .addApi(Wearable.API)
                .build();
        // connect is asynchronous; onConnected later registers the message listener.
        mGoogleApiClient.connect();

        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        timerStarted = false;


        // Missing keys fall back to the defaults of 20 s work, 10 s rest and 8 repetitions.
        prefs = getSharedPreferences("com.velrorex.fittimer", MODE_PRIVATE);
        hiDuration = prefs.getInt("com.velrorex.fittimer.hi_duration", 20);
        loDuration = prefs.getInt("com.velrorex.fittimer.lo_duration", 10);
        repetition = prefs.getInt("com.velrorex.fittimer.repetition", 8);
        beep = prefs.getBoolean("com.velrorex.fittimer.beep", false);


    }

    /**
     * Removes the listener and disconnects the client, then cancels any running tick.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
        timerStop();
        log("on destroy");
    }

    /**
     * Runs on every start and marks faces 1 and 2 as unlocked. On a restart, once the adapter
     * exists, the pages are re-inflated and the pager returns to the timer page.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //faces 1 and 2 are always unlocked
        prefs.edit().putBoolean("com.velrorex.fittimer.face_" + 1, true).apply();
        prefs.edit().putBoolean("com.velrorex.fittimer.face_" + 2, true).apply();


        if(fitTimerAdapter != null) {
            fitTimerAdapter.loadLayouts();
            fitTimerPager.setCurrentItem(0);
            log("timerface refreshed");
        }

        log("on start");
    }

    /**
     * Returns to the timer page whenever the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        fitTimerPager.setCurrentItem(0);
        log("on stop_normal");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("on resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("on pause");
    }

    /**
     * Handles replies from the phone. The path is split on "/", so a path like "bought/a/5" gives
     * three parts with the face number third. A path starting with "/" has an empty first part and
     * so falls to the last branch. Paths with fewer than three parts are ignored.
     */
    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        log("handheld message: " + messageEvent.getPath());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data[] = messageEvent.getPath().split("/");
                if(data.length > 2){
                    // A purchase confirmation stores the face as unlocked and shows the picker
                    // page.
                    if(data[0].equalsIgnoreCase("bought")){
                        prefs.edit().putBoolean("com.velrorex.fittimer.face_" + data[2], true).apply();
                        fitTimerPager.setCurrentItem(4);

                        // While a purchase is pending, the picker switches to its unlocked state.
                        // Otherwise the bought face becomes selected and is previewed;
                        // Integer.parseInt throws if the third part isn't a number.
                        if(fitTimerAdapter.imgCheckPhone.getVisibility() == View.VISIBLE){
                            fitTimerAdapter.lblSettings.setVisibility(View.VISIBLE);
                            fitTimerAdapter.lblFace.setVisibility(View.VISIBLE);
                            fitTimerAdapter.btnApply.setVisibility(View.VISIBLE);
                            fitTimerAdapter.btnUnlock.setVisibility(View.INVISIBLE);
                            fitTimerAdapter.imgCheckPhone.setVisibility(View.INVISIBLE);
                            fitTimerAdapter.lblSettings.setText("UNLOCKED");

                        }
                        else{
                            timerFace = Integer.parseInt(data[2]);
                            updateTimerFace(fitTimerAdapter.setting4View);
                        }
                    }
                    else if(data[0].equalsIgnoreCase("cancel")){
                        if(fitTimerAdapter.imgCheckPhone.getVisibility() == View.VISIBLE){
                            fitTimerAdapter.lblSettings.setVisibility(View.VISIBLE);
                            fitTimerAdapter.lblFace.setVisibility(View.VISIBLE);
                            fitTimerAdapter.btnApply.setVisibility(View.INVISIBLE);
                            fitTimerAdapter.btnUnlock.setVisibility(View.VISIBLE);
                            fitTimerAdapter.imgCheckPhone.setVisibility(View.INVISIBLE);
                            fitTimerAdapter.lblSettings.setText("LOCKED");
                            prefs.edit().putBoolean("com.velrorex.fittimer.face_" + data[2], false).apply();

                        }
                    }
                    else{
                        prefs.edit().putBoolean("com.velrorex.fittimer.face_" + data[2], true).apply();
                    }
                }

            }
        });
    }
    /**
     * Hands ViewPager five prebuilt page views instead of inflating per page, and keeps references
     * to their widgets for the activity's handlers. Widget fields are bound only when ViewPager
     * instantiates their page, so each stays null until then. lytButtons and lytInput are shared
     * by all pages and hold the layouts of the last page instantiated.
     */
    private class FitTimerPagerAdapter extends PagerAdapter {
        TextView lblTimer, lblTimerSec, lblHiDuration, lblHiDurationSec,
                lblLoDuration, lblLoDurationSec, lblRepetition, lblTotalTime, lblSettings,
                lblTask, lblFace;
        ImageButton btnStartStop, btnBeep, btnUnlock, btnApply;
        ImageView faceBg, faceReps, faceTimer, imgCheckPhone;
        View timerView, setting1View, setting2View,setting3View, setting4View;
        LinearLayout lytButtons, lytInput, lytTimerText;
        /**
         * Set by the inflation listener from the detected layout and read only by
         * adjustForRoundScreen.
         */
        boolean roundScreen = false;

        @Override
        public int getCount() {
            return NUM_VIEWS;
        }

        /**
         * Shifts widgets of the page just bound by a few pixels on round screens. It reads the
         * shared layout fields, so it must run after instantiateItem has bound them for this
         * position.
         */
        public void adjustForRoundScreen(int position){

            if(!roundScreen){
                return;
            }
            switch (position){
                case 0:
                    lblTimerSec.setTranslationY(18f);
                    lytButtons.setTranslationY(20f);
                    lblTask.setTranslationY(20f);
                    lytTimerText.setTranslationX(-2f);
                    btnBeep.setTranslationX(1f);

                    break;
                case 1:
                case 2:
                    lytButtons.setTranslationY(20f);
                    lytInput.setTranslationY(20f);
                    break;
                case 3:
                case 4:
                    lytInput.setTranslationY(18f);
                    break;
            }
        }
        /**
         * Inflates all five page views afresh and reads the saved active face into timerFace
         * before styling each page with it. A later call replaces the views, but widget fields
         * keep pointing at the old ones until their pages are instantiated again.
         */
        public void loadLayouts(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            timerView = inflater.inflate(R.layout.fittimer_timer_layout, null);
            setting1View = inflater.inflate(R.layout.fittimer_setting1_layout, null);
            setting2View = inflater.inflate(R.layout.fittimer_setting2_layout, null);
            setting3View = inflater.inflate(R.layout.fittimer_setting3_layout, null);
            setting4View = inflater.inflate(R.layout.fittimer_setting4_layout, null);

            timerFace = prefs.getInt("com.velrorex.fittimer.face" , 1);
            log("saved timer face = "+timerFace);

            updateTimerFace(timerView);
            updateTimerFace(setting1View);
            updateTimerFace(setting2View);
            updateTimerFace(setting3View);
            updateTimerFace(setting4View);
        }
        /**
         * Binds the widgets of the requested page and restores its values from preferences. It
         * then applies the saved face and the round-screen offsets, adds the view, and returns it
         * as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            if(position == 0){
                lytButtons = (LinearLayout)timerView.findViewById(R.id.lyt_sidebuttons);
                lytTimerText = (LinearLayout)timerView.findViewById(R.id.timerTextLayout);

                lblTimer = (TextView) timerView.findViewById(R.id.timer);
                lblTimerSec = (TextView) timerView.findViewById(R.id.timer_sec);
                lblTask = (TextView) timerView.findViewById(R.id.task);

                btnStartStop = (ImageButton) timerView.findViewById(R.id.btn_startstop);
                btnBeep = (ImageButton) timerView.findViewById(R.id.btn_beep);


                Typeface tfTimerSec = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                lblTimerSec.setTypeface(tfTimerSec);

                Typeface tfTask = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                lblTask.setTypeface(tfTask);

                Typeface tfTimer = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                lblTimer.setTypeface(tfTimer);


                faceBg = (ImageView)timerView.findViewById(R.id.face_bg );
                faceReps = (ImageView)timerView.findViewById(R.id.face_reps);
                faceTimer = (ImageView)timerView.findViewById(R.id.face_timer);

                beep = prefs.getBoolean("com.velrorex.fittimer.beep", false);
                if(beep){
                    // Goes through the activity's field, which holds this same adapter instance.
                    fitTimerAdapter.btnBeep.setImageResource(R.drawable.beep_on);
                }
                else{
                    fitTimerAdapter.btnBeep.setImageResource(R.drawable.beep_off);
                }
                timerFace = prefs.getInt("com.velrorex.fittimer.face" , 1);
                updateTimerFace(timerView);
                adjustForRoundScreen(position);
                collection.addView(timerView, 0);
                return timerView;
            }
            else if(position == 1){
                lytButtons = (LinearLayout)setting1View.findViewById(R.id.lyt_buttons);
                lytInput = (LinearLayout)setting1View.findViewById(R.id.lyt_input);

                lblHiDuration = (TextView) setting1View.findViewById(R.id.hi_duration);
                lblHiDurationSec = (TextView) setting1View.findViewById(R.id.hi_duration_sec);
                TextView lblHi = (TextView) setting1View.findViewById(R.id.lbl_hi);


                Typeface tfTimer = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                lblHiDuration.setTypeface(tfTimer);
                lblHiDurationSec.setTypeface(tfTimer);

                Typeface tfTask = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                lblHi.setTypeface(tfTask);

                // Splits the stored seconds for display: 95 gives minutes 1 and seconds 35.
                hiDuration = prefs.getInt("com.velrorex.fittimer.hi_duration", 20);
                hiDurationMin = Math.round(hiDuration / 60);
                hiDurationSec = hiDuration % 60;
                lblHiDuration.setText(zeroPad(hiDurationMin));
                lblHiDurationSec.setText(zeroPad(hiDurationSec%60));

                timerFace = prefs.getInt("com.velrorex.fittimer.face" , 1);
                updateTimerFace(setting1View);
                adjustForRoundScreen(position);
                collection.addView(setting1View, 0);

                return setting1View;
            }
            else if(position == 2){
                lytButtons = (LinearLayout)setting2View.findViewById(R.id.lyt_buttons);
                lytInput = (LinearLayout)setting2View.findViewById(R.id.lyt_input);

                lblLoDuration = (TextView) setting2View.findViewById(R.id.lo_duration);
                lblLoDurationSec = (TextView) setting2View.findViewById(R.id.lo_duration_sec);
                TextView lblLo = (TextView) setting2View.findViewById(R.id.lbl_lo);

                Typeface tfTimer = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                lblLoDuration.setTypeface(tfTimer);
                lblLoDurationSec.setTypeface(tfTimer);

                Typeface tfTask = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                lblLo.setTypeface(tfTask);

                // Same split for the rest duration: 70 gives "01" and "10".
                loDuration = prefs.getInt("com.velrorex.fittimer.lo_duration", 10);
                loDurationMin = Math.round(loDuration / 60);
                loDurationSec = loDuration % 60;
                lblLoDuration.setText(zeroPad(loDurationMin));
                lblLoDurationSec.setText(zeroPad(loDurationSec%60));

                timerFace = prefs.getInt("com.velrorex.fittimer.face" , 1);
                updateTimerFace(setting2View);
                adjustForRoundScreen(position);
                collection.addView(setting2View, 0);
                return setting2View;
            }
            else if(position == 3){
                lytButtons = (LinearLayout)setting3View.findViewById(R.id.lyt_buttons);
                lytInput = (LinearLayout)setting3View.findViewById(R.id.lyt_input);

                lblRepetition = (TextView) setting3View.findViewById(R.id.lblrepeat);
                lblRepetition.setText(""+repetition);

                TextView lblCaption = (TextView) setting3View.findViewById(R.id.lbl_caption);
                TextView lblTime = (TextView) setting3View.findViewById(R.id.totaltime);

                Typeface tfTimer = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
                lblRepetition.setTypeface(tfTimer);

                Typeface tfTask = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                lblCaption.setTypeface(tfTask);
                lblTime.setTypeface(tfTask);

                lblTotalTime = (TextView) setting3View.findViewById(R.id.totaltime);
                // Computed before updateTotalTime, which derives the same value again.
                totalTime = ((hiDuration + loDuration) * repetition)/60f;
                updateTotalTime();

                timerFace = prefs.getInt("com.velrorex.fittimer.face" , 1);
                updateTimerFace(setting3View);
                adjustForRoundScreen(position);
                collection.addView(setting3View, 0);
                return setting3View;
            }
            else if(position == 4){
                lytButtons = (LinearLayout)setting4View.findViewById(R.id.lyt_buttons);
                lytInput = (LinearLayout)setting4View.findViewById(R.id.lyt_input);

                lblSettings = (TextView) setting4View.findViewById(R.id.lbl_settings);
                lblFace = (TextView) setting4View.findViewById(R.id.lbl_face);

                btnUnlock = (ImageButton) setting4View.findViewById(R.id.btn_unlock);
                btnApply = (ImageButton) setting4View.findViewById(R.id.btn_apply);
                imgCheckPhone = (ImageView) setting4View.findViewById(R.id.img_checkphone);

                // Hidden first; updateTimerFace below shows it again when the saved face is
                // unlocked, so this order matters.
                btnApply.setVisibility(View.INVISIBLE);

                Typeface tfTask = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                lblSettings.setTypeface(tfTask);
                lblFace.setTypeface(tfTask);

                timerFace = prefs.getInt("com.velrorex.fittimer.face" , 1);
                updateTimerFace(setting4View);
                adjustForRoundScreen(position);
                collection.addView(setting4View, 0);
                return setting4View;
            }
            else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                setting2View = inflater.inflate(R.layout.fittimer_setting2_layout, null);
                lblLoDuration = (TextView) setting1View.findViewById(R.id.lo_duration);
                fitTimerAdapter.lblLoDuration.setText(""+loDuration);
                collection.addView(setting2View, 0);
                return setting2View;
            }
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No pager state is saved, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
        }
    }
    /**
     * The message listener can only be added once the client is connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        log("connected to Google Play Services on Wear!");
        Wearable.MessageApi.addListener(mGoogleApiClient, this)
                .setResultCallback(resultCallback);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Sends the path with no payload to every node connected at that moment. The node lookup is
     * awaited for up to 10 seconds, blocking the caller, so every caller runs this inside an
     * AsyncTask.
     */
    private void sendHandheldMessage(String path) {
        log("send handheld message = "+path);
        NodeApi.GetConnectedNodesResult rawNodes = Wearable.NodeApi
                .getConnectedNodes(mGoogleApiClient).await(10, TimeUnit.SECONDS);

        for(final Node node : rawNodes.getNodes()) {
            log("Node: "+node.getId());


            PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, null);
            result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult messageResult) {
                    log("Our callback is done.");
                    // peerNode keeps the node of whichever send completed most recently.
                    peerNode = node;
                }
            });
        }

    }
}
