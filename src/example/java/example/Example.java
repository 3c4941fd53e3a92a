/*
 * Drives the Wi-Fi Direct library, the sign-in activity and the purchases-updated receiver under
 * Robolectric the way their host would, printing each result instead of asserting it. The Wi-Fi
 * Direct test issues entry points by name through step, which prints each result via show. Its
 * calls must run in session order, because each one reads the group, service and discovery state
 * that earlier calls left. Idling the main looper after broadcasts, deletions and monitoring
 * packets lets queued callbacks run before a result is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jaldavan.npf.sdk.internal.app.NintendoAccountActivity;
import com.jaldavan.npf.sdk.internal.impl.q;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import nn.pia.direct.DirectMonitor;
import nn.pia.direct.DirectMonitoringDataSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.device.P2pDevice;
import stubs.host.NativeCaller;
import stubs.monitoring.MonitoringServer;

/**
 * The start: plays the host's part under Robolectric (the native game library's calls into
 * DirectFacade, the broadcasts and results that Android and the browser deliver) and prints what
 * each step returned. Run with: mvn -q -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Robolectric gives each test its own application, so process lists and configured networks
     * set here do not carry into the next test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only wifiDirectSession assigns this, so step can be used only in that test.
     */
    private NativeCaller game;

    /**
     * Calls one host entry point by name and prints it indented by two spaces. The raw result is
     * returned so a later step can reuse it, as the address from GetNetworkDescription is passed
     * to SetConnectDeviceAddress.
     */
    private Object step(final String name, final Object... args) throws Exception {
        final Object result = game.call(name, args);
        System.out.println("  " + name + " -> " + show(result));
        return result;
    }

    /**
     * Byte arrays print as ASCII text up to their first zero byte, because results such as the
     * device address come back zero-padded; for example bytes 'a','b',0,0 print as "ab". Any other
     * value, null included, goes through String.valueOf.
     */
    private static String show(final Object value) {
        if (value instanceof byte[]) {
            final byte[] bytes = (byte[]) value;
            int end = 0;
            // Stops at the first zero or at the end, so an array holding no zero is shown whole.
            while (end < bytes.length && bytes[end] != 0) {
                end++;
            }
            return "\"" + new String(bytes, 0, end, StandardCharsets.US_ASCII) + "\"";
        }
        return String.valueOf(value);
    }

    /**
     * Makes ActivityManager report either the app's process in the foreground or no process at
     * all. Both monitoring services stop themselves once no process is reported.
     */
    private void appProcessRunning(final boolean running) {
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                running ? Collections.singletonList(process) : Collections.emptyList());
    }

    @Test
    public void wifiDirectSession() throws Exception {
        // Each run gets a fresh caller.
        game = new NativeCaller();
        // Fills 60 bytes with i*37-128 cast to byte: byte 0 is -128, byte 1 is -91, byte 2 is -54.
        // The same array is advertised as application data and later sent as a monitoring packet.
        final byte[] data = new byte[60];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 37 - 128);
        }
        System.out.println("Wi-Fi Direct: start, host, find, join, tear down");
        // Initialize must come first. The library's tests show that it starts DirectMonitor and
        // DirectMonitoringDataSender and registers the P2P broadcast receiver.
        step("Initialize", app);
        step("CreateGroup");
        step("IsExistGroup");
        // Advertises the session under this local communication id and scene 3. The limit of 4 is
        // what GetMaxParticipantNum reads back, and the data is passed together with its length.
        step("AddLocalService", 0x0100ABCD12345678L, (short) 3, (short) 4, data, data.length, 6);
        step("SetChannel");
        // The request names the same id and scene as the advertised service; a host under another
        // id would not be listed.
        step("AddServiceRequest", 0x0100ABCD12345678L, (short) 3);
        step("DiscoverServices");
        // Each per-host query below takes an index into the discovered list, and index 0 is the
        // only host here.
        step("GetNetworkDescriptionListSize");
        final Object host = step("GetNetworkDescription", 0);
        step("GetCurrentParticipantNum", 0);
        step("GetMaxParticipantNum", 0);
        final int size = (int) step("GetApplicationDataSize", 0);
        // The returned buffer is longer than the data (the tests read a buffer size of 384), so it
        // is cut to the advertised size before the comparison.
        final byte[] found = Arrays.copyOf((byte[]) game.call("GetApplicationData", 0), size);
        System.out.println("  GetApplicationData -> " + Arrays.toString(found) + " (as advertised: " + Arrays.equals(data, found) + ")");
        // Joining reuses the host address that GetNetworkDescription returned.
        step("SetConnectDeviceAddress", host);
        step("SetConnectSsidAndPassword");
        step("RegisterWifiDirectAP");
        step("ConnectWifiDirectAP");
        step("IsConnectedWifiDirectAP");
        step("BindWifiDirectAp");
        step("RemoveLocalService");
        step("RemoveGroup");
        // RemoveGroup leaves the group stored as persistent on the device. DeletePersistentGroups
        // takes effect only once the main looper runs, so the count is printed before the call and
        // again after idling.
        System.out.println("  persistent groups kept: " + P2pDevice.persistentGroups().size());
        step("DeletePersistentGroups");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  persistent groups kept: " + P2pDevice.persistentGroups().size());
        step("UnregisterWifiDirectAP");

        System.out.println("Monitoring data: two packets to the monitoring server");
        // The process list must show the app running before the sender starts, or the sender would
        // stop itself.
        appProcessRunning(true);
        try (MonitoringServer server = new MonitoringServer()) {
            // The start command sets the sender delivering queued packets to the server.
            Robolectric.buildService(DirectMonitoringDataSender.class, new Intent(app, DirectMonitoringDataSender.class)).create().startCommand(0, 1);
            for (final byte[] packet : new byte[][] {"hello".getBytes(StandardCharsets.US_ASCII), data}) {
                // 1472 is the largest packet length the queue accepts.
                step("SetMonitoringData", packet, packet.length, 1472);
                // Idling hands the packet to the sender, then the server is given up to 10 seconds
                // to receive it.
                shadowOf(Looper.getMainLooper()).idle();
                final byte[] received = server.receive(10000);
                System.out.println("  server received " + received.length + " bytes, byte for byte: " + Arrays.equals(packet, received));
            }
        }

        System.out.println("DirectMonitor: the app's process goes");
        final WifiManager wifi = app.getSystemService(WifiManager.class);
        // Registers the direct network again, so the monitor has a configured network to remove.
        step("RegisterWifiDirectAP");
        System.out.println("  networks before: " + wifi.getConfiguredNetworks().size());
        // The monitor starts while the app is still reported as running.
        final DirectMonitor monitor = Robolectric.buildService(DirectMonitor.class, new Intent(app, DirectMonitor.class)).create().startCommand(0, 1).get();
        // Once no process is reported, the monitor resets Wi-Fi Direct and stops itself, and the
        // loop below polls for that every 100 ms.
        appProcessRunning(false);
        while (!shadowOf(monitor).isStoppedBySelf()) {
            Thread.sleep(100);
        }
        // Printed after the monitor has stopped, so the counts show what its reset left behind.
        System.out.println("  networks after: " + wifi.getConfiguredNetworks().size() + ", Wi-Fi enabled: " + wifi.isWifiEnabled());
        // Finalize stops DirectMonitor.
        step("Finalize");
    }

    @Test
    public void signIn() {
        final Uri page = Uri.parse("https://accounts.example/connect?client=1");
        final Uri redirect = Uri.parse("npf1://auth#session_token_code=abc");
        // Runs the flow twice. With 0, the page opens through startActivity and the browser's
        // redirect comes back as a new intent. With 343, the page opens for a result, and that
        // result ends the sign-in.
        for (final int requestCode : new int[] {0, 343}) {
            System.out.println("Sign-in, requestCode " + requestCode);
            final Intent launch = new Intent(app, NintendoAccountActivity.class).setData(page).putExtra("requestCode", requestCode);
            final ActivityController<NintendoAccountActivity> controller = Robolectric.buildActivity(NintendoAccountActivity.class, launch).setup();
            final ShadowActivity activity = shadowOf(controller.get());
            final ShadowActivity.IntentForResult started = activity.peekNextStartedActivityForResult();
            System.out.println("  started " + started.intent + " for request code " + started.requestCode);
            if (requestCode == 343) {
                // The result carries request code 343, because the handler for that code ignores
                // any other.
                activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(redirect));
            } else {
                // Mirrors the user leaving for the browser and the redirect arriving as a new
                // intent before the activity resumes. handleNewIntent then finishes with RESULT_OK
                // and the redirect as the result data.
                controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, redirect)).restart().start().resume();
            }
            System.out.println("  finished: " + controller.get().isFinishing() + ", result code " + activity.getResultCode()
                    + ", data " + activity.getResultIntent().getData());
        }
    }

    @Test
    public void promoCode() {
        System.out.println("Promo code: the store's purchases-updated broadcast");
        // setPackage restricts delivery to receivers in this app's own package.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName()));
        // The receiver runs only when the main looper is idled, and only then does q.purchases
        // hold the store's answer.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  the re-check found: " + q.purchases + " (the store stand-in holds no purchase: unpaid)");
    }
}
