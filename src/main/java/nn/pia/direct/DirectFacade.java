/*
 * Drives Android Wi-Fi and Wi-Fi Direct for a local session: it creates or removes a P2P group,
 * advertises a DNS-SD service whose TXT record carries session fields plus the group's SSID and
 * passphrase, discovers peers' services, and joins a chosen peer's group as an ordinary WPA
 * network bound to the process. Each asynchronous WifiP2pManager request is made blocking.
 * StartAsyncProcessing resets a two-party CyclicBarrier, the request goes out with the shared
 * action listener, and WaitAsyncProcessing meets whichever thread calls AsyncProcessCountDown,
 * with the outcome recorded by SetAsyncResult into s_AsyncResult. Most state is static and so
 * shared by every instance. Initialize must run before the instance operations, because it creates
 * the channel, receiver, barrier and buffers they dereference; Finalize stops the monitor service,
 * unregisters the receiver and releases any network binding.
 */
package nn.pia.direct;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DirectFacade {
	private static final String Tag = "DirectFacade";
	private static final String CallTag = "DirectFacadeCalled";
	/**
	 * Result codes returned by the operations below. 0 means success, and SetAsyncResult maps
	 * WifiP2pManager failure reasons onto some of the others.
	 */
	public static final int ResultDescription_Success = 0;
	public static final int ResultDescription_TemporaryUnavailable = 1;
	public static final int ResultDescription_WifiOff = 2;
	public static final int ResultDescription_Unsupported = 3;
	public static final int ResultDescription_WifiDirectBusyError = 4;
	public static final int ResultDescription_NoServiceRequests = 5;
	public static final int ResultDescription_TimeOut = 6;
	public static final int ResultDescription_ErrorOccurred = 7;
	/**
	 * Milliseconds each party waits at the barrier. Both WaitAsyncProcessing and
	 * AsyncProcessCountDown use it, so an operation whose completion does not arrive within one
	 * second reports ResultDescription_TimeOut.
	 */
	private static final long CyclicBarrierAwaitTimeout = 1000;
	/**
	 * Length in bytes of a device address buffer. SetConnectDeviceAddress copies exactly this
	 * many, and SetConnectSsidAndPassword compares whole arrays, so stored addresses must have
	 * this length to match.
	 */
	public static final int MaxDeviceAAddressSize = 18;
	/**
	 * Instance name and service type of the advertised DNS-SD service, passed to
	 * WifiP2pDnsSdServiceInfo.newInstance in AddLocalService.
	 */
	private static final String DnsInstanceName = "PiaDirectTest";
	private static final String DnsServiceType = "_pia._tcp";
	/**
	 * Fixed length of every array GetByte returns, including its terminating zero byte.
	 */
	private static final int MaxByteDataSize = 256;
	/**
	 * Finalize polls for the monitor process at this interval, in milliseconds.
	 */
	private static final int CallIsExistProcessInterval = 50;
	/**
	 * IsExistProcess stops scanning the process list after this many milliseconds and reports
	 * false.
	 */
	private static final int IsExistProcessTimeOut = 1000;
	/**
	 * Upper bound in milliseconds on Finalize's loop of stopping the monitor service and waiting
	 * for its process to disappear.
	 */
	private static final int WaitIsExistProcessTimeOut = 20000;
	private static final int CallSaveConfigurationInterval = 500;
	private static final int WaitSaveConfigurationTimeOut = 10000;
	private static final int WaitNetworkInterfaceEnumerationTimeOut = 5000;
	private static final String CommonKey = "YOUR_COMMON_KEY";
	/**
	 * Poll interval and overall limit in milliseconds for the Wi-Fi enable and disable waits in
	 * ResetWifi, EnableWifi and DisableWifi. Reaching the limit ends the wait without any error.
	 */
	public static final int WaitChangeWiFiStateTime = 100;
	public static final int WaitChangeWiFiStateTimeOut = 20000;
	/**
	 * Static, so the constructor or Finalize of any instance clears it for all of them. Most Wi-Fi
	 * methods check it for null before use.
	 */
	private static WifiManager      s_WifiManager = null;
	private WifiP2pManager          m_WifiP2pManager = null;
	private ActivityManager			m_ActivityManager = null;
	private ConnectivityManager		m_ConnectivityManager = null;
	/**
	 * Channel from WifiP2pManager.initialize. It is created once, kept across Initialize and
	 * Finalize, and passed to every P2P request.
	 */
	private static WifiP2pManager.Channel   s_Channel = null;
	/**
	 * Single listener handed to every async P2P request. Its Startup must return true before a
	 * request is sent, and its Cleanup runs after a timed-out wait.
	 */
	private static DirectActionListener     s_DirectActionListener = null;
	private static DirectBroadcastReceiver  s_DirectBroadcastReceiver = null;
	/**
	 * Records whether the broadcast receiver is registered, so Initialize registers it only once
	 * and Finalize unregisters it only when it is registered.
	 */
	private static boolean                  s_IsCallDirectBroadcastReceiver = false;
	/**
	 * Changed only through SetWifiP2pEnabled. While it is false, GetUseWifiP2pResult refuses P2P
	 * requests with TemporaryUnavailable.
	 */
	private static boolean                  s_IsWifiP2pEnabled = false;
	/**
	 * Outcome of the last group query made by IsExistGroup or IsExistHostGroup.
	 */
	private static boolean                  s_IsAsyncSuccess = false;
	/**
	 * Result code of the last async request. SetAsyncResult writes it, and a failed barrier wait
	 * overwrites it with the wait's own code.
	 */
	private static int                      s_AsyncResult = 0;
	/**
	 * Address of the peer to join. SetConnectDeviceAddress fills it, and SetConnectSsidAndPassword
	 * matches it against discovered services.
	 */
	private static byte[]					s_ConnectDeviceAddress = null;
	/**
	 * Two-party barrier: one party is the thread issuing a request, the other is whoever calls
	 * AsyncProcessCountDown.
	 */
	private static CyclicBarrier			s_CyclicBarrier = null;
	/**
	 * AddNetwork reuses this one object for every network it adds, so fields set earlier persist
	 * into later additions.
	 */
	private static WifiConfiguration		s_WifiConfig = null;
	private static WifiP2pDnsSdServiceRequest	s_DnsServiceRequest = null;
	/**
	 * Scratch map holding TXT record entries while AddLocalService builds a service info. It is
	 * cleared after each registration request is sent.
	 */
	private static Map<String, String>		s_DnsDeviceInfo = null;
	/**
	 * Service info last built by AddLocalService. RemoveLocalService unregisters it and treats
	 * null as nothing to remove.
	 */
	private static WifiP2pDnsSdServiceInfo	s_DnsServiceInfo = null;
	/**
	 * Set together with m_LocalCommunicationId by AddServiceRequest. The getters for discovered
	 * services filter with both, so before that call they filter by 0.
	 */
	private short					m_SceneId = 0;
	private static DirectServiceDeviceInfo	s_ServiceDeviceInfo = null;
	private static DirectGroupInfoListener 	s_GroupInfoListener = null;
	/**
	 * SSID and passphrase of the group to advertise or join. IsExistGroup fills them from the own
	 * group, or SetConnectSsidAndPassword fills them from a discovered peer.
	 */
	private String					m_ConnectSsid = null;
	private String					m_ConnectPassword = null;
	private long                                    m_LocalCommunicationId = 0;
	/**
	 * Build properties are converted once, at class loading. GetByte reads only the compile-time
	 * constant MaxByteDataSize, so these initializers work wherever they sit among the static
	 * fields.
	 */
	private static final byte[] 			DeviceBoard               = GetByte(android.os.Build.BOARD);

	public static final int LollipopApiLevel = 21;
	public static final int MarshmallowApiLevel = 23;
	public static final int NougatApiLevel = 24;
	public static final int OreoApiLevel = 26;

	private static final byte[] 			DeviceBootloader          = GetByte(android.os.Build.BOOTLOADER);
	private static final byte[] 			DeviceBrand               = GetByte(android.os.Build.BRAND);
	private static final byte[] 			DeviceName                 = GetByte(android.os.Build.DEVICE);
	private static final byte[] 			DeviceDisplay             = GetByte(android.os.Build.DISPLAY);
	private static final byte[] 			DeviceFingerPrint         = GetByte(android.os.Build.FINGERPRINT);
	private static final byte[] 			DeviceHardware            = GetByte(android.os.Build.HARDWARE);
	private static final byte[] 			DeviceHost                = GetByte(android.os.Build.HOST);
	private static final byte[] 			DeviceId                  = GetByte(android.os.Build.ID);
	private static final byte[] 			DeviceManufacturer        = GetByte(android.os.Build.MANUFACTURER);
	private static final byte[] 			DeviceModel               = GetByte(android.os.Build.MODEL);
	private static final byte[] 			DeviceProduct             = GetByte(android.os.Build.PRODUCT);
	private static final byte[] 			DeviceTags                = GetByte(android.os.Build.TAGS);
	private static final byte[] 			DeviceTime                = GetByte(String.valueOf(android.os.Build.TIME));
	private static final byte[] 			DeviceType                = GetByte(android.os.Build.TYPE);
	private static final byte[] 			DeviceUnknown             = GetByte("unknown");
	private static final byte[] 			DeviceUser                = GetByte(android.os.Build.USER);
	private static final byte[] 			DeviceVersionCodename     = GetByte(android.os.Build.VERSION.CODENAME);
	private static final byte[] 			DeviceVersionIncremental  = GetByte(android.os.Build.VERSION.INCREMENTAL);
	private static final byte[] 			DeviceVersionRelease      = GetByte(android.os.Build.VERSION.RELEASE);
	private static String                           s_DirectMonitorProcessName = null;
	private static Intent                           s_DirectMonitorIntentClass = null;
	private static Intent                           s_DirectMonitoringDataSenderIntentClass = null;
	private static Intent                           s_DirectMonitoringDataSenderIntentAction = null;
	private Context                                 m_Context = null;
	/**
	 * Channel number passed as the second int to setWifiP2pChannels; the six-argument
	 * AddLocalService stores it.
	 */
	private int				m_ChangeChannel = 0;

    private static boolean 		        	s_IsCallInitialize = false;

    
    /* Constructor */
	public DirectFacade() {
		// Clears the static WifiManager as well, so creating an instance leaves every instance
		// without Wi-Fi access until Initialize runs again.
		s_WifiManager = null;
		m_WifiP2pManager = null;
		m_ActivityManager = null;
		m_ConnectivityManager = null;
		m_ConnectSsid = null;
		m_ConnectPassword = null;
		m_LocalCommunicationId = 0;
		m_SceneId = 0;
		m_ChangeChannel = 0;
	}
    
	/* Initialize */
	/**
	 * ライブラリの初期化処理を行う。<br>
	 * 処理内容は以下の通り。<br>
	 * 各システムサービスの取得、WifiP2pのチャネルの初期化、DirectBroadcastReceiverの生成と初期化処理、
	 * 参照変数の実体の作成と初期化処理、ブロードキャストレシーバのインテントフィルタの生成と設定かつ登録処理、
	 * DirectMonitorとDirectMonitoringDataSenderの各サービスの起動処理。<br>
	 * 戻り値は以下の通り。<br>
	 * ResultDescription_Success(0)は、正常に処理が終了したことを示す。<br>
	 * ResultDescription_ErrorOccurred(7)は、サービスの起動に失敗したことを示す。<br>
	 * @param context				Contextクラスのオブジェクト
	 * @return						Initializeの結果。
	 */
	private synchronized int Initialize(Context context) {
		s_IsCallInitialize = true;
		m_Context = context;
		s_WifiManager = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
		m_WifiP2pManager = (WifiP2pManager)m_Context.getSystemService(Context.WIFI_P2P_SERVICE);
		m_ActivityManager = (ActivityManager)m_Context.getSystemService(Context.ACTIVITY_SERVICE);
		m_ConnectivityManager = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The channel and receiver are created only once per process and reused by later
		// Initialize calls. The receiver needs both the P2P manager and the channel.
		if ((s_Channel == null) && (m_WifiP2pManager != null)) {
			s_Channel = m_WifiP2pManager.initialize(m_Context, m_Context.getMainLooper(), null);
		}
		if((s_DirectBroadcastReceiver == null) && (m_WifiP2pManager != null) && (s_Channel != null)) {
			s_DirectBroadcastReceiver = new DirectBroadcastReceiver(m_WifiP2pManager, s_Channel);
		}
		if (s_DirectBroadcastReceiver != null) {
			s_DirectBroadcastReceiver.Initialize();
		}
		if (s_DirectActionListener == null) {
            s_DirectActionListener = new DirectActionListener();
		}
		m_ConnectSsid = null;
		m_ConnectPassword = null;
		// The address buffer is kept but zeroed, so a peer chosen before re-initialization is
		// forgotten.
		if (s_ConnectDeviceAddress == null) {
			s_ConnectDeviceAddress = new byte[MaxDeviceAAddressSize];
		}
		if (s_ConnectDeviceAddress != null) {
			Arrays.fill(s_ConnectDeviceAddress, (byte) 0);
		}

		if (s_CyclicBarrier == null) {
			// Two parties: the requesting thread and the completion side. No barrier action runs
			// when they meet.
			s_CyclicBarrier = new CyclicBarrier(2, null);
		}

		if (s_WifiConfig == null) {
			s_WifiConfig = new WifiConfiguration();
		}

		if (s_DnsServiceRequest == null) {
			s_DnsServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		}

		if (s_DnsDeviceInfo == null) {
			s_DnsDeviceInfo = new HashMap<String, String>();
		}

		// Dropping the last service info makes RemoveLocalService return success without a request
		// until AddLocalService builds a new one.
		s_DnsServiceInfo = null;
		if (s_ServiceDeviceInfo == null) {
			s_ServiceDeviceInfo = new DirectServiceDeviceInfo();
		}
		if (s_ServiceDeviceInfo != null) {
			s_ServiceDeviceInfo.Initialize();
		}
		if (s_GroupInfoListener == null) {
			s_GroupInfoListener = new DirectGroupInfoListener();
		}
		if (s_GroupInfoListener != null) {
			s_GroupInfoListener.Initialize();
		}
		// Listens for P2P state, peer, connection and own-device changes plus battery changes. The
		// flag prevents a second registration of the same receiver on repeated Initialize calls.
		if (!s_IsCallDirectBroadcastReceiver) {
			/* ブロードキャストを設定する */
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentfilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			intentfilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentfilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			if (m_Context != null) {
				m_Context.registerReceiver(s_DirectBroadcastReceiver, intentfilter);
				s_IsCallDirectBroadcastReceiver = true;
			}
		}

		if (s_DirectMonitorIntentClass == null) {
			s_DirectMonitorIntentClass = new Intent(m_Context, DirectMonitor.class);
		}
		if (s_DirectMonitorProcessName == null) {
			// The monitor runs in its own process, named as the package plus a suffix.
			// IsExistProcess uses that name to detect it.
			s_DirectMonitorProcessName = s_DirectMonitorIntentClass.getComponent().getPackageName() + ":DirectMonitor";
		}
		// The service is started only when no such process is found. From API 26
		// startForegroundService is used. A null ComponentName makes Initialize return
		// ErrorOccurred at once, skipping the later steps, including the async state reset.
		if (!IsExistProcess(m_ActivityManager, s_DirectMonitorProcessName)) {
			if (Build.VERSION.SDK_INT < OreoApiLevel) {
				if (m_Context.startService(s_DirectMonitorIntentClass) == null) {
					return ResultDescription_ErrorOccurred;
				}
			} else {
				if (m_Context.startForegroundService(s_DirectMonitorIntentClass) == null) {
					return ResultDescription_ErrorOccurred;
				}
			}
		}

		if (s_DirectMonitoringDataSenderIntentClass == null) {
			s_DirectMonitoringDataSenderIntentClass = new Intent(m_Context, DirectMonitoringDataSender.class);
		}
		// Same detection and start for the data sender service's process.
		if (!IsExistProcess(m_ActivityManager, s_DirectMonitoringDataSenderIntentClass.getComponent().getPackageName() + ":DirectMonitoringDataSender")) {
			if (Build.VERSION.SDK_INT < OreoApiLevel) {
				if (m_Context.startService(s_DirectMonitoringDataSenderIntentClass) == null) {
					return ResultDescription_ErrorOccurred;
				}
			} else {
				if (m_Context.startForegroundService(s_DirectMonitoringDataSenderIntentClass) == null) {
					return ResultDescription_ErrorOccurred;
				}
			}
		}
		// Broadcast intent that SetMonitoringData reuses for every monitoring packet.
		if (s_DirectMonitoringDataSenderIntentAction == null) {
			s_DirectMonitoringDataSenderIntentAction = new Intent(DirectMonitoringDataSender.Action);
		}

		// The session ids, the channel and the async bookkeeping are reset only on the success
		// path.
		m_LocalCommunicationId = 0;
		m_SceneId = 0;
		m_ChangeChannel = 0;
		s_AsyncResult = ResultDescription_Success;
		s_IsAsyncSuccess = false;

		return ResultDescription_Success;
	}
	
    /* Finalize */
	/**
	 * ライブラリの終了処理を行う。<br>
	 * 処理内容は以下の通り。<br>
	 * DirectMonitorサービスを停止してプロセスの終了を待ち、
	 * DirectBroadcastReceiver、サービスデバイス情報、グループ情報リスナーの終了処理を行う。
	 * この他、参照変数を初期化するとともに、プロセスのネットワークへのバインドを解除する。<br>
	 */
	private synchronized void Finalize() {
		s_IsCallInitialize = false;
		if ((s_DirectMonitorIntentClass != null) && (m_Context != null)) {
			// Repeatedly asks the monitor service to stop and polls every
			// CallIsExistProcessInterval ms until its process is gone or 20 s have passed. In
			// either case the intent is dropped, so the next Initialize creates a new one.
			long startTime = System.currentTimeMillis();
			while (true) {
				try {
					m_Context.stopService(s_DirectMonitorIntentClass);
				} catch (Exception e) {
				}
				if ( (!IsExistProcess(m_ActivityManager, s_DirectMonitorProcessName))
						|| ((startTime + WaitIsExistProcessTimeOut) < System.currentTimeMillis()) ) {
					s_DirectMonitorIntentClass = null;
					break;
				}
				try {Thread.sleep(CallIsExistProcessInterval);} catch (InterruptedException e) {}
			}
		}
		// The receiver object is kept for reuse; only its registration is undone.
		if (s_DirectBroadcastReceiver != null) {
			s_DirectBroadcastReceiver.Finalize();
			if (s_IsCallDirectBroadcastReceiver) {
				m_Context.unregisterReceiver(s_DirectBroadcastReceiver);
				s_IsCallDirectBroadcastReceiver = false;
			}
		}
		if (s_ServiceDeviceInfo != null) {
			s_ServiceDeviceInfo.Finalize();
		}
		if (s_GroupInfoListener != null) {
			s_GroupInfoListener.Finalize();
		}
		s_DnsServiceInfo = null;
		m_Context = null;
		s_WifiManager = null;
		m_WifiP2pManager = null;
		m_ActivityManager = null;
		// Releases any binding made by BindWifiDirectAp, using the API that matches the platform
		// level. Below API 21 BindWifiDirectAp binds nothing, so nothing is released.
		if (m_ConnectivityManager != null) {
			if (Build.VERSION.SDK_INT >= MarshmallowApiLevel) {
				m_ConnectivityManager.bindProcessToNetwork(null);
			} else if (Build.VERSION.SDK_INT >= LollipopApiLevel) {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}
			m_ConnectivityManager = null;
		}
		m_ConnectSsid = null;
		m_ConnectPassword = null;
	}

    /* IsExistProcess */
    /**
     * 引数で指定された名前のプロセスが存在しているか否かを確認する。
     * @param activityManager               アクティビティーマネージャ
     * @param processName                   プロセス名
     * @return                              プロセスの存在確認結果(true:存在している、false:存在していない)
     */
	public static synchronized boolean IsExistProcess(ActivityManager activityManager, String processName) {
		// この処理は遅いので1秒後タイムアウトを行う
		
		try {
			// The deadline is checked after each process entry. A long list walk that passes 1000
			// ms returns false even if the process exists further on.
			long startTime = System.currentTimeMillis();
			for (ActivityManager.RunningAppProcessInfo i : activityManager.getRunningAppProcesses()) {
				// Before API 26 a matching process at IMPORTANCE_BACKGROUND counts as absent; from
				// API 26 one at IMPORTANCE_CACHED does. Any other importance counts as running.
				if (Build.VERSION.SDK_INT < OreoApiLevel) {
					if (i.processName.equals(processName)) {
						if (i.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
							return true;
						}
					}
				} else {
					if (i.processName.equals(processName)) {
						if (i.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
							return true;
						}
					}
				}
				if ((startTime + IsExistProcessTimeOut) < System.currentTimeMillis()) {
					return false;
				}
			}
		} catch(Exception e){
		}
		
		// Reached when no entry matches, or when the walk throws, for example on a null process
		// list.
		return false;
	}

    /* ResetServiceDeviceInfoList */
	/**
	 * ピアの検索結果を完全に消去する。
	 */
    private synchronized void ResetServiceDeviceInfoList() {
   		// Delegates to the receiver, which holds the discovered services; the receiver must
   		// already exist, so Initialize must have run.
   		s_DirectBroadcastReceiver.ResetServiceDeviceInfoArray();
    }
	
    /* ResetWifi */
	/**
	 * Wifiの再起動を行う。<br>
	 * 処理内容は以下の通り。<br>
	 * Wifiを停止し、Wifiが無効になるまで待った後、Wifiを有効にして有効になるまで待つ。<br>
	 */
	private synchronized void ResetWifi() {
        if (s_WifiManager == null) {
            return;
        }
		// Disconnects before disabling, then waits for DISABLED and afterwards for ENABLED. Each
		// wait polls every 100 ms for up to 20 s. A timeout is not reported, and the method
		// returns in whatever state Wi-Fi reached.
		s_WifiManager.disconnect();
	    s_WifiManager.setWifiEnabled(false);
    	//無効化されるまで待つ
		long startTime = System.currentTimeMillis();
        while(true) {
            if (s_WifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            	break;
            }
            if ((startTime + WaitChangeWiFiStateTimeOut) < System.currentTimeMillis()) {
                break;
            }
            try {Thread.sleep(WaitChangeWiFiStateTime);} catch (InterruptedException e) {}
        }
	    s_WifiManager.setWifiEnabled(true);
    	//再び有効化されるまで待つ
		startTime = System.currentTimeMillis();
        while(true) {
            if (s_WifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            	break;
            }
            if ((startTime + WaitChangeWiFiStateTimeOut) < System.currentTimeMillis()) {
            	break;
            }
            try {Thread.sleep(WaitChangeWiFiStateTime);} catch (InterruptedException e) {}
        }
	}

	/* PrintAsyncProcessingErrorReason */
	/**
	 * 非同期処理失敗の原因を受け取る。出力は行わない。
	 * @param errorcode 非同期処理の失敗時のエラーコード
	 */
	private static synchronized void PrintAsyncProcessingErrorReason(int errorcode) {
		switch (errorcode) {
		case ResultDescription_Success:
			return;
		case ResultDescription_TemporaryUnavailable:
			break;
		case ResultDescription_WifiOff:
			break;
		case ResultDescription_Unsupported:
			break;
		case ResultDescription_WifiDirectBusyError:
			break;
		case ResultDescription_NoServiceRequests:
			break;
		case ResultDescription_TimeOut:
			break;
		case ResultDescription_ErrorOccurred:
			break;
		}
	}
	
    /* SetWifiP2pEnabled */
	/**
	 * WifiDirectのブロードキャストがオンになっているか、オフになっているかの状態を設定する。<br>
    * この状態変数は非同期処理の可否を判断する際に参照される。
    * @param iswifip2penabled WifiP2pの稼働状態(true:WifiP2p稼働中、false:WifiP2p非稼働)
	 */
	public static synchronized void SetWifiP2pEnabled(boolean iswifip2penabled) {
		// Initialize does not reset this flag, so a value set during an earlier session persists
		// into the next one.
		s_IsWifiP2pEnabled = iswifip2penabled;
	}

    /* GetUseWifiP2pResult */
	/**
	 * Wifiの稼働及びWifiP2pの稼働を確認する。<br>
    * @return 利用可能なら0、利用不可能なら0以外を返す
	 */
	private synchronized int GetUseWifiP2pResult() {
        // The first failing check decides the result. A missing WifiManager gives ErrorOccurred
        // and Wi-Fi not ENABLED gives WifiOff. An unset P2P flag, or no local device address yet,
        // gives TemporaryUnavailable, and a missing P2P manager gives ErrorOccurred. Example:
        // Wi-Fi on but P2P not yet reported enabled returns 1.
        int ret = ResultDescription_Success;
        if (s_WifiManager == null) {
            ret = ResultDescription_ErrorOccurred;
        } else if (s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            ret = ResultDescription_WifiOff;
        } else if (!s_IsWifiP2pEnabled) {
            ret = ResultDescription_TemporaryUnavailable;
        } else if (GetLocalDeviceAddress() == null) {
            ret = ResultDescription_TemporaryUnavailable;
        } else if (m_WifiP2pManager == null) {
            ret = ResultDescription_ErrorOccurred;
        }
		return ret;
	}
	
    /* SetAsyncResult */
	/**
	 * 非同期処理の成否を受け取るメソッド。<br>
	 * 成否の状態に応じてセットする値を変える。<br>
    * @param reason	非同期処理の成否(-1:成功、それ以外:WifiP2pManagerの失敗理由)
	 */
	public static synchronized void SetAsyncResult(int reason) {
		// Maps WifiP2pManager failure reasons onto this class's codes, and -1 is treated as
		// success. A reason matching no case leaves s_AsyncResult as it was. Example: BUSY stores
		// ResultDescription_WifiDirectBusyError, 4.
		switch(reason) {
		case WifiP2pManager.ERROR:
			s_AsyncResult = ResultDescription_ErrorOccurred;
			break;
		case WifiP2pManager.NO_SERVICE_REQUESTS:
			s_AsyncResult = ResultDescription_NoServiceRequests;
			break;
		case WifiP2pManager.BUSY:
			s_AsyncResult = ResultDescription_WifiDirectBusyError;
			break;
		case WifiP2pManager.P2P_UNSUPPORTED:
			s_AsyncResult = ResultDescription_Unsupported;
			break;
		case -1:
			s_AsyncResult = ResultDescription_Success;
		default:
			break;
		}
		PrintAsyncProcessingErrorReason(s_AsyncResult);
	}

    /* AsyncProcessCountDown */
	/**
	 * 非同期処理を終了する。<br>
	 * 処理内容は以下の通り。<br>
	 * 待ち合わせるスレッドの数は1(本クラスの非同期処理を行う部分)。待ち合わせが完了したら次のステップに進む。<br>
	 */
	public static synchronized void AsyncProcessCountDown() {
		// Being static synchronized, it locks the class rather than an instance. That lets it
		// reach the barrier while an instance method holding its own lock waits in
		// WaitAsyncProcessing. Failures are swallowed, including a one-second timeout that breaks
		// the barrier.
		try {
			s_CyclicBarrier.await(CyclicBarrierAwaitTimeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
	}
	
    /* StartAsyncProcessing */
	/**
	 * 非同期処理を始める。<br>
    * バリアで待機中のスレッドがなくなるのを待ち、
    * 待ち合わせる数をリセットして次のステップに進む。<br>
	 */
	private synchronized void StartAsyncProcessing() {
		// Spins without sleeping until no thread waits at the barrier, so a late arrival from an
		// earlier request has met its party or timed out. reset then repairs a barrier that an
		// earlier timeout broke, before the next request is sent.
		while (true) {
			if(s_CyclicBarrier.getNumberWaiting() == 0) {
				break;
			}
		}
		s_CyclicBarrier.reset();
	}
	
    /* WaitAsyncProcessing */
	/**
	 * 非同期処理が終了するまで待つ。<br>
	 * 処理内容は以下の通り。<br>
	 * 非同期処理の終了側とバリアで待ち合わせる。<br>
	 * なお、タイムアウトした場合はResultDescription_TimeOutを返す。<br>
	 * @return	待ち合わせの結果
	 */
	private synchronized int WaitAsyncProcessing() {
		// Success here means only that the completion side arrived within one second; the
		// operation's own outcome is read from s_AsyncResult by the caller. A timeout breaks the
		// barrier, and StartAsyncProcessing resets it before the next request.
		int ret = ResultDescription_Success;
		try {
			s_CyclicBarrier.await(CyclicBarrierAwaitTimeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			ret = ResultDescription_TimeOut;
		} catch (InterruptedException e) {
			ret = ResultDescription_ErrorOccurred;
		} catch (BrokenBarrierException e) {
			ret = ResultDescription_ErrorOccurred;
		}
		return ret;
	}

	/* DisconnectWifiDirectAp */
	/**
	 * 接続中のアクセスポイントがWifiDirectのものであれば切断する。<br>
	 */
	private synchronized void DisconnectWifiDirectAp() {
		if (s_WifiManager == null) {
			return;
		}

		try {
			if (s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				return;
			}

			// getSSID may return the name wrapped in double quotes, so quotes are stripped before
			// testing for the Wi-Fi Direct prefix. Exceptions such as a null connection info are
			// swallowed.
			String ssid = s_WifiManager.getConnectionInfo().getSSID().replace("\"", "");
			if (ssid.startsWith("DIRECT-")) {
				s_WifiManager.disconnect();
			}
		} catch (Exception e) {
		}
	}
	
    /* IsExistGroup */
	/**
	 * Wifiの稼働及びグループの状態を確認する。<br>
    * グループが存在すれば、そのSSIDとパスワードを保持する。<br>
	 */
	private synchronized boolean IsExistGroup() {
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return false;
		}
		// Asks for the current group and blocks until the group info listener side meets the
		// barrier or one second passes.
		StartAsyncProcessing();
		m_WifiP2pManager.requestGroupInfo(s_Channel, s_GroupInfoListener);
		ret = WaitAsyncProcessing();
        if (ret != ResultDescription_Success) {
    		s_IsAsyncSuccess = false;
        }
        if (ret == ResultDescription_Success) {
			// An existing group supplies the SSID and passphrase that AddLocalService later
			// advertises under keys e and f. If there is no group, or the wait fails, the stored
			// values stay as they were and false is returned.
			WifiP2pGroup group = s_GroupInfoListener.GetGroup();
			if(group != null) {
                s_IsAsyncSuccess = true;
                m_ConnectSsid = group.getNetworkName();
                m_ConnectPassword = group.getPassphrase();
            } else {
                s_IsAsyncSuccess = false;
            }
        }

		return s_IsAsyncSuccess;
	}

    /* IsExistHostGroup */
	/**
	 * 現在のグループが保持しているSSIDとパスワードのグループであるか否かを確認する。<br>
	 */
    private synchronized boolean IsExistHostGroup() {
        final int ret_preserve = GetUseWifiP2pResult();
        if(ret_preserve != ResultDescription_Success) {
            return false;
        }
        StartAsyncProcessing();
        m_WifiP2pManager.requestGroupInfo(s_Channel, s_GroupInfoListener);
        int ret = WaitAsyncProcessing();
        if (ret != ResultDescription_Success) {
            s_IsAsyncSuccess = false;
        }
        // Succeeds only when the current group's name and passphrase both equal the stored pair. A
        // null stored SSID or password throws, and the catch turns that into false.
        if (ret == ResultDescription_Success) {
            WifiP2pGroup group = s_GroupInfoListener.GetGroup();
            try {
                if (group != null) {
                    if(m_ConnectSsid.equals(group.getNetworkName())
                            && m_ConnectPassword.equals(group.getPassphrase())) {
                        s_IsAsyncSuccess = true;
                    } else {
                        s_IsAsyncSuccess = false;
                    }
                } else {
                    s_IsAsyncSuccess = false;
                }
            } catch (Exception e) {
                s_IsAsyncSuccess = false;
            }
        }

        return s_IsAsyncSuccess;
    }

    /* CreateGroup */
	/**
	 * Wifiの稼働及びグループの状態を確認する。<br>
	 * WifiDirectのグループを作成する。<br>
	 * 結果が判明するまで待機する。<br>
	 * @return	タスク起動の結果
	 */
	private synchronized int CreateGroup() {
		// Pattern shared by every async request below. Check usability, then call Startup with the
		// operation name; false gives TemporaryUnavailable without sending anything. Then reset
		// the barrier, send and wait. A timed-out wait calls Cleanup, and any failed wait replaces
		// s_AsyncResult; otherwise s_AsyncResult holds what SetAsyncResult recorded.
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}
		if (!s_DirectActionListener.Startup("CreateGroup")) {
			return ResultDescription_TemporaryUnavailable;
		}
		StartAsyncProcessing();
		m_WifiP2pManager.createGroup(s_Channel, s_DirectActionListener);
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

     /* ByteToString */
     /**
     * Byteデータの各要素を10進数の文字列にし、カンマ区切りで連結する。
     * @param data				byteデータ変換元データ
     * @param startindex                        変換開始時のbyteデータの添字
     * @param endindex                          変換終了時のbyteデータの添字(この添字は含まない)
     * @return                                  変換後の文字列
     */
    private synchronized String ByteToString(byte[] data, int startindex, int endindex) {
    	// Writes each byte as a signed decimal followed by a comma, from startindex up to but
    	// excluding endindex, and stops early at the array's last element. Example: data {5, -3,
    	// 12} with range 0 to 3 gives "5,-3,12,". A null array gives the text null, and an empty
    	// one gives an empty string.
    	if (data == null) return "null";
    	if(data.length == 0) return "";
    	String tmpString = new String();
    	for(int i=startindex ; i < endindex ; i++) {
            tmpString += data[i];
    		tmpString += ",";
    		if (i == data.length - 1) {
    			return tmpString;
    		}
    	}
    	return tmpString;
    }

    /* AddLocalService */
	/**
	 * 引数のデータをサービスデバイス情報にセットし、ローカルサービスを登録する。<br>
	 * @param localCommunicationId	ローカル通信ID
	 * @param sceneId			シーンID
	 * @param maxentry				最大参加者数
	 * @param data						アプリケーションデータ
	 * @param datalen					アプリケーションデータのサイズ
	 * @param changeChannel			変更するチャネル
	 * @return							リクエストの結果
	 */
	private synchronized int AddLocalService(long localCommunicationId, short sceneId, short maxentry, byte[] data, int datalen, int changeChannel) {
		// Stores the session fields in the shared service device info, with the participant count
		// starting at 1, then builds and registers the service through the no-argument overload.
		// The data array is stored by reference.
		m_ChangeChannel = changeChannel;
		s_ServiceDeviceInfo.localCommunicationId = localCommunicationId;
		s_ServiceDeviceInfo.sceneId = sceneId;
		s_ServiceDeviceInfo.currentParticipantNum = 1;
		s_ServiceDeviceInfo.maxEntry = maxentry;
		s_ServiceDeviceInfo.applicationDataSize = datalen;
		s_ServiceDeviceInfo.applicationData = data;
		return AddLocalService();
	}

    /* AddLocalService */
	/**
	 * Wifiの稼働及びWifiP2pの稼働を確認する。<br>
	 * サービスデバイス情報をDNS-SDのTXTレコードに設定したサービス情報を作成し、
	 * ローカルサービスとして登録する。<br>
	 * 結果が判明するまで待機する。<br>
	 * @return							リクエストの結果
	 */
	private synchronized int AddLocalService() {
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}

		// TXT entries use short keys, all as decimal text: a is the local communication id, b the
		// scene id, c the current participants and d the maximum entries. e and f hold the stored
		// SSID and passphrase, and g holds the data size.
		s_DnsDeviceInfo.put("a", s_ServiceDeviceInfo.localCommunicationId + "");
		s_DnsDeviceInfo.put("b", s_ServiceDeviceInfo.sceneId + "");
		s_DnsDeviceInfo.put("c", s_ServiceDeviceInfo.currentParticipantNum + "");
		s_DnsDeviceInfo.put("d", s_ServiceDeviceInfo.maxEntry + "");
		s_DnsDeviceInfo.put("e", m_ConnectSsid);
		s_DnsDeviceInfo.put("f", m_ConnectPassword);
			//アプリデータセット
		s_DnsDeviceInfo.put("g", s_ServiceDeviceInfo.applicationDataSize + "");
		//アプリデータは25要素ごとに分割し、開始添字をキーとして格納する
		for(int i=0; i < s_ServiceDeviceInfo.applicationDataSize; i+=DirectServiceDeviceInfo.DirectBeaconDataDivision) {
			int endindex = i + DirectServiceDeviceInfo.DirectBeaconDataDivision;
			if(endindex > s_ServiceDeviceInfo.applicationDataSize){
				s_DnsDeviceInfo.put(i+"", ByteToString(s_ServiceDeviceInfo.applicationData, i, s_ServiceDeviceInfo.applicationDataSize));
			} else {
				s_DnsDeviceInfo.put(i+"", ByteToString(s_ServiceDeviceInfo.applicationData, i, endindex));
			}
		}

		// The new info replaces s_DnsServiceInfo even if the request below is refused or fails, so
		// RemoveLocalService then targets this one.
		s_DnsServiceInfo = WifiP2pDnsSdServiceInfo.newInstance(DnsInstanceName, DnsServiceType, s_DnsDeviceInfo);

		if (!s_DirectActionListener.Startup("AddLocalService")) {
			return ResultDescription_TemporaryUnavailable;
		}
 		StartAsyncProcessing();
		m_WifiP2pManager.addLocalService(s_Channel, s_DnsServiceInfo, s_DirectActionListener);
		// Emptied right after the request is sent, so the next build starts with no leftover chunk
		// keys from a longer payload.
		s_DnsDeviceInfo.clear();
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

    /* SetChannel */
	/**
	 * 非公開メソッドsetWifiP2pChannelsをリフレクションで呼び出し、動作チャネルを変更する。<br>
	 * @return 結果
	 */
    private synchronized int SetChannel() {
        int ret = GetUseWifiP2pResult();
        if(ret != ResultDescription_Success) {

            return ret;
        }

        try {
			// Looked up by its exact signature (Channel, int, int, ActionListener) and invoked
			// with 0 as the first int and m_ChangeChannel as the second. If the method is absent,
			// getMethod throws and the catch below handles it.
			Class cls = m_WifiP2pManager.getClass();
			Method method = cls.getMethod(
					"setWifiP2pChannels"
					, new Class[]{
							WifiP2pManager.Channel.class
							, int.class
							, int.class
							, WifiP2pManager.ActionListener.class
					}
			);

            if (!s_DirectActionListener.Startup("setWifiP2pChannels")) {
                return ResultDescription_TemporaryUnavailable;
            }

			StartAsyncProcessing();
            method.invoke(
            		m_WifiP2pManager
					, s_Channel
					, 0
					, m_ChangeChannel
					, s_DirectActionListener
			);
        } catch (Exception e) {
            // On any reflection failure the result becomes ErrorOccurred, and this thread calls
            // AsyncProcessCountDown itself. With no second party that await times out and breaks
            // the barrier. The wait below then fails, and ErrorOccurred is returned.
            s_AsyncResult = ResultDescription_ErrorOccurred;
            AsyncProcessCountDown();
        }

        ret = WaitAsyncProcessing();
        if (ret != ResultDescription_Success) {
            if (ret == ResultDescription_TimeOut) {
                s_DirectActionListener.Cleanup();
            }
            s_AsyncResult = ret;
        }
        return s_AsyncResult;
    }

    /* ClearServiceRequests */
	/**
	 * サービスのリクエストを消去する。
	 * @return リクエストの結果
	 */
	private synchronized int ClearServiceRequests() {
		// Removes the service discovery requests on the channel, so DiscoverServices needs a new
		// AddServiceRequest afterwards.
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}
		if (!s_DirectActionListener.Startup("ClearServiceRequests")) {
			return ResultDescription_TemporaryUnavailable;
		}
		StartAsyncProcessing();
		m_WifiP2pManager.clearServiceRequests(s_Channel, s_DirectActionListener);
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

    /* AddServiceRequest */
	/**
	 * 検索対象のローカル通信IDとシーンIDを設定し、サービス検索のリクエストを追加する。<br>
	 * @param localCommunicationId	ローカル通信ID
	 * @param sceneId		シーンID
	 * @return	タスク起動の結果
     */
	private synchronized int AddServiceRequest(long localCommunicationId, short sceneId) {
        int ret = GetUseWifiP2pResult();
        if(ret != ResultDescription_Success) {
            return ret;
        }
		// The ids are stored before the listener check, so the getters filter by them even if the
		// request is refused.
		m_LocalCommunicationId = localCommunicationId;
		m_SceneId = sceneId;
		if (!s_DirectActionListener.Startup("AddServiceRequest")) {
			return ResultDescription_TemporaryUnavailable;
        }
		StartAsyncProcessing();
		// Hands the ids to the receiver before the request is sent, so the filter is already in
		// place when responses can first arrive.
		s_DirectBroadcastReceiver.SetFilterServiceInfo(localCommunicationId, sceneId);
        m_WifiP2pManager.addServiceRequest(s_Channel, s_DnsServiceRequest, s_DirectActionListener);
        ret = WaitAsyncProcessing();
        if (ret != ResultDescription_Success) {
        	if (ret == ResultDescription_TimeOut) {
        		s_DirectActionListener.Cleanup();
        	}
        	s_AsyncResult = ret;
        }
		return s_AsyncResult;
	}

	/* DiscoverServices */
	/**
	 * サービスを探索する。
	 * @return 結果
	 */
	private synchronized int DiscoverServices() {
		// WifiP2pManager reports NO_SERVICE_REQUESTS when no request was added, and SetAsyncResult
		// maps that to code 5. Success means only that discovery started; results are read later
		// through GetNetworkDescription and the other per-index getters.
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}
		if (!s_DirectActionListener.Startup("DiscoverServices")) {
			return ResultDescription_TemporaryUnavailable;
		}
		StartAsyncProcessing();
		m_WifiP2pManager.discoverServices(s_Channel, s_DirectActionListener);
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

    /* SetConnectDeviceAddress */
	/**
	 * DirectFacadeクラスのSetConnectDeviceAddressメソッド。<br>
	 * 接続するデバイスのアドレスを設定する。<br>
	 * @param device	接続するデバイスのアドレス
	 */
	private synchronized void SetConnectDeviceAddress(byte[] device) {
        if (device == null) {
        	return;
        }
		// Copies exactly MaxDeviceAAddressSize bytes, so device must hold at least 18; a shorter
		// array throws ArrayIndexOutOfBoundsException. A null device keeps the previous address.
		for(int i=0 ; i < MaxDeviceAAddressSize ; i++) {
			s_ConnectDeviceAddress[i] = device[i];
		}
	}
	
    /* SetConnectSsidAndPassword */
	/**
	 * 接続するSSIDとパスワードを設定する。<br>
	 * 検索済みのサービスデバイス情報のうち、有効なものかつデバイスのアドレスと接続するデバイスのアドレスが等しいものを選択する。<br>
	 * 接続するSsidとパスワードをそのデバイスのアドレスに対応するSsidとパスワードに変更する。<br>
	 * @return 設定結果
	 */
	private synchronized boolean SetConnectSsidAndPassword() {
		if(s_DirectBroadcastReceiver == null) return false;
		DirectServiceDeviceInfo[] serviceinfo = s_DirectBroadcastReceiver.GetServiceDeviceInfoArray();
		try {
			// Walks every slot of the receiver's array and takes the first valid entry whose
			// address equals the stored one in length and byte for byte. An exception, such as
			// from a null slot, yields false.
			for (int i = 0; i < DirectBroadcastReceiver.MaxServiceDeviceInfoArraySize; i++) {
				if (serviceinfo[i].isValid) {
					/* 接続するサービスデバイスを取得する */
					if (s_ConnectDeviceAddress == null) { return false; }
					if (Arrays.equals(serviceinfo[i].deviceAddress, s_ConnectDeviceAddress)) {
						/* 接続するSSIDとパスワードをセットする */
						m_ConnectSsid = serviceinfo[i].ssid;
						m_ConnectPassword = serviceinfo[i].password;
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
    /* AddNetwork */
	/**
	 * 引数SSIDとパスワードをもとにWifiDirectのアクセスポイントの接続に必要な値を設定し、
     * WifiConfigurationに接続するネットワークを追加する。<br>
	 * @param ssid	   接続先のSSID
	 * @param password パスワード
	 * @return			追加結果
     */
	private synchronized boolean AddNetwork(String ssid, String password) {
		// ssid and password must be non-null. Quotes are stripped first, so input with or without
		// quotes ends up quoted exactly once below.
		String tmpSsid = ssid.replace("\"", "");
		String tmpPassword = password.replace("\"", "");
		// Only Wi-Fi Direct group names are accepted. Any other SSID returns false before the
		// shared configuration is touched.
		if (!tmpSsid.startsWith("DIRECT-")) {
			return false;
		}

		// WifiConfiguration.SSIDとpreSharedKeyにはダブルクォートを付与する
		s_WifiConfig.SSID = "\"" + tmpSsid + "\"";
		s_WifiConfig.preSharedKey = "\"" + tmpPassword + "\"";
		// Enabled WPA-PSK network that allows both RSN and WPA. These bits stay set in the reused
		// configuration across calls.
		s_WifiConfig.status = WifiConfiguration.Status.ENABLED;
		s_WifiConfig.priority = 1;
		s_WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		s_WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		s_WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

		if (s_WifiManager == null) {
			return false;
		}
		// addNetwork returns -1 on failure, otherwise the new network id. Before API 24 the
		// configuration is also saved explicitly.
		int response = s_WifiManager.addNetwork(s_WifiConfig);
		if ((response != -1) && (Build.VERSION.SDK_INT < NougatApiLevel)) {
			s_WifiManager.saveConfiguration();
		}

		return (response != -1);
	}
	
    /* RegisterWifiDirectAP */
	/**
	 * DirectFacadeクラスのRegisterWifiDirectAPメソッド。<br>
     * WifiDirectのアクセスポイントのネットワークを登録する。<br>
	 * 処理内容は以下の通り。<br>
	 * 接続SSIDと接続passwordをもとに、ネットワークを作成し、リストに保存する。<br>
	 * @return 設定結果
     */
	private synchronized boolean RegisterWifiDirectAP() {
		// m_ConnectSsid and m_ConnectPassword must be non-null, as set by IsExistGroup or
		// SetConnectSsidAndPassword.
		if(!AddNetwork(m_ConnectSsid, m_ConnectPassword)) {
			return false;
		}
		return true;
	}
	
	/* UnregisterWifiDirectAP */
	/**
	 * WifiConfigurationに登録済みの設定を削除する。<br>
	 * 処理内容は以下の通り。<br>
	 * getConfiguredNetworks()で取得した設定から、SSIDが"DIRECT-"で始まるネットワークを削除する。<br>
	 */
	private synchronized void UnregisterWifiDirectAP() {
		if (s_WifiManager == null) {
			return;
		}
		try {
			// Removes every saved network whose unquoted SSID has the Wi-Fi Direct prefix, not
			// only the one AddNetwork added, then saves. A null list throws; the exception is
			// swallowed and the save is skipped.
			for (WifiConfiguration config : s_WifiManager.getConfiguredNetworks()) {
				if (config == null) {
					continue;
				}
				String ssid = config.SSID.replace("\"", "");
				if (ssid.startsWith("DIRECT-")) {
					s_WifiManager.removeNetwork(config.networkId);
				}
			}
			s_WifiManager.saveConfiguration();
		} catch (Exception e) {
		}
	}
	
	/* DisconnectWifiAP */
	/**
	 * ディスコネクトする。<br>
	 * 処理内容は以下の通り。<br>
	 * Wifi有効を確認する。Wifi無効なら即trueを返却する。Wifi有効なら現在のアクセスポイントから切断する。<br>
	 * @return 処理結果
	 */
	private synchronized boolean DisconnectWifiAP() {
		if (s_WifiManager == null) {
			return false;
		}
		// Wi-Fi that is already off counts as disconnected. Otherwise the result is
		// WifiManager.disconnect's own success flag.
		if (s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return true;
		}
		return s_WifiManager.disconnect();
	}

	/* IsConnectedWifiAP */
	/**
	 * IsConnectedWifiAPメソッド <br>
     * Wifiのアクセスポイントに接続済みであるか否かを調べる。<br>
	 * @return 処理結果
	 */
	private synchronized boolean IsConnectedWifiAP() {
		if (s_WifiManager == null) {
			return false;
		}
		if (s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return false;
		}
        // m_ConnectivityManager must have been set by Initialize. Connected means all four hold:
        // an active network exists, it is CONNECTED, the supplicant state is COMPLETED, and the
        // active network is Wi-Fi.
        NetworkInfo networkInfo = m_ConnectivityManager.getActiveNetworkInfo();
		SupplicantState s = s_WifiManager.getConnectionInfo().getSupplicantState();
		return (networkInfo != null) 
				&& (networkInfo.getState() == NetworkInfo.State.CONNECTED)
				&& (s == SupplicantState.COMPLETED) 
				&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/* BindWifiDirectAp */
	/**
	 * 接続するSSIDに一致するネットワークを探し、プロセスをそのネットワークにバインドする。
	 * @return 処理結果
	 */
	private synchronized boolean BindWifiDirectAp() {
		// Binding needs API 21. On older platforms nothing is bound and true is returned.
		if (Build.VERSION.SDK_INT >= LollipopApiLevel) {
			// Each network's extra info is compared with m_ConnectSsid after removing quotes, and
			// the first match is bound. API 23 and later use bindProcessToNetwork; API 21 and 22
			// use the static setter. No match returns false.
			for(Network s : m_ConnectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = m_ConnectivityManager.getNetworkInfo(s);
                String extraInfo = networkInfo.getExtraInfo();

                if (extraInfo != null
                		&& extraInfo.replace("\"", "").equals(m_ConnectSsid)) {
					if (Build.VERSION.SDK_INT >= MarshmallowApiLevel) {
						return m_ConnectivityManager.bindProcessToNetwork(s);
					} else if (Build.VERSION.SDK_INT >= LollipopApiLevel) {
						return ConnectivityManager.setProcessDefaultNetwork(s);
					}
                }
            }
			return false;
		}
		return true;
	}
	
	/* UnbindWifiDirectAp */
	/**
	 * プロセスのネットワークへのバインドを解除する。
	 */
	private synchronized void UnbindWifiDirectAp() {
		if (m_ConnectivityManager == null) {
			return;
		}
		// Passing null clears the binding made by BindWifiDirectAp.
		if (Build.VERSION.SDK_INT >= MarshmallowApiLevel) {
			m_ConnectivityManager.bindProcessToNetwork(null);
		} else if (Build.VERSION.SDK_INT >= LollipopApiLevel) {
			ConnectivityManager.setProcessDefaultNetwork(null);
		}
	}

	/* IsConnectedWifiDirectAP */
	/**
	 * 現在接続しているアクセスポイントのSSIDが、
	 * 接続しようとしているアクセスポイントのSSIDと一致するか否かを調べる<br>
	 * @return 処理結果
	 */
	private synchronized boolean IsConnectedWifiDirectAP() {
		if (s_WifiManager == null) {
			return false;
		}
		if (s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return false;
		}
        NetworkInfo networkInfo = m_ConnectivityManager.getActiveNetworkInfo();
		// Unlike IsConnectedWifiAP, this checks the joined SSID against m_ConnectSsid instead of
		// the network type. m_ConnectSsid must be non-null, or the final comparison throws when it
		// is reached.
		String ssid = s_WifiManager.getConnectionInfo().getSSID().replace("\"", "");
		SupplicantState s = s_WifiManager.getConnectionInfo().getSupplicantState();
		return (networkInfo != null) 
				&& (networkInfo.getState() == NetworkInfo.State.CONNECTED)
				&& (s == SupplicantState.COMPLETED)
				&& (m_ConnectSsid.equals(ssid));
	}

    /* PrintChannel */
	/**
	 * スキャン結果の各アクセスポイントについて、周波数からチャネルを計算する。出力は行わない。<br>
	 */
    private synchronized void PrintChannel() {
    	if (s_WifiManager == null) {
    		return;
    	}
		try {
	    	if (s_WifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
	    		return;
	    	}
	        for (ScanResult result : s_WifiManager.getScanResults()) {
	            String ssid = result.SSID.replace("\"", "");
				int channel = (result.frequency - 2412) / 5 ;
	        }
		} catch (Exception e) {
		}
    }
    
    /* ConnectWifiDirectAP */
	/**
    * WifiManagerからWifiConfigurationListを取得し、
    * 各WifiConfigurationが接続するSSIDであるか否かを確認する。
    * 該当するときにはそのネットワークを有効にし、該当しないときにはそのネットワークを
    * 有効化せずに処理を継続する。<br>
	 */
	private synchronized void ConnectWifiDirectAP() {
		if(s_ConnectDeviceAddress.length == 0) {
			return;
		}
		if (s_WifiManager == null) {
			return;
		}
	    boolean found = false;
    	/* 接続対象のアクセスポイントを有効にして、それ以外を無効にする */
        try {
            // Enables each saved network whose unquoted SSID equals m_ConnectSsid, with
            // disableOthers set to true, and disables all the others, so only the target stays
            // eligible. Failures on single networks are swallowed and the loop continues.
            for (WifiConfiguration config :
            		s_WifiManager.getConfiguredNetworks()) {
            	String ssid = config.SSID.replace("\"", "");
                if (ssid.equals(m_ConnectSsid)) {
                    try {
                        s_WifiManager.enableNetwork(
                                config.networkId, true);
                    } catch (Exception e) {
                    }
                    found = true;
                } else {
					try {
					    s_WifiManager.disableNetwork(config.networkId);
					} catch (Exception e) {
					}
                }
            }
        } catch (Exception e) {
        }
		if (found == false) {
			return;
		}
    }

	/* RemoveLocalService */
	/**
	 * 登録済みのローカルサービスの登録を解除する。<br>
     * @return 結果
	 */
	private synchronized int RemoveLocalService() {
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}
		// With no service info built since Initialize, there is nothing to remove, so Success is
		// returned without a request.
		if (s_DnsServiceInfo == null) {
			return ResultDescription_Success;
		}
		if (!s_DirectActionListener.Startup("RemoveLocalService")) {
			return ResultDescription_TemporaryUnavailable;
		}
		StartAsyncProcessing();
		m_WifiP2pManager.removeLocalService(s_Channel, s_DnsServiceInfo, s_DirectActionListener);
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

    /* ClearLocalServices */
	/**
	 * ローカルサービスを全て消す。<br>
     * @return 結果
	 */
	private synchronized int ClearLocalServices() {
		// Removes every local service on the channel, including any not built by AddLocalService.
		// s_DnsServiceInfo is kept, so a later RemoveLocalService still sends a request.
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}
		if (!s_DirectActionListener.Startup("ClearLocalServices")) {
			return ResultDescription_TemporaryUnavailable;
        }
		StartAsyncProcessing();
		m_WifiP2pManager.clearLocalServices(s_Channel, s_DirectActionListener);
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

    /* UpdateLocalServices */
	/**
     * セットするデータをサービスデバイス情報に保存する
	 * @param data	 セットするデータ
	 * @param datalen セットするデータのサイズ
     * @param current_participant_num 現在の参加者数
     */
	private synchronized void UpdateLocalServices(byte[] data, int datalen, short current_participant_num) {
		// Only the shared service info changes; the registered TXT record stays as it was until
		// AddLocalService() rebuilds it. A null data array keeps the old data and size, and a
		// count of 0 or less keeps the old participant count.
		if (data != null) {
		    s_ServiceDeviceInfo.applicationDataSize = datalen;
		    s_ServiceDeviceInfo.applicationData = data;
	    }
		if(current_participant_num > 0) {
		    s_ServiceDeviceInfo.currentParticipantNum = current_participant_num;
	    }
	}

    /* RemoveGroup */
	/**
     * WifiDirectのグループをなくす。<br>
	 */
	private synchronized int RemoveGroup() {
		// Same blocking pattern as CreateGroup; the outcome the callback reported is what is
		// returned.
		int res = GetUseWifiP2pResult();
		if(res != ResultDescription_Success) {
			return res;
		}
		if (!s_DirectActionListener.Startup("RemoveGroup")) {
			return ResultDescription_TemporaryUnavailable;
        }
		StartAsyncProcessing();
		m_WifiP2pManager.removeGroup(s_Channel, s_DirectActionListener);
		res = WaitAsyncProcessing();
		if (res != ResultDescription_Success) {
			if (res == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = res;
		}
		return s_AsyncResult;
	}

	/* DeletePersistentGroups */
	/**
	 * 非公開メソッドdeletePersistentGroupをリフレクションで呼び出し、永続グループを削除する。<br>
	 */
	private synchronized void DeletePersistentGroups() {
		try {
			// Invokes every public WifiP2pManager method named deletePersistentGroup by
			// reflection, for network ids 0 to 31, with a null listener. No barrier wait happens
			// and the results are ignored. The first exception stops all remaining deletions.
			Method[] methods = WifiP2pManager.class.getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("deletePersistentGroup")) {
					for (int j = 0; j < 32 /* MAX */; j++) {
						methods[i].invoke(m_WifiP2pManager, s_Channel, j, null);
					}
				}
			}
		} catch (Exception e) {
		}
	}

    /* CancelConnect */
	/**
     * 進行中の接続をキャンセルする。<br>
     */
	private synchronized int CancelConnect() {
		// Cancels an ongoing P2P connection, using the same blocking pattern as CreateGroup.
		int ret = GetUseWifiP2pResult();
		if(ret != ResultDescription_Success) {
			return ret;
		}
		if (!s_DirectActionListener.Startup("CancelConnect")) {
			return ResultDescription_TemporaryUnavailable;
        }
		StartAsyncProcessing();
		m_WifiP2pManager.cancelConnect(s_Channel, s_DirectActionListener);
		ret = WaitAsyncProcessing();
		if (ret != ResultDescription_Success) {
			if (ret == ResultDescription_TimeOut) {
				s_DirectActionListener.Cleanup();
			}
			s_AsyncResult = ret;
		}
		return s_AsyncResult;
	}

	/* GetNetworkDescription */
	/**
	 * 引数で指定された添字を受け取り、DirectBroadcastReceiverクラスのオブジェクトの
	 * GetServiceDeviceInfoメソッドを使い、指定された添字をもとに
	 * サービスデバイス情報を取得し、そのデバイスアドレスを返す。
	 * @param index	デバイスの添字
	 * @return	デバイスアドレス
	 */
	private synchronized byte[] GetNetworkDescription(int index) {
		DirectServiceDeviceInfo serviceinfo;
		// Passes the ids stored by AddServiceRequest along with the index. When the receiver has
		// no entry, null is returned; otherwise it is the entry's own address array, not a copy.
		serviceinfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo(m_LocalCommunicationId, m_SceneId, index);
		if(serviceinfo == null) {
			return null;
		}
		return serviceinfo.deviceAddress;
	}
	
    /* GetNetworkDescriptionListSize */
	/**
    * 設定済みのローカル通信ID及びシーンIDをもとに、DirectBroadcastReceiverクラスのオブジェクトの
	 * GetServiceDeviceInfoArraySizeメソッドを使い、
    * 該当するサービス情報の数を取得し、返す。
	 * @return	サービス数
	 */
	private synchronized int GetNetworkDescriptionListSize() {
		// Uses the same stored ids as the per-index getters; before AddServiceRequest both are 0.
		return s_DirectBroadcastReceiver.GetServiceDeviceInfoArraySize(m_LocalCommunicationId, m_SceneId);
	}
	
	/* GetCurrentParticipantNum */
	/**
    * 引数で指定されたインデックスを受け取り、DirectBroadcastReceiverクラスのオブジェクトの
    * GetServiceDeviceInfoメソッドを使い、
    * 該当するサービスデバイス情報の現在の参加者数を取得し、返す。
	 * @param index						指定されたインデックス
	 * @return	現在の参加者の数
	 */
	private synchronized short GetCurrentParticipantNum(int index) {
		DirectServiceDeviceInfo serviceinfo;
		// A missing entry reads as 0 participants.
		serviceinfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo(m_LocalCommunicationId, m_SceneId, index);
		if(serviceinfo == null) {
			return 0;
		} else {
			return serviceinfo.currentParticipantNum;
		}
	}
	
    /* GetMaxParticipantNum */
	/**
	 * 引数で指定されたインデックスを受け取り、DirectBroadcastReceiverクラスのオブジェクトの
     * GetServiceDeviceInfoメソッドを使い、
     * 該当するサービスデバイス情報の最大参加者数を取得し、返す。
	 * @param index						指定されたインデックス
	 * @return	最大の参加者数
	 */
	private synchronized short GetMaxParticipantNum(int index) {
		DirectServiceDeviceInfo serviceinfo;
		// A missing entry reads as a maximum of 0.
		serviceinfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo(m_LocalCommunicationId, m_SceneId, index);
		if(serviceinfo == null) {
			return 0;
		} else {
			return serviceinfo.maxEntry;
		}
	}
	
	/**
	 * Independent of any discovered entry; GetApplicationDataSize gives an entry's actual size.
	 */
	private synchronized int GetApplicationDataBufferSize() {
		// 固定値を返す
		return DirectServiceDeviceInfo.DirectBeaconDataSizeMax;
	}
	
	/* GetApplicationData */
	/**
	 * 引数で指定されたインデックスを受け取り、そのインデックスからDirectServiceDeviceInfoクラスの
     * applicationDataを取得し、返す。
	 * @param index	指定されたインデックス
	 * @return			インデックスから取得した値
	 */
	private synchronized byte[] GetApplicationData(int index) {
		DirectServiceDeviceInfo serviceinfo;
		// null for a missing entry, for which GetApplicationDataSize returns 0.
		serviceinfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo(m_LocalCommunicationId, m_SceneId, index);
		if(serviceinfo == null) {
			return null;
		} else {
			return serviceinfo.applicationData;
		}
	}

	/* GetApplicationDataSize */
	/**
	 * 指定されたインデックスを受け取り、DirectBroadcastReceiverクラスのオブジェクトの
	 * GetServiceDeviceInfoメソッドを使い、そのインデックスからDirectServiceDeviceInfoクラスの
     * applicationDataSizeを取り出し、返す。
	 * @param index	指定されたインデックス
	 * @return			インデックスから取得した値
	 */
	private synchronized int GetApplicationDataSize(int index) {
		DirectServiceDeviceInfo serviceinfo;
		serviceinfo = s_DirectBroadcastReceiver.GetServiceDeviceInfo(m_LocalCommunicationId, m_SceneId, index);
		if(serviceinfo == null) {
			return 0;
		} else {
			return serviceinfo.applicationDataSize;
		}
	}
	
	/* GetLocalDeviceAddress */
	/**
     * DirectBroadcastReceiverクラスのオブジェクトのGetLocalDeviceAddressメソッドを使い、
     * ローカルデバイスアドレスを返す。<br>
	 * @return	ローカルデバイスアドレス
	 */
	private synchronized byte[] GetLocalDeviceAddress() {
		// Can be null before the receiver knows the own address; GetUseWifiP2pResult treats that
		// as TemporaryUnavailable.
		return s_DirectBroadcastReceiver.GetLocalDeviceAddress();
	}

	/* IsUpNetworkInterfaceOfHostAP */
	/**
	 * アドレス192.168.49.1を持つネットワークインターフェースが
	 * アップしているか否かを返す。<br>
     * @return       結果
	 */
	private synchronized boolean IsUpNetworkInterfaceOfHostAP() {
		// Compares each interface address's InetAddress.toString, which begins with a slash when
		// no host name is attached, against the host address text. The first interface holding
		// that address decides the result through isUp. An enumeration failure gives false.
		try {
			Enumeration<NetworkInterface> networkInterfaces;
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface n = networkInterfaces.nextElement();
				{
					int size = n.getInterfaceAddresses().size();
					for (int i = 0; i < size; i++) {
						InterfaceAddress netInterfaceAddress = n.getInterfaceAddresses().get(i);
						if (netInterfaceAddress.getAddress().toString().equals("/192.168.49.1")) {
							// アップしているか確認する
							if (n.isUp()) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			return false;
		}
		return false;
	}	
	
	/* GetByte */
	/**
	 * 指定された文字列をByte形式で返す。
	 * @param message 変換する文字列
	 * @return 変換後のByte
	 */
	private static synchronized byte[] GetByte(String message) {
		// Copies the default-charset bytes into a new zero-filled array of MaxByteDataSize bytes
		// and places a zero byte after them. Input of 256 bytes or more is cut so that byte 255 is
		// the terminator. Example: "abc" yields 97, 98, 99, then zeros; a 300-byte string keeps
		// its first 255 bytes.
		byte[] _message = message.getBytes();
		byte[] ret = new byte[MaxByteDataSize];
		for (int i = 0; (i < _message.length) && (i < MaxByteDataSize); i++) {
			ret[i] = _message[i];
		}
		if (_message.length >= MaxByteDataSize) {
			ret[MaxByteDataSize-1] = '\0';
		} else {
			ret[_message.length] = '\0';
		}
		return ret;
	}
	
	/* GetBoard */
	/**
	 * Byte形式のデバイスボードを返す。<br>
     * @return Byte形式のデバイスボード
	 */
	private synchronized byte[] GetBoard() {
		// Returns the shared array built at class loading, not a copy, so a caller writing into it
		// changes what later calls return; the other build getters below behave the same.
		return DeviceBoard;
	}
	
	/* GetBootLoader */
	/**
	 * Byte形式のデバイスブートローダーを返す。<br>
     * @return Byte形式のデバイスブートローダー
	 */
	private synchronized byte[] GetBootLoader() {
		return DeviceBootloader;
	}
	
	/* GetBrand */
	/**
	 * Byte形式のデバイスブランドを返す。<br>
     * @return        Byte形式のデバイスブランド
	 */
	private synchronized byte[] GetBrand() {
		return DeviceBrand;
	}
	
	/* GetDevice */
	/**
	 * Byte形式のデバイス名を返す。<br>
     * @return Byte形式のデバイス名
	 */
	private synchronized byte[] GetDevice() {
		return DeviceName;
	}
	
	/* GetDisplay */
	/**
	 * Byte形式のデバイスディスプレイを返す。<br>
     * @return        Byte形式のデバイスディスプレイ
	 */
	private synchronized byte[] GetDisplay() {
		return DeviceDisplay;
	}
	
	/* GetFingerPrint */
	/**
	 * Byte形式のデバイスフィンガープリントを返す。<br>
     * @return        Byte形式のデバイスフィンガープリント
	 */
	private synchronized byte[] GetFingerPrint() {
		return DeviceFingerPrint;
	}
	
	/* GetHardware */
	/**
	 * Byte形式のデバイスハードウェアを返す。<br>
	 * @return        Byte形式のデバイスハードウェア
	 */
	private synchronized byte[] GetHardware() {
		return DeviceHardware;
	}
	
	/* GetHost */
	/**
	 * Byte形式のデバイスホストを返す。<br>
    * @return        Byte形式のデバイスホスト
	 */
	private synchronized byte[] GetHost() {
		return DeviceHost;
	}
	
	/* GetId */
	/**
	 * Byte形式のデバイスIDを返す。<br>
     * @return        Byte形式のデバイスID
	 */
	private synchronized byte[] GetId() {
		return DeviceId;
	}
	
	/* GetManufacturer */
	/**
	 * Byte形式のデバイスメーカーを返す。<br>
	 * @return        Byte形式のデバイスメーカー
	 */
	private synchronized byte[] GetManufacturer() {
		return DeviceManufacturer;
	}
	
	/* GetModel */
	/**
	 * Byte形式のデバイスモデルを返す。<br>
    * @return        Byte形式のデバイスモデル
	 */
	private synchronized byte[] GetModel() {
		return DeviceModel;
	}
	
	/* GetProduct */
    /**
     * Byte形式のデバイスproductを返す。<br>
     * @return        Byte形式のデバイスproduct
     */
	private synchronized byte[] GetProduct() {
		return DeviceProduct;
	}
	
	/* GetTags */
	/**
     * Byte形式のデバイスtagsを返す。<br>
     * @return        Byte形式のデバイスtags
	 */
	private synchronized byte[] GetTags() {
		return DeviceTags;
	}
	
	/* GetTime */
	/**
	 * Byte形式のデバイスtimeを返す。<br>
     * @return        Byte形式のデバイスtime
	 */
	private synchronized byte[] GetTime() {
		// Build.TIME is a millisecond count, turned into decimal text before GetByte converts it.
		return DeviceTime;
	}
	
	/* GetType */
	/**
	 * Byte形式のデバイスtypeを返す。<br>
     * @return        Byte形式のデバイスtype
	 */
	private synchronized byte[] GetType() {
		return DeviceType;
	}
	
	/* GetUnknown */
	/**
	 * Byte形式の"unknown"を返す。<br>
	 * @return        Byte形式のデバイスunknown
	 */
	private synchronized byte[] GetUnknown() {
		// Fixed text rather than a build property.
		return DeviceUnknown;
	}
	
	/* GetUser */
	/**
	 * Byte形式のデバイスuserを返す。<br>
	 * @return        Byte形式のデバイスuser
	 */
	private synchronized byte[] GetUser() {
		return DeviceUser;
	}
	
	/* GetVersionCodename */
	/**
	 * Byte形式のバージョンコードネームを返す。<br>
	 * @return        Byte形式のバージョンコードネーム
	 */
	private synchronized byte[] GetVersionCodename() {
		return DeviceVersionCodename;
	}
	
	/* GetVersionIncremental */
	/**
	 * Byte形式のインクリメンタルバージョンを返す。<br>
	 * @return        Byte形式のインクリメンタルバージョン
	 */
	private synchronized byte[] GetVersionIncremental() {
		return DeviceVersionIncremental;
	}
	
	/* GetVersionRelease */
	/**
	 * Byte形式のリリースバージョンを返す。<br>
	 * @return        Byte形式のリリースバージョン
	 */
	private synchronized byte[] GetVersionRelease() {
		return DeviceVersionRelease;
	}
	
	/* GetVersionSdkInt */
	/**
	 * SDKのバージョンを返す。<br>
     * @return        SDKのバージョン
     */
	private synchronized int GetVersionSdkInt() {
		return Build.VERSION.SDK_INT;
	}
	
	/* ConvertFromThrowableIntoByte */
	/**
	 * 例外のスタックトレースをByte形式で返す。<br>
     * @return        Byte形式のスタックトレース
     */
	private synchronized byte[] ConvertFromThrowableIntoByte(Throwable throwable) {
		// The whole stack trace text goes through GetByte, so only its first 255 bytes survive,
		// followed by the zero terminator.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		return DirectFacade.GetByte(result.toString());
	}
	
	/* SetMonitoringData */
	/**
	 * モニタリングデータをDirectMonitoringDataSenderのBroadcastReceiverに送るためのBroadcastSender<br>
	 */
	private synchronized void SetMonitoringData(byte[] data, int datalen, int maxPacketSize) {
		// Packets declaring any maximum size other than the sender's MaxPacketSize are dropped
		// without notice. The one shared intent is reused, so each send overwrites the previous
		// extras; Initialize must have created the intent and set the context.
		if(maxPacketSize != DirectMonitoringDataSender.MaxPacketSize) {
			return;
		}
		s_DirectMonitoringDataSenderIntentAction.putExtra("MonitoringData", data);
		s_DirectMonitoringDataSenderIntentAction.putExtra("MonitoringDataSize", datalen);
		m_Context.sendBroadcast(s_DirectMonitoringDataSenderIntentAction);
	}

	private synchronized void EnableWifi() {
		if (s_WifiManager == null) {
			return;
		}
		// Requests Wi-Fi on and polls every 100 ms for ENABLED, giving up after 20 s without
		// reporting it. IsWifiEnabled shows the actual outcome.
		s_WifiManager.setWifiEnabled(true);
		//有効化されるまで待つ
		long startTime = System.currentTimeMillis();
		while (true) {
            if (s_WifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            	break;
            }
            if ((startTime + WaitChangeWiFiStateTimeOut) < System.currentTimeMillis()) {
            	break;
            }
            try { Thread.sleep(WaitChangeWiFiStateTime); } catch (InterruptedException e) {}
        }
	}

	private synchronized void DisableWifi() {
		if (s_WifiManager == null) {
			return;
		}
		// Counterpart of EnableWifi: it waits for DISABLED under the same interval and limit.
		s_WifiManager.setWifiEnabled(false);
		//無効化されるまで待つ
		long startTime = System.currentTimeMillis();
        while(true) {
            if (s_WifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            	break;
            }
            if ((startTime + WaitChangeWiFiStateTimeOut) < System.currentTimeMillis()) {
                break;
            }
            try {Thread.sleep(WaitChangeWiFiStateTime);} catch (InterruptedException e) {}
        }
	}

	private synchronized boolean IsWifiEnabled() {
		if (s_WifiManager == null) {
			return false;
		}
		// Reports false when there is no WifiManager, which is the case before Initialize, after
		// Finalize, or after any instance is constructed.
		return s_WifiManager.isWifiEnabled();
	}
}
