/*
 * Runs the phone-side store screen for watch faces: a three-page ViewPager (a manual page, then
 * two store pages with buy buttons), in-app purchases started through apiBindings, and text
 * messages sent to every connected watch node. A purchase starts from a buy button, the deal
 * button, or a "buyface/<id>" request that arrives as a local broadcast or as a "face_id" launch
 * extra. The unlock and restore methods send "bought/face/<id>" to the watch, mark the button
 * UNLOCKED and store "1" under "com.velrorex.unlocked_face_<id>". Each onStart inflates the pages
 * again and reapplies the saved unlocks from preferences, so those keys hold the lasting state.
 * Face ids 3 to 8 sit on page 1 and ids 9 to 14 on page 2, using button indexes 3 to 8 on each
 * page.
 */
package com.velrorex.wearintervaltimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Activity that owns the pager, the wearable client and the purchase bindings; Flurry events are
 * logged for start, stop, navigation and purchases.
 */
public class WearIntervalTimerActivity extends Activity {

    /**
     * Built and connected in onCreate and disconnected in onDestroy; tellWatch and getNodes both
     * go through it, so watch messages depend on it being connected.
     */
    private GoogleApiClient mGoogleApiClient;
    static final String TAG = "WearIntervalTimer_H";
    public static int count = 0;
    /**
     * Created and registered for the local "com.velrorex.wearintervaltimer.broadcast" action in
     * onCreate, and unregistered in onDestroy.
     */
    BroadcastReceiver resultReceiver;
    RelativeLayout rootLayout;
    View viewBuy;
    /**
     * Gets this activity as its context in onCreate before gplayInitIAB runs; onDestroy calls
     * gplayDestroyIAB on it.
     */
    Interface apiBindings;
    Context context;
    String dir;
    LayoutInflater inflater;
    ViewGroup viewGroupLayout;
    ViewPager pager;
    Button visitButton;
    WearIntervalTimerPagerAdapter pagerAdapter;
    SharedPreferences prefs;
    /**
     * Face id of the pending purchase, as a string; "0" means none. It is set from the launch
     * extra, the broadcast or a buy button, and read to build "theme.<id>" item names and cancel
     * messages. onCreate can set it to null when the extras lack "face_id".
     */
    String buyFaceId = "0";
    /**
     * Kept in step with the pager by onPageSelected.
     */
    int currentPage = 0;
    /**
     * True while a purchase was started by a watch request or the popup. unlockFace reads it to
     * choose between buyFaceId and the page-relative button index, then resets it to false.
     */
    public boolean boughtFromWatch = false;
    /**
     * Indexed by face id, so entries 0 to 2 are blank and ids 3 to 14 have names.
     */
    String[] faces = {"", "", "", "patriot", "reactor", "marksman", "gamma_blue", "red_oktober", "mythic", "outlaw",
            "fighter", "tactician", "knight", "house_plant", "aster"};


    public void log(String txt){
    }

    /**
     * Short toast shown on this activity.
     */
    public void showToast(String txt){
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }


    /**
     * Builds the dialog on the context field, so it works only after onCreate has set that field;
     * the positive button just dismisses it.
     */
    public void showAlert(String msg) {
        log("show alert");
        new AlertDialog.Builder(context)
                .setTitle("Wear Interval Timer")
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .show();
    }

    /**
     * Passes the result to the purchase helper first, and to the superclass only when no helper
     * exists or the helper reports that it did not handle the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (apiBindings.iabHelper == null) {
            super.onActivityResult(requestCode, resultCode, data);
        }else if (!apiBindings.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Marks the button on the current page as unlocked
     * @param buttonId
     * @param imgName
     */
    public void changeButtonImage(int buttonId, String imgName){
        // Only finds buttons on the page shown now; buttonId must belong to that page's layout, or
        // findViewById returns null.
        View currentView = pagerAdapter.views.get(pager.getCurrentItem());
        Button button = (Button) currentView.findViewById(buttonId);
        button.setClickable(false);
        button.setText("UNLOCKED");
        button.setBackgroundColor(0xFFFE0000);
    }

    /**
     * Same as changeButtonImage but on an explicit page index (0 manual, 1 and 2 stores) into
     * pagerAdapter.views, which preloadPacks must already have filled.
     */
    public void changeButtonImageOnPage(int buttonId, String imgName, int page){
        View currentView = pagerAdapter.views.get(page);

        log("change button image on page = " + page);

        Button button = (Button) currentView.findViewById(buttonId);
        button.setClickable(false);
        button.setText("UNLOCKED");
        button.setBackgroundColor(0xFFFE0000);
    }


    /**
     * Parses "<command>/<face id>" from the "data" extra. For example "buyface/5" sets buyFaceId
     * to "5" and opens the buy popup. A message with no slash resets buyFaceId to "0", and any
     * command other than buyface still overwrites buyFaceId.
     */
    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                log("broadcast received = " + intent.getStringExtra("data"));

                String receivedTxt = intent.getStringExtra("data");
                String[] data = receivedTxt.split("/");
                buyFaceId = data.length > 1 ? data[1] : "0";

                if (data[0].equalsIgnoreCase("buyface")) {
                    // show buy popup
                    showBuyPopup();
                }
            }
        };
    }


    /**
     * apply commits the edit in the background; prefs is assigned in onCreate, so this must not
     * run before that.
     */
    public void storePref(String key, String val){
        prefs.edit().putString(key, val).apply();
    }

    public String getPref(String key, String def){
        return prefs.getString(key, def);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handheld_layout);
        context = this;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewGroupLayout = (ViewGroup) findViewById(android.R.id.content);

        visitButton = (Button)viewGroupLayout.findViewById(R.id.btn_visit);

        log("visit button = " + visitButton.getId());

        // wear buy button. check if the intent has a face id extra
        Bundle extras = getIntent().getExtras();
        // If the extras exist but hold no "face_id", getString returns null; onStart's null check
        // then skips the buy popup.
        if(extras!= null){
            buyFaceId = extras.getString("face_id");
            log("wear buy face id = " + buyFaceId);
        }

        // Setup viewpager with custom adapter
        pagerAdapter = new WearIntervalTimerPagerAdapter();
        // The adapter is set before onStart fills its views; getCount already reports three pages
        // at this point.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the manual and pages 1 and 2 are store pages. The visit button label
                // names where a tap will go next, matching the btn_visit case in buttonClicked.
                currentPage = position;
                log("page = " + position);

                if (currentPage > 0){
                    visitButton.setText("How To Use");


                    // log theme viewing
                    flurryLogEvent("SEE_THEME_STORE");
                }else{
                    visitButton.setText("Visit Store");


                    flurryLogEvent("SEE_MANUAL");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });



        // The wearable client; each successful connection sends "connected" to the watch through
        // tellWatch.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        log("onConnected: " + bundle);
                        tellWatch("connected");
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                        log("onConnectionSuspended: " + i);
                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        log("onConnectionFailed: " + connectionResult);
                    }
                })
                .addApi(Wearable.API)  // used for data layer API
                .build();
        // Messages to the watch need this client. tellWatch sends "connected" once
        // it connects.
        mGoogleApiClient.connect();

        // Registered with the local broadcast manager, so only intents sent inside this app
        // process reach it.
        resultReceiver = createBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((resultReceiver),
                new IntentFilter("com.velrorex.wearintervaltimer.broadcast"));

        // Every unlocked_face and unlocked_pack key is read from and written to this preferences
        // file.
        prefs = getSharedPreferences("com.velrorex.fittimer", Context.MODE_PRIVATE);

        // The bindings must get their context before gplayInitIAB, since the purchase calls go
        // through this activity.
        apiBindings = new Interface();
        apiBindings.context = this;
        apiBindings.gplayInitIAB();
    }

    @Override
    protected void onStart(){
        super.onStart();
        log("app on start");
        flurryStart();

        // Order matters: preloadPacks replaces the page views, and updateUIWithUnlockedFaces then
        // marks the buttons inside those new views. Running it the other way round would mark
        // views that are then thrown away.
        pagerAdapter.preloadPacks();
        updateUIWithUnlockedFaces();

        // A watch request that arrived as a launch extra opens the purchase once the pages exist;
        // "0" or null means there is no request.
        if (buyFaceId != null && !buyFaceId.equalsIgnoreCase("0")){
            boughtFromWatch = true;
            showBuyPopup();
        }
    }

    @Override
    protected void onStop(){
        // Ends the analytics session that onStart began.
        super.onStop();
        flurryStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    protected void onDestroy(){
        // Undoes onCreate's setup: the receiver registration, the wearable connection and the
        // purchase helper.
        super.onDestroy();
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        }

        mGoogleApiClient.disconnect();

        // dispose gplay helper
        apiBindings.gplayDestroyIAB();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void sendNote(){
        // The leading zeros make this an octal literal, but its value is simply 1.
        int notificationId = 001;
        // Build intent for notification content
        Intent viewIntent = new Intent(this, WearIntervalTimerActivity.class);
        // Tapping the notification reopens this activity.
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(this, 0, viewIntent, 0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("TestWearApp")
                        .setContentText("test note")
                        .setContentIntent(viewPendingIntent);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Posts two notifications, ids 1 and 2, that share one group key so a watch can stack them;
     * previous notifications are cleared first.
     */
    public void sendMultipleNotifications(){

        // cancel previously stacked notes
        NotificationManagerCompat.from(this).cancelAll();

        String GROUP_KEY_EMAILS = "group_key_emails";
        // Build intent for notification content
        Intent viewIntent = new Intent(this, WearIntervalTimerActivity.class);
        viewIntent.putExtra("extra1", 1);

        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(this, 0, viewIntent, 0);


        // Map action that opens a geo query for "texas" in any app that handles geo URIs.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        Uri geoUri = Uri.parse ("geo:0,0?q=" + Uri.encode("texas"));

        mapIntent.setData(geoUri);
        // Both PendingIntents use request code 0, but their intents differ in action and data, so
        // they stay separate entries.
        PendingIntent mapPendingIntent =
                PendingIntent.getActivity(this, 0, mapIntent, 0);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        Notification notif1 = new NotificationCompat.Builder(this)
                .setContentTitle("New mail from 1").
                        setContentText("subject 1").
                        setSmallIcon(R.drawable.ic_launcher).
                        setGroup(GROUP_KEY_EMAILS).
                        setContentIntent(viewPendingIntent).
                        addAction(R.drawable.ic_launcher, "view map", mapPendingIntent).
                        build();

        // Because the ids are fixed, posting again replaces these notifications instead of adding
        // more.
        notificationManager.notify(1, notif1);

        Notification notif2 = new NotificationCompat.Builder(this)
                .setContentTitle("New mail from 2").
                        setContentText("subject 2").
                        setSmallIcon(R.drawable.ic_launcher).
                        setGroup(GROUP_KEY_EMAILS).
                        setContentIntent(mapPendingIntent).
                        build();

        notificationManager.notify(2, notif2);
    }

    public void sendMultiPageNotification(){
        // Octal literal with value 3, so this notification does not replace the one from sendNote.
        int notificationId = 003;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Page 1")
                        .setContentText("The quick brown fox jumped " +
                                "over the fence near the river bank. " +
                                "The quick brown fox jumped over the fence near the river bank.");

        NotificationCompat.BigTextStyle secondPageStyle = new NotificationCompat.BigTextStyle();
        secondPageStyle.setBigContentTitle("Page 2")
                .bigText("The quick brown fox jumped over the fence near the river bank. " +
                        "The quick brown fox jumped over the fence near the river bank. " +
                        "The quick brown fox jumped over the fence near the river bank.");

        Notification secondPageNotification =
                new NotificationCompat.Builder(this)
                        .setStyle(secondPageStyle)
                        .build();

        // The WearableExtender adds the big-text notification as a second page, shown on a paired
        // watch; the phone shows only the first page.
        Notification twoPageNotification =
                new NotificationCompat.WearableExtender()
                        .addPage(secondPageNotification)
                        .extend(notificationBuilder)
                        .build();

        NotificationManagerCompat.from(this).notify(notificationId, twoPageNotification);
    }

    private int determineFaceIdFromCatalog(int id){
        // Turns a button index on the current store page into a global face id. Page 1 gives a
        // multiplier of 0, so button 5 becomes face 5; page 2 gives (1*6)+5 = 11. The pager should
        // be on a store page when this is called.
        int pageMultiplier = pager.getCurrentItem() - 1;
        int numFacesInCatalog = 6;
        int faceId = (pageMultiplier * numFacesInCatalog) + id;
        return faceId;
    }

    public void showBuyPopup(){
        // Does nothing until preloadPacks has loaded the views, for example when a broadcast
        // arrives before onStart. Otherwise it jumps to the first store page and starts buying
        // "theme.<buyFaceId>".
        if (pagerAdapter.views.size() > 0){
            pager.setCurrentItem(1);
            boughtFromWatch = true;
            apiBindings.gplayIABBuyItem("theme." + buyFaceId);

            flurryLogEvent("SHOW_BUY_CONFIRM_POPUP");
        }
    }

    /**
     * Show unlocked faces
     * Called on app start
     */
    public void updateUIWithUnlockedFaces(){
        getPref("com.velrorex.unlocked_face_3", "0");

        // Button ids are looked up by name at runtime because the layouts use the pattern
        // "btn_buy_<index>".
        Resources resources = getResources();
        String packageName = getPackageName();

        // Face ids run from 3 to 14, the same range as the named entries in faces. Each unlocked
        // face is stored under "com.velrorex.unlocked_face_<id>" with the value "1".
        for(int i = 3; i<=14; i++){
            // A face counts as bought only when its stored value is "1", compared without case.
            boolean faceBought = getPref("com.velrorex.unlocked_face_" + i, "0").equalsIgnoreCase("1") ? true : false;

            if (faceBought){
                // button index on its page
                int buttonId = i <= 8 ? i : i - 6;

                // faces up to 8 are on the first store page
                int page = i <= 8 ? 1 : 2;

                // Example: face 11 is greater than 8, so it maps to button 11-6 = 5 on page 2,
                // resolved from "btn_buy_5".
                int buttonRId = resources.getIdentifier("btn_buy_" + buttonId, "id", packageName);
                changeButtonImageOnPage(buttonRId, "unlocked", page);

                // Each call sends "unlock/face/<id>" for every saved face, so the watch is
                // resynced on each start and after each buy or restore.
                tellWatch("unlock/face/" + (i));
            }
        }

        // update unlock deals if theres any
        for(int i = 1; i<=2; i++){
            // Pack numbers 1 and 2 equal the store page indexes; each store page has its own
            // "btn_getdeal" button.
            boolean packBought = getPref("com.velrorex.unlocked_pack_" + i, "0").equalsIgnoreCase("1") ? true : false;

            if (packBought){
                int buttonDealRId = resources.getIdentifier("btn_getdeal", "id", packageName);
                changeButtonImageOnPage(buttonDealRId, "unlocked", i);
            }
        }
    }

    /**
     * Called when the user has bought a pack
     *
     */
    public void buyPack(){


        // announce to the users watch
        // theres a available face
        Resources resources = getResources();
        String packageName = getPackageName();

        // The pack belongs to the page now shown. On page 2, buttons 3 to 8 map to faces 9 to 14,
        // and each face is announced to the watch and saved as unlocked.
        for(int i = 3; i<=8; i++){
            tellWatch("bought/face/" + determineFaceIdFromCatalog(i));

            storePref("com.velrorex.unlocked_face_" + determineFaceIdFromCatalog(i), "1");
        }


        int buttonDealRId = resources.getIdentifier("btn_getdeal", "id", packageName);
        changeButtonImageOnPage(buttonDealRId, "unlocked", pager.getCurrentItem());
        // Stored under the current page index, which is the pack number updateUIWithUnlockedFaces
        // reads back.
        storePref("com.velrorex.unlocked_pack_" + pager.getCurrentItem(), "1");

        // update ui state after buy
        updateUIWithUnlockedFaces();


        flurryLogEvent("BOUGHT_PACK");
    }


    /**
     * Like buyPack, but the faces come from packId instead of the current page, so it works
     * whatever page is shown. packId 2 gives 3+6 = 9 up to 8+6 = 14.
     */
    public void restorePack(int packId){

        // announce to the users watch
        // theres a available face
        Resources resources = getResources();
        String packageName = getPackageName();

        for(int i = 3; i<=8; i++){
            int fId = i + ((packId - 1) * 6);

            log("unlock pack face id = bought/face/" + fId);

            tellWatch("bought/face/" + fId);
            storePref("com.velrorex.unlocked_face_" + fId, "1");
        }


        int buttonDealRId = resources.getIdentifier("btn_getdeal", "id", packageName);
        // packId doubles as the page index, so only 1 and 2 match a store page.
        changeButtonImageOnPage(buttonDealRId, "unlocked", packId);
        storePref("com.velrorex.unlocked_pack_" + packId, "1");

        // update ui state after buy
        updateUIWithUnlockedFaces();

        flurryLogEvent("RESTORED_PACK_" + packId);
    }

    /**
     * Unlocks a bought face, either bought from the phone or from the watch
     * @param faceId
     * @param buttonRId
     */
    public void unlockFace(int faceId, int buttonRId){

        // For a purchase made on the phone, faceId is a button index on the current page and is
        // turned into a global id; the button is then changed on the page now shown.
        if (boughtFromWatch == false){

            log("bought from phone, unlocking face " + faceId);

            tellWatch("bought/face/" + determineFaceIdFromCatalog(faceId));

            changeButtonImage(buttonRId, "unlocked");
            storePref("com.velrorex.unlocked_face_" + determineFaceIdFromCatalog(faceId), "1");
        }else{


            // If no watch id is pending, the given faceId is used as the global id instead.
            buyFaceId = buyFaceId.equalsIgnoreCase("0") ? ("" + faceId) : buyFaceId;

            log("bought from watch, unlocking face " + buyFaceId);

            // Integer.parseInt throws NumberFormatException if buyFaceId is not a plain number.
            // The id also chooses the page: ids above 8 are on page 2.
            int i = Integer.parseInt(buyFaceId);
            int page = i > 8 ? 2 : 1;
            tellWatch("bought/face/" + buyFaceId);
            changeButtonImageOnPage(buttonRId, "unlocked", page);
            storePref("com.velrorex.unlocked_face_" + buyFaceId, "1");
            // Reset so the next phone purchase goes through the page-relative branch again.
            boughtFromWatch = false;

            flurryLogEvent("UNLOCKED_FACE_" + faceId);
        }
    }

    /**
     * Unlocks a face restored from a previous purchase
     * @param faceId
     * @param buttonRId
     */
    public void unlockFaceForRestore(int faceId, int buttonRId){
            log("bought from watch, unlocking face " + faceId);
            // faceId is already a global id here, and the caller supplies the button id; only the
            // page is worked out, from the id.
            int page = faceId > 8 ? 2 : 1;
            tellWatch("bought/face/" + faceId);
            changeButtonImageOnPage(buttonRId, "unlocked", page);
            storePref("com.velrorex.unlocked_face_" + faceId, "1");

        flurryLogEvent("UNLOCKED_FACE_" + faceId);
    }

    /**
     * Called when the user has previously bought a face
     * @param faceId
     */
    public void restoreUnlockedFace(int faceId){

        log("restoring in-app, unlocking face " + faceId);

        // Example: face 12 is on page 2 with button index 12-6 = 6, so it resolves "btn_buy_6";
        // face 4 stays as button 4 on page 1.
        int page = faceId > 8 ? 2 : 1;
        int id = faceId > 8 ? (faceId - 6) : faceId;
        int buttonRId = getResources().getIdentifier("btn_buy_" + id, "id", getPackageName());
        tellWatch("bought/face/" + faceId);
        changeButtonImageOnPage(buttonRId, "unlocked", page);
        storePref("com.velrorex.unlocked_face_" + faceId, "1");

        flurryLogEvent("RESTORED_UNLOCKED_FACE_" + faceId);
    }

    /**
     * Sends the watch the pending id so it can clear its purchase state; buyFaceId itself is left
     * as it is.
     */
    public void cancelBuy(){
        // tell the watch the purchase was cancelled
        tellWatch("cancel/face/" + buyFaceId);
    }

    public void buttonClicked(View v){
        // Handles clicks for every button on the store and manual layouts, choosing by view id.
        switch(v.getId()){
            case R.id.btn_buy_face:
                // The overlay is hidden only when both views exist; the purchase starts in any
                // case.
                if (rootLayout != null && viewBuy != null) viewBuy.setVisibility(View.GONE);
                boughtFromWatch = true;
                apiBindings.gplayIABBuyItem("theme." + buyFaceId);
                break;
            case R.id.btn_cancel:
                if (rootLayout != null && viewBuy != null){
                    viewBuy.setVisibility(View.GONE);
                    tellWatch("cancel/face/" + buyFaceId);
                }
                break;
            case R.id.btn_visit:
                // Toggles between the manual and the first store page and relabels the button to
                // match onPageSelected.
                if (pager.getCurrentItem() == 0){
                    pager.setCurrentItem(1);
                    ((Button)v).setText("How To Use");

                    flurryLogEvent("SEE_THEME_STORE");
                }else{
                    pager.setCurrentItem(0);
                    ((Button)v).setText("Visit Store");

                    flurryLogEvent("SEE_MANUAL");
                }
                break;
            case R.id.btn_rate:
                // Opens this app's store listing; the NEW_TASK flag starts it in a separate task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.velrorex.wearintervaltimer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                flurryLogEvent("LAUNCH_PLAY_STORE");
                break;
            case R.id.btn_getdeal:
                // The deal item is "pack.<page>", so page 1 buys "pack.1" and page 2 buys
                // "pack.2".
                apiBindings.gplayIABBuyItem("pack." + pager.getCurrentItem());
                break;
            case R.id.btn_restore:
                // The alert is shown before the restore call, so the user sees it whatever the
                // outcome.
                showAlert("Your previous purchases will be restored on this device.");
                apiBindings.gplayRestorePurchase();
                flurryLogEvent("RESTORE_PURCHASES");
                log("restore purchases");
                break;

            case R.id.btn_buy_3:
                // buyFaceId is set to the same global id as the item bought, so a later unlock or
                // cancel refers to that face.
                buyFaceId = "" + determineFaceIdFromCatalog(3);
                apiBindings.gplayIABBuyItem("theme." + determineFaceIdFromCatalog(3));
                break;
            case R.id.btn_buy_4:
                buyFaceId = "" + determineFaceIdFromCatalog(4);
                apiBindings.gplayIABBuyItem("theme." + determineFaceIdFromCatalog(4));
                break;
            case R.id.btn_buy_5:
                buyFaceId = "" + determineFaceIdFromCatalog(5);
                apiBindings.gplayIABBuyItem("theme." + determineFaceIdFromCatalog(5));
                break;
            case R.id.btn_buy_6:
                buyFaceId = "" + determineFaceIdFromCatalog(6);
                apiBindings.gplayIABBuyItem("theme." + determineFaceIdFromCatalog(6));
                break;
            case R.id.btn_buy_7:
                buyFaceId = "" + determineFaceIdFromCatalog(7);
                apiBindings.gplayIABBuyItem("theme." + determineFaceIdFromCatalog(7));
                break;
            case R.id.btn_buy_8:
                buyFaceId = "" + determineFaceIdFromCatalog(8);
                apiBindings.gplayIABBuyItem("theme." + determineFaceIdFromCatalog(8));
                break;
        }
    }


    //-------------------------------------------- cross app comm stuff
    private void tellWatch(final String message){

        // The node query blocks, so it runs in doInBackground; the sends happen back on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, List<Node>>(){
            @Override
            protected List<Node> doInBackground(Void... params) {
                return getNodes();
            }

            @Override
            protected void onPostExecute(final List<Node> nodeList){
                // Each connected node gets the text as the message path with no payload; with no
                // nodes, nothing is sent.
                for(final Node node : nodeList){
                    log("telling " + node.getId() + " " + message);
                    PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(mGoogleApiClient,
                            node.getId(), message, null);
                    result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {

                        }
                    });
                }
            }
        }.execute();


    }

    private List<Node> getNodes(){
        List<Node> nodes = new ArrayList<Node>();
        // This blocks until the connected-node query finishes, so it must not be called on the
        // main thread. Without a connection the query times out with no nodes, so nothing is sent.
        NodeApi.GetConnectedNodesResult rawNodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await(10, TimeUnit.SECONDS);
        // Copies the connected nodes into a plain list for onPostExecute.
        for(Node node : rawNodes.getNodes()){
            nodes.add(node);
        }
        return nodes;
    }

    public void flurryStart(){
        // Starts the analytics session before logging, so the start event falls inside the
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        flurryLogEvent("APP_HANDHELD_STARTED");
    }

    public void flurryStop(){
        // Logs the stop event before ending the session, the reverse of flurryStart.
        flurryLogEvent("APP_HANDHELD_STOPPED");
        FlurryAgent.onEndSession(this);
    }

    /**
     * Passes the event name straight to Flurry; the callers use fixed names or names built from
     * ids.
     */
    public void flurryLogEvent(String txt){
        log("Flurry event = " + txt);

        FlurryAgent.logEvent(txt);
    }

    /**
     * Adapter for the Viewpager
     *
     */
    private class WearIntervalTimerPagerAdapter extends PagerAdapter {

        /**
         * One view per pager position: 0 manual, 1 and 2 store pages. It is empty until the first
         * preloadPacks call.
         */
        ArrayList<View> views = new ArrayList<View>();

        /**
         * Only its length is used here: two packs plus the manual page gives the page count.
         */
        String[] packs = new String[]{"heroes_pack", "guardians_pack"};
        ImageView faceView;

        public void preloadPacks(){
            // Views are inflated fresh on every onStart and the pager swaps them in (see
            // getItemPosition). Unlock state is then reapplied from preferences by
            // updateUIWithUnlockedFaces.
            views.clear();

            View v1 = inflater.inflate(R.layout.handheld_manual_layout, null);
            View v2 = inflater.inflate(R.layout.handheld_page1_layout, null);
            View v3 = inflater.inflate(R.layout.handheld_page2_layout, null);

            views.add(v1);
            views.add(v2);
            views.add(v3);
            // Tells the pager to ask getItemPosition again, so the fresh views replace the old
            // ones.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Always 3, which must match the three views preloadPacks adds, or instantiateItem
            // would index past the list.
            return packs.length + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Adds the stored view itself and returns it as the page key, so isViewFromObject can
            // compare by identity.
            View v = views.get(position);
            collection.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes only the view from its container; the view stays in the views list for later
            // reuse.
            collection.removeView((View) view);
        }

        @Override
        public int getItemPosition(Object object) {
            // The views shown are replaced on each onStart, so none keeps its place.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the view as its own key.
            return view == object;
        }

        /**
         * Empty overrides: the adapter keeps no state of its own to save or restore, so saveState
         * returns null.
         */
        @Override
        public void finishUpdate(ViewGroup arg0) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void startUpdate(ViewGroup arg0) {}
    }

}
