/*
 * Wi-Fi Direct action callback that allows one pending request at a time. It reports each outcome
 * to DirectFacade, then clears the pending flag and decrements DirectFacade's async counter.
 */
package nn.pia.direct;

import android.net.wifi.p2p.WifiP2pManager;

public class DirectActionListener implements WifiP2pManager.ActionListener {
	private final String Tag = "DirectActionListener";
	private String m_MethodName = null;
	private boolean m_IsInProgress = false;
	
	/**
	 * Names ordered by the WifiP2pManager failure reason codes: ERROR is 0, P2P_UNSUPPORTED is 1,
	 * BUSY is 2.
	 */
	private final String[] Error = {
			"ERROR",
			"P2P_UNSUPPORTED",
			"BUSY",
	};

	
	public DirectActionListener() {
		super();
	}

	
	/**
	 * Returns false without changing state while a request is pending; otherwise marks one pending
	 * and remembers the method name.
	 */
	public boolean Startup(String method) {

		if (m_IsInProgress == true) {
			return false;
		}
		m_IsInProgress = true;

		m_MethodName = method;

		return true;
	}
	
	
	public void Cleanup() {	
		m_IsInProgress = false;
		DirectFacade.AsyncProcessCountDown();
	}
	
	
	@Override
	public void onSuccess() {
		
		// -1 marks success; failures pass the reason code
		DirectFacade.SetAsyncResult(-1);
		
		Cleanup();
	}

	
	@Override
	public void onFailure(int reason) {
		
		DirectFacade.SetAsyncResult(reason);
		
		Cleanup();
	}
}
