/*
 * Runs DroneApiClient under Robolectric against a fresh StoreServer for each test, started in
 * setUp and stopped in tearDown. Each test checks what the client returns against the answers the
 * server gives: a failed and a successful login, the FPV region before and after sign-in, queued
 * commands, the version check, and the licence check, which the server refuses.
 */
package com.obrezo.DHCompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DroneApiClientTest {
    private StoreServer store;
    private Application app;
    private DroneApiClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. "pilot:secret" is split at its first colon into
        // user pilot with password secret, and 1.4.2 is the latest version the server reports.
        store = new StoreServer(0, "1.4.2", "pilot:secret");
        // The property is set before the client is built, so the client is created after this
        // run's server address is known.
        System.setProperty("store.url", store.url());
        app = RuntimeEnvironment.getApplication();
        client = new DroneApiClient(app);
    }

    @After
    public void tearDown() {
        store.stop();
    }

    @Test
    public void login() {
        assertTrue(app instanceof Companion);

        assertFalse(client.login("pilot", "wrong"));
        // The server answers the wrong password with 401 and this detail. The test expects the
        // detail to end up in Companion.loginResult, with no broadcast sent.
        assertEquals("Invalid username or password.", Companion.loginResult);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        assertTrue(client.login("pilot", "secret"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("login", sent.get(0).getAction());
        assertEquals("com.obrezo.DHCompanion", sent.get(0).getPackage());
        assertEquals("true", sent.get(0).getStringExtra("message"));
        // Mode 0 equals MODE_PRIVATE, so this reads the file PreferenceStore.saveString writes.
        SharedPreferences prefs = app.getSharedPreferences(PreferenceStore.NAME, 0);
        assertEquals("pilot", prefs.getString("__USERNAME__", null));
        assertEquals("secret", prefs.getString("__PASSWORD__", null));
    }

    @Test
    public void fpvRegion() {
        // Without a token, the server refuses every companion path other than login, check-license
        // and register-drone. The client turns that refusal into "" or false.
        assertEquals("", client.getFpvRegion("SN1"));
        assertFalse(client.setFpvRegion("SN1", "EU"));
        client.login("pilot", "secret");
        assertTrue(client.setFpvRegion("SN1", "EU"));
        assertEquals("EU", client.getFpvRegion("SN1"));
    }

    @Test
    public void fetchCommand() {
        client.login("pilot", "secret");
        store.queue("takeoff");
        store.queue("land");
        // The server's queue is first-in, first-out. Once it is empty, the reply has no body, and
        // the client returns "".
        assertEquals("takeoff", client.fetchCommand());
        assertEquals("land", client.fetchCommand());
        assertEquals("", client.fetchCommand());
    }

    @Test
    public void checkAppVersion() {
        String[] older = {"older", "1.4.2", store.url() + "/download/app/1.4.2"};
        // Comparing 1.4.1 with 1.4.2 part by part gives 1=1, then 4=4, then 1<2, so the state is
        // "older".
        assertArrayEquals(older, client.checkAppVersion("1.4.1"));
        // "beta" does not match the server's dotted-number pattern, so the server answers 400. The
        // test expects three nulls back.
        assertArrayEquals(new String[3], client.checkAppVersion("beta"));
    }

    @Test
    public void licenceIsRefused() {
        client.login("pilot", "secret");
        // The server answers check-license with no_license and answers register-drone with 403.
        // Both checks therefore fail even after a login.
        ConnectionState state = client.checkLicense("mini", "00:11:22:33:44:55", "SN1");
        assertFalse(state.paired);
        assertFalse(state.connected);
        assertFalse(client.registerDrone("basic", "mini", "00:11:22:33:44:55", "SN1"));
    }
}
