/*
 * Answers WifiP2pManager calls from static state shared by every instance and channel: the current
 * group, the kept groups, the local services and a count of service requests. Each answer is
 * posted to a handler on the looper last passed to initialize, so initialize must come before any
 * other call. The nested WifiManager shadow lets the station side join such a group.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Wi-Fi P2P radio, which Robolectric does not have: a Robolectric shadow
 * of WifiP2pManager, registered in robolectric.properties. Each call is answered through its
 * listener on the channel's looper, as the device answers. One radio in one process hears every
 * advertisement, its own included. Initializing a channel reports what Android reports of the
 * device: P2P is enabled, and this device's address.
 */
@Implements(WifiP2pManager.class)
public class P2pDevice {

    /** This device's P2P address. */
    public static final String DeviceAddress = "02:00:00:00:00:01";

    private static final int NoFailure = -1;
    private static final SecureRandom Random = new SecureRandom();

    private static Handler handler;
    private static int nextFailure = NoFailure;
    private static WifiP2pGroup group;
    /** The groups the device keeps by network id; removeGroup leaves them. */
    private static final Map<Integer, WifiP2pGroup> persistentGroups = new TreeMap<>();
    private static final List<WifiP2pServiceInfo> services = new ArrayList<>();
    private static int serviceRequests;
    private static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;

    /** For tests: the next call that takes an ActionListener fails with this WifiP2pManager reason. */
    public static void failNext(final int reason) {
        nextFailure = reason;
    }

    /** For tests: the groups the device keeps, by network id. */
    public static Map<Integer, WifiP2pGroup> persistentGroups() {
        return new TreeMap<>(persistentGroups);
    }

    @Implementation
    protected Channel initialize(final Context context, final Looper looper, final WifiP2pManager.ChannelListener listener) {
        handler = new Handler(looper);
        nextFailure = NoFailure;
        group = null;
        // Each initialize wipes the kept groups and the local services, unlike a device, whose
        // persistent groups outlive its channels.
        persistentGroups.clear();
        services.clear();
        serviceRequests = 0;
        context.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        context.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice()));
        return ReflectionHelpers.newInstance(Channel.class);
    }

    private static WifiP2pDevice thisDevice() {
        final WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = DeviceAddress;
        return device;
    }

    /** Answers on the looper, when there is a listener: the failure set for this call, or the call's effect and then success. */
    private static void answer(final ActionListener listener, final Runnable effect) {
        final int failure = nextFailure;
        nextFailure = NoFailure;
        handler.post(() -> {
            if (failure != NoFailure) {
                if (listener != null) {
                    listener.onFailure(failure);
                }
                return;
            }
            effect.run();
            if (listener != null) {
                listener.onSuccess();
            }
        });
    }

    @Implementation
    protected void createGroup(final Channel c, final ActionListener listener) {
        // Unlike Android, forming a group here sends no WIFI_P2P_CONNECTION_CHANGED_ACTION
        // broadcast, and neither does removeGroup, so callers see the group only through
        // requestGroupInfo.
        answer(listener, () -> {
            group = new WifiP2pGroup();
            group.setNetworkName("DIRECT-" + randomText(2));
            group.setPassphrase(randomText(8));
            group.setIsGroupOwner(true);
            group.setOwner(thisDevice());
            int networkId = 0;
            while (persistentGroups.containsKey(networkId)) {
                networkId++;
            }
            group.setNetworkId(networkId);
            persistentGroups.put(networkId, group);
        });
    }

    private static String randomText(final int length) {
        final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(Random.nextInt(letters.length())));
        }
        return text.toString();
    }

    @Implementation
    protected void removeGroup(final Channel c, final ActionListener listener) {
        answer(listener, () -> group = null);
    }

    @Implementation
    protected void deletePersistentGroup(final Channel c, final int netId, final ActionListener listener) {
        answer(listener, () -> persistentGroups.remove(netId));
    }

    @Implementation
    protected void requestGroupInfo(final Channel c, final WifiP2pManager.GroupInfoListener listener) {
        final WifiP2pGroup current = group;
        handler.post(() -> listener.onGroupInfoAvailable(current));
    }

    @Implementation
    protected void setWifiP2pChannels(final Channel c, final int listeningChannel, final int operatingChannel, final ActionListener listener) {
        answer(listener, () -> { });
    }

    @Implementation
    protected void addLocalService(final Channel c, final WifiP2pServiceInfo info, final ActionListener listener) {
        answer(listener, () -> services.add(info));
    }

    @Implementation
    protected void removeLocalService(final Channel c, final WifiP2pServiceInfo info, final ActionListener listener) {
        answer(listener, () -> services.remove(info));
    }

    @Implementation
    protected void clearLocalServices(final Channel c, final ActionListener listener) {
        answer(listener, services::clear);
    }

    @Implementation
    protected void addServiceRequest(final Channel c, final WifiP2pServiceRequest request, final ActionListener listener) {
        // The request's content is ignored, unlike Android, which matches it against advertised
        // services; here it only counts toward the check in discoverServices.
        answer(listener, () -> serviceRequests++);
    }

    @Implementation
    protected void clearServiceRequests(final Channel c, final ActionListener listener) {
        answer(listener, () -> serviceRequests = 0);
    }

    @Implementation
    protected void setDnsSdResponseListeners(final Channel c, final WifiP2pManager.DnsSdServiceResponseListener serviceListener,
            final WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        // The service response listener is dropped, so unlike Android only TXT records are ever
        // reported.
        txtRecordListener = txtListener;
    }

    /** Hands the TXT record of every advertised DNS-SD service to the TXT record listener, then succeeds. */
    @Implementation
    protected void discoverServices(final Channel c, final ActionListener listener) {
        if (serviceRequests == 0 && nextFailure == NoFailure) {
            nextFailure = WifiP2pManager.NO_SERVICE_REQUESTS;
        }
        answer(listener, () -> {
            final String txtType = String.format("%04x", WifiP2pDnsSdServiceInfo.DNS_TYPE_TXT);
            for (final WifiP2pServiceInfo service : services) {
                for (final String query : service.getSupplicantQueryList()) {
                    // "bonjour <compressed name, type, version> <record data>", in hex
                    final String[] parts = query.split(" ");
                    if (txtRecordListener != null && parts[1].startsWith(txtType, parts[1].length() - 6)) {
                        txtRecordListener.onDnsSdTxtRecordAvailable(domainName(parts[1]), txtRecord(parts[2]), thisDevice());
                    }
                }
            }
        });
    }

    private static String domainName(final String request) {
        final Map<String, String> pointers = ReflectionHelpers.getStaticField(WifiP2pDnsSdServiceInfo.class, "sVmPacket");
        final StringBuilder name = new StringBuilder();
        for (int i = 0; ; ) {
            final int length = Integer.parseInt(request.substring(i, i + 2), 16);
            if (length == 0) {
                return name.toString();
            }
            if (length >= 0xc0) {
                for (final Map.Entry<String, String> pointer : pointers.entrySet()) {
                    if (request.startsWith(pointer.getValue(), i)) {
                        return name + pointer.getKey();
                    }
                }
            }
            name.append(new String(HexFormat.of().parseHex(request, i + 2, i + 2 + 2 * length), StandardCharsets.UTF_8)).append('.');
            i += 2 + 2 * length;
        }
    }

    private static Map<String, String> txtRecord(final String data) {
        final byte[] bytes = HexFormat.of().parseHex(data);
        final Map<String, String> record = new HashMap<>();
        for (int i = 0; i < bytes.length; i += 1 + (bytes[i] & 0xff)) {
            final String entry = new String(bytes, i + 1, bytes[i] & 0xff, StandardCharsets.UTF_8);
            final int equals = entry.indexOf('=');
            if (!entry.isEmpty()) {
                record.put(equals < 0 ? entry : entry.substring(0, equals), equals < 0 ? null : entry.substring(equals + 1));
            }
        }
        return record;
    }

    @Implementation
    protected void cancelConnect(final Channel c, final ActionListener listener) {
        answer(listener, () -> { });
    }

    @Implementation
    protected void requestPeers(final Channel c, final WifiP2pManager.PeerListListener listener) {
        // Always reports an empty peer list, whatever devices are near.
        handler.post(() -> listener.onPeersAvailable(new WifiP2pDeviceList()));
    }

    /**
     * The station side of the same radio: enabling a configured DIRECT- network with attemptConnect
     * joins it, and the connection and network that Android reports are that group's; disconnect
     * leaves it.
     */
    @Implements(WifiManager.class)
    public static class Station extends ShadowWifiManager {

        @Implementation
        @Override
        protected boolean enableNetwork(final int netId, final boolean attemptConnect) {
            for (final WifiConfiguration config : getConfiguredNetworks()) {
                if (attemptConnect && config.networkId == netId && config.SSID.startsWith("\"DIRECT-")) {
                    final WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(config.SSID);
                    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                    setConnectionInfo(info);
                    final NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                    network.setExtraInfo(config.SSID);
                    final ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
                    shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(netId + 100), network);
                    shadowOf(connectivity).setActiveNetworkInfo(network);
                }
            }
            return super.enableNetwork(netId, attemptConnect);
        }

        @Implementation
        protected boolean disconnect() {
            // Only the WifiInfo is reset; the network that enableNetwork made active on
            // ConnectivityManager stays connected, unlike Android.
            setConnectionInfo(ShadowWifiInfo.newInstance());
            return true;
        }
    }
}
