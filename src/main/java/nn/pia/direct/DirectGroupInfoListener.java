/*
 * Holds the last P2P group delivered by the platform and decrements DirectFacade's async counter
 * when it arrives, after which GetGroup returns it. Initialize and Finalize clear it to null.
 */
package nn.pia.direct;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public class DirectGroupInfoListener implements WifiP2pManager.GroupInfoListener {

	private static final String Tag = "DirectGroupInfoListener";
	private WifiP2pGroup m_Group = null;


	public DirectGroupInfoListener() {
		super();
		
		m_Group = null;
	}


	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		
		m_Group = group;
		
		DirectFacade.AsyncProcessCountDown();
	}

	
	public synchronized void Initialize() {
		m_Group = null;
	}

	
	public synchronized void Finalize() {
		m_Group = null;
	}
	
	
	public synchronized WifiP2pGroup GetGroup() {
		return m_Group;
	}
}
