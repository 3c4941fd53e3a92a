/*
 * Queues outgoing monitoring data and sends it by UDP from a foreground service, with all queue
 * state held in static fields shared by every instance and by the static SetMonitoringData.
 * onCreate allocates and clears the 16 slots and the shared packet, opens the socket and registers
 * a receiver for Action. onStartCommand starts one worker thread, which every 4 seconds resolves
 * the server address and then sends all filled slots. It does this until
 * DirectFacade.IsExistProcess reports false for the starting package. onDestroy stops the loop,
 * waits for the thread, releases the members and kills the process.
 */
package nn.pia.direct;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class DirectMonitoringDataSender extends Service
{
	/**
	 * Slot size in bytes, so it is the most that one SetMonitoringData call can queue.
	 */
	public static final int MaxPacketSize = 1472;
	/**
	 * Broadcast action that the receiver registered in onCreate listens for.
	 */
	public static final String Action = "DirectMonitoringDataSenderAction";

	private static final String Tag = "DirectMonitoringDataSender";

	private static final long MainThreadSleepTime = 4000; //常駐プロセスの監視タイミング
	private static final int WaitIsThreadAliveTimeOut = 15000; //終了処理のタイムアウト待ち時間
	private static final int MaxDataMemoryNum = 16; //パケットデータの同時格納数
	private static final int MaxRetryCountOfMonitoringServerAddressResolve = 2; //アドレス解決のリトライ数
	private static final int MonitoringDataSendPort = 34343; //モニタリングデータ送信番号
	private static final String MonitoringDataServerAddress = "monitoring-data.example"; //モニタリングデータサーバのアドレス

	private Context m_Context = null;
	private WifiManager m_WifiManager = null;
	private ActivityManager m_ActivityManager = null;
	private ConnectivityManager m_ConnectivityManager = null;
	private String m_PackageName = null;
	private InetAddress m_MonitoringDataServerAddress = null; //モニタリングデータ送信先アドレス
	/**
	 * Only failed lookups raise this, so there can be at most three failed attempts (at counts 0,
	 * 1 and 2) per instance; a pass skipped because there is no network costs nothing.
	 */
	private int m_RetryCountOfMonitoringServerAddressResolve = 0; //アドレス解決のリトライ数
	private DatagramSocket m_SendSocket = null;

	private static byte[][] s_MonitoringPacketData = null; //パケットデータの格納領域
	/**
	 * A size of 0 marks a slot as free and any other value marks it as waiting to be sent.
	 */
	private static int[] s_MonitoringPacketDataSize = null; //パケットデータの格納サイズ
	private static Thread s_Thread = null;
	private static volatile boolean s_IsLoop = false; //スレッドループ用フラグ
	private static boolean s_IsOnStart = false; //サービス開始状態
	private static DatagramPacket s_SendPacket = null; //送信パケット実体領域
	private static DirectMonitoringDataReceiver s_DirectMonitoringDataReceiver = null; //データ送信依頼受信専用レシーバ
	private static boolean s_IsCallDirectMonitoringDataReceiver = false; //データ送信依頼受信専用レシーバの登録状態

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not offered, so the service is only used through start calls.
		return null;
	}

	//main----------------------------------------------------------------------
	@SuppressWarnings("unused")
	@Override
	public void onCreate()
	{
		this.m_Context = null;
		this.m_WifiManager = null;
		this.m_ActivityManager = null;
		this.m_ConnectivityManager = null;
		this.m_PackageName = null;
		this.m_MonitoringDataServerAddress = null;
		this.m_RetryCountOfMonitoringServerAddressResolve = 0;

		// The slots are allocated once per process and outlive service instances, but the loop
		// below empties every slot, so anything queued before onCreate is dropped.
		if (s_MonitoringPacketData == null)
		{
			s_MonitoringPacketData = new byte[MaxDataMemoryNum][MaxPacketSize];
		}
		if (s_MonitoringPacketDataSize == null)
		{
			s_MonitoringPacketDataSize = new int[MaxDataMemoryNum];
		}
		for (int i = 0 ; i < MaxDataMemoryNum ; i++)
		{
			Arrays.fill(s_MonitoringPacketData[i], (byte)0x00);
			s_MonitoringPacketDataSize[i] = 0;
		}
		if (s_SendPacket == null)
		{
			s_SendPacket = new DatagramPacket(s_MonitoringPacketData[0], 0);
		}
		// Port 0 means that no destination has been resolved yet; MonitoringDataSender sends
		// nothing until MonitoringServerAddressResolve sets a real port.
		s_SendPacket.setPort(0);
		try
		{
			// If this fails the socket stays null, the send in MonitoringDataSender throws, and
			// the caught exception ends that pass.
			if (this.m_SendSocket == null)
			{
				this.m_SendSocket = new DatagramSocket();
			}
		}
		catch (Exception ex)
		{
			this.m_SendSocket = null;
		}
		if (s_DirectMonitoringDataReceiver == null)
		{
			s_DirectMonitoringDataReceiver = new DirectMonitoringDataReceiver();
		}
		// The static flag keeps the receiver registered at most once per process, even when the
		// service is created again.
		if (DirectMonitoringDataSender.s_IsCallDirectMonitoringDataReceiver == false)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(DirectMonitoringDataSender.Action);
			// Only this app's own broadcasts are taken, where Android can say so (13 and later).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(DirectMonitoringDataSender.s_DirectMonitoringDataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(DirectMonitoringDataSender.s_DirectMonitoringDataReceiver, intentFilter);
			}
			s_IsCallDirectMonitoringDataReceiver = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startId doubles as the notification id, and this runs before any check, so even a start
		// call that is turned away enters the foreground.
		startForeground(startId, new Notification());

		try
		{
			// A null intent, or one without a component, throws here, and the service stops
			// instead of running without a package to watch.
			this.m_PackageName = intent.getComponent().getPackageName();
		}
		catch(Exception ex)
		{
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		// Later start calls return here, so only one worker thread runs until onDestroy clears the
		// flag.
		if (s_IsOnStart == true)
		{
			return Service.START_NOT_STICKY;
		}
		s_IsOnStart = true;

		this.m_Context = this;
		this.m_WifiManager = (WifiManager)this.m_Context.getSystemService(Context.WIFI_SERVICE);
		this.m_ActivityManager = (ActivityManager)this.m_Context.getSystemService(Context.ACTIVITY_SERVICE);
		this.m_ConnectivityManager = (ConnectivityManager)this.m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		s_IsLoop = true;
		s_Thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while (s_IsLoop == true)
					{
						// Clearing the flag and continuing ends the loop at once, skipping the
						// sleep, and leads to stopSelf.
						if (DirectFacade.IsExistProcess(m_ActivityManager, m_PackageName) == false)
						{
							s_IsLoop = false;
							continue;
						}
						// Resolution comes first, so on the first pass with a network the port is
						// already set when sending is tried.
						MonitoringServerAddressResolve();
						MonitoringDataSender();
						try
						{
							// An interrupt only shortens this wait, and the loop runs on.
							Thread.sleep(DirectMonitoringDataSender.MainThreadSleepTime);
						}
						catch(InterruptedException ex)
						{
						}
					}
					stopSelf();
				}
				catch(Exception ex)
				{
					// Any exception that escapes a pass also stops the service.
					stopSelf();
				}
			}
		};
		s_Thread.start();
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The worker sees the cleared loop flag after its current sleep, and clearing s_IsOnStart
		// lets a later start call begin again.
		DirectMonitoringDataSender.s_IsOnStart = false;
		DirectMonitoringDataSender.s_IsLoop = false;
		long currentTime = System.currentTimeMillis();
		// The thread is polled every 4000 ms while the 15000 ms window is open. If it stays alive,
		// the method sleeps at about 0, 4, 8 and 12 s, so the wait ends at about 16 s.
		while ((DirectMonitoringDataSender.s_Thread != null) &&
		       (DirectMonitoringDataSender.s_Thread.isAlive() == true) &&
		       ((WaitIsThreadAliveTimeOut + currentTime) >= System.currentTimeMillis()))
		{
			try
			{
				Thread.sleep(MainThreadSleepTime);
			}
			catch(InterruptedException ex)
			{
			}
		}

		this.m_Context = null;
		this.m_WifiManager = null;
		this.m_ActivityManager = null;
		this.m_ConnectivityManager = null;
		this.m_PackageName = null;
		this.m_MonitoringDataServerAddress = null;
		this.m_RetryCountOfMonitoringServerAddressResolve = 0;

		this.m_SendSocket.close();
		this.m_SendSocket = null;

		stopForeground(true);
		// Killing the process ends any thread still alive after the wait and discards all static
		// state.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	//----------------------------------------------------------------------

	private boolean IsNetworkConnected()
	{
		try
		{
			// Reports connected only when an active network exists and says so, and any exception
			// counts as not connected.
			NetworkInfo networkInfo = this.m_ConnectivityManager.getActiveNetworkInfo();
			if (networkInfo == null)
			{
				return false;
			}
			else
			{
				return networkInfo.isConnected();
			}
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	private void MonitoringServerAddressResolve()
	{
		// The guards run in order: retries used up, address already known, no network. Only a
		// lookup that is actually tried can raise the counter.
		if (this.m_RetryCountOfMonitoringServerAddressResolve > MaxRetryCountOfMonitoringServerAddressResolve)
		{
			return;
		}

		if (this.m_MonitoringDataServerAddress != null)
		{
			return;
		}

		if (IsNetworkConnected() == false)
		{
			return;
		}

		try
		{
			// A failed lookup throws, so control falls through to the increment. On success the
			// address and port are set on the shared packet, and that lets sending start.
			this.m_MonitoringDataServerAddress = InetAddress.getByName(DirectMonitoringDataSender.MonitoringDataServerAddress);
			if (this.m_MonitoringDataServerAddress != null)
			{
				s_SendPacket.setAddress(this.m_MonitoringDataServerAddress);
				s_SendPacket.setPort(MonitoringDataSendPort);

				return;
			}
		}
		catch(Exception ex)
		{
		}
		this.m_RetryCountOfMonitoringServerAddressResolve++;
	}

	private synchronized void MonitoringDataSender()
	{
		if (s_SendPacket.getPort() == 0)
		{
			return;
		}

		if (IsNetworkConnected() == false)
		{
			return;
		}

		// Each round takes the lowest filled slot, sends it and frees it. With slots 0 and 3
		// filled it sends 0, then 3, then the index is -1 and the loop breaks. A failed send also
		// breaks the loop, and that slot stays queued for the next pass.
		int index = -1;
		while (true)
		{
			try
			{
				index = FindMonitoringPacketDataIndex();
				if (index < 0)
				{
					break;
				}
				s_SendPacket.setData(s_MonitoringPacketData[index], 0, s_MonitoringPacketDataSize[index]);
				this.m_SendSocket.send(s_SendPacket);
				// A size of 0 frees the slot; only byte 0 is cleared, since SetMonitoringData
				// zero-fills the whole slot before reuse.
				s_MonitoringPacketData[index][0] = (byte)0x00;
				s_MonitoringPacketDataSize[index] = 0;
			}
			catch(Exception ex)
			{
				break;
			}
		}
	}

	private int FindMonitoringPacketDataIndex()
	{
		// Returns the first slot with a nonzero size, or -1 when all are free.
		for (int i = 0 ; i < MaxDataMemoryNum ; i++)
		{
			if (s_MonitoringPacketDataSize[i] != 0)
			{
				return i;
			}
		}
		return -1;
	}

	private static int FindEmptyMonitoringPacketDataIndex()
	{
		// Returns the first free slot, or -1 when all 16 hold data.
		for (int i = 0 ; i < MaxDataMemoryNum ; i++)
		{
			if (s_MonitoringPacketDataSize[i] == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copies length bytes into the first free slot, and drops the data if all 16 are full. Length
	 * 0 leaves the slot free, and a negative length queues nothing. A length over 1472, or longer
	 * than data, ends in a caught exception with the size still 0, so nothing is queued.
	 */
	public static synchronized void SetMonitoringData(byte[] data, int length)
	{
		try
		{
			int index = FindEmptyMonitoringPacketDataIndex();
			if ((index < 0) || (length < 0))
			{
				return;
			}
			// Zero-filling first keeps bytes left over from a longer earlier packet out of this
			// slot.
			Arrays.fill(s_MonitoringPacketData[index], (byte)0x00);
			for (int i = 0 ; i < length ; i++)
			{
				s_MonitoringPacketData[index][i] = data[i];
			}
			// The size is written only after the copy, so the slot counts as filled only once all
			// its bytes are in place.
			s_MonitoringPacketDataSize[index] = length;
		}
		catch(Exception ex)
		{
		}
	}
}
