/*
 * Initializes the AndroidNetworking client once per process, before any component issues requests.
 */
package com.obbenia.bitcoinbubble;

import android.app.Application;

import com.androidnetworking.AndroidNetworking;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidNetworking.initialize(getApplicationContext());

    }
}
