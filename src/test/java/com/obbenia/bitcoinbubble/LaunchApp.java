package com.obbenia.bitcoinbubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start (README): the stub services, then the app as Android launches it with the overlay
 * permission granted. Prints the status line and whether Start is enabled, and writes the screen
 * to target/main.png. The plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppHost.startServices();
        try {
            MainActivity activity = AppHost.launch(true).get();
            final View startButton = activity.findViewById(R.id.notify_me);
            AppHost.loopUntil(startButton::isEnabled, 10000);
            TextView status = activity.findViewById(R.id.currency_update_status);
            System.out.println(status.getText());
            System.out.println("Start enabled: " + startButton.isEnabled());

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            AppHost.stopServices(server);
        }
    }
}
