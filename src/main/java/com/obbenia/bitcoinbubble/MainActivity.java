/*
 * Sets up the settings screen for a floating price bubble and starts FloatingViewService with the
 * chosen options. onCreate first makes sure the app may draw over other apps, and sends the user
 * to the system overlay settings if it may not. Once that holds, the views are wired, the rate
 * fetch starts and saved choices are restored, in that order. While the fetch runs, a Handler loop
 * animates a status line until the shared currenciesUpdates flag ends it, and a successful fetch
 * enables the start button. Starting the service passes the refresh rate, the symbol choice and
 * the currency data as extras, and saves the choices to SharedPrefs.
 */
package com.obbenia.bitcoinbubble;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView currenciesUpdateText;
    private Spinner currencySpinner;
    /**
     * Set to true once the rate fetch finishes, whether it succeeded or failed; the status
     * runnable stops rescheduling when it sees true.
     */
    private boolean currenciesUpdates;
    private TextView startBtn;
    private Handler handler;
    private Runnable runnable;
    /**
     * These four states form the cycle the waiter steps through once a second. The runnable
     * compares the shown text against them, so any other text, such as CURRENCY_UPDATE_FAILED,
     * stays as it is.
     */
    private static final String CURRENCY_UPDATE_STATE_0 = "Updating currencies";
    private static final String CURRENCY_UPDATE_STATE_1 = "Updating currencies.";
    private static final String CURRENCY_UPDATE_STATE_2 = "Updating currencies..";
    private static final String CURRENCY_UPDATE_STATE_3 = "Updating currencies...";
    private static final String CURRENCY_UPDATE_FAILED = "Currencies update failed";
    private int currencyUpdateTextState = 0;
    private TextView textBelowStartBtn;
    private NumberPicker refreshTimePicker;
    private boolean showCurrencySymbol;
    /**
     * Keeps the field and the stored preference in step with the toggle; startService reads the
     * field when it builds the intent.
     */
    private CompoundButton.OnCheckedChangeListener symbolToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            showCurrencySymbol = isChecked;
            SharedPrefs.getInstance().setShowCurrencySymbol(isChecked);
        }
    };
    private ToggleButton toggleCurrencySymbol;

    /**
     * Request code that onActivityResult matches to recognise the return from the overlay settings
     * screen.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;

    // Default refresh rate (in secs)
    public static final int DEFAULT_REFRESH_RATE = 30;
    /**
     * Picker bounds in seconds, so a refresh rate from 1 to 120 can be chosen.
     */
    private static final int MAX_REFRESH_VALUE = 120;
    private static final int MIN_REFRESH_VALUE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before any other SharedPrefs call, since only this call opens the preferences
        // file.
        SharedPrefs.getInstance().initSharedPrefs(this);

        // Created on the main thread, so the runnables it posts run there too and may touch the
        // views.
        handler = new Handler();
        textBelowStartBtn = findViewById(R.id.text);

        // canDrawOverlays exists only from API 23; older versions grant the overlay right at
        // install, so they go straight to setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(myIntent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
        } else {
            initializeView();
            currenciesUpdater();
            // Must follow initializeView, which assigns the spinner, picker and toggle that this
            // method writes to.
            retrieveSharedPrefs();
        }
    }

    private void retrieveSharedPrefs() {

        // Currencies
        String lastCurrency = SharedPrefs.getInstance().getCurrency();
        // Nothing is stored before the first start, so the spinner keeps its default item.
        if (lastCurrency != null) {
            currencySpinner.setSelection(getSpinnerIndex(currencySpinner, lastCurrency));
        }

        // Refresh Rate Secs
        int refreshSecs = SharedPrefs.getInstance().getRefreshSecs();
        // getRefreshSecs falls back to DEFAULT_REFRESH_RATE, so this check only skips a stored 0,
        // which the picker's minimum of 1 could not show.
        if (refreshSecs != 0) {
            refreshTimePicker.setValue(refreshSecs);
        }

        // Show Currency Symbol
        showCurrencySymbol = SharedPrefs.getInstance().getShowCurrencySymbol();
        // The toggle's listener is already attached, so if this changes the toggle's state it also
        // writes the same value back to SharedPrefs.
        toggleCurrencySymbol.setChecked(showCurrencySymbol);
    }

    /**
     * Returns the position of the first item whose text matches value ignoring case, so a stored
     * "usd" would match an item "USD". With no match it returns 0, which selects the first item.
     */
    private int getSpinnerIndex(Spinner spinner, String value) {

        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                index = i;
                break;
            }
        }

        return index;
    }

    private void initializeView() {

        refreshTimePicker = findViewById(R.id.refresh_number_picker);
        toggleCurrencySymbol = findViewById(R.id.toggle_currency_symbol);
        toggleCurrencySymbol.setOnCheckedChangeListener(symbolToggleListener);
        currencySpinner = findViewById(R.id.currency_spinner);
        // The picker's bounds are set before its value because NumberPicker clamps a value to its
        // current range.
        initRefreshPicker();
        currenciesUpdateText = findViewById(R.id.currency_update_status);
        currenciesUpdateText.setText(CURRENCY_UPDATE_STATE_0);
        // Starts the status animation at once; its cycle relies on the text having just been set
        // to the first state.
        currenciesUpdateWaiter();
        startBtn = findViewById(R.id.notify_me);
        // Stays disabled until the rate fetch succeeds, so a click can only start the service
        // after Currencies holds fresh rates.
        startBtn.setEnabled(false);
        startBtn.setOnClickListener(onStartClicked);
    }

    private void initRefreshPicker() {
        refreshTimePicker.setMinValue(MIN_REFRESH_VALUE);
        refreshTimePicker.setMaxValue(MAX_REFRESH_VALUE);
        refreshTimePicker.setValue(DEFAULT_REFRESH_RATE);
    }

    private View.OnClickListener onStartClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startService();
        }
    };

    /**
     * Collects the chosen settings into an intent for FloatingViewService, saves the currency and
     * refresh rate, then restarts the service.
     */
    private void startService() {

        Intent i = new Intent(MainActivity.this, FloatingViewService.class);
        int refreshRate = refreshTimePicker.getValue();
        // The pair's first value goes out as the symbol and its second as the multiplier from USD,
        // which matches the USD base the rates were fetched with.
        Pair<String,Double> currency = Currencies.getCurrencySign(currencySpinner.getSelectedItem().toString());
        i.putExtra(FloatingViewService.REFRESH_RATE_KEY, refreshRate);
        i.putExtra(FloatingViewService.SHOW_CURRENCY_SYMBOL_KEY, showCurrencySymbol);
        i.putExtra(FloatingViewService.CURRENCY_SYMBOL_KEY, currency.first);
        i.putExtra(FloatingViewService.CURRENCY_USD_MULTIPLIER, currency.second);

        // cache the values
        SharedPrefs.getInstance().setCurrency(currencySpinner.getSelectedItem().toString());
        SharedPrefs.getInstance().setRefreshSecs(refreshRate);

        textBelowStartBtn.setText("You can close the app now");
        // Stopping first ends a service that is already running, so the start below creates a
        // fresh instance with the new extras.
        stopService(i);
        startService(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            // The settings screen returns no result, so the permission itself is checked.
            if (Settings.canDrawOverlays(this)) {
                // Same setup order as in onCreate, run here once the user has granted the
                // permission.
                initializeView();
                currenciesUpdater();
                retrieveSharedPrefs();
            } else { //Permission is not available
                Toast.makeText(this,
                        "Draw over other app permission not available. Closing the application",
                        Toast.LENGTH_SHORT).show();

                // The bubble cannot be shown without the permission, so the activity closes.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The status animation reposts itself while rates are missing; it ends with the screen.
        handler.removeCallbacks(runnable);
    }

    /**
     * Posts the status runnable at once. Each pass moves the dots on by one state, for example
     * from "Updating currencies.." to "Updating currencies...", and the last state wraps back to
     * the first.
     */
    private void currenciesUpdateWaiter() {

        runnable = new Runnable() {
            @Override
            public void run() {

                if (!currenciesUpdates) {

                    if (currenciesUpdateText.getText().toString().equals(CURRENCY_UPDATE_STATE_0)) {
                        currenciesUpdateText.setText(CURRENCY_UPDATE_STATE_1);
                    } else if (currenciesUpdateText.getText().toString().equals(CURRENCY_UPDATE_STATE_1)) {
                        currenciesUpdateText.setText(CURRENCY_UPDATE_STATE_2);
                    } else if (currenciesUpdateText.getText().toString().equals(CURRENCY_UPDATE_STATE_2)) {
                        currenciesUpdateText.setText(CURRENCY_UPDATE_STATE_3);
                    } else if (currenciesUpdateText.getText().toString().equals(CURRENCY_UPDATE_STATE_3)) {
                        currenciesUpdateText.setText(CURRENCY_UPDATE_STATE_0);
                    }

                    // The runnable reschedules itself only while rates are missing. The first tick
                    // after success or failure does nothing and ends the loop.
                    handler.postDelayed(runnable, 1000);
                }
            }
        };

        handler.post(runnable);
    }

    /**
     * Fetches rates with USD as the base. On success it sets the flag that stops the waiter, shows
     * the rate date and enables the start button. On failure it stops the waiter and says so; the
     * start button stays disabled.
     */
    private void currenciesUpdater() {

        // The request runs asynchronously, and each of its callbacks sets currenciesUpdates, which
        // lets the waiter loop end.
        AndroidNetworking.get("https://api.fixer.io/latest?base=USD")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject rates = response.getJSONObject("rates");
                            // If getJSONObject throws, this call is never reached and Currencies
                            // is left as it was.
                            Currencies.updatesCurrencies(rates);
                            // If the JSON lacks "rates" or "date", the button is never enabled
                            // and the failure is shown below.
                            currenciesUpdates = true;
                            String updateDate = response.getString("date");
                            currenciesUpdateText.setText("Currencies updated to: " + updateDate);
                            startBtn.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            currenciesUpdates = true;
                            currenciesUpdateText.setText(CURRENCY_UPDATE_FAILED);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        currenciesUpdates = true;
                        currenciesUpdateText.setText(CURRENCY_UPDATE_FAILED);
                    }
                });
    }
}
