/*
 * Holds one device's advertised session data: address, ids, participant counts, SSID, password and
 * application data, plus beacon size limits. A new object has null arrays. Initialize allocates
 * zeroed buffers and marks the data invalid, and Finalize drops them again.
 */
package nn.pia.direct;

import java.util.Arrays;

public class DirectServiceDeviceInfo
{
	public boolean isValid;			//情報の有効フラグ
	public byte[] deviceAddress;		//デバイスアドレス
	public long localCommunicationId;	//配信アプリケーション
	public short sceneId;			//セッションID
	public short currentParticipantNum;	//参加者数
	public short maxEntry;			//最大参加者数
	public String ssid;			//SSID
	public String password;			//パスワード
	public int applicationDataSize;		//アプリケーションデータサイズ
	public byte[] applicationData;		//アプリケーションデータ

	public static final int DirectBeaconDataSizeMax = 384;			//Beaconデータ長の最大値
	public static final int DirectBeaconSystemDataSize = 24;		//システムが使用するデータ長
	/**
	 * The 24 system bytes plus the 360 application bytes make up the 384-byte beacon maximum.
	 */
	public static final int DirectBeaconApplicationDataSizeMax = 360;	//アプリケーションが使用するデータ長の最大値

	public static final int DirectBeaconDataDivision = 25;			//独自処理で使用する分割数

	@Override
	public String toString()
	{
		// deviceAddress must be non-null here, so Initialize has to run before this on a new
		// object.
		return 	"deviceAddress: " + new String(this.deviceAddress) + "\n" +
			" localCommunicationId: " + this.localCommunicationId + "\n" +
			" sceneId: " + this.sceneId + "\n" +
			" currentParticipantNum: " + this.currentParticipantNum + "\n" +
			" maxEntry: " + this.maxEntry + "\n" +
			" ssid: " + this.ssid + "\n" +
			" password: " + this.password + "\n" +
			" applicationDataSize: " + this.applicationDataSize + "\n" +
			" applicationData: " + Arrays.toString(this.applicationData);
	}

	public DirectServiceDeviceInfo()
	{
		this.deviceAddress = null;
		this.ssid = null;
		this.password = null;
		this.applicationData = null;
	}

	/**
	 * applicationData gets the full 384-byte beacon size, not the 360-byte application maximum.
	 * applicationDataSize is left as it was.
	 */
	public void Initialize()
	{
		this.isValid = false;

		this.deviceAddress = new byte[DirectFacade.MaxDeviceAAddressSize];
		Arrays.fill(this.deviceAddress, (byte)0x00);

		this.localCommunicationId = 0;
		this.sceneId = 0;
		this.currentParticipantNum = 0;
		this.maxEntry = 0;
		this.ssid = null;
		this.password = null;

		this.applicationData = new byte[DirectBeaconDataSizeMax];
		Arrays.fill(this.applicationData, (byte)0x00);
	}

	/**
	 * Clears every field except applicationDataSize, which keeps its last value.
	 */
	public void Finalize()
	{
		this.isValid = false;
		this.deviceAddress = null;
		this.localCommunicationId = 0;
		this.sceneId = 0;
		this.currentParticipantNum = 0;
		this.maxEntry = 0;
		this.ssid = null;
		this.password = null;
		this.applicationData = null;
	}
}
