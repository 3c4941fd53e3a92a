/*
 * Checks the two monitoring services against a MonitoringServer and the reported process list.
 * DirectMonitoringDataSender sends queued packets in order while the app's process is reported and
 * stops itself once it is not. DirectMonitor removes the direct network and leaves Wi-Fi enabled
 * once the app is gone. Each test begins with fresh library state, Initialize and a running
 * process, since both services stop themselves when no process is reported.
 */
package nn.pia.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.host.NativeCaller;
import stubs.monitoring.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class DirectMonitoringTest {

    private Application app;
    private NativeCaller game;

    @Before
    public void start() throws Exception {
        DirectFacadeTest.newProcess();
        app = RuntimeEnvironment.getApplication();
        game = new NativeCaller();
        game.call("Initialize", app);
        appProcessRunning(true);
    }

    /** The processes that Android reports: the app's, while it runs. */
    private void appProcessRunning(final boolean running) {
        // An empty list means Android reports no process at all.
        final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        if (running) {
            final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            processes.add(process);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    private <T extends Service> ServiceController<T> createService(final Class<T> service) {
        return Robolectric.buildService(service, new Intent(app, service)).create();
    }

    private void sendMonitoringData(final byte[] data, final int length) throws Exception {
        game.call("SetMonitoringData", data, length, 1472);
        // Idling lets the main looper hand each packet over before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitStop(final Service service) throws InterruptedException {
        // Polls up to 200 times at 100 ms intervals, about 20 seconds, then fails if the service
        // has still not stopped itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void monitoringDataIsSentWhileTheAppRuns() throws Exception {
        try (MonitoringServer server = new MonitoringServer()) {
            // Two start commands in a row must not stop the sender.
            final ServiceController<DirectMonitoringDataSender> sender = createService(DirectMonitoringDataSender.class).startCommand(0, 1).startCommand(0, 2);
            assertFalse(shadowOf(sender.get()).isStoppedBySelf());
            final byte[] first = {1, 2, 3, -4};
            final byte[] second = new byte[1472];
            // A packet of the full 1472 bytes with its last byte set shows that a maximum-length
            // packet arrives whole.
            second[1471] = 9;
            sendMonitoringData(first, first.length);
            sendMonitoringData(second, second.length);

            assertArrayEquals(first, server.receive(10000));
            assertArrayEquals(second, server.receive(10000));

            appProcessRunning(false);
            awaitStop(sender.get());
        }
    }

    @Test
    public void theQueueTakesSixteenPacketsOfAtMost1472Bytes() throws Exception {
        try (MonitoringServer server = new MonitoringServer()) {
            final ServiceController<DirectMonitoringDataSender> sender = createService(DirectMonitoringDataSender.class);
            // A 1473-byte packet and a negative length are both refused. Then 17 one-byte packets,
            // 0 to 16, are queued before the sender starts. Only 0 to 15 arrive, in order; packet
            // 16 is dropped, so nothing more reaches the server within 500 ms.
            sendMonitoringData(new byte[1473], 1473);
            sendMonitoringData(new byte[1], -1);
            for (int i = 0; i < 17; i++) {
                sendMonitoringData(new byte[] {(byte) i}, 1);
            }
            sender.startCommand(0, 1);
            for (int i = 0; i < 16; i++) {
                assertArrayEquals(new byte[] {(byte) i}, server.receive(10000));
            }
            assertNull(server.receive(500));
        }
    }

    @Test
    public void directMonitorResetsWifiDirectOnceTheAppIsGone() throws Exception {
        final WifiManager wifi = app.getSystemService(WifiManager.class);
        final WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"DIRECT-ab\"";
        wifi.addNetwork(config);
        final ServiceController<DirectMonitor> monitor = createService(DirectMonitor.class).startCommand(0, 1).startCommand(0, 2);
        // After one second with the app still reported, the monitor must still be running and the
        // direct network still configured.
        Thread.sleep(1000);
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());
        assertEquals(1, wifi.getConfiguredNetworks().size());

        appProcessRunning(false);
        awaitStop(monitor.get());
        // Once the app is gone, the monitor removes the direct network and leaves Wi-Fi enabled.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiState());
    }
}
