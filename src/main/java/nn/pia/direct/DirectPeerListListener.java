/*
 * Receives Wi-Fi P2P peer lists and ignores them, because the handler is empty.
 */
package nn.pia.direct;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

public class DirectPeerListListener implements WifiP2pManager.PeerListListener
{
	private final String Tag = "DirectPeerListListener";

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList)
	{
	}
}
