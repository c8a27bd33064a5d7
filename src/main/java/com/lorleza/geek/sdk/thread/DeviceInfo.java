/*
 * Static helpers used across the SDK: device and build details, a device UUID cached in
 * preferences, the registered cell read from TelephonyManager, and the default data SIM slot found
 * through public and reflective SubscriptionManager calls. They also cover battery and screen
 * state, hashing, compression, chunked RSA encryption, date formatting and wildcard matching. Many
 * helpers read the shared context and settings from GeekManager.getInstance(), and several fall
 * back to null, empty, -1 or false while that context is missing. writeLog chains compressBytes,
 * Base64 and urlEncodeSafe, while rsaEncrypt chains rsaEncryptBytes and urlEncodeSafe. The only
 * mutable state held here is dirCache, which getExternalDir fills and clearDirCache empties.
 */
package com.lorleza.geek.sdk.thread;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.IconConfigCache;
import com.lorleza.geek.sdk.location.NetworkSnapshot;
import com.lorleza.geek.sdk.model.ServingCell;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.model.WifiIdentity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods used inside SDK.
 */
public final class DeviceInfo {

	/**
	 * Maps a directory name passed to getExternalDir to the absolute path resolved the first time,
	 * so later calls skip getExternalFilesDir. A cached path is returned without checking that it
	 * still exists. ArrayMap is not synchronized here.
	 */
	private static Map<String, String> dirCache = new ArrayMap<String, String>();

	/**
	 * 坐标为无穷大、NaN、0 或小于 1 时视为无效
	 */
	public static boolean isInvalidCoordinate(double latitude, double longitude) {
		// NaN compares false against every number, so without this check NaN would pass the tests
		// below and count as valid.
		if(Double.isInfinite(latitude) || Double.isNaN(latitude) || Double.isInfinite(longitude) || Double.isNaN(longitude)) {
			return true;
		}

		if(latitude == 0.0 || longitude == 0.0) {
			return true;
		}

		// Any value below 1, negative ones included, counts as invalid: (39.9, 116.4) passes,
		// while (-33.9, 151.2) and (0.5, 100.0) both return true.
		return latitude < 1.0 || longitude < 1.0;
	}

	/**
	 * Returns 0 for null, blank or "null" (any case) input and for anything that is not only
	 * digits, so "-5", " 12" and "1.5" all give 0. A digit string too large for int, such as
	 * "99999999999", makes valueOf throw and also ends at 0.
	 */
	public static int parseIntSafe(String src) {
		int result = 0;
		if (src == null || src.trim().length() == 0|| "null".equals(src.toLowerCase())) {
			return 0;
		} else if (TextUtils.isDigitsOnly(src)) {
			try {
				result = Integer.valueOf(src);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Closes each non-null argument in order; a failure is printed and the loop goes on, so one
	 * stream that fails to close does not keep the rest open.
	 */
	public static void closeQuietly(Closeable... closeables) {
		int index = 0;
		int count = closeables.length;
		while(index < count) {
			Closeable closeable = closeables[index];
			if(closeable != null) {
				try {
					closeable.close();
				} catch(Throwable e) {
					e.printStackTrace();
				}
			}

			++index;
		}
	}

	public static String getPlaceholder() {
		return null;
	}

	/**
	 * Returns GeekManager's currentCityId, the same field read by getHardwareId, getUniqueId,
	 * getInstallId, getTrackingId and the fallback path in getDeviceUuid.
	 */
	public static String getDeviceId() {
		return GeekManager.getInstance().currentCityId;
	}

	public static String getClientToken() {
		return GeekManager.getInstance().getToken();
	}

	/**
	 * Lowercases the text before testing each pattern with wildcardMatch, but the patterns are
	 * used as given, so an uppercase letter in a pattern can never match a literal character.
	 * Returns true at the first matching pattern, and false for empty text or a null or empty
	 * list.
	 */
	public static boolean matchesAnyWildcard(String text, List<String> pattern) {
		if(!TextUtils.isEmpty(text) && pattern != null && !pattern.isEmpty()) {
			text = text.toLowerCase();
			int count = pattern.size();
			int index = 0;
			while(index < count) {
				if(wildcardMatch(text, pattern.get(index))) {
					return true;
				}

				++index;
			}

			return false;
		}
		return false;
	}
	/**
	 * Returns GeekManager.getDeviceId(), the same value readAndroidId uses in place of android_id
	 * when localScanSwitch is "open".
	 */
	public static String getAppKey() {
		return GeekManager.getInstance().getDeviceId();
	}

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 检查字符串是否匹配带通配符（* 和 ?）的模式
	 */
	public static boolean wildcardMatch(String text, String pattern) {
		// An empty or null pattern matches nothing, not even an empty text.
		if(TextUtils.isEmpty(pattern)) {
			return false;
		}
		else {
			// Greedy match with one backtrack point: starIndex is the last '*' seen and matchIndex
			// is the text position it has covered up to. On a mismatch the star absorbs one more
			// character and matching resumes just after it. Tracing "abc" against "a*c": 'a'
			// matches, '*' records star 1 at text 1, 'b' fails against 'c', so the star takes 'b',
			// and 'c' then matches 'c'.
			int index1 = 0;
			int index2 = 0;
			int starIndex = -1;
			int matchIndex = -1;
			while(index1 < text.length()) {
				if(index2 < pattern.length() && pattern.charAt(index2) == '*') {
					starIndex = index2;
					++index2;
					matchIndex = index1;
				}
				else if(index2 < pattern.length() && (pattern.charAt(index2) == '?' || pattern.charAt(index2) == text.charAt(index1))) {
					++index2;
					++index1;
				}
				else {
					// No earlier '*' is available to absorb the mismatched character, so the text
					// cannot match.
					if(starIndex < 0) {
						return false;
					}

					index2 = starIndex + 1;
					++matchIndex;
					index1 = matchIndex;
				}
			}

			// Trailing stars match the empty rest of the text, so "ab" matches "ab**" and ""
			// matches "*".
			while(index2 < pattern.length() && pattern.charAt(index2) == '*') {
				++index2;
			}

			if(index2 == pattern.length()) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Returns appSecret, turning an empty value into null.
	 */
	public static String getAccountId() {
		GeekManager manager = GeekManager.getInstance();
		if(!TextUtils.isEmpty(manager.appSecret)) {
			return manager.appSecret;
		}
		else {
			return null;
		}
	}

	public static String getHardwareId() {
		return GeekManager.getInstance().currentCityId;
	}

	public static String getUniqueId() {
		return GeekManager.getInstance().currentCityId;
	}

	public static String getInstallId() {
		return GeekManager.getInstance().currentCityId;
	}

	public static String getTrackingId() {
		return GeekManager.getInstance().currentCityId;
	}

	public static String getEmptyValue() {
		return null;
	}

	/**
	 * Like getOsVersion, getBuildDisplayIdOrEmpty and getManufacturer, this turns a null Build
	 * field into "", so callers can append it without a null check.
	 */
	public static String getModel() {
		if(Build.MODEL == null) {
			return "";
		}

		return Build.MODEL;
	}

	/**
	 * Returns true only when one entry matches both values. Null entries are skipped, and null or
	 * empty inputs give false.
	 */
	public static boolean hasMatchingAp(String ssid, String bssid, List<WifiIdentity> apInfos) {
		if(apInfos == null || apInfos.isEmpty() || TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
			return false;
		}

		// Only the given bssid has its colons removed, so entries in apInfos must hold the BSSID
		// without colons. For example, "AA:BB:CC:DD:EE:FF" matches a stored "aabbccddeeff", since
		// both comparisons ignore case.
		String lowerBssid = bssid.replace(":", "");
		Iterator<WifiIdentity> iterator = apInfos.iterator();
		boolean matchFound = false;
		while(iterator.hasNext()) {
			WifiIdentity apInfo = iterator.next();
			if(apInfo == null) continue;

			String ap_ssid = apInfo.ssid;
			String ap_bssid = apInfo.bssid;
			if(ssid.equalsIgnoreCase(ap_ssid) && lowerBssid.equalsIgnoreCase(ap_bssid)) {
				matchFound = true;
				break;
			}
		}

		return matchFound;
	}

	public static String getUnsetValue() {
		return null;
	}

	/**
	 * Reads an int preference stored elsewhere in the SDK, 0 when it is unset.
	 */
	public static int currentCode() {
		return Prefs.getInt(GeekManager.getInstance().context, "sd34405156835", 0);
	}

	/**
	 * 生成 uuid
	 * @return uuid String
	 */
	public static String getDeviceUuid() {
		// Resolves the UUID in this order. Without a context it returns a fresh random UUID on
		// every call and stores nothing. Next comes the value cached in preferences, written with
		// CryptoUtils.encryptXor and read back with decryptXor. Otherwise it builds a name-based
		// UUID from readAndroidId's result, or from currentCityId when that result is the fallback
		// literal, or a random one if currentCityId is empty. The new value is then cached, so
		// later calls return the same string.
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			SdkLog.logResource(R.string.geek_sdk_log_103);
			UUID uuid = UUID.randomUUID();
			return uuid.toString();
		}
		else {
			String uuid = Prefs.getString(context, "sd353653403436202083-20-15", "");
			if(!TextUtils.isEmpty(uuid)) {
				return CryptoUtils.decryptXor(uuid);
			}
			else {
				String android_id = DeviceInfo.readAndroidId(context);
				UUID uuidValue;
				// This literal is the value readAndroidId returns when it cannot read android_id,
				// so it is shared by every device that falls back; currentCityId is used instead.
				if(android_id.equals("9774d56d682e549c")) {
					String build = GeekManager.getInstance().currentCityId;
					if(TextUtils.isEmpty(build)) {
						uuidValue = UUID.randomUUID();
						uuid = uuidValue.toString().trim();
					}
					else {
						// nameUUIDFromBytes gives the same UUID for the same bytes, so an
						// unchanged currentCityId reproduces the same UUID even if the preference
						// is cleared.
						uuidValue = UUID.nameUUIDFromBytes(build.getBytes());
						uuid = uuidValue.toString().trim();
					}
				}
				else {
					uuid = UUID.nameUUIDFromBytes(android_id.getBytes()).toString().trim();
				}
				Prefs.putString(context, "sd353653403436202083-20-15", CryptoUtils.encryptXor(uuid));
				return uuid;
			}
		}
	}

	/**
	 * With localScanSwitch "open", the GeekManager device id is returned and settings are never
	 * read. Otherwise it reads Settings.Secure android_id; a thrown error, a null context or an
	 * empty result all give the fixed fallback literal that getDeviceUuid checks for.
	 */
	private static String readAndroidId(Context context) {
		if("open".equals(Constants.localScanSwitch)) {
			return GeekManager.getInstance().getDeviceId();
		}
		String android_id = "9774d56d682e549c";
		if(context != null) {
			try {
				android_id = Settings.Secure.getString(context.getContentResolver(), "android_id");
			} catch(Throwable e) {
			}
		}

		if(TextUtils.isEmpty(android_id)) {
			return "9774d56d682e549c";
		}

		return android_id;
	}

	/**
	 * 生成 uuid
	 * @return uuid String
	 */
	public static String getCachedDeviceUuid() {
		// Returns "" without a context. Otherwise it decrypts the value stored under its own key,
		// falling back to getDeviceUuid when that key is empty.
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			return "";
		}

		String uuid = Prefs.getString(context, "sd434638202083-20-15", "");
		if(TextUtils.isEmpty(uuid)) {
			return DeviceInfo.getDeviceUuid();
		}

		return CryptoUtils.decryptXor(uuid);
	}

	public static String getOsVersion() {
		if(Build.VERSION.RELEASE == null) {
			return "";
		}

		return Build.VERSION.RELEASE;
	}

	public static String getBuildDisplayIdOrEmpty() {
		if(Build.DISPLAY == null) {
			return "";
		}

		return Build.DISPLAY;
	}

	public static String getManufacturer() {
		if(Build.MANUFACTURER == null) {
			return "";
		}

		return Build.MANUFACTURER;
	}

	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Maps a scan capabilities string to 1 for WEP, 2 for PSK, 3 for EAP and 0 otherwise, testing
	 * in that order. "[WPA2-PSK-CCMP][ESS]" gives 2, and a string holding both PSK and EAP also
	 * gives 2.
	 */
	public static int getWifiSecurityType(String capabilities) {
		if(capabilities == null) {
			return 0;
		}

		if(capabilities.toUpperCase().contains("WEP")) {
			return 1;
		}
		else if(capabilities.toUpperCase().contains("PSK")) {
			return 2;
		}
		else if(capabilities.toUpperCase().contains("EAP")) {
			return 3;
		}
		else {
			return 0;
		}
	}

	/**
	 * Unlike getBuildDisplayIdOrEmpty, this returns Build.DISPLAY as is, null included.
	 */
	public static String getBuildDisplayId() {
		return Build.DISPLAY;
	}

	/**
	 * Reads the stream to its end in 1 KB steps and does not close it; the caller keeps ownership.
	 * Any read error is printed and null is returned, which drops the bytes already read.
	 */
	public static byte[] readAllBytes(InputStream is) {
		if(is == null) {
			return null;
		}
		else {
			byte[] bytes = null;
			ByteArrayOutputStream bos = null;
			try{
				bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				bytes = bos.toByteArray();
			} catch(Throwable throwable) {
				throwable.printStackTrace();
			} finally {
				try {
					bos.close();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
			return bytes;
		}
	}

	/**
	 * Hashes with the named MessageDigest algorithm and returns lowercase hex. It returns null for
	 * null data, an empty name or an unknown algorithm.
	 */
	private static String digestHex(byte[] dataBytes, String algorithm) {
		if(dataBytes != null && !TextUtils.isEmpty(algorithm)) {
			try {
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				digest.update(dataBytes);
				byte[] byteArray = digest.digest();
				if(byteArray == null) {
					return null;
				}
				else {
					char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
					char[] charArray = new char[byteArray.length * 2];
					int index = 0;
					int len = byteArray.length;
					int index1 = 0;
					while(index1 < len) {
						// The byte widens to a signed int, but >>> 4 followed by & 15 still keeps
						// only the high nibble. Byte -1 becomes int -1, >>> 4 gives 0x0FFFFFFF,
						// and & 15 gives 15, printed as 'F'.
						int value = byteArray[index1];
						charArray[index++] = hexChars[value >>> 4 & 15];
						charArray[index++] = hexChars[value & 15];
						++index1;
					}

					return new String(charArray).toLowerCase();
				}
			} catch(Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Looks up a key in the icon config JSON by a slice of its digest: hex characters 8 to 23 of
	 * Constants.digestAlgorithm over the key, 16 in all. The config is loaded once into
	 * IconConfigCache.cache and reused. An empty key, a failed load or a missing entry gives "".
	 */
	public static String getCachedByHash(String key) {
		String result = "";
		if(!TextUtils.isEmpty(key)) {
			String hex_encode = DeviceInfo.digestHex(key.getBytes(), Constants.digestAlgorithm);
			if(hex_encode != null) {
				// The digest must give at least 12 bytes (24 hex characters), or substring throws
				// out of the method.
				hex_encode = hex_encode.substring(8, 24);
				IconConfigCache configCache = IconConfigCache.getInstance();
				if(configCache.cache == null) {
					configCache.cache = IconConfigCache.loadConfig(Constants.iconConfigName);
				}

				JSONObject jsonObject = configCache.cache;
				if(jsonObject != null) {
					result = jsonObject.optString(hex_encode);
				}
			}
		}

		return result;
	}

	/**
	 * SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds. Formatting
	 * uses the default time zone, and Locale.CHINA only fixes the symbols. A new formatter is
	 * built on each call because SimpleDateFormat instances are not thread-safe.
	 */
	public static String formatDateTime(long ms) {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA);
	    return sdf.format(ms);
    }

	public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(new Date());
    }

	/**
	 * Dashes replace the colons used by formatDateTime, so the result can be used in a file name.
	 */
	public static String getCurrentDateTimeFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        return sdf.format(new Date());
    }

	public static long nowMillis() {
	    return System.currentTimeMillis();
    }

	public static String formatDate(long ms){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(new Date(ms));
    }

	/**
	 * Parses "yyyy-MM-dd" as local midnight. Unparsable or null input prints the error and returns
	 * the current time instead, so a failure looks like a valid timestamp.
	 */
	public static long parseDateToMillis(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			Date date = sdf.parse(dateStr);
			return date.getTime();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return System.currentTimeMillis();
	}

	/**
     * SD卡是否挂在
     *
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

	/**
	 * Returns the app-specific external directory for dirName, creating it if missing, or null
	 * when there is no context or no mounted storage.
	 */
	public static File getExternalDir(String dirName) {
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			return null;
		}

		if(!DeviceInfo.isExternalStorageMounted()) {
			return null;
		}

        File dir = null;
		try {
			if (dirCache != null && dirCache.containsKey(dirName)) {
				String absPath = dirCache.get(dirName);
				if (!TextUtils.isEmpty(absPath)) {
					return new File(absPath);
				}
			}

			// If getExternalFilesDir returns null, the cache put below throws and the exception is
			// caught. Null is then returned with nothing cached, so the next call tries again.
			dir = context.getExternalFilesDir(dirName);
			if(dir != null) {
				if(!dir.exists()) {
					dir.mkdirs();
				}
			}

			if (dirCache != null) {
				dirCache.put(dirName, dir.getAbsolutePath());
			}
        } catch (Exception e) {
			e.printStackTrace();
		}

        return dir;
	}

	/**
	 *  写日志
	 * @param content
	 */
	public static void writeLog(String content,String logName){
		// Needs a non-empty logName and mounted storage; the file goes into the
		// Constants.logDirName directory from getExternalDir.
		if(TextUtils.isEmpty(logName)) {
			return;
		}
		//没有SD卡
		if(!DeviceInfo.isExternalStorageMounted()) {
			return;
		}

		FileWriter filerWriter = null;
		try{
			File dir = DeviceInfo.getExternalDir(Constants.logDirName);
			if(dir != null) {
				// 时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.CHINA);
				String date = sdf.format(new Date());
				// Each call writes a new file named by the millisecond timestamp followed by logName.
				// Append mode only matters when two calls share both.
				String fileName = date + logName;

				File f = new File(dir, fileName);
				if (!f.exists()) {
					f.createNewFile();
				}

				//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
				filerWriter = new FileWriter(f.getAbsolutePath(), true);

				// Empty content makes compressBytes return null and Base64.encode throw, so
				// nothing is written, although the file was already created above.
				byte[] compressed = compressBytes(content.getBytes());
				// The stored form is content deflated, Base64'd with line breaks, then passed
				// through urlEncodeSafe. A reader must undo these steps in reverse order.
				// Null content throws inside the try, and the entry is dropped silently.
				content = urlEncodeSafe(new String(Base64.encode(compressed, Base64.DEFAULT)));
				if (!TextUtils.isEmpty(content)) {
					filerWriter.write(content);
				}
			}
        } catch(Throwable e) {
			// Every failure, including directory or file creation, ends the call silently; the
			// finally block still closes the writer.
			return;
		} finally {
			if (filerWriter != null) {
				try {
					filerWriter.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Zips traceDirPath into zipFilePath with entry names relative to its parent, so the archive's
	 * top level is the directory's own name. Nothing is written without mounted storage. The
	 * stream opens before the try, so a failing FileOutputStream throws before anything needs
	 * closing.
	 */
	public static void zipFile(String traceDirPath, String zipFilePath) throws IOException {
		if(!DeviceInfo.isExternalStorageMounted()) {
			return;
		}

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
		File traceDir = new File(traceDirPath);
		try {
			DeviceInfo.addToZip(traceDir.getParent() + File.separator, traceDir.getName(), zos);
			zos.finish();
		} finally {
			zos.close();
		}
	}

	/**
	 * Recurses through the tree. A file becomes one entry copied in 4 KB blocks, and an empty
	 * directory becomes an entry ending in the separator. A directory that cannot be listed throws
	 * IOException, which ends the whole zip.
	 */
	private static void addToZip(String root, String dir, ZipOutputStream zos)
			throws IOException {
		if(zos == null) {
			return;
		}

		if(!DeviceInfo.isExternalStorageMounted()) {
			return;
		}

		File traceFile = new File(root + dir);
		if (traceFile.isFile()) {
			ZipEntry zipEntry = new ZipEntry(dir);
			FileInputStream fis = new FileInputStream(traceFile);
			try {
				zos.putNextEntry(zipEntry);
				int len;
				byte[] buffer = new byte[4096];
				while ((len = fis.read(buffer)) != -1) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
			} finally {
				fis.close();
			}
		} else {
			String fileList[] = traceFile.list();
			if (fileList == null) {
				throw new IOException("cannot list " + traceFile);
			}
			if (fileList.length <= 0) {
				ZipEntry zipEntry = new ZipEntry(dir + File.separator);
				zos.putNextEntry(zipEntry);
				zos.closeEntry();
			}
			for (int i = 0; i < fileList.length; i++) {
				//上传过的不再打包
				if(fileList[i].startsWith("uploaded") && Config.uploadedPackFlag == 0){
					continue;
				}
				addToZip(root, dir + File.separator + fileList[i], zos);
			}
		}
	}

	/**
	 * On Android a null key makes put throw JSONException, which is printed, and an empty object
	 * is returned. A null value removes the key, which also leaves the object empty.
	 */
	public static JSONObject buildJsonEntry(String key, Object value) {
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObj;
	}

	/**
	 * 配置开关值
	 * @return flag 字符串
	 */
	public static String getAppConfigValue() {
		if (!TextUtils.isEmpty(Constants.appConfigValue)) {
			return Constants.appConfigValue;
		} else {
			return "";
		}
	}

	/**
	 * 应用是否运行在前台
	 * @param context context
	 * @return boolean
	 */
	public static boolean isAppForeground(Context context) {
		// The switches are checked in this order and the first "open" one decides.
		// forceBackgroundSwitch gives false, locationForegroundSwitch gives mHasLocation, and
		// localScanSwitch and backgroundModeSwitch give false. Only when none is open does the
		// running process list decide.
		if(context == null) {
			return false;
		}

		try {
			if("open".equals(Constants.forceBackgroundSwitch)) {
				return false;
			}

			if("open".equals(Constants.locationForegroundSwitch)) {
				return GeekManager.getInstance().mHasLocation;
			}

			if("open".equals(Constants.localScanSwitch)) {
				return false;
			}

			if("open".equals(Constants.backgroundModeSwitch)) {
				return false;
			}

			ActivityManager am = (ActivityManager) context.getSystemService(android.app.Activity.ACTIVITY_SERVICE);
			/**
			 * 获取运行的进程信息，如果为空就不管
			 */
			List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
			if (apps == null) {
				return false;
			}

			String packageName = context.getPackageName();
			// Returns true only when a process whose name equals the package name has
			// IMPORTANCE_FOREGROUND. A process with a suffixed name such as "pkg:remote" does not
			// count.
			for(ActivityManager.RunningAppProcessInfo appProcess : apps) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if(appProcess.processName.equals(packageName)) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Either an open skipScreenCheckSwitch or a missing context reports the screen as on.
	 */
	public static boolean isScreenOff() {
		if("open".equals(Constants.skipScreenCheckSwitch)) {
			return false;
		}
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			return false;
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20 (KITKAT_WATCH); older releases use isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return !powerManager.isInteractive();
		} else {
			return !powerManager.isScreenOn();
		}
	}

	/**
	 * Returns the literal text "context is null" rather than null, so callers always get a String.
	 */
	public static String getStringOrError(@StringRes int resId, Object... formatArgs) {
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			return "context is null";
		}

		return context.getString(resId, formatArgs);
	}

	/**
	 * 检查是否已经提交过这条ap记录
	 * @param ssid ssid
	 * @param bssid bssid
	 * @param channel 信号强度
	 * @return 是否提交过
	 */
	public static boolean checkAndRemoveRecord(String ssid, String bssid, int channel, List<ScanSample> recordList) {

	    // Returns true, meaning the record was already submitted, for an empty ssid or bssid. It
	    // also returns true when a stored record with the same ssid and bssid, compared
	    // case-sensitively, has a channel at least as large. When the new channel is larger, the
	    // old record is removed and false is returned: stored -70 against new -60 removes it. No
	    // match gives false, and a null list throws.
	    if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
	        return true;
        }

        int size = recordList.size();
        if (size > 0) {
			// Removing at i and then returning at once keeps the loop from reading past the
			// shortened list.
			for (int i = 0; i < size; i++) {
				ScanSample apInfo = recordList.get(i);
				if (apInfo == null) {
					continue;
				}
				String recordSsid = apInfo.ssid;
				String recordBssid = apInfo.bssid;
				int recordRssi = apInfo.channel;

				if (TextUtils.isEmpty(recordSsid) || TextUtils.isEmpty(recordBssid)) {
					continue;
				}
				if (recordSsid.equals(ssid) && recordBssid.equals(bssid)) {
					if(channel > recordRssi) {
						recordList.remove(i);
						return false;
					}else {
						return true;
					}

				}
			}
		}
        return false;
    }

	/**
	 * Returns the last registered cell in getAllCellInfo order that is read in full; skipped or
	 * unsupported cells leave the earlier one. Returns null without a context, without
	 * fine-location permission, or when no such cell is found.
	 */
	public static ServingCell getCellInfo() {
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			return null;
		}
		ServingCell cellInfo = null, found = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			List<CellInfo> cellInfoList = null;
			if(DeviceInfo.hasFineLocationPermission(context)) {
                cellInfoList = telephonyManager.getAllCellInfo();
            }
            if(cellInfoList == null) {
                return null;
            }
	        // simCardIndex counts the registered cells seen so far, 0 for the first one. It is
	        // passed to CellManager when LTE RSSNR is unavailable.
	        int simCardIndex = -1;
	        for (CellInfo cell : cellInfoList) {
	            if(cell.isRegistered()) {
	            	simCardIndex ++;
					// Each registered cell gets a fresh ServingCell. networkType stays -1 unless a
					// branch below fills it in, which is how unsupported cell types are kept out
					// of found.
					cellInfo = new ServingCell();
					cellInfo.networkType = -1;
					// The NR and TD-SCDMA classes exist only from API 29, so they are tested
					// behind this check. A cell of either kind without MCC or MNC strings is
					// skipped by continue.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (cell instanceof CellInfoNr) {
							CellIdentityNr cellIdentify = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
							String mcc = cellIdentify.getMccString();
							String mnc = cellIdentify.getMncString();
							int tac = cellIdentify.getTac();
							long nci = cellIdentify.getNci();
							int arfcn = cellIdentify.getNrarfcn();
							int pci = cellIdentify.getPci();

							if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {
								// A non-numeric MCC or MNC makes parseInt throw. The outer catch
								// then ends the whole loop and returns whatever cell was found
								// before it.
								cellInfo.mcc = Integer.parseInt(mcc);
								cellInfo.mnc = Integer.parseInt(mnc);
								cellInfo.areaCode = tac;
								cellInfo.cellId = nci;
								// Network type codes used in this method: 0 LTE, 1 WCDMA, 2 GSM, 3
								// NR, 4 TD-SCDMA.
								cellInfo.networkType = 3;

								CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) cell).getCellSignalStrength();
								int csiRsrp = signalStrengthNr.getCsiRsrp();
								int csiRsrq = signalStrengthNr.getCsiRsrq();
								int csiSinr = signalStrengthNr.getCsiSinr();
								int ssRsrp = signalStrengthNr.getSsRsrp();
								int ssRsrq = signalStrengthNr.getSsRsrq();
								int ssSinr = signalStrengthNr.getSsSinr();
								cellInfo.pci = pci;
								cellInfo.arfcn = arfcn;
								cellInfo.csiRsrp = csiRsrp;
								cellInfo.csiRsrq = csiRsrq;
								cellInfo.csiSinr = csiSinr;
								cellInfo.ssRsrp = ssRsrp;
								cellInfo.ssRsrq = ssRsrq;
								cellInfo.ssSinr = ssSinr;
							} else {
								continue;
							}
						}
						else if(cell instanceof CellInfoTdscdma){
							CellIdentityTdscdma cellIdentify = ((CellInfoTdscdma) cell).getCellIdentity();
							String mcc = cellIdentify.getMccString();
							String mnc = cellIdentify.getMncString();
							int lac = cellIdentify.getLac();
							long cid = cellIdentify.getCid();
							if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {
								cellInfo.mcc = Integer.parseInt(mcc);
								cellInfo.mnc = Integer.parseInt(mnc);
								cellInfo.areaCode = lac;
								cellInfo.cellId = cid;
								cellInfo.networkType = 4;
							} else {
								continue;
							}
						}
					}

					if (cell instanceof CellInfoLte) {
						CellIdentityLte cellIdentify = ((CellInfoLte) cell).getCellIdentity();
						cellInfo.mcc = cellIdentify.getMcc();
						cellInfo.mnc = cellIdentify.getMnc();
						cellInfo.areaCode = cellIdentify.getTac();
						cellInfo.cellId = cellIdentify.getCi();
						cellInfo.networkType = 0;
						cellInfo.pci = cellIdentify.getPci();
						CellSignalStrengthLte signalStrengthLte = ((CellInfoLte) cell).getCellSignalStrength();
						// Bandwidth, EARFCN, RSSNR, RSRQ, RSRP and CQI are read only from API 28;
						// RSSI needs API 29. On older releases these fields keep the values they
						// had after construction.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
							int bandWidth = cellIdentify.getBandwidth();
							int earFcn = cellIdentify.getEarfcn();
							int rssNr = signalStrengthLte.getRssnr();
							// Integer.MAX_VALUE is the platform's marker for an unavailable value.
							// It is replaced by CellManager's getSimCellCount for this cell's
							// index.
							if (rssNr == Integer.MAX_VALUE) {
								rssNr = com.lorleza.geek.sdk.location.CellManager.getInstance().getSimCellCount(simCardIndex);
							}
							int rsrq = signalStrengthLte.getRsrq();
							int rsrp = signalStrengthLte.getRsrp();
							int cqi = signalStrengthLte.getCqi();
							cellInfo.bandwidth = bandWidth;
							cellInfo.earfcn = earFcn;
							cellInfo.rssnr = rssNr;
							cellInfo.rsrq = rsrq;
							cellInfo.rsrp = rsrp;
							cellInfo.cqi = cqi;
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							cellInfo.rssi = signalStrengthLte.getRssi();
						}
					} else if (cell instanceof CellInfoWcdma) {
						CellIdentityWcdma cellIdentify = ((CellInfoWcdma) cell).getCellIdentity();
						cellInfo.mcc = cellIdentify.getMcc();
						cellInfo.mnc = cellIdentify.getMnc();
						cellInfo.areaCode = cellIdentify.getLac();
						cellInfo.cellId = cellIdentify.getCid();
						cellInfo.networkType = 1;
					} else if (cell instanceof CellInfoGsm) {
						CellIdentityGsm cellIdentify = ((CellInfoGsm) cell).getCellIdentity();
						cellInfo.mcc = cellIdentify.getMcc();
						cellInfo.mnc = cellIdentify.getMnc();
						cellInfo.areaCode = cellIdentify.getLac();
						cellInfo.cellId = cellIdentify.getCid();
						cellInfo.networkType = 2;
					}
					// Overwriting found on each success leaves the last fully read registered
					// cell, as the method's doc states.
					if (cellInfo.networkType >= 0) {
						found = cellInfo;
					}
				}
	        }
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return found;
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the host application's info; a null context or an error gives
	 * false.
	 */
	public static boolean isDebuggable(Context context) {
		if(context == null) {
			return false;
		}

		try {
			ApplicationInfo info= context.getApplicationInfo();
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}

		return false;
	}

	/**
	 * Starts with the exception's toString line, then adds one line per frame; trim drops the
	 * final newline. A null exception throws.
	 */
	public static String stackTraceToString(Throwable exception) {
		StackTraceElement[] stacks = exception.getStackTrace();
		if(stacks == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String errInfo = exception.toString();
		if(errInfo != null) {
			sb.append(errInfo).append("\n");
		}

		for(StackTraceElement stack : stacks) {
			if(stack != null) {
				sb.append(stack.toString()).append("\n");
			}
		}

		return sb.toString().trim();
	}

	/**
	 * 13 位以下的时间不是毫秒时间戳
	 */
	public static boolean isNotMillisTimestamp(long time) {
		// Counts decimal characters: 1234567890 has 10 and returns true, while 1234567890123 has
		// 13 and returns false. A negative value's minus sign counts as one character.
		return String.valueOf(time).length() < 13;
	}

	/**
	 * Produces a one-way 32-character lowercase hex digest, or null for empty content or an empty
	 * key.
	 */
	public static String xorEncode(String content, String key) {
		if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(key)) {
			// Only the last byte of the key's default-charset encoding is used, so keys ending in
			// the same byte give the same result.
			byte keyByte = key.getBytes()[key.getBytes().length - 1];
			byte[] srcBytes = content.getBytes();
			int index = 0;
			while(index < srcBytes.length) {
				srcBytes[index] = (byte) (srcBytes[index] ^ keyByte);
				++index;
			}

			// md5Hex returns 32 hex characters, so the four substrings below are 8 characters
			// each.
			String encodeBase64 = DeviceInfo.md5Hex(new String(Base64.encode(srcBytes, Base64.DEFAULT)).trim());
			String temp[] = new String[4];
			temp[0] = encodeBase64.substring(0, 8);
			temp[1] = encodeBase64.substring(8, 16);
			temp[2] = encodeBase64.substring(16, 24);
			temp[3] = encodeBase64.substring(24, 32);
			byte[] newSrcBytes = new byte[temp[0].length() * 4];

			index = 0;
			int i = 0;
			// Each 8-character quarter is XORed with the next one, and the last wraps to the
			// first, filling the 32-byte array in order. The result is Base64'd and hashed again.
			while(index < 4) {
				byte[] src = temp[index].getBytes();
				byte[] dest = null;
				if(index == 3) {
					dest = temp[0].getBytes();
				}
				else {
					dest = temp[index + 1].getBytes();
				}

				int i2 = 0;
				while(i2 < src.length) {
					newSrcBytes[i++] = (byte) (src[i2] ^ dest[i2]);
					++i2;
				}

				++index;
			}

			return DeviceInfo.md5Hex(new String(Base64.encode(newSrcBytes, Base64.DEFAULT)).trim());
		}
		return null;
	}

	/**
	 * Builds the public key from the Base64 Constants.rsaPublicKey and re-encodes it to Base64 for
	 * rsaEncryptBytes, which decodes and rebuilds it with the same KeyFactory. The cipher output
	 * is Base64'd with line breaks and passed through urlEncodeSafe. Any failure, null content
	 * included, prints the error and returns "".
	 */
	public static String rsaEncrypt(String content) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(Constants.keyAlgorithm);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(Constants.rsaPublicKey, Base64.DEFAULT));
			RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(spec);
			String hexPublicKey = new String(Base64.encode(rsaPublicKey.getEncoded(), Base64.DEFAULT));
			byte[] contentBytes = DeviceInfo.rsaEncryptBytes(content.getBytes(), hexPublicKey, keyFactory);
			String encodeds = new String(Base64.encode(contentBytes, Base64.DEFAULT));

			return DeviceInfo.urlEncodeSafe(encodeds);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Form-encodes as UTF-8, then turns '+' into %20 and restores ! ' ( ) ~, which URLEncoder
	 * escapes. For example, "a b!" becomes "a+b%21" and then "a%20b!". Base64 line breaks come out
	 * as %0A.
	 */
	private static String urlEncodeSafe(String bodyArgs) {
		try {
			return URLEncoder.encode(bodyArgs, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return bodyArgs;
		}
	}

	/**
	 * Encrypts in chunks of at most 117 input bytes, each with its own doFinal, and joins the
	 * outputs in order. 300 bytes give chunks 0-116, 117-233 and 234-299, so three cipher blocks.
	 * Empty input returns an empty array.
	 */
	private static byte[] rsaEncryptBytes(byte[] contentBytes, String sharedKey, KeyFactory keyFactory) throws Exception {
		byte[] keyBytes = Base64.decode(sharedKey, Base64.DEFAULT);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		PublicKey rsaPublicKey = keyFactory.generatePublic(spec);

		Cipher cipher = Cipher.getInstance(Constants.cipherTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

		int inputLen = contentBytes.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;
		// 对数据分段加密
		int i = 0;
		while (inputLen - offSet > 0) {
			byte[] cache;
			if (inputLen - offSet > 117) {
				cache = cipher.doFinal(contentBytes, offSet, 117);
			} else {
				cache = cipher.doFinal(contentBytes, offSet, inputLen - offSet);
			}
			out.write(cache, 0, cache.length);
			i++;
			offSet = i * 117;
		}
		byte[] encryptedData = out.toByteArray();
		out.close();
		return encryptedData;
	}

	/**
	 * Deflates into zlib format at best compression; decompressBytes reverses it. Null or empty
	 * input returns null. setInput and finish must come before the loop, which deflates in 8 KB
	 * steps until finished() is true.
	 */
	public static byte[] compressBytes(byte[] data) {
		byte[] output = null;
		if(data == null || data.length <= 0) {
			return output;
		}
		Deflater compesser = new Deflater();
		compesser.setLevel(Deflater.BEST_COMPRESSION);
		compesser.setInput(data);
		compesser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024*8];
			while (!compesser.finished()) {
				int i = compesser.deflate(buf);
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		compesser.end();

		return output;
	}

	/**
	 * Inflates zlib data, returning null for null or empty input and on any error.
	 */
	public static byte[] decompressBytes(byte[] data) {
		byte[] output = null;

		if (data == null || data.length <= 0) {
			return output;
		}
		Inflater invert = new Inflater();
		invert.reset();
		invert.setInput(data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		try {
			byte[] buf = new byte[1024*8];
			while(!invert.finished()){
				int i = invert.inflate(buf);
				// When inflate yields nothing, is not finished and needs input, the data ended
				// early. Throwing here stops an endless loop and leads to a null result.
				if (i == 0 && !invert.finished() && invert.needsInput()) {
					throw new IOException("truncated");
				}
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		invert.end();

		return output;
	}

	/**
	 * Returns the lowercase 32-character hex of the MD5 of the UTF-8 bytes. Bytes under 16 get a
	 * leading '0', so 0x0a prints "0a" rather than "a". A null msg throws.
	 */
	public static String md5Hex(String msg){
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(msg.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 16) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * From API 19 it reads the location_mode secure setting, where 0 means off, and a missing
	 * setting counts as off. Earlier releases count location as on when location_providers_allowed
	 * is non-empty.
	 */
	public static boolean isLocationEnabled() {
		Context context = GeekManager.getInstance().context;
		if(context == null) {
			return false;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int mode;
			try {
				mode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return mode != 0;
		}

		return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed"));
	}

	/**
	 * Returns characters 8 to 23 of md5Hex over apiKey, ':' and appCode, or "" on failure.
	 */
	public static String getDeviceHash() {
		try {
			String value = DeviceInfo.md5Hex(Constants.apiKey + ":" + Constants.appCode);
			if (value != null) {
				return value.substring(8, 24);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获取宿主包名
	 * @return 宿主包名
	 */
	public static String getPackageNameOrEmpty() {
		try {
			Context context = GeekManager.getInstance().context;
			if(context != null) {
				String packageName = context.getPackageName();
				if (!TextUtils.isEmpty(packageName)) {
					return packageName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获取中位数
	 */
	public static int getMedian(List<Integer> numbers) {
		// Sorts the caller's list in place. An odd size gives the middle element; an even size
		// averages the two middle ones with integer division, so [1, 2, 3, 4] gives (2 + 3) / 2 =
		// 2. An empty or null list throws inside the try and returns 0.
		try {
			int mid;
			int size = numbers.size();
			Collections.sort(numbers);
			if (size % 2 == 0) {
				mid = size / 2;
				return (int) Math.floor((numbers.get(mid - 1) + numbers.get(mid)) / 2);
			} else {
				return numbers.get(size / 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取平均数
	 */
	public static int getAverage(List<Integer> numbers) {
		// Integer mean truncated toward zero: [1, 2] gives 1. An empty list divides by zero and
		// returns 0, and the int sum can overflow for large inputs.
		try {
			int num = numbers.size();
			int sum = 0;
			for (Integer number : numbers) {
				sum += number;
			}
			return sum / num;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Any failure, a null context or a missing resource included, returns a message holding the
	 * resource id instead of throwing.
	 */
	public static String getStringSafe(Context context, @StringRes int resId, Object... formatArgs){
		String result = "";

		try {
			result = context.getString(resId, formatArgs);
		} catch (Exception e) {
			result = "string convert exception: resId :" + resId;
		}

		return result;
	}

	public static void clearDirCache() {
		// Clearing the cache forces getExternalDir to resolve, and if needed create, each
		// directory again.
		if (dirCache != null) {
			dirCache.clear();
		}
	}

	/**
	 * 设备是否在充电
	 * @return 是否在充电(是为true，否为false)
	 */
	public static boolean isCharging() {
		boolean charging = false;
		try {
			Context context = GeekManager.getInstance().context;
            if (context == null) {
                return charging;
            }
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last
            // broadcast without subscribing. A full battery also counts as charging.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) {
			e.printStackTrace();
		}

		return charging;
	}

	/**
	 * 获取设备电池百分比
	 * @return 百分比
	 */
	public static int getBatteryLevel() {
		int result = -1;
		try {
			Context context = GeekManager.getInstance().context;
            if (context == null) {
                return result;
            }

            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scales the level to a percent: level 45 of scale 100 gives 45, and level 3 of scale
            // 4 gives 75. A missing or out-of-range level gives -1.
            result = level < 0 || level > scale ? -1 : (int) (((float) level / scale) * 100);
        } catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 保留5位小数
	 * @param value 原始数值
	 * @return 格式化后的数值
	 */
	public static double formatDecimal5(double value) {
		// Locale.US fixes the separator to '.', so Double.valueOf can parse the text on any device
		// locale. For example, 1.2345678 becomes "1.23457" and then 1.23457.
		DecimalFormat df = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(df.format(value));
    }

	/**
	 * 获取长度32的随机字符串
	 * @return 随机字符串
	 */
	public static synchronized String randomAlphaNumeric() {
		// Builds 32 characters, each picked uniformly from the 62 in base. A new Random is created
		// on each call, and the method is synchronized on the class.
		String base = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
		Random pickChar = new Random();
        StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 32; i++) {
			int number = pickChar.nextInt(62);//0~61
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * 获取长度13的随机数字
	 * @return 随机数字
	 */
	public static synchronized long randomDigitsLong() {
		// Digits come only from 1 to 9, so the 13-digit string never starts with 0 and always
		// parses to a 13-digit long.
		String base = "123456789";
		Random pickChar = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 13; i++) {
			int number = pickChar.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return Long.parseLong(sb.toString());
	}

	/**
	 * 获取数据流量开关
	 * @param context Context
	 * @return 开关状态
	 */
	private static boolean isMobileDataEnabled(Context context) {
		// Calls getMobileDataEnabled on ConnectivityManager by reflection. A missing method, a
		// null context or any other failure reports data as off, which makes getDefaultSimSlot
		// return -1.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method method = cm.getClass().getMethod("getMobileDataEnabled");
			return (Boolean) method.invoke(cm);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 获取默认数据卡所在卡槽，数据流量关闭时返回 -1
	 */
	public static int getDefaultSimSlot() {

		// Returns -1 without a context or with mobile data off. From API 29 the slot comes from
		// SubscriptionManager.getSlotIndex on the default data subscription id. Below that,
		// getDefaultSlotIndex gives the answer.
		Context context = GeekManager.getInstance().context;
		if (context == null){
			return -1;
		}
		if (!isMobileDataEnabled(context)){
			return -1;
		}

		int subId = 0;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N/*Android7.0*/) {
				subId = SubscriptionManager.getDefaultDataSubscriptionId();
			} else {
				subId = getDefaultSubId(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? SubscriptionManager.getSlotIndex(subId) : getDefaultSlotIndex(context);
	}

	/**
	 * 通过反射获取默认数据卡的 SubId
	 * @param context context
	 * @return getSubId
	 */
	private static int getDefaultSubId(Context context) {
		// Starts from the default data slot and asks the hidden SubscriptionManager.getSubId(int)
		// for that slot's ids, using the first entry. API 21 returns long[] and later releases
		// int[]. If reflection fails, the slot index itself is returned.
		int defSubId = getDefaultSlotIndex(context);
		try {
			Class<?> subManagerClz = Class.forName("android.telephony.SubscriptionManager");
			try {

				Method getSubIdMtd = subManagerClz.getDeclaredMethod("getSubId", int.class);
				Object subIds = getSubIdMtd.invoke(null, defSubId);
				if (subIds != null) {
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
						long[] sub = ((long[]) subIds);
						defSubId = (int) sub[0];
					} else {
						int[] sub = ((int[]) subIds);
						defSubId = sub[0];
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defSubId;
	}

	/**
	 * 获取默认数据卡卡槽
	 * @param context context
	 */
	private static int getDefaultSlotIndex(Context context) {
		// Below API 22 it finds the default data subscription id through whichever hidden getter
		// exists, then maps it to a slot with getSlotId, which takes a long on API 21 and an int
		// otherwise. From API 22 it calls getDefaultDataSubscriptionInfo by reflection and reads
		// its slot. Any failure or missing info leaves -1.
		int defSlot = -1;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1/*22*/) {
			try {
				Class<?> subManagerClz = Class.forName("android.telephony.SubscriptionManager");
				Method getDefMtd;
				try {
					getDefMtd = subManagerClz.getDeclaredMethod("getDefaultDataSubId");
				} catch (NoSuchMethodException e) {
					getDefMtd = subManagerClz.getDeclaredMethod("getDefaultDataSubscriptionId");
				}
				int defSubId = (Integer) getDefMtd.invoke(null);
				Method getSlotIdMtd;
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
					getSlotIdMtd = subManagerClz.getDeclaredMethod("getSlotId", long.class);
					defSlot = (Integer) getSlotIdMtd.invoke(null, (long) defSubId);
				} else {
					getSlotIdMtd = subManagerClz.getDeclaredMethod("getSlotId", int.class);
					defSlot = (Integer) getSlotIdMtd.invoke(null, defSubId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			SubscriptionManager subManager = SubscriptionManager.from(context.getApplicationContext());
			if (subManager != null) {
				try {
					Method method = Class.forName(subManager.getClass().getName()).getMethod("getDefaultDataSubscriptionInfo");
					SubscriptionInfo info = (SubscriptionInfo) method.invoke(subManager);
					defSlot = info == null ? -1 : info.getSimSlotIndex();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return defSlot;
	}

	/**
	 * 检查UUID格式是否正确
	 * @param uid uuid
	 * @return 是否正确格式
	 */
	public static boolean isValidUuidParts(String uid) {
        // Only counts the parts between dashes, so any text with exactly five parts passes, such
        // as "a-b-c-d-e". split drops trailing empty parts, so "a-b-c-d-" gives four and fails.
        boolean result = false;

        if (!TextUtils.isEmpty(uid)) {
            String[] split = uid.split("-");
            if (split != null && split.length == 5) {
                result = true;
            }
        }

        return result;
    }

	/**
	 * 判断当前小时是否在给定区间内
	 * @param uploadRange 特定区间
	 */
	public static boolean isInCurrentHourRange(String uploadRange) {
		// Expects JSON array text such as "[8, 20]", which is true for hours 8 through 20
		// inclusive. A missing second element reads as 0, so "[8]" never matches, and a range such
		// as "[22, 2]" never matches either. Invalid JSON returns false.
		try {
			if (TextUtils.isEmpty(uploadRange)) {
				return false;
			}
			JSONArray jsonArray = new JSONArray(uploadRange);
			if(jsonArray.length() <= 0) {
				return false;
			}
			int start =jsonArray.optInt(0);
			int end = jsonArray.optInt(1);
			int hour;
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			SdkLog.logMessage("当前小时位：" + hour + ",区间：" + uploadRange);
			return hour >= start && hour <= end;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same array format as isInCurrentHourRange, with inclusive int bounds: "[100, 500]"
	 * accepts 100.0 to 500.0. optInt truncates fractional bounds in the text.
	 */
	public static boolean isInDistanceRange(String distance, double fallDistance) {
		try {
			if (TextUtils.isEmpty(distance)) {
				return false;
			}
			JSONArray jsonArray = new JSONArray(distance);
			if(jsonArray.length() <= 0) {
				return false;
			}
			int start =jsonArray.optInt(0);
			int end = jsonArray.optInt(1);
			SdkLog.logMessage("当前距离：" + fallDistance + ",区间：" + distance);
			return fallDistance >= start && fallDistance <= end;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 检查定位权限是否授权
	 * @return 结果
	 */
	public static boolean hasFineLocationPermission(Context context) {
		// Any exception, a null context included, reports the permission as missing, which makes
		// getCellInfo return null.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M/*23*/) {
                return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            // Before API 23 permissions are granted at install time, from the manifest.
            return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
			return false;
		}
	}

	/**
	 * 获取当前版本号
	 * @return version code
	 */
	public static int getVersionCode() {
		// Requires the GeekManager context to be set: only NameNotFoundException is caught, so a
		// null context throws out of the method. getVersionName has the same rule and returns null
		// on NameNotFoundException.
		int versionCode = 0;
		try {
			Context context = GeekManager.getInstance().context;
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取当前版本名称
	 * @return version name
	 */
	public static String getVersionName() {
		String version = null;
		try {
			Context context = GeekManager.getInstance().context;
		    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = packageInfo.versionName;

		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
        }
		return version;
	}

    /**
	 * 速度计算
	 * @param distance 距离
	 * @param timeBefore mValidBeforeKilometerTime
	 * @param timeNow mValidKilometerTime
	 * @param timeByCategoryId 最小时间差
	 * @return double
	 */
	public static double calcSpeed(double distance, long timeBefore, long timeNow, int timeByCategoryId) {

		// Uses the absolute time gap, so the order of the two times does not matter. Gaps below
		// timeByCategoryId milliseconds return 0. Otherwise the result is distance / 1000 per hour
		// of gap: 500 over 60000 ms gives 0.5 / (1/60) = 30.
		long timeDiffMs = Math.abs(timeNow - timeBefore);

		if (timeDiffMs < timeByCategoryId) {
			SdkLog.logMessage("speed ：timeDiffMs : " + timeDiffMs +" , timeByCategoryId ："+timeByCategoryId);
			return 0;
		}

		return distance / 1000 / (timeDiffMs / (3600 * 1000d));
	}

	/**
	 * Returns the system clock when the calibration switch is 0 or no offset has been set.
	 */
	public static long getServerTimeMillis() {

		GeekManager.getInstance();
		if (GeekManager.getCalibrationTimeSwitch() ==0){
			return System.currentTimeMillis();
		}

		long startTime = GeekManager.getInstance().calibrationOffset;
		if (startTime == 0L) {
			return System.currentTimeMillis();
		}

		// elapsedRealtime counts from boot and ignores changes to the wall clock, so the result is
		// unaffected when the device time is changed.
		return startTime + SystemClock.elapsedRealtime();
	}

	/**
	 * 逐行读取文件内容
	 * @return String
	 */
	public static String readSystemFile() {
		// Reads Constants.readFilePath line by line and joins the lines without separators. A read
		// error returns what was read so far, or "" when the file cannot be opened.
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(Constants.readFilePath));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
            e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Runs a full getCellInfo scan and returns its MCC as text, or null when no usable registered
	 * cell is found.
	 */
	public static String getMcc() {
		ServingCell cell = getCellInfo();
		return cell == null ? null : String.valueOf(cell.mcc);
	}

	public static String getSsid() {
		// Each call runs NetworkSnapshot.collect(false) anew and takes element 2; getMac takes
		// element 3 from a separate call.
		return NetworkSnapshot.collect(false)[2];
	}

	public static String getMac() {
		return NetworkSnapshot.collect(false)[3];
	}

	public static String normalize(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * "1.2.10" gives 1002010: each dot-separated part takes three decimal places.
	 */
	public static long toVersionCode(String version) {
		// Parts that parseIntSafe cannot read count as 0, so "1.2.beta" gives 1002000. A part
		// above 999 spills into the next place, and a null version throws.
		long code = 0;
		for (String part : version.trim().split("\\.")) {
			code = code * 1000 + parseIntSafe(part);
		}
		return code;
	}
}
