/*
 * Main activity that hosts the layout engine's HealthView and connects Android system events to
 * the native "health" library. onCreate builds the UI, fetches the native callback pointer,
 * registers the USB permission receiver and handles the launching intent. onStart starts and binds
 * HealthService, retrying every second while the app is not in the foreground. onStop and
 * onDestroy undo that work. Incoming intents (notification taps, shared PDF or JSON files, NFC
 * tags) and the results of permission, location, Bluetooth and USB requests become calls to static
 * native methods. NFC foreground dispatch follows a request counter and the resumed state. Kiosk
 * mode, read from native code, switches window flags and blocks the volume keys.
 */
package com.belsavex.life365.diary;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belsavex.imagepicker.ImagePicker;
import com.spb.layoutengine.LayoutEngineActivity;
import com.swissmedmobile.GoogleFit.GoogleFitController;
import com.swissmedmobile.SmartLock.SmartLock;
import com.swissmedmobile.barcode.Barcode;
import com.swissmedmobile.bluetooth.BtMan;
import com.swissmedmobile.contactpicker.ContactPicker;
import com.swissmedmobile.internal.GoogleFitStepCounter;
import com.swissmedmobile.logger.Logger;
import com.swissmedmobile.logger.SpbExceptionHandler;
import com.swissmedmobile.logger.Utils;
import com.swissmedmobile.network.Network;
import com.swissmedmobile.nfc.NFCDiscovery;
import com.swissmedmobile.nfc.NFCTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HealthActivity extends LayoutEngineActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    static {
        // The static block runs once when the class is first initialized, so the native library is
        // loaded before onCreate calls GetNativeCallback or any other native method below.
        Log.d("health","com.belsavex.life365.diary.HealthActivity.static");
        System.loadLibrary("health");
    }
    private HealthService mHealthService;
    /**
     * Request codes matched in onActivityResult to route the location-settings dialog and
     * Bluetooth enable results to native code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int LOCATION_SERVICES_RESOLUTION_REQUEST = 9001;
    private static final int BLUETOOTH_TURN_ON_REQUEST = 9002;
    /**
     * Private broadcast action carried by the USB permission pending intent and filtered on by
     * mUsbReceiver; the intent is limited to this package.
     */
    private static final String ACTION_USB_PERMISSION = "com.belsavex.life365.diary.USB_PERMISSION";
    /**
     * Number of enableNFCScan calls not yet matched by disableNFCScan; onPause uses it to decide
     * whether to turn dispatch off, and onResume to turn it back on.
     */
    private AtomicInteger mNFCScanRequests = new AtomicInteger(0);
    /**
     * True between onResume and onPause; foreground dispatch may only be changed while the
     * activity is in the foreground, so both NFC helpers check it.
     */
    private boolean mResumed = false;

    /**
     * Set in onServiceConnected and cleared on disconnect, in onDestroy and in exit; it guards
     * unbindService so that only a live binding is unbound.
     */
    private boolean mbHealthServiceBound = false;

    /**
     * Runs the delayed retries of startServicesIfPossible; it is cancelled in onDestroy, after
     * which it can schedule nothing more.
     */
    private Timer mServicesStartDelayTimer = new Timer();

    /**
     * Caps startServicesIfPossible at three calls over the activity's lifetime, counting calls
     * from onStart and the one-second retries alike; the counter is never reset.
     */
    private static final int MAX_START_SERVICES_ATTEMPTS = 3;
    private int m_nStartServicesAttempts = 0;
    private static final int START_SERVICES_FAILURE_DELAY = 1000;

    /**
     * Keys consumed by dispatchKeyEvent while kiosk mode is active.
     */
    private final List<Integer> blockedKeys = new ArrayList<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

    /** Timers are paused on deactivation unless there is Bluetooth activity. */
    @Override
    protected boolean isPauseTimersOnDeactivate()
    {
        // While there is any Bluetooth activity, timers keep running in the background; onStop
        // checks this before resetting the service timer.
        return !BtMan.isAnyActivity();
    }

    /**
     * Asks the package manager about this app's own package; the result is true only for
     * PERMISSION_GRANTED.
     */
    private boolean CheckPermission(String strPermission){
        int result = getApplicationContext().getPackageManager().checkPermission(strPermission, getApplicationContext().getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Routes a launching or new intent. Any data URI string goes to native onExternalParam first,
     * then the action selects one branch. A null intent is ignored. Called from onCreate and from
     * onNewIntent.
     */
    void handleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String data = intent.getDataString();
        if (data != null)
        {
            Logger.str("HealthActivity::onExternalParam " + data);
            onExternalParam(data);
        }
        Logger.str("HealthActivity::handleIntent " + intent.getAction() + " type=" + intent.getType());

        // Tray notification action: a missing action id reads as 0, and a missing notification id
        // reads as -1. In that case no tray entry is removed before the native handler receives
        // the action and its JSON.
        if ("com.swissmedmobile.health.extra.healthservice.NOTIFACTION_ACTION".equals(intent.getAction()))
        {
            int nActionId = intent.getIntExtra("com.swissmedmobile.health.extra.healthservice.ACTION_ID", 0);
            String strNotificationJson = intent.getStringExtra("com.swissmedmobile.health.extra.healthservice.NOTIFICATION_JSON");
            int nNotificationId = intent.getIntExtra("com.swissmedmobile.health.extra.healthservice.NOTIFICATION_ID", -1);
            if (nNotificationId >= 0)
                Network.removeTrayNotification(this, nNotificationId);
            onNotificationAction(nActionId, strNotificationJson);
        }
        else if (Intent.ACTION_MAIN.equals(intent.getAction()))
        {
            // A launcher intent counts as a push notification tap only when its extras contain a
            // tag key and FcmListenerService accepts the bundle; the medical_record extra is then
            // passed with action id 4.
            Bundle b = intent.getExtras();
            if ((b != null) && (b.containsKey("tag")))
            {
                if (FcmListenerService.onRemoteNotificationClicked(b))
                {
                    String strNotificationJson = intent.getStringExtra("medical_record");
                    onNotificationAction(4, strNotificationJson);
                }
            }
        }
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
        {
            // Only PDFs shared through ACTION_SEND are accepted; their content comes in the
            // EXTRA_STREAM URI and is copied by processSharedFile.
            if ("application/pdf".equals(intent.getType()))
            {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri != null)
                {
                    processSharedFile(fileUri);
                }
            }
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            if ("application/json".equals(intent.getType()))
            {
                // A view intent carries the file in its data, not in the stream extra.
                Uri fileUri = intent.getData();
                Logger.str("HealthActivity::handleIntent extra:"+fileUri);

                if (fileUri != null)
                {
                    processSharedFile(fileUri);
                }
            }
        }
    }

    /**
     * The theme must be set before super.onCreate. The content view must exist before setView
     * attaches the HealthView to R.id.context, and the native callback pointer is fetched before
     * that view is created. The launching intent is handled only after the pickers, the exception
     * handler and the USB receiver are in place, and the bar colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("health","com.belsavex.life365.diary.HealthActivity.onCreate");
        setTheme(R.style.MainTheme);
        super.onCreate(savedInstanceState);

        // When the application object is not a HealthApp, the app is rebuilt through
        // restoreHealthApp and the user sees a long toast; onCreate then carries on as usual.
        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health","HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(getApplication());
            Toast.makeText(this, "Application was recently restored from backup. Restoring...", Toast.LENGTH_LONG).show();
        }

        // On Android 13 and later the recents screen shows no screenshot of this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }
        // Tells Network which activity class to open when it needs to bring the app to the front.
        Network.m_activityToOpen = getClass();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.main_screen);
        m_nNativePtr = GetNativeCallback();
        setView(R.id.context, new HealthView(this));

        Barcode.init(this);
        ContactPicker.init(this);
        ImagePicker.INSTANCE.init(this);

        SpbExceptionHandler.installHandler(this);
        HealthApp.clearPendingGCMNotification();

        if (isKioskModeActive()) {
            onKioskModeChanged(true, isKioskAlwaysOnModeActive());
        }

        // The system fills the device and grant extras into this intent, so it must be mutable, which
        // Android S and later ask for explicitly (and only for an intent with a package); before
        // that the default flags are mutable.
        int nFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), nFlags);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The USB permission receiver is registered with the context, since the system's permission
        // broadcast never reaches the local broadcast manager, and removed in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mUsbReceiver, filter);

        handleIntent(getIntent());
        applyTheme();
    }

    /**
     * Bar colors come from native code as ARGB ints. A value of 0 leaves that bar unchanged, and
     * the top bit serves as a dark flag rather than as alpha.
     */
    public void applyTheme()
    {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int toolbarColor = getToolbarColor();
        int navigationBarColor = getNavigationBarColor();
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());

        if (toolbarColor != 0)
        {
            // A clear top bit selects dark icons on a light bar, and the color is then made
            // opaque. Example: 0x00F0F0F0 gives a light appearance and the color 0xFFF0F0F0, while
            // 0x80202020 gives light icons on 0xFF202020.
            windowInsetsController.setAppearanceLightStatusBars((toolbarColor & 0x80000000) == 0);
            window.setStatusBarColor(0xFF000000 | toolbarColor);
        }

        if (navigationBarColor != 0)
        {
            // The navigation bar follows the same rule as the status bar above.
            windowInsetsController.setAppearanceLightNavigationBars((navigationBarColor & 0x80000000) == 0);

            window.setNavigationBarColor(0xFF000000 | navigationBarColor);
        }
    }

    /**
     * A new HealthView replaces the old one on every start. Bluetooth is resumed here and
     * suspended again in onStop, and then the service start is attempted.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.str("HealthActivity.onStart()");
        setView(R.id.context, new HealthView(this));
        BtMan.resume();

        startServicesIfPossible();
        HealthApp.clearPendingGCMNotification();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.str("HealthActivity.onResume()");
        // mResumed is set first because doEnableNFCScan acts only while resumed; dispatch turned
        // off in onPause is restored while at least one request is still counted.
        mResumed = true;
        if (mNFCScanRequests.get() > 0)
            doEnableNFCScan();
    }

    /**
     * The request is counted even when dispatch cannot be enabled now, so a later onResume can
     * enable it. The method returns false when nothing was enabled now. Each call must be matched
     * by a disableNFCScan.
     */
    public boolean enableNFCScan()
    {
        mNFCScanRequests.incrementAndGet();
        return doEnableNFCScan();
    }

    /**
     * Needs an NFC adapter that is switched on and a resumed activity. The pending intent
     * relaunches this activity with SINGLE_TOP, so a tag arrives in onNewIntent rather than in a
     * new instance. The intent is mutable from Android S on so the system can add the tag extras.
     * With null filters and tech lists, every tag is delivered while this activity is in front.
     * enableForegroundDispatch must run on the main thread, so the call is posted there.
     */
    private boolean doEnableNFCScan()
    {
        Logger.str("HealthActivity.enableNFCScan()");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null && mResumed && adapter.isEnabled())
        {
            int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            runOnUiThread(() -> adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingFlags), null, null));
            return true;
        }
        return false;
    }

    /**
     * Services start only when the first entry of getRunningAppProcesses has foreground importance
     * or a more important (lower) value. Otherwise the check is retried one second later on the
     * timer's thread. When the activity manager or the process list is null, nothing starts and no
     * retry is scheduled.
     */
    private void startServicesIfPossible(){

        if (m_nStartServicesAttempts >= MAX_START_SERVICES_ATTEMPTS)
            return;

        ++m_nStartServicesAttempts;

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null)
        {
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null){
                if (procInfos.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    startServices();
                }
                else{
                    mServicesStartDelayTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                startServicesIfPossible();
                            }
                        }, START_SERVICES_FAILURE_DELAY);
                }
            }
        }
    }

    /**
     * The service is started so that it outlives the binding, then bound with BIND_AUTO_CREATE.
     * The connection arrives later through HealthServiceConnection, so on the first start
     * mbHealthServiceBound is still false and the timer restart below is skipped.
     */
    private void startServices(){
        Logger.str("Activity.startServices()");
        Intent serviceIntent = new Intent("com.belsavex.life365.diary.action.healthservice.START").setClass(this, HealthService.class);
        startService(serviceIntent);

        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        boolean gotPlayServices = checkPlayServices();
        Logger.str("Activity.onCreate: Google Play Services available? " + gotPlayServices);

        // Firebase messaging and the security provider update run only when checkPlayServices
        // reports that Play services are usable.
        if (gotPlayServices) {
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            // Only whether a token arrived is logged; the token itself goes to
                            // FcmListenerService. A throwing getResult is caught.
                            if (!task.isSuccessful())
                                Logger.str("Fetching FCM registration token failed: " + task.getException());
                            else {
                                try {
                                    String token = task.getResult();
                                    Logger.str("FCM Registration Token received: " + (token != null));
                                    FcmListenerService.setFCMRegistrationID(token);
                                }
                                catch(RuntimeExecutionException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                // Schedules SecurityProviderUpdater as one-time background work.
                WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(SecurityProviderUpdater.class).build());
            }
            catch(RuntimeExecutionException e) {
                e.printStackTrace();
            }
        }

        // Only a service connected during an earlier start has its timer check period set to one
        // second here.
        if (mbHealthServiceBound)
        {
            if (mHealthService != null)
            {
                Logger.str("HealthActivity::onResume: Setting HeathService timers check period to active frequency 1 sec");
                mHealthService.restartTimer(1000);
            }
        }
    }

    /**
     * Volume keys go to native code first and are consumed when it returns true. Other keys, and
     * volume presses that native code declines, fall through to the default handling. In kiosk
     * mode, dispatchKeyEvent consumes volume keys before they get here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            if (onVolumeKey(keyCode == KeyEvent.KEYCODE_VOLUME_UP))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True only when the recorded installer is the Amazon app store package; an unknown installer
     * gives false.
     */
    private boolean isInstalledFromAmazonStore(){
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        return installerPackageName!=null && installerPackageName.equals("com.amazon.venezia");
    }

    /**
     * Returns true only when native code has not disabled the check, the app was not installed
     * from the Amazon store, and Play services report SUCCESS. Both error branches return false
     * and differ only in their log line. No resolution dialog is shown.
     */
    private boolean checkPlayServices()
    {
        if (isDisabledGooglePlayServicesCheck()) {
            return false;
        }
        else{
            if(isInstalledFromAmazonStore()){
                return false;
            }
            else {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
                if (resultCode != ConnectionResult.SUCCESS) {
                    if (!apiAvailability.isUserResolvableError(resultCode) || resultCode == ConnectionResult.SERVICE_INVALID) {
                        Logger.str("HealthActivity::checkPlayServices: This device is not supported for GCM.");
                        return false;
                    } else {
                        Logger.str("HealthActivity::checkPlayServices: UserResolvableError. code = " + resultCode);
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.str("HealthActivity::onPause()");
        // Dispatch has to be disabled before the activity is paused; the request count is kept so
        // onResume can enable it again. mResumed is cleared only after it, since doDisableNFCScan
        // acts only while resumed.
        if (mNFCScanRequests.get() > 0)
            doDisableNFCScan();
        mResumed = false;
    }

    /**
     * Dispatch is turned off before the count is lowered, because doDisableNFCScan requires a
     * positive count. Each call turns dispatch off while resumed, even when other requests are
     * still counted. Example: two enables and then one disable leave the count at 1, with dispatch
     * off until the next onResume.
     */
    public boolean disableNFCScan()
    {
        Logger.str("HealthActivity.disableNFCScan()");
        boolean res = doDisableNFCScan();
        mNFCScanRequests.decrementAndGet();
        return res;
    }

    private boolean doDisableNFCScan()
    {
        // Nothing is disabled while paused, because onPause already disabled it or it was never
        // enabled.
        if (mNFCScanRequests.get() > 0 && mResumed)
        {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null) {
                runOnUiThread(() -> adapter.disableForegroundDispatch(this));
                return true;
            }
        }
        return false;
    }

    /**
     * Suspends Bluetooth. When no Bluetooth activity is under way, the bound service's timer check
     * period is reset to one second.
     */
    @Override
    protected void onStop(){
        super.onStop();
        Logger.str("HealthActivity::onStop()");
        BtMan.suspend();

        if (mbHealthServiceBound)
        {
            if (mHealthService != null){
                if (isPauseTimersOnDeactivate()){
                    Logger.str("HealthActivity::onStop: Setting HeathService timers check period to suspended frequency 1 sec");
                    mHealthService.restartTimer(1000);
                }
            }
        }
    }

    /**
     * The service is unbound only while a binding is live, and the USB receiver is removed only
     * while mUsbPermissionIntent is set. Clearing both keeps a repeated cleanup from unbinding or
     * unregistering twice. super.onDestroy runs last.
     */
    @Override
    protected void onDestroy(){
        Logger.str("HealthActivity::onDestroy()");

        if (mbHealthServiceBound) {
            unbindService(mServiceConnection);
            mHealthService = null;
            mbHealthServiceBound = false;
        }
        // The retry timer's thread is ended with the activity.
        mServicesStartDelayTimer.cancel();

        if (null != mUsbPermissionIntent) {
            unregisterReceiver(mUsbReceiver);
            mUsbPermissionIntent = null;
        }

        super.onDestroy();
    }

    /**
     * Reached for SINGLE_TOP relaunches, including NFC foreground dispatch. The intent goes
     * through handleIntent first, then a discovered tag is passed to both NFC listeners. NDEF
     * records are only logged, and entries that are not NdefMessage are skipped.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.str("HealthActivity::onNewIntent " + intent.getAction());
        super.onNewIntent(intent);

        handleIntent(intent);

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            NFCDiscovery.onNFCTagReceived(tag);
            NFCTransport.onNFCTagReceived(tag);

            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null)
            {
                for (Parcelable rawMsg : rawMsgs)
                {
                    if ( !(rawMsg instanceof NdefMessage) )
                        continue;

                    for (NdefRecord record : ((NdefMessage)rawMsg).getRecords())
                        Logger.str("Message: " + record.toString());
                }
            }
        }
    }

    /**
     * Every result goes to each module handler listed first, whatever its request code. After
     * them, the two codes owned here become a boolean for native code, which is true only for
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.str("HealthActivity::onActivityResult() requestCode = " + requestCode + " resultCode = " + resultCode);
        ContactPicker.onActivityResult(requestCode, resultCode, data);
        GoogleFitController.onActivityResult(requestCode, resultCode, data);
        SmartLock.onActivityResult(this,requestCode, resultCode, data);
        GoogleFitStepCounter.Companion.onActivityResult(requestCode, resultCode);
        Network.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOCATION_SERVICES_RESOLUTION_REQUEST)
        {
            Logger.str("HealthActivity::OnActivityResult() for LOCATION_SERVICES_RESOLUTION_REQUEST with result code " + resultCode);
            onLocationServicesResult(resultCode == Activity.RESULT_OK);
        }
        else if (requestCode == BLUETOOTH_TURN_ON_REQUEST){
            onBluetoothRequestResult(resultCode == Activity.RESULT_OK);
        }
    }

    // Wrapper to run on UI thread
    class ToastShower implements Runnable {
        /**
         * The text is captured at construction so the toast can be shown later on the UI thread.
         */
        final String m_strText;
        public ToastShower(String strText) { m_strText = strText; }
        @Override
        public void run() {
            Toast.makeText(HealthActivity.this, m_strText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Can be called from any thread; null or empty text shows nothing.
     */
    void showToast(String str)
    {
        if (str != null && !str.isEmpty())
            runOnUiThread( new ToastShower(str) );
    }

    /**
     * The outcome comes back through onActivityResult as BLUETOOTH_TURN_ON_REQUEST and is passed
     * to onBluetoothRequestResult.
     */
    void requestBluetoothTurnOn()
    {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BLUETOOTH_TURN_ON_REQUEST);
    }

    @Override
    public void finish(){
        Logger.str("HealthActivity::finish()");
        super.finish();
    }

    @Override
    public void exit(){
        Logger.str("HealthActivity::exit()");

        // exit unbinds only while bound, as onDestroy does, stops the service, and then ends the
        // whole process.
        if (mbHealthServiceBound) {
            unbindService(mServiceConnection);
            mHealthService = null;
            mbHealthServiceBound = false;
        }

        stopService(new Intent("com.belsavex.life365.diary.action.healthservice.STOP").setClass(this, HealthService.class));
        finish();
        System.exit(0);
    }

    /**
     * Keeps mHealthService and mbHealthServiceBound in step with the binding made in
     * startServices; both are cleared when the connection to the service is lost.
     */
    private class HealthServiceConnection implements ServiceConnection {
        Context m_context;

        HealthServiceConnection(Context context){ m_context = context; }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.str("HealthActivity::HealthServiceConnection::onServiceConnected()");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            HealthService.LocalBinder binder = (HealthService.LocalBinder) service;
            // The cast requires HealthService to return its LocalBinder within this process;
            // getService then gives direct access to the instance.
            mHealthService = binder.getService();
            mbHealthServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mHealthService = null;
            mbHealthServiceBound = false;
        }
    }

    /**
     * The same connection object is used for bindService and for every unbindService, because
     * Android matches an unbind by that object.
     */
    private ServiceConnection mServiceConnection = new HealthServiceConnection(this);

    //--------------------------------------------------------------------------
    // Kiosk mode
    //--------------------------------------------------------------------------

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // In kiosk mode, losing window focus, for example to a pulled-down notification shade,
        // sends a broadcast asking the system to close its dialogs.
        super.onWindowFocusChanged(hasFocus);
        if (isKioskModeActive() && !hasFocus) {
            Logger.str("KioskMode: found lost focus, sending Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * In kiosk mode, keys in blockedKeys are consumed here, before onKeyDown or the system's
     * volume handling sees them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isKioskModeActive()) {
            if (blockedKeys.contains(event.getKeyCode())) {
                Logger.str("KioskMode: blocked forbidden key event (" + event.getKeyCode() + ")");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Turning kiosk mode on with keepDisplayOn keeps the screen on and shows the activity over the
     * lock screen; turning it on without keepDisplayOn changes no flags. Turning it off clears all
     * four flags. That also removes the FLAG_DISMISS_KEYGUARD added in onCreate and any
     * FLAG_KEEP_SCREEN_ON set by setKeepScreenOn.
     */
    public void onKioskModeChanged(boolean isOn, boolean keepDisplayOn)
    {
        if (isOn) {

            if (keepDisplayOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                Logger.str("KioskMode: keep screen on");
            } else {
                Logger.str("KioskMode: get on notification");
            }

        } else { // kiosk mode off
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            Logger.str("KioskMode: no longer keep screen on");
        }
    }

    //--------------------------------------------------------------------------
    // Location
    //--------------------------------------------------------------------------

    public boolean requestLocationServices()
    {
        // Always returns true; the outcome arrives later through onLocationServicesResult. Without
        // Play services, the system location settings screen opens and no result is reported from
        // here.
        Logger.str("requestLocationServices");

        if (!checkPlayServices())
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else
        {
            // High accuracy, a 30 second interval and a 5 second fastest interval; setAlwaysShow
            // requests the settings dialog without its never option.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true);

            Task<LocationSettingsResponse> task =
                    LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

            // A satisfied check reports true. A resolvable failure opens the system dialog, whose
            // answer returns through onActivityResult. Any other failure, or a dialog that cannot
            // be started, reports false.
            task.addOnCompleteListener(task1 ->
            {
                if (task1.isSuccessful())
                {
                    Logger.str("requestLocationServices: success");
                    onLocationServicesResult(true);
                }
                else if (task1.getException() instanceof ResolvableApiException)
                {
                    Logger.str("requestLocationServices: has resolution");
                    try
                    {
                        // Show the dialog; the result is handled in onActivityResult().
                        ((ResolvableApiException) task1.getException()).startResolutionForResult(HealthActivity.this, LOCATION_SERVICES_RESOLUTION_REQUEST);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();
                        onLocationServicesResult(false);
                    }
                }
                else
                {
                    Logger.str("requestLocationServices: no resolution");
                    onLocationServicesResult(false);
                }
            });
        }
        return true;
    }

    //--------------------------------------------------------------------------
    // Permissions
    //--------------------------------------------------------------------------

    public boolean requestPermission(int permission)
    {
        // The int names a permission group that Utils.getPermissionsList expands, and it doubles
        // as the request code so onRequestPermissionsResult can expand it again. Returns false
        // when the group is already held, cannot be requested, or is not fully declared in the
        // manifest. Returns true when a system request or a settings screen was started.
        Logger.str("requestPermission");

        if (HealthApp.getInstance().hasPermission(permission)) return false;

        // exact alarm scheduling
        if (permission == 25){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.fromParts("package", getPackageName(), null)));
                return true;
            }
            return false;
        }

        // already denied permanently: open the app settings instead
        if (permission == 26 && isPermissionDenied(permission)){
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
            return true;
        }

        String[] permissions = Utils.getPermissionsList(this, permission);
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS lists the permissions declared in the manifest; asking for any
            // undeclared one returns false without a prompt.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        List<String> declaredPermissions = Arrays.asList(packageInfo.requestedPermissions);

        if (!declaredPermissions.containsAll(Arrays.asList(permissions)))
            return false;

        Logger.str("requesting following permissions: " + Arrays.toString(permissions) + " for code " + permission);
        ActivityCompat.requestPermissions(this, permissions, permission);
        // Each requested permission is marked as asked in preferences named after the package;
        // isPermissionDenied reads these marks.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        for (String permissionItem : permissions) {
            prefsEditor.putBoolean("Asked " + permissionItem, true);
        }

        prefsEditor.apply();

        return true;
    }

    /**
     * True when any permission in the group was asked before and Android no longer offers a
     * rationale for it; that case is treated as refused for good. Example: a permission never
     * asked gives false even though no rationale is offered, because its Asked mark is missing.
     */
    public boolean isPermissionDenied(int permission){
        String[] permissions = Utils.getPermissionsList(this, permission);
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        for (String permissionItem : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionItem)
                    && preferences.getBoolean("Asked " + permissionItem, false)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // granted is the AND of all results, except that ACCESS_BACKGROUND_LOCATION counts as
        // granted whatever its result. Example: fine location granted and background location
        // denied still reports granted.
        boolean granted = true;
        for (int i=0; i<grantResults.length; ++i)
            granted = granted && (grantResults[i] == PackageManager.PERMISSION_GRANTED || permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // 10 is the Bluetooth permissions request
        if (requestCode != 10)
        {
            // Codes other than 10 reach native code only when they expand to a non-empty
            // permission list; an unknown code is logged as an error and native code gets no
            // result.
            String[] perms = Utils.getPermissionsList(this, requestCode);
            if (perms.length > 0)
            {
                Logger.str("onRequestPermissionsResult " + Arrays.toString(perms) + ": " + (granted ? "granted" : "rejected"));
                onPermissionResult(granted);
            }
            else
            {
                Logger.err("onRequestPermissionsResult: unexpected request " + requestCode);
            }
        }
        else
        {
            Logger.str("onRequestPermissionsResult REQUEST_BLUETOOTH_PERMISSIONS: " + (granted ? "granted" : "rejected"));
            onPermissionResult(granted);
        }
    }

    //--------------------------------------------------------------------------
    //  Keep display on
    //--------------------------------------------------------------------------

    public void setKeepScreenOn(){
        // Keeps the screen on until clearKeepScreenOn, or turning kiosk mode off, clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void clearKeepScreenOn(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Set in onCreate and in requestUsbPermission; it also marks mUsbReceiver as registered, which
     * onDestroy checks.
     */
    private PendingIntent mUsbPermissionIntent;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.str("HealthActivity.mUsbReceiver(" + action + ")");
            // Acts only on the private permission action, and a missing grant extra counts as
            // denied. The device is only logged, so native code learns just yes or no.
            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        Logger.str("permission granted for device " + device);
                        onUsbPermissionResult(true);
                    }
                    else
                    {
                        Logger.str("permission denied for device " + device);
                        onUsbPermissionResult(false);
                    }
                }
            }
        }
    };

    /**
     * Builds the same broadcast as onCreate, so the answer reaches mUsbReceiver, which passes it
     * on to onUsbPermissionResult. Always returns true, because the answer arrives later.
     */
    public boolean requestUsbPermission(UsbManager usbManager, UsbDevice device)
    {
        int nFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), nFlags);
        usbManager.requestPermission(device, mUsbPermissionIntent);
        return true;
    }

    /**
     * Copies a shared file into the app's external storage directory and gives native code the
     * copy's path plus the URI's last path segment. URIs that point into the app's own data are
     * refused. Any failure, including a URI with no path segment, is printed and native code is
     * not called. A file with the same name is overwritten.
     */
    private void processSharedFile(Uri fileUri)
    {
        Logger.str("Shared file received. uri: "+fileUri.toString());
        if (isAppPrivateUri(fileUri))
        {
            Logger.str("Shared file ignored: uri refers to application data");
            return;
        }
        try
        {
            // keep only the file name so the copy stays inside the target directory
            File externalDir = new File(Utils.getExternalStorageDir(this), new File(fileUri.getLastPathSegment()).getName());
            // Both streams are closed when the copy ends, also when it throws.
            try (InputStream inputStream = this.getContentResolver().openInputStream(fileUri);
                 OutputStream out = new FileOutputStream(externalDir))
            {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = inputStream.read(buffer)) > 0)
                    out.write(buffer, 0, read);
            }
            onFileShared(externalDir.getPath(), fileUri.getLastPathSegment());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a URI points at this app's private data. File URIs and URIs without a scheme
     * are compared by canonical path, so symlinks and .. parts are resolved first. Content URIs
     * count as private when their provider belongs to this package. Any other scheme is not
     * private. A missing path or authority, or a path that cannot be canonicalized, is treated as
     * private.
     */
    private boolean isAppPrivateUri(Uri fileUri)
    {
        String scheme = fileUri.getScheme();
        try
        {
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            {
                String path = fileUri.getPath();
                if (path == null)
                    return true;
                String filePath = new File(path).getCanonicalPath();
                List<String> privateDirs = new ArrayList<>();
                privateDirs.add(getApplicationInfo().dataDir);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getApplicationInfo().deviceProtectedDataDir != null)
                    privateDirs.add(getApplicationInfo().deviceProtectedDataDir);
                for (String dir : privateDirs)
                {
                    String dirPath = new File(dir).getCanonicalPath();
                    // The separator check keeps a sibling such as /data/appx2 from matching
                    // /data/appx; the directory itself also counts as private.
                    if (filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator))
                        return true;
                }
                return false;
            }
            if (ContentResolver.SCHEME_CONTENT.equals(scheme))
            {
                String authority = fileUri.getAuthority();
                if (authority == null)
                    return true;
                // An authority that no installed provider serves gives null and so counts as not
                // private.
                ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
                return info != null && getPackageName().equals(info.packageName);
            }
        }
        catch (IOException e)
        {
            return true;
        }
        return false;
    }

    /**
     * Native entry points of the library loaded in the static block. The on methods pass Android
     * results and events into native code, while the getters supply bar colors, kiosk state and
     * whether the Play services check is disabled.
     */
    private native static long GetNativeCallback();
    private native static boolean onVolumeKey(boolean up);
    private native static boolean onLocationServicesResult(boolean result);
    private native static boolean onBluetoothRequestResult(boolean result);
    private native static boolean onPermissionResult(boolean result);
    private native static boolean onUsbPermissionResult(boolean result);
    private native static void onFileShared(String filename, String originalFilename);
    private native static boolean isDisabledGooglePlayServicesCheck();
    public static native int getToolbarColor();
    public static native int getNavigationBarColor();
    public static native boolean isKioskModeActive();
    public static native boolean isKioskAlwaysOnModeActive();
    private native static void onNotificationAction(int nActionId, String strNotificationJson);
    private native static void onUriIntent(String url);
    static native void onExternalParam(String url);

}
