package com.obbenia.bitcoinbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BitcoinBubbleTest {

    private StubServer server;

    @Before
    public void startServices() throws Exception {
        server = AppHost.startServices();
    }

    @After
    public void stopServices() {
        AppHost.stopServices(server);
    }

    @Test
    public void launchShowsTheScreen() throws Exception {
        MainActivity activity = AppHost.launch(true).get();

        Spinner currencies = activity.findViewById(R.id.currency_spinner);
        assertEquals(32, currencies.getCount());
        for (int i = 0; i < currencies.getCount(); i++) {
            assertNotNull(Currencies.getCurrencySign(currencies.getItemAtPosition(i).toString()));
        }
        assertEquals("USD", currencies.getSelectedItem());
        assertEquals(30, ((NumberPicker) activity.findViewById(R.id.refresh_number_picker)).getValue());
    }
}
