/*
 * Forwards a broadcast's MonitoringData byte array and its MonitoringDataSize value, which
 * defaults to 0, to DirectMonitoringDataSender, swallowing any exception.
 */
package nn.pia.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DirectMonitoringDataReceiver extends BroadcastReceiver {
	
	private static final String Tag = "DirectMonitoringDataReceiver";

	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DirectMonitoringDataSender.SetMonitoringData(intent.getByteArrayExtra("MonitoringData"), intent.getIntExtra("MonitoringDataSize", 0));
		}
		catch(Exception e) {
		}
	}
}
