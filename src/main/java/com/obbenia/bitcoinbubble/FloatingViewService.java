/*
 * Runs a foreground service that shows a draggable overlay bubble with the bitcoin price and
 * refreshes it on a timer. onCreate adds the bubble window, wires FloatingViewTouchHandler for
 * dragging and double-tap exit, and starts a Handler loop. Each tick requests ticker JSON and, on
 * success, scales the USDT_BTC last price by the multiplier and writes it to the bubble.
 * onStartCommand supplies the interval, symbol, multiplier and visibility flag from intent extras
 * and promotes the service to the foreground. A double tap plays a pop sound and stops the service
 * once it ends; onDestroy then stops the loop and removes the bubble.
 */
package com.obbenia.bitcoinbubble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingViewService extends Service
        implements FloatingViewTouchHandler.TouchHandlerCallback {

    /**
     * Extra keys the starting intent must carry; a missing key reads back as 0, null, 0.0 or
     * false.
     */
    public static final String REFRESH_RATE_KEY = "refreshRateKey";
    public static final String CURRENCY_SYMBOL_KEY = "currencySymbolKey";
    public static final String CURRENCY_USD_MULTIPLIER = "currencyUsdMulti";
    public static final String SHOW_CURRENCY_SYMBOL_KEY = "showCurrencySymbol";
    private View mFloatingView;
    private WindowManager mWindowManager;

    // updater
    private Handler handler;
    private Runnable runnable;

    /**
     * Package-private so PriceResponseListener can write the price into it.
     */
    TextView priceTV;
    private TextView currencySymbolTV;
    private String lastPriceUSD;
    private MediaPlayer mp;
    /**
     * Zero until onStartCommand stores the extra; the timer multiplies it by 1000 to get
     * milliseconds.
     */
    private int refreshRateSecs;
    private String currencySymbol;
    /**
     * 0.0 until onStartCommand copies the extra; the displayed price is the USD price times this
     * value.
     */
    private double currencyUsdMultiplier;
    private boolean showCurrencySymbol;

    /**
     * On Android O and later a notification must name a channel, so a high-importance channel is
     * created first; the title and text are the same on every version. Tapping the notification
     * opens MainActivity, and CLEAR_TOP with SINGLE_TOP reuses a running instance instead of
     * stacking a new one. startForeground with the fixed id 1337 keeps the service in the
     * foreground, and a later call replaces that notification.
     */
    public void foreground() {
        String CHANNEL_ONE_ID = "com.obbenia.bitcoinbubble.N1";
        String CHANNEL_ONE_NAME = "Channel One";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);

        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            notification = new Notification.Builder(getApplicationContext())
                    .setChannelId(CHANNEL_ONE_ID)
                    .setContentTitle("Bitcoin Bubble")
                    .setContentText("Double tap the bubble to pop it")
                    .setSmallIcon(R.drawable.bubble)
                    .setLargeIcon(icon)
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("Bitcoin Bubble")
                    .setContentText("Double tap the bubble to pop it")
                    .setSmallIcon(R.drawable.bubble)
                    .setLargeIcon(icon)
                    .build();
        }
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        startForeground(1337, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getExtras returns null for an intent without extras, which would throw here, so every
        // start must pass all four keys.
        this.refreshRateSecs = intent.getExtras().getInt(REFRESH_RATE_KEY);
        this.currencySymbol = intent.getExtras().getString(CURRENCY_SYMBOL_KEY);
        this.currencyUsdMultiplier = intent.getExtras().getDouble(CURRENCY_USD_MULTIPLIER);
        this.showCurrencySymbol = intent.getExtras().getBoolean(SHOW_CURRENCY_SYMBOL_KEY);

        // show/hide currency symbol depending on user prefs
        showCurrencySymbol(currencySymbolTV);

        foreground();
        // If the process is killed, the system restarts the service with this same intent, so the
        // extras above are there again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // sound fx - released after the pop sound has played, or when the service is destroyed
        mp = MediaPlayer.create(this, R.raw.pop1);

        // Service.onCreate runs on the main thread, so this Handler posts the update loop to the
        // main looper.
        handler = new Handler();

        // The same params object is handed to the touch handler, which moves the bubble by
        // changing its x and y.
        final WindowManager.LayoutParams params = createFloatingView();

        FloatingViewTouchHandler floatingViewTouchHandler =
                new FloatingViewTouchHandler(mFloatingView, params, mWindowManager, this);

        // get the root container and set the onTouchListener
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(floatingViewTouchHandler.touchListener);

        // The loop starts from onCreate, not onStartCommand, so it does not wait for the extras;
        // each tick reads refreshRateSecs afresh when scheduling the next one.
        startUpdateTimer();
    }

    private void startUpdateTimer() {
        runnable = new Runnable() {
            @Override
            public void run() {
                priceUpdater();
                // Reschedules right after the request is started, not after it completes, so ticks
                // are spaced by the interval alone, e.g. 30 seconds gives 30000 ms. An interval of
                // 0 reposts with no delay.
                handler.postDelayed(this, refreshRateSecs * 1000);
            }
        };

        // autostart the runnable immediately
        handler.post(runnable);
    }

    private WindowManager.LayoutParams createFloatingView() {
        // inflate floating view layout we created
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.bubble_layout, null);
        priceTV = mFloatingView.findViewById(R.id.btc_tv);
        currencySymbolTV = mFloatingView.findViewById(R.id.currency_symbol);
        // layout params for the floating view
        final WindowManager.LayoutParams params;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else{
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        }
        // specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // Pixel offsets from that corner: the left edge, 100 px down; dragging changes these
        // values.
        params.x = 0;
        params.y = 100;

        // add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);
        return params;
    }

    /**
     * Hides or shows the symbol. It relies on currencySymbolTV already being set in onCreate, which
     * runs before onStartCommand.
     */
    private void showCurrencySymbol(TextView currencySymbolTV) {
        if (!showCurrencySymbol) {
            currencySymbolTV.setVisibility(View.GONE);
        } else {
            currencySymbolTV.setVisibility(View.VISIBLE);
        }

        currencySymbolTV.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so no further fetch is scheduled; a request already sent can
        // still call back.
        handler.removeCallbacks(runnable);
        if (mp != null) mp.release();
        // Detaches the overlay window that createFloatingView added.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void priceUpdater() {
        // Builds a new request on every tick; the library runs it in the background and calls the
        // listener with the parsed JSON.
        AndroidNetworking.get("https://poloniex.com/public?command=returnTicker")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects a USDT_BTC object with a last field; if either is missing,
                            // the JSONException is printed and the bubble keeps its old text.
                            lastPriceUSD = response.
                                    getJSONObject("USDT_BTC")
                                    .getString("last");
                            updatePriceToText();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Errors are ignored; the previous price stays until a later tick succeeds.
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Scales the USD price by the multiplier and formats it with grouping and no decimals. The
     * pattern keeps at least four integer digits and rounds half-even, e.g. 43210.57 × 0.92 =
     * 39753.7244 shows as 39,754, and 512.3 × 1.0 shows as 0,512. The symbol goes into its own
     * view.
     */
    private void updatePriceToText() {
        double lastPriceDbl = Double.parseDouble(lastPriceUSD);
        lastPriceDbl = lastPriceDbl * currencyUsdMultiplier; // convert to local value
        DecimalFormat moneyFormat = new DecimalFormat("0,000");
        System.out.println(moneyFormat.format(lastPriceDbl));
        Log.d("ServiceLogger", "formatCheck USD: " + moneyFormat.format(lastPriceDbl));
        priceTV.setText(moneyFormat.format(lastPriceDbl));
        currencySymbolTV.setText(currencySymbol);
    }

    @Override
    public void stopService() {
        // Called by the touch handler on a double tap. The service stops only after the pop sound
        // finishes: the completion listener releases the player and calls stopSelf, which leads to
        // onDestroy.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                stopSelf();
            }
        });

        mp.start();
    }
}
