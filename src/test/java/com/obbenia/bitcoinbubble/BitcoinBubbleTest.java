/*
 * End-to-end Robolectric tests that run the app against the loopback stub server. Before each test
 * the SharedPrefs singleton is cleared and the server is started through AppHost. A test then
 * launches MainActivity as Android would, waits for the rates, and checks the screen, the saved
 * choices, or the FloatingViewService that Start launches. loopUntil waits in real time because
 * network answers arrive from real threads, while advance moves only Robolectric's clock.
 * runBubble calls onCreate and then onStartCommand itself, so the start arguments are set before
 * the posted price update runs.
 */
package com.obbenia.bitcoinbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidnetworking.AndroidNetworking;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BitcoinBubbleTest {

    /** EUR per USD in stubs/rates.json, whose base is EUR. */
    private static final double EUR_PER_USD = 1 / 1.2304;

    /**
     * Started before each test and stopped after it; stopping also clears the base-URL property,
     * so a test that points it elsewhere does not affect the next test.
     */
    private StubServer server;

    @Before
    public void startServices() throws Exception {
        // SharedPrefs is a process-wide singleton; each test is a new process for the app.
        Field instance = SharedPrefs.class.getDeclaredField("sharedPrefs");
        // The field is private and static, so reflection is the only way to reach it; setting it
        // to null keeps one test's saved choices out of the next test.
        instance.setAccessible(true);
        instance.set(null, null);
        server = AppHost.startServices();
    }

    @After
    public void stopServices() {
        AppHost.stopServices(server);
    }

    @Test
    public void launchAsksForTheOverlayPermission() throws Exception {
        // Without the overlay permission the activity opens the settings screen for result and
        // leaves the status empty, fetching no rates yet.
        MainActivity asked = AppHost.launch(false).get();
        Intent request = shadowOf(asked).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals(Uri.parse("package:com.obbenia.bitcoinbubble"), request.getData());
        assertEquals("", statusOf(asked));

        // Granted in the settings screen, which gives no result when the user goes back.
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED even though the permission is now granted, so the
        // activity has to check the permission itself rather than trust the code.
        shadowOf(asked).receiveResult(request, Activity.RESULT_CANCELED, null);
        // The rates come from a real thread and are posted to the main looper, which is why this
        // waits in real time.
        assertTrue(AppHost.loopUntil(() -> statusOf(asked).startsWith("Currencies updated to"), 10000));
        assertTrue(asked.findViewById(R.id.notify_me).isEnabled());

        // launch(false) resets the permission, so cancelling this time is a real refusal: the
        // activity shows a toast and finishes.
        MainActivity refused = AppHost.launch(false).get();
        request = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Draw over other app permission not available. Closing the application",
                ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void ratesEnableStartOrTheFailureIsShown() throws Exception {
        MainActivity activity = launchWithRates();
        assertEquals("Currencies updated to: 2018-03-09", statusOf(activity));
        // With base USD the stub divides EUR's 1.0 by USD's 1.2304, which gives about 0.8127 EUR
        // per USD, stored as the pair's second value.
        assertEquals(EUR_PER_USD, (double) Currencies.getCurrencySign("EUR").second, 1e-9);

        MainActivity failing;
        // A server that never answers: the dots go on while the request waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            // fetch reads the property on each request, so this launch's request goes to a socket
            // that accepts nothing.
            System.setProperty(AndroidNetworking.BASE_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            failing = AppHost.launch(true).get();
            assertEquals("Updating currencies.", statusOf(failing));
            // Only Robolectric's clock moves here, so the request stays pending while the
            // one-second timer adds a dot.
            advance(1000);
            assertEquals("Updating currencies..", statusOf(failing));
        }
        // Closed, it drops the request: the failure is shown and the dots stop.
        assertTrue(AppHost.loopUntil(() -> statusOf(failing).equals("Currencies update failed"), 10000));
        assertFalse(failing.findViewById(R.id.notify_me).isEnabled());
        // A further second with no new dot shows that the failure cancelled the timer.
        advance(1000);
        assertEquals("Currencies update failed", statusOf(failing));
    }

    @Test
    public void updatesCurrenciesStopsAtAMissingCode() throws Exception {
        // These presets tell overwritten values from kept ones: AUD's 0 becomes 1.27, even though
        // it arrives as a JSON string, while DKK's 5 survives.
        Currencies.AUD.usdDelta = 0;
        Currencies.DKK.usdDelta = 5;
        // CZK is missing: what comes before it is read, what comes after keeps its value.
        Currencies.updatesCurrencies(new JSONObject("{\"AUD\":\"1.27\",\"BGN\":1.59,\"BRL\":3.27,"
                + "\"CAD\":1.29,\"CHF\":0.95,\"CNY\":6.34,\"DKK\":6.05}"));
        assertEquals(1.27, Currencies.AUD.usdDelta, 0);
        // CNY comes before the missing CZK, so it is read; DKK comes after it and is not.
        assertEquals(6.34, Currencies.CNY.usdDelta, 0);
        assertEquals(5, Currencies.DKK.usdDelta, 0);

        assertEquals("₩", Currencies.getCurrencySign("KRW").first);
        // The lookup is case-sensitive, and both a lowercase code and an unknown code give null.
        assertNull(Currencies.getCurrencySign("eur"));
        assertNull(Currencies.getCurrencySign("XYZ"));
    }

    @Test
    public void choicesComeBackOnTheNextLaunch() throws Exception {
        MainActivity first = launchWithRates();
        Spinner currencies = first.findViewById(R.id.currency_spinner);
        // The spinner has 32 entries, and the loop below checks that each one is a code Currencies
        // knows.
        assertEquals(32, currencies.getCount());
        for (int i = 0; i < currencies.getCount(); i++) {
            assertNotNull(Currencies.getCurrencySign(currencies.getItemAtPosition(i).toString()));
        }
        NumberPicker picker = first.findViewById(R.id.refresh_number_picker);
        // These defaults come from a first launch with cleared prefs: 30 on a picker running from
        // 1 to 120, and the sign shown.
        assertEquals(30, picker.getValue());
        assertEquals(1, picker.getMinValue());
        assertEquals(120, picker.getMaxValue());
        ToggleButton sign = first.findViewById(R.id.toggle_currency_symbol);
        assertTrue(sign.isChecked());

        sign.setChecked(false);
        picker.setValue(45);
        select(first, "GBP");
        // Start is clicked before relaunching; the next launch must read back all three choices.
        first.findViewById(R.id.notify_me).performClick();

        MainActivity next = AppHost.launch(true).get();
        assertEquals("GBP", ((Spinner) next.findViewById(R.id.currency_spinner)).getSelectedItem());
        assertEquals(45, ((NumberPicker) next.findViewById(R.id.refresh_number_picker)).getValue());
        assertFalse(((ToggleButton) next.findViewById(R.id.toggle_currency_symbol)).isChecked());

        // A lowercase stored code still selects CHF, and an unknown one falls back to the first
        // entry.
        SharedPrefs.getInstance().setCurrency("chf");
        assertEquals("CHF", ((Spinner) AppHost.launch(true).get().findViewById(R.id.currency_spinner)).getSelectedItem());
        SharedPrefs.getInstance().setCurrency("XYZ");
        assertEquals(0, ((Spinner) AppHost.launch(true).get().findViewById(R.id.currency_spinner)).getSelectedItemPosition());
    }

    @Test
    public void startStartsTheBubbleWithTheChoices() throws Exception {
        MainActivity activity = launchWithRates();
        Intent bubble = startBubble(activity, "EUR");

        assertEquals(FloatingViewService.class.getName(), bubble.getComponent().getClassName());
        // The extras carry the picker's 30, the euro sign, the EUR-per-USD multiplier and the
        // toggle's state.
        assertEquals(30, bubble.getIntExtra("refreshRateKey", 0));
        assertEquals("€", bubble.getStringExtra("currencySymbolKey"));
        assertEquals(EUR_PER_USD, bubble.getDoubleExtra("currencyUsdMulti", 0), 1e-9);
        assertTrue(bubble.getBooleanExtra("showCurrencySymbol", false));
        assertEquals("You can close the app now", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        // A running bubble is stopped, then started again.
        assertEquals(FloatingViewService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bubbleShowsThePriceInTheCurrency() throws Exception {
        Intent bubble = startBubble(launchWithRates(), "EUR");
        FloatingViewService service = runBubble(bubble).get();
        View view = service.priceTV.getRootView();
        TextView sign = view.findViewById(R.id.currency_symbol);

        // 9296.53 USD, the latest USDT_BTC trade in stubs/trades.csv, is 7555.6 EUR.
        assertTrue(AppHost.loopUntil(() -> service.priceTV.getText().length() > 0, 10000));
        // 9296.53 × 0.8127 is about 7555.6, which is shown rounded to a whole number with a
        // grouping comma.
        assertEquals("7,556", service.priceTV.getText().toString());
        assertEquals("€", sign.getText().toString());
        assertEquals(View.VISIBLE, sign.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // The bubble window starts 100 pixels down, which dragMovesTheBubble relies on.
        assertEquals(100, params.y);

        // The service runs in the foreground, and tapping its notification reopens MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bitcoin Bubble", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double tap the bubble to pop it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same intent is reused with only the flag changed, and it starts a fresh service
        // instance.
        bubble.putExtra("showCurrencySymbol", false);
        FloatingViewService hidden = runBubble(bubble).get();
        assertEquals(View.GONE, hidden.priceTV.getRootView().findViewById(R.id.currency_symbol).getVisibility());
        // After the process is killed, the system starts it again with the same intent.
        assertEquals(Service.START_REDELIVER_INTENT, hidden.onStartCommand(bubble, 0, 2));
    }

    @Test
    public void dragMovesTheBubble() throws Exception {
        View view = runBubble(startBubble(launchWithRates(), "USD")).get().priceTV.getRootView();
        View root = view.findViewById(R.id.root_container);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();

        // Down at (300, 300), then move to (350, 420): the deltas of 50 and 120 are added to the
        // start position of x 0 and y 100, which gives 50 and 220.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 350, 420, 0));
        assertEquals(50, params.x);
        assertEquals(220, params.y);
    }

    /** The app's classes instrumented, so their System.currentTimeMillis reads Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.obbenia.bitcoinbubble")
    public void doubleTapPopsTheBubble() throws Exception {
        // Gives the pop sound a 150 ms length, so ShadowMediaPlayer completes its playback once
        // that much of the clock has passed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obbenia.bitcoinbubble/"
                + R.raw.pop1), new ShadowMediaPlayer.MediaInfo(150, 0));
        ServiceController<FloatingViewService> controller = runBubble(startBubble(launchWithRates(), "USD"));
        FloatingViewService service = controller.get();
        View collapse = service.priceTV.getRootView().findViewById(R.id.collapse_view);

        // A fixed start time makes the gaps between taps, read through the instrumented
        // currentTimeMillis, exact.
        SystemClock.setCurrentTimeMillis(1_520_000_000_000L);
        // Touches 300 ms apart don't pop it, though the time for the sound passes.
        tap(collapse);
        // 300 ms between taps is too long for a double tap; the second advance also lets any sound
        // that started finish.
        advance(300);
        tap(collapse);
        advance(300);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Touches 100 ms apart pop it once the 150 ms sound has played.
        tap(collapse);
        advance(100);
        // This tap comes 100 ms after the previous one, so it counts as a double tap and starts
        // the pop sound.
        tap(collapse);
        advance(100);
        // 100 ms into the 150 ms sound the service is still running; after 200 ms the sound has
        // completed and the service has stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        advance(100);
        assertTrue(shadowOf(service).isStoppedBySelf());

        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        // The bubble's window stays attached until the service is destroyed, and destroying it
        // removes the window.
        assertTrue(windows.getViews().contains(collapse.getRootView()));
        controller.destroy();
        assertFalse(windows.getViews().contains(collapse.getRootView()));
        // Nothing is left to run: the price updates end with the service.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static MainActivity launchWithRates() throws Exception {
        MainActivity activity = AppHost.launch(true).get();
        // Start is enabled only once the rates have arrived, so waiting on it means the rates are
        // loaded.
        assertTrue(AppHost.loopUntil(() -> activity.findViewById(R.id.notify_me).isEnabled(), 10000));
        return activity;
    }

    private static String statusOf(MainActivity activity) {
        // Reads the status line, which shows the rate fetch's progress, date or failure.
        return ((TextView) activity.findViewById(R.id.currency_update_status)).getText().toString();
    }

    private static void select(MainActivity activity, String currency) {
        Spinner currencies = activity.findViewById(R.id.currency_spinner);
        for (int i = 0; i < currencies.getCount(); i++) {
            // Items are compared by equals against the code; if nothing matches, the selection
            // stays as it was.
            if (currencies.getItemAtPosition(i).equals(currency)) {
                currencies.setSelection(i);
            }
        }
    }

    /** Clicks Start with the currency chosen; the intent MainActivity started the service with. */
    private static Intent startBubble(MainActivity activity, String currency) {
        select(activity, currency);
        activity.findViewById(R.id.notify_me).performClick();
        // getNextStartedService removes the intent it returns, so each call yields the next
        // started service.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Creates and starts the service as a device does: the start arguments are queued before the
     * price update that onCreate posts gets its turn on the main looper.
     */
    private static ServiceController<FloatingViewService> runBubble(Intent bubble) {
        ServiceController<FloatingViewService> controller =
                Robolectric.buildService(FloatingViewService.class, bubble);
        // Both calls go to the controller's own instance, so a later destroy() acts on the same
        // service.
        controller.get().onCreate();
        controller.get().onStartCommand(bubble, 0, 1);
        return controller;
    }

    /** Moves Robolectric's clock on, running what falls due on the main looper. */
    private static void advance(long millis) {
        // idleFor runs every task that falls due within the window, in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        // Only ACTION_DOWN is sent, with event time 0; the gap between taps comes from the clock,
        // not from the event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
