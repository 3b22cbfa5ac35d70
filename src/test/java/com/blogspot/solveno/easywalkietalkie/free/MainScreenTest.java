package com.blogspot.solveno.easywalkietalkie.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppCase {

    static int imageOf(MainActivity app, int id) {
        return shadowOf(((ImageButton) app.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startLoadsContactsShowsTransportsAndListens() throws Exception {
        saveContacts("Bob\t" + PEER_IP + "\t" + PEER_MAC + "\t\t\t");
        start(true);
        assertEquals("Bob", ((Button) app.findViewById(R.id.contact_list_button)).getText().toString());
        assertEquals(R.drawable.ic_wifi_enabled, imageOf(app, R.id.wifi_button));
        assertEquals(R.drawable.ic_bluetooth, imageOf(app, R.id.bluetooth_button));
        assertTrue(((LinearLayout) app.findViewById(R.id.advLayout)).getChildAt(0) instanceof AdView);

        DatagramSocket peer = peer(PEER_IP, 4004);
        send(peer, "PING&fromip=" + PEER_IP + "&frommac=" + PEER_MAC + "&", 4004);
        assertEquals("GNIP", receive(peer, "GNIP"));
    }
}
