/*
 * Wi-Fi helpers for the package: Trace and Assert have empty bodies, so their calls do nothing.
 * The private methods switch Wi-Fi through WifiManager and poll until the state matches or the
 * timeout in DirectFacade passes.
 */
package nn.pia.direct;

import android.content.Context;
import android.net.wifi.WifiManager;

public class DirectUtil
{
	private final static String Tag = "DirectUtil";

	/**
	 * The body is empty, so trace messages are thrown away.
	 */
	public static synchronized void Trace(String tag, String message)
	{
	}

	public static synchronized void Assert(boolean result, String message)
	{
	}

	/**
	 * Asks for Wi-Fi on, then sleeps and polls until the state is ENABLED. On timeout it just
	 * breaks, so a caller has to check the state itself, for example with IsWifiEnabled.
	 */
	private synchronized void EnableWifi(Context context)
	{
		DirectUtil.Trace(this.Tag, "called EnableWifi.");

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		long startTime = System.currentTimeMillis();
		while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
		{
			if ((startTime + DirectFacade.WaitChangeWiFiStateTimeOut) < System.currentTimeMillis())
			{
				DirectUtil.Trace(Tag, "Wi-Fi On is timeout.");

				break;
			}
			try
			{
				Thread.sleep(DirectFacade.WaitChangeWiFiStateTime);
			}
			catch(InterruptedException ex)
			{
				DirectUtil.Trace(Tag, "sleep is failed.[" + ex + "]");
			}
		}
	}

	/**
	 * Same as EnableWifi but waits for DISABLED, so a DISABLING state keeps the poll going until
	 * the timeout.
	 */
	private synchronized void DisableWifi(Context context)
	{
		DirectUtil.Trace(this.Tag, "called DisableWifi.");

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
		long startTime = System.currentTimeMillis();
		while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
		{
			if ((startTime + DirectFacade.WaitChangeWiFiStateTimeOut) < System.currentTimeMillis())
			{
				DirectUtil.Trace(Tag, "Wi-Fi Off is timeout.");

				break;
			}
			try
			{
				Thread.sleep(DirectFacade.WaitChangeWiFiStateTime);
			}
			catch(InterruptedException ex)
			{
				DirectUtil.Trace(Tag, "sleep is failed.[" + ex + "]");
			}
		}
	}

	private synchronized boolean IsWifiEnabled(Context context)
	{
		DirectUtil.Trace(this.Tag, "called IsWifiEnabled.");

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Reads the current enabled flag once, without waiting.
		return wifiManager.isWifiEnabled();
	}
}
