package util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free and total space of the external storage, in gigabytes.
 */
public class StorageInfo {

	private static final double BYTES_IN_GB = 1024.0 * 1024.0 * 1024.0;

	public static double getFreeGigabytes() {
		// A new StatFs on each call, so every read is current; dividing by a double keeps the
		// fraction.
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / BYTES_IN_GB;
	}

	public static double getTotalGigabytes() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes() / BYTES_IN_GB;
	}
}
