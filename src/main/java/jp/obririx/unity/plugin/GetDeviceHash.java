package jp.obririx.unity.plugin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obririx.unity.Log;

/**
 * Builds a device hash as the hex HMAC-SHA256 of the Wi-Fi MAC string, keyed with the salt.
 * Where the platform hides the MAC, the Android ID takes its place in that string.
 */
public class GetDeviceHash
{
	private static final String ALGORISM = "HmacSHA256";
	
	/**
	 * Returns a string prefixed with "MAC:", or "" only when the system denies access with a
	 * SecurityException.
	 */
	private static String getMacAddressString(Context act)
	{
		String macInfo = "";
		try {
			WifiManager manager = (WifiManager)act.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			String mac = info.getMacAddress();
			// From Android 6 on, apps get this placeholder, the same on every device, instead of the MAC.
			if ("02:00:00:00:00:00".equals(mac)) {
				mac = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			macInfo = "MAC:" + mac;
		} catch ( SecurityException e) {
			return macInfo;		
		}
		return macInfo;
	}

	private static String raw2str(final byte[] ar)
	{
		String rs = new String();
		for(int i=0; i <ar.length; ++i)
		{
			// Two lowercase hex digits per byte, with negative bytes printed unsigned (-1 gives
			// "ff"). A 32-byte SHA-256 result gives 64 characters.
			rs += String.format("%02x",ar[i]);
		}
		
		return rs;
	}

	private static String getHashStr(final String srcStr, final String keyStr)
	{
		// Key and input bytes use the platform default charset. Returns "" if building the key or
		// creating or running the Mac throws (an empty key does).
		String retStr = "";
		try {
			SecretKeySpec sk = new SecretKeySpec(keyStr.getBytes(), ALGORISM); //HmacSHA256用の鍵生成
			Mac mac = Mac.getInstance(ALGORISM);
			mac.init(sk); //macの初期化
			byte[] result = mac.doFinal(srcStr.getBytes());
			retStr = raw2str(result);
		}
		catch (Exception e) {
			Log.printStackTrace(e);
		}
		return retStr;
	}

	public static String get(Context act , final String salt)
	{
		String srcstr = getMacAddressString(act);
		// The string is empty only after a SecurityException, and then no hash is computed.
		if( srcstr.isEmpty() ) {
			return "";
		}
		return getHashStr(srcstr , salt );
	}
}
