/*
 * Stores three of the activity's choices in one private preferences file behind a lazily created
 * singleton: the refresh seconds, the currency name and the symbol toggle. initSharedPrefs must be
 * called with a Context before any getter or setter, because only that call opens the file and its
 * editor.
 */
package com.obbenia.bitcoinbubble;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private SharedPreferences.Editor editor;

    private boolean spInitiated;
    private boolean showCurrencySymbol;

    private final static String APP_SP = "bubble_app_sp";
    private static SharedPreferences sp;

    private static SharedPrefs sharedPrefs;

    private static final String REFRESH_SECS = "refreshSecs";
    private static final String CURRENCY = "currencyKey";
    private static final String SHOW_CUR_SYMBOL = "showCurrency";

    private SharedPrefs() {
    }

    /**
     * The spInitiated flag makes later calls skip reopening the file, so the Context from the
     * first call is the one used.
     */
    public SharedPrefs initSharedPrefs(Context context) {
        if (spInitiated) {
            return sharedPrefs;
        } else {
            setInstances(context);
            spInitiated = true;
            return sharedPrefs;
        }
    }

    private void setInstances(Context context) {
        sp = context.getSharedPreferences(APP_SP, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public static SharedPrefs getInstance() {
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPrefs();
        }
        return sharedPrefs;
    }

    public int getRefreshSecs() {
        return sp.getInt(REFRESH_SECS, MainActivity.DEFAULT_REFRESH_RATE);
    }

    public void setRefreshSecs(int refreshSecs) {
        editor.putInt(REFRESH_SECS, refreshSecs);
        // commit writes synchronously, so the value is saved before this method returns.
        editor.commit();
    }

    public String getCurrency() {
        // Null until the first start saves a currency; retrieveSharedPrefs checks for that.
        return sp.getString(CURRENCY, null);
    }

    public void setCurrency(String currency) {
        editor.putString(CURRENCY, currency);
        editor.commit();
    }

    public boolean getShowCurrencySymbol() {
        // Defaults to true, so the symbol is shown until the user turns it off.
        return sp.getBoolean(SHOW_CUR_SYMBOL, true);
    }

    public void setShowCurrencySymbol(boolean show) {
        editor.putBoolean(SHOW_CUR_SYMBOL, show);
        editor.commit();
    }
}
