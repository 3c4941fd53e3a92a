/*
 * Exercises DirectFacade through NativeCaller by entry-point name, as the game library would call
 * it. Results are checked against the Wi-Fi, Wi-Fi P2P and ActivityManager shadows and against
 * P2pDevice. Each test starts from newProcess followed by Initialize, so no group, service or
 * discovery state leaks from one test into the next. host and discover set up the advertising and
 * finding sides that the session tests build on. Within a test, call order matters, since each
 * call works on the state the earlier calls left.
 */
package nn.pia.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.P2pDevice;
import stubs.host.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class DirectFacadeTest {

    private static final long LocalCommunicationId = 0x0100ABCD12345678L;
    private static final short SceneId = 3;
    /**
     * The device address as the facade returns it: ASCII, zero-padded to 18 bytes.
     */
    private static final byte[] Address = Arrays.copyOf(P2pDevice.DeviceAddress.getBytes(StandardCharsets.US_ASCII), 18);

    private Application app;
    private WifiManager wifi;
    private NativeCaller game;

    /** Clears the library's static state and ends its threads, as a new app process starts with none. */
    static void newProcess() throws Exception {
        // Threads held in static fields are collected before the fields are cleared, so they can
        // still be ended after every field is reset.
        final List<Thread> threads = new ArrayList<>();
        for (final Class<?> c : new Class<?>[] {DirectFacade.class, DirectBroadcastReceiver.class, DirectMonitor.class, DirectMonitoringDataSender.class}) {
            for (final Field field : c.getDeclaredFields()) {
                // Only non-final statics are touched; final fields keep their values.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Thread) {
                        threads.add((Thread) field.get(null));
                    }
                    // A primitive field gets its default by reading element 0 of a new one-element
                    // array of its type, so an int becomes 0 and a boolean false; a reference
                    // field becomes null.
                    field.set(null, field.getType().isPrimitive() ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
                }
            }
        }
        // Interrupting and then joining each thread waits for it to end, so none keeps running
        // into the next test.
        for (final Thread thread : threads) {
            thread.interrupt();
            thread.join();
        }
    }

    @Before
    public void start() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        wifi = app.getSystemService(WifiManager.class);
        game = new NativeCaller();
        // Every test depends on this successful start. aDeviceWithoutWifiDirectStarts wipes the
        // state again to start differently.
        assertEquals(DirectFacade.ResultDescription_Success, game.call("Initialize", app));
    }

    private static byte[] applicationData(final int size) {
        final byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The same pattern as the example: byte 0 is -128, byte 1 is -91.
            data[i] = (byte) (i * 37 - 128);
        }
        return data;
    }

    private void host(final long localCommunicationId, final byte[] data) throws Exception {
        assertEquals(0, game.call("CreateGroup"));
        assertEquals(true, game.call("IsExistGroup"));
        // Advertises with scene 3, a limit of 4 participants and the data with its length. Each of
        // the three calls must report 0 or true.
        assertEquals(0, game.call("AddLocalService", localCommunicationId, SceneId, (short) 4, data, data.length, 6));
    }

    private int discover(final long localCommunicationId) throws Exception {
        assertEquals(0, game.call("AddServiceRequest", localCommunicationId, SceneId));
        assertEquals(0, game.call("DiscoverServices"));
        // Returns how many hosts discovery listed.
        return (int) game.call("GetNetworkDescriptionListSize");
    }

    @Test
    public void startAndStop() throws Exception {
        // Initialize starts DirectMonitor before DirectMonitoringDataSender and registers exactly
        // one receiver for peer changes.
        assertEquals(DirectMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DirectMonitoringDataSender.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).size());

        game.call("Finalize");
        assertEquals(DirectMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDeviceWithoutWifiDirectStarts() throws Exception {
        newProcess();
        // Initialize must still succeed when the device offers no P2P system service.
        Shadow.<ShadowContextImpl>extract(app.getBaseContext()).removeSystemService(Context.WIFI_P2P_SERVICE);
        assertEquals(DirectFacade.ResultDescription_Success, game.call("Initialize", app));
        game.call("Finalize");
    }

    @Test
    public void wifiP2pStateAndAddressComeFromTheBroadcasts() throws Exception {
        // Initialize already knows the local address; its first 18 bytes are compared.
        assertArrayEquals(Address, Arrays.copyOf((byte[]) game.call("GetLocalDeviceAddress"), 18));

        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        // A disabled P2P state delivered by broadcast makes CreateGroup report
        // TemporaryUnavailable. It succeeds again only after an enabled state and a peers change
        // are delivered.
        assertEquals(DirectFacade.ResultDescription_TemporaryUnavailable, game.call("CreateGroup"));

        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DirectFacade.ResultDescription_Success, game.call("CreateGroup"));
    }

    @Test
    public void unknownDeviceAddressIsTemporarilyUnavailable() throws Exception {
        // Clearing this flag makes the local address unknown, and then a service request returns
        // TemporaryUnavailable.
        ReflectionHelpers.setStaticField(DirectBroadcastReceiver.class, "s_IsSetLocalAddress", false);
        assertNull(game.call("GetLocalDeviceAddress"));
        assertEquals(DirectFacade.ResultDescription_TemporaryUnavailable, game.call("AddServiceRequest", LocalCommunicationId, SceneId));
    }

    @Test
    public void hostASession() throws Exception {
        host(LocalCommunicationId, applicationData(60));
        assertEquals(0, game.call("SetChannel"));
        // Replaces the advertised data with 30 bytes. AddLocalService is then called with no
        // arguments and must still return 0.
        game.call("UpdateLocalServices", applicationData(30), 30, (short) 2);
        assertEquals(0, game.call("AddLocalService"));
        assertEquals(true, game.call("IsExistHostGroup"));
        // Owning the group does not report the host interface as up here.
        assertEquals(false, game.call("IsUpNetworkInterfaceOfHostAP"));

        assertEquals(0, game.call("RemoveLocalService"));
        assertEquals(0, game.call("ClearLocalServices"));
        assertEquals(0, discover(LocalCommunicationId));
        assertEquals(0, game.call("RemoveGroup"));
        // Removing the group keeps one persistent group until DeletePersistentGroups runs on the
        // main looper.
        assertEquals(1, P2pDevice.persistentGroups().size());
        game.call("DeletePersistentGroups");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, P2pDevice.persistentGroups().size());
        assertEquals(false, game.call("IsExistGroup"));
        assertEquals(false, game.call("IsExistHostGroup"));
    }

    @Test
    public void findASession() throws Exception {
        final byte[] data = applicationData(60);
        host(LocalCommunicationId, data);
        assertEquals(1, discover(LocalCommunicationId));
        // A second discovery still lists one host, so repeating discovery does not duplicate
        // entries.
        assertEquals(1, discover(LocalCommunicationId));

        assertArrayEquals(Address, (byte[]) game.call("GetNetworkDescription", 0));
        assertEquals((short) 1, game.call("GetCurrentParticipantNum", 0));
        assertEquals((short) 4, game.call("GetMaxParticipantNum", 0));
        assertEquals(60, game.call("GetApplicationDataSize", 0));
        assertArrayEquals(data, Arrays.copyOf((byte[]) game.call("GetApplicationData", 0), 60));
        // The buffer size stays 384 whatever the advertised data size, here 60.
        assertEquals(384, game.call("GetApplicationDataBufferSize"));

        assertEquals(0, game.call("ClearServiceRequests"));
        // After ResetServiceDeviceInfoList the list is empty, and index 0 yields null.
        game.call("ResetServiceDeviceInfoList");
        assertEquals(0, game.call("GetNetworkDescriptionListSize"));
        assertNull(game.call("GetNetworkDescription", 0));
    }

    @Test
    public void anotherLocalCommunicationIdIsNotListed() throws Exception {
        // A host advertising id+1 is not listed by a search for the id itself.
        host(LocalCommunicationId + 1, applicationData(10));
        assertEquals(0, discover(LocalCommunicationId));
    }

    @Test
    public void joinASession() throws Exception {
        host(LocalCommunicationId, applicationData(60));
        discover(LocalCommunicationId);
        game.call("SetConnectDeviceAddress", game.call("GetNetworkDescription", 0));
        assertEquals(true, game.call("SetConnectSsidAndPassword"));
        assertEquals(true, game.call("RegisterWifiDirectAP"));
        // A saved home network is enabled so the test can check that connecting to the direct
        // network disables it.
        final WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNetwork\"";
        final int homeId = wifi.addNetwork(home);
        wifi.enableNetwork(homeId, false);
        game.call("ConnectWifiDirectAP");
        assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));
        assertEquals(true, game.call("IsConnectedWifiDirectAP"));
        assertEquals(true, game.call("IsConnectedWifiAP"));
        assertEquals(true, game.call("BindWifiDirectAp"));

        game.call("UnbindWifiDirectAp");
        assertEquals(true, game.call("DisconnectWifiAP"));
        assertEquals(false, game.call("IsConnectedWifiDirectAP"));
        game.call("DisconnectWifiDirectAp");
        game.call("UnregisterWifiDirectAP");
        // After unregistering, only the home network is still configured.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals(0, game.call("CancelConnect"));
    }

    @Test
    public void onlyADirectNetworkIsAdded() throws Exception {
        // The home network name is refused and nothing is added. The DIRECT- network is added,
        // keeping the quoted SSID exactly as given.
        assertEquals(false, game.call("AddNetwork", "\"HomeNetwork\"", "password"));
        assertEquals(true, game.call("AddNetwork", "\"DIRECT-xy\"", "password"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
        final WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DIRECT-xy\"", config.SSID);
    }

    @Test
    public void wifiPower() throws Exception {
        game.call("DisableWifi");
        assertEquals(false, game.call("IsWifiEnabled"));
        // With Wi-Fi off, CreateGroup reports its own WifiOff code.
        assertEquals(DirectFacade.ResultDescription_WifiOff, game.call("CreateGroup"));
        game.call("EnableWifi");
        assertEquals(true, game.call("IsWifiEnabled"));
        game.call("ResetWifi");
        // ResetWifi leaves Wi-Fi enabled.
        assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiState());
        game.call("PrintChannel");
    }

    @Test
    public void deviceFacts() throws Exception {
        final byte[] board = (byte[]) game.call("GetBoard");
        // The board name comes back UTF-8 in a 256-byte buffer, followed by a zero byte.
        assertEquals(256, board.length);
        assertEquals(Build.BOARD, new String(board, 0, Build.BOARD.length(), StandardCharsets.UTF_8));
        assertEquals(0, board[Build.BOARD.length()]);
        assertEquals(Build.VERSION.SDK_INT, game.call("GetVersionSdkInt"));
        // The stack trace is returned as bytes, and its text starts with the exception's class and
        // message.
        final String trace = new String((byte[]) game.call("ConvertFromThrowableIntoByte", new IllegalStateException("lost")), StandardCharsets.UTF_8);
        assertTrue(trace.startsWith("java.lang.IllegalStateException: lost"));
    }

    @Test
    public void aFailureReasonFromTheDeviceIsReturned() throws Exception {
        // failNext makes the next device call fail with the given reason. BUSY and P2P_UNSUPPORTED
        // map to their own result codes. The final CreateGroup succeeds, so each failure affects
        // only one call.
        P2pDevice.failNext(WifiP2pManager.BUSY);
        assertEquals(DirectFacade.ResultDescription_WifiDirectBusyError, game.call("CreateGroup"));
        P2pDevice.failNext(WifiP2pManager.P2P_UNSUPPORTED);
        assertEquals(DirectFacade.ResultDescription_Unsupported, game.call("CreateGroup"));
        // Discovery with no service request added reports NoServiceRequests.
        assertEquals(DirectFacade.ResultDescription_NoServiceRequests, game.call("DiscoverServices"));
        assertEquals(DirectFacade.ResultDescription_Success, game.call("CreateGroup"));
    }

    @Test
    public void aListenerThatNeverAnswersTimesOut() throws Exception {
        // Called on the main thread, the device's answer waits on the main looper behind the call.
        assertEquals(DirectFacade.ResultDescription_TimeOut, game.invoke("CreateGroup"));
        // The timed-out creation leaves no group behind.
        assertEquals(false, game.invoke("IsExistGroup"));
    }

    @Test
    public void cryptoRoundTrip() {
        final String key = "0123456789abcdef";
        final byte[] code = DirectCrypto.Encrypt("session secret", key);
        // Encrypt yields 256 bytes. Decrypting with a different key returns null, not wrong text.
        assertEquals(256, code.length);
        assertEquals("session secret", DirectCrypto.Decrypt(code, key));
        assertNull(DirectCrypto.Decrypt(code, "fedcba9876543210"));
    }
}
