/*
 * Parses a ticker response and writes the rounded last price of the USDT_BTC object into
 * FloatingViewService.priceTV, bypassing the service's multiplier and its symbol view.
 */
package com.obbenia.bitcoinbubble;

import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the USD price straight to the service's priceTV with a "$" prefix and no currency
 * conversion, so "43210.57" displays as "$43,211". Errors leave the text unchanged.
 */
class PriceResponseListener implements JSONObjectRequestListener {

    private final FloatingViewService service;

    PriceResponseListener(FloatingViewService floatingViewService){
        this.service = floatingViewService;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            String lastPriceUSD = response.
                    getJSONObject("USDT_BTC")
                    .getString("last");

            double lastPriceDbl = Double.parseDouble(lastPriceUSD);
            // The literal $ is prepended and at least four integer digits are kept, so 512.3 shows
            // as $0,512.
            DecimalFormat moneyFormat = new DecimalFormat("$0,000");
            System.out.println(moneyFormat.format(lastPriceDbl));
            Log.d("ServiceLogger", "formatCheck USD: " + moneyFormat.format(lastPriceDbl));
            service.priceTV.setText(moneyFormat.format(lastPriceDbl));
        } catch (JSONException e) {
            // A missing field is only printed; a non-numeric last value throws
            // NumberFormatException out of onResponse.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(ANError anError) {
    }
}
