/*
 * Tracks Wi-Fi Direct state and nearby services. Broadcasts update the P2P-enabled flag in
 * DirectFacade, trigger peer list requests and record this device's address, while a DNS-SD TXT
 * record listener fills a fixed table of 32 service entries. The table, the listeners and the
 * local address are static, so every instance shares them. Initialize must run before the table
 * methods, because those methods dereference each slot. Each TXT record is parsed into the first
 * free slot and is marked valid only if it matches the filter from SetFilterServiceInfo; callers
 * then read matching entries by count and index.
 */
package nn.pia.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;

import java.util.Arrays;
import java.util.Map;

public class DirectBroadcastReceiver extends BroadcastReceiver {
    private WifiP2pManager	m_Manager;
    private WifiP2pManager.Channel			m_Channel;
	private static final String Tag = "DirectBroadcastReceiver";
    private static DirectPeerListListener		s_DirectPeerListListener = null;
    /**
     * True only after a THIS_DEVICE_CHANGED broadcast supplied a non-empty address; until then
     * GetLocalDeviceAddress returns null even though the zeroed buffer exists.
     */
    private static boolean						s_IsSetLocalAddress = false;
    private static byte[]						s_LocalDeviceAddress	 = null;
    private static WifiP2pManager.DnsSdServiceResponseListener	s_DnsServiceListener = null;
    private static WifiP2pManager.DnsSdTxtRecordListener		s_DnsRecordListener = null;
    /**
     * Fixed capacity of the service table; a TXT record that arrives while all slots are valid is
     * dropped.
     */
    final static public int MaxServiceDeviceInfoArraySize = 32;
    private static DirectServiceDeviceInfo[]	s_ServiceDeviceInfoArray = null;
    /**
     * Only TXT records with this id and scene id are stored; both start at 0.
     */
    private long								m_FilterLocalCommunicationId;
    private short								m_FilterSceneId;
    
	public DirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel)
	{
		m_Manager	= manager;
		m_Channel	= channel;
		m_FilterLocalCommunicationId = 0;
		m_FilterSceneId = 0;
	}	


	/**
	 * Creates the shared objects only when they are missing, but resets every slot on each call,
	 * so earlier results are discarded; a local address already received is kept. The filter
	 * returns to 0, and the listeners are registered again with this instance's manager and
	 * channel.
	 */
	public synchronized void Initialize() {
	
		if (s_DirectPeerListListener == null) {
			s_DirectPeerListListener = new DirectPeerListListener();
		}
		
		if (s_ServiceDeviceInfoArray == null) {
			s_ServiceDeviceInfoArray = new DirectServiceDeviceInfo[MaxServiceDeviceInfoArraySize];
		}
		
		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {
			if (s_ServiceDeviceInfoArray[i] == null) {
				s_ServiceDeviceInfoArray[i] = new DirectServiceDeviceInfo();
			}
			s_ServiceDeviceInfoArray[i].Initialize();
		}
		
		if (s_LocalDeviceAddress == null) {
			
			s_LocalDeviceAddress = new byte[DirectFacade.MaxDeviceAAddressSize];
			Arrays.fill(s_LocalDeviceAddress, (byte)0);
			s_IsSetLocalAddress = false;
		}
		m_FilterLocalCommunicationId = 0;
		m_FilterSceneId = 0;
		
		SetResponseListener();
	}


	public synchronized void Finalize() {
		
		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {
			if (s_ServiceDeviceInfoArray[i] != null) {
				s_ServiceDeviceInfoArray[i].Finalize();
			}
		}
	}	
	

	/**
	 * Marks every slot free without clearing its data; the next record written to a slot
	 * overwrites it.
	 */
	public synchronized void ResetServiceDeviceInfoArray() {
			
		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {
			s_ServiceDeviceInfoArray[i].isValid = false;	
		}
	}

	
	/**
	 * Frees each valid slot whose address bytes equal srcAddress exactly, length included, which
	 * is why callers pass a zero-padded copy.
	 */
	public synchronized void RemoveServiceDeviceInfo(byte[] srcAddress) {

		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {

			if (s_ServiceDeviceInfoArray[i].isValid == true) {
			
				if (Arrays.equals(s_ServiceDeviceInfoArray[i].deviceAddress, srcAddress) == true) {
					s_ServiceDeviceInfoArray[i].isValid = false;
				}
			}
		}
	}
	

	/**
	 * Returns the lowest free slot, or -1 when all 32 are valid.
	 */
	private synchronized int GetEmptyServiceDeviceInfoArrayIndex() {

		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {

			if (s_ServiceDeviceInfoArray[i].isValid == false) {
				return i;
			}
		}

		return -1;
	}


	private synchronized int GetValidServiceDeviceInfoArrayCount() {

		int counter = 0;
		
		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {
			if (s_ServiceDeviceInfoArray[i].isValid == true) {
				counter++;
			}
		}

		return counter;
	}

	
	/**
	 * Parses size decimal strings into dstData, starting at offset. A value outside -128..127, or
	 * too few strings, throws; the TXT listener catches that.
	 */
	private synchronized void SetByteToString(byte[] dstData, int offset, String[] srcData, int size) {
		for (int i = 0; i < size; i++) {
			dstData[i + offset] = Byte.parseByte(srcData[i]);
		}
	}

	
	public synchronized void SetFilterServiceInfo(long localCommunicationId, short sceneId) {
		m_FilterLocalCommunicationId = localCommunicationId;
		m_FilterSceneId = sceneId;
	}
	
	
	/**
	 * Both listeners are built once and shared. The service listener ignores its callback, so only
	 * TXT records fill the table.
	 */
	private synchronized void SetResponseListener() {
		if (s_DnsServiceListener == null) {
			s_DnsServiceListener = new WifiP2pManager.DnsSdServiceResponseListener() {
				@Override
				public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
				}
			};
		}

		if (s_DnsRecordListener == null) {
			s_DnsRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {

				@Override
				public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecordMap, WifiP2pDevice srcDevice) {
					
					// A P2P address string has the form xx:xx:xx:xx:xx:xx, which is 17 characters;
					// any other length is ignored.
					byte[] srcAddress = srcDevice.deviceAddress.getBytes();
					if (srcAddress.length != 17) return;
					
					int index = GetEmptyServiceDeviceInfoArrayIndex();
					if (index == -1) return;

					// Drops any earlier entry from the same device before filling the chosen free
					// slot. copyOf pads with zeros to the stored length, so the comparison matches
					// addresses stored by the zero-fill below.
					RemoveServiceDeviceInfo(Arrays.copyOf(srcAddress, s_ServiceDeviceInfoArray[index].deviceAddress.length));

					// Zeroing the whole buffer first keeps bytes past the 17 address characters
					// from holding an older device's data.
					Arrays.fill(s_ServiceDeviceInfoArray[index].deviceAddress, (byte)0);
					for (int i = 0; i < srcAddress.length; i++) {
						s_ServiceDeviceInfoArray[index].deviceAddress[i] = srcAddress[i];
					}
					
					// A missing key returns null and makes a parse throw. Any throw or filter
					// mismatch returns early, leaving the slot invalid and free for reuse even
					// though some fields were written.
					try {
						s_ServiceDeviceInfoArray[index].localCommunicationId = Long.parseLong(txtRecordMap.get("a")); 
						if (m_FilterLocalCommunicationId != s_ServiceDeviceInfoArray[index].localCommunicationId) return;
						s_ServiceDeviceInfoArray[index].sceneId = Short.parseShort(txtRecordMap.get("b"));
						if (m_FilterSceneId != s_ServiceDeviceInfoArray[index].sceneId) return;
						s_ServiceDeviceInfoArray[index].currentParticipantNum = Short.parseShort(txtRecordMap.get("c"));
						s_ServiceDeviceInfoArray[index].maxEntry = Short.parseShort(txtRecordMap.get("d"));
						s_ServiceDeviceInfoArray[index].ssid = txtRecordMap.get("e");
						s_ServiceDeviceInfoArray[index].password = txtRecordMap.get("f");
						s_ServiceDeviceInfoArray[index].applicationDataSize = Integer.parseInt(txtRecordMap.get("g"));
						// The declared size must fit the slot's applicationData buffer, so the
						// chunk loop cannot write past its end.
						if (s_ServiceDeviceInfoArray[index].applicationDataSize < 0 || s_ServiceDeviceInfoArray[index].applicationDataSize > s_ServiceDeviceInfoArray[index].applicationData.length) return;
						// application data arrives in chunks of 25 comma-separated bytes, keyed by offset
						for (int i = 0; i < s_ServiceDeviceInfoArray[index].applicationDataSize; i = i + DirectServiceDeviceInfo.DirectBeaconDataDivision) {
							// The last chunk may be short: with a chunk size of 25 and a size of
							// 60, keys "0" and "25" give 25 bytes each and key "50" gives the
							// final 10.
							if ((i + DirectServiceDeviceInfo.DirectBeaconDataDivision) > s_ServiceDeviceInfoArray[index].applicationDataSize) {
								String[] data = txtRecordMap.get(String.valueOf(i)).split(",",0);
								SetByteToString(s_ServiceDeviceInfoArray[index].applicationData, i, data, s_ServiceDeviceInfoArray[index].applicationDataSize - i);
							}
							else {
								String[] data = txtRecordMap.get(String.valueOf(i)).split(",",0);
								SetByteToString(s_ServiceDeviceInfoArray[index].applicationData, i, data, DirectServiceDeviceInfo.DirectBeaconDataDivision);
							}
						}
						// Set only after every field has parsed and both filters have matched.
						s_ServiceDeviceInfoArray[index].isValid	= true;
					} catch(Exception e){
					}
				}
			};
		}

		m_Manager.setDnsSdResponseListeners(m_Channel, s_DnsServiceListener, s_DnsRecordListener);
			
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Without a manager no P2P request can be made, so every broadcast is ignored.
		if (m_Manager == null) {
			return;
		}
		
		
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

			// A missing extra yields -1, which counts as disabled, as does every state other than
			// ENABLED.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				DirectFacade.SetWifiP2pEnabled(true);
			}
			else {
				DirectFacade.SetWifiP2pEnabled(false);
			}
		}
		else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			
	        try {
	            // Results arrive later in the shared peer list listener; a failure to make the
	            // request is swallowed.
	            m_Manager.requestPeers(m_Channel, s_DirectPeerListListener);
	        } catch(Exception e) {
	        }
		}
		else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			networkInfo.isConnected();

		}
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

			try {
				WifiP2pDevice ownDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				// An empty address leaves the previous address and flag unchanged; a missing extra
				// throws and is swallowed.
				if (ownDevice.deviceAddress.length() > 0) {
					s_LocalDeviceAddress = ownDevice.deviceAddress.getBytes();
					s_IsSetLocalAddress = true;
				}
			} catch(Exception e) {
			}
		} 
		else if ( Intent.ACTION_BATTERY_CHANGED.equals(action) ) {
			intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
			intent.getIntExtra( BatteryManager.EXTRA_TEMPERATURE, 0 );
		} 
	}

 	
	/**
	 * Returns the shared array itself, not a copy, or null until this device's address has been
	 * received.
	 */
	public synchronized byte[] GetLocalDeviceAddress() {
		
		if (s_LocalDeviceAddress == null) return null;
		if (s_IsSetLocalAddress == false) return null;
		
		return s_LocalDeviceAddress;
	}

 	
	/**
	 * Returns the live shared table, invalid slots included, so callers must check isValid on each
	 * entry.
	 */
	public synchronized DirectServiceDeviceInfo[] GetServiceDeviceInfoArray() {
		return s_ServiceDeviceInfoArray;
	}
	
 	
	/**
	 * index counts only valid entries that match both ids, in slot order: if slots 3 and 7 match,
	 * index 0 gives slot 3, index 1 gives slot 7, and index 2 gives null.
	 */
	public synchronized DirectServiceDeviceInfo GetServiceDeviceInfo(long localCommunicationId, short sceneId, int index) {
		
		int counter = 0;
		
		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {
			
			if ((s_ServiceDeviceInfoArray[i].isValid == true) && (s_ServiceDeviceInfoArray[i].localCommunicationId == localCommunicationId) && (s_ServiceDeviceInfoArray[i].sceneId == sceneId)) { 

				if (index == counter) {
					return s_ServiceDeviceInfoArray[i];
				}
				
				counter++;
			}
		}
		
		return null;
	}

	
	/**
	 * Uses the same match as GetServiceDeviceInfo, so valid indexes there run from 0 to this count
	 * minus one.
	 */
	public synchronized int GetServiceDeviceInfoArraySize(long localCommunicationId, short sceneId) {
		
		int counter = 0;
		
		for (int i = 0; i < MaxServiceDeviceInfoArraySize; i++) {
			
			if ((s_ServiceDeviceInfoArray[i].isValid == true) && (s_ServiceDeviceInfoArray[i].localCommunicationId == localCommunicationId) && (s_ServiceDeviceInfoArray[i].sceneId == sceneId)) { 
				counter++;
			}
		}
		
		return counter;
	}
}
