/*
 * Foreground service that watches the package that started it and resets Wi-Fi when that package's
 * process stays absent. The first start records the package name and starts one static polling
 * thread. The thread checks every 100 ms; after more than 50 misses in a row it removes a DIRECT-
 * network, turns Wi-Fi off and on, and stops the service. onDestroy stops the loop without a
 * reset, waits for the thread, and ends the process.
 */
package nn.pia.direct;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Process;

import java.util.List;

public class DirectMonitor extends Service {
	
	private static final String Tag = "DirectMonitor";
	private static final int WaitIsThreadAliveTimeOut = 15000;		// 15sec
	/**
	 * 50 misses with 100 ms sleeps is about five seconds of absence; any sighting resets the
	 * count.
	 */
	private static final int MaxRetryCountOfIsExistProcess = 50;
	private static final long SleepTime = 100;
	private WifiManager m_WifiManager = null;
	private ActivityManager m_ActivityManager = null;
	private String m_PackageName = null;
	private int m_NotExistProcessCount = 0;
	private static boolean s_IsOnStart	= false;
	private static Thread s_Thread	= null;
	private static boolean s_IsResetWifiDirect = false;
	private static volatile boolean s_IsLoop = false;
	

	@Override
	public void onCreate() {
	
		m_WifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		m_ActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		m_PackageName = null;
		m_NotExistProcessCount = 0;

		// The thread is static and built once per process, because a Thread can be started only
		// once.
		if (s_Thread == null) {

			// watches the client process and resets Wi-Fi Direct once it has gone away
			s_Thread = new Thread() {
				public void run() {
					
					try {
						while (s_IsLoop) {
							if (DirectFacade.IsExistProcess(m_ActivityManager, m_PackageName) == true) {
								m_NotExistProcessCount = 0;
							}
							else {
								m_NotExistProcessCount++;
								if (m_NotExistProcessCount > MaxRetryCountOfIsExistProcess) {
									s_IsLoop = false;
									s_IsResetWifiDirect = true;
									continue;
								}
							}
							
							try	{
								Thread.sleep(SleepTime);
							} catch(InterruptedException e1) {}
						}
						
						if (s_IsResetWifiDirect == true) {
							ResetWifiDirect();
						}
						
						stopSelf();
					} catch(Exception e) {
						stopSelf();
					}
				}
			};
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		startForeground(startId, new Notification());
		
		try {
			// A sticky restart by the system delivers a null intent; the resulting exception leads
			// to a reset and a stop, since the watched package is then unknown.
			m_PackageName = intent.getComponent().getPackageName();
		} catch (Exception e) {
			ResetWifiDirect();
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		
		// Later starts only refresh the package name, because the thread is already running.
		if (s_IsOnStart == true) { 
			return Service.START_NOT_STICKY;
		}
		
		s_IsOnStart = true;
		s_IsResetWifiDirect = true;
		s_IsLoop = true;
		s_Thread.start();
		
		return Service.START_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		
		// Clearing the reset flag before the loop flag makes the thread end without resetting
		// Wi-Fi.
		s_IsOnStart = false;
		s_IsResetWifiDirect = false;
		s_IsLoop = false;

		long basetime = System.currentTimeMillis();
		
		while (true) {
			
			// Waits at most 15 s, polling every 100 ms, for the thread to finish before tearing
			// down.
			if ((s_Thread == null) || (s_Thread.isAlive() == false)) {
				break;
			}
			
			if (basetime + WaitIsThreadAliveTimeOut < System.currentTimeMillis()) {
				break;
			}
			
			try {
				Thread.sleep(SleepTime);
			} catch (InterruptedException e) {}
		}
		
		
		m_WifiManager = null;
		m_ActivityManager = null;
		m_PackageName = null;
		stopForeground(true);
		
		// Ending the process also discards the static flags and thread, so a later start begins
		// fresh.
		Process.killProcess(Process.myPid());
	}
	

	private void ResetWifiDirect() {
		try {
            // Only the first configured network whose SSID, with the platform's quotes removed,
            // starts with DIRECT- is removed. Any failure here is swallowed, so Wi-Fi is still
            // toggled.
            List<WifiConfiguration> configs = m_WifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                if ( (config != null) && (config.SSID.replace("\"", "").startsWith("DIRECT-"))) { 
            		m_WifiManager.removeNetwork(config.networkId);
                    break;
                }
            }

            m_WifiManager.saveConfiguration();
		} catch (Exception e ) {
		}

		m_WifiManager.disconnect();
		m_WifiManager.setWifiEnabled(false);
		long basetime = System.currentTimeMillis();
		// Each wait ends on the target state or after DirectFacade.WaitChangeWiFiStateTimeOut
		// milliseconds, so Wi-Fi is re-enabled even if disabling never completes.
		while (m_WifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
			if (basetime + DirectFacade.WaitChangeWiFiStateTimeOut < System.currentTimeMillis()) {
				break;
			}
			
			try {
				Thread.sleep(SleepTime);
			} catch (InterruptedException e) {
			}
		}
		
		m_WifiManager.setWifiEnabled(true);
		basetime = System.currentTimeMillis();
		while (m_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			if (basetime + DirectFacade.WaitChangeWiFiStateTimeOut < System.currentTimeMillis()) {
				break;
			}
			
			try {
				Thread.sleep(SleepTime);
			} catch (InterruptedException e) {
			}
		}
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
