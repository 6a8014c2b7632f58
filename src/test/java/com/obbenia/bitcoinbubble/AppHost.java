package com.obbenia.bitcoinbubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The host's part for the tests and LaunchApp: the stub services, and Android's launch. */
class AppHost {

    /** Serves stubs/ data on a free loopback port and points the networking setting at it. */
    static StubServer startServices() throws Exception {
        StubServer server = new StubServer(0, new File("stubs/rates.json"), new File("stubs/trades.csv"));
        server.start();
        System.setProperty(AndroidNetworking.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.port());
        return server;
    }

    static void stopServices(StubServer server) {
        server.stop();
        System.clearProperty(AndroidNetworking.BASE_URL_PROPERTY);
    }

    /** Starts the manifest's launcher activity; the application is already made from the manifest. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(boolean overlayPermission) throws Exception {
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return (ActivityController<MainActivity>) Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Runs the main looper, its clock keeping pace, until done or the time is up. */
    static boolean loopUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
