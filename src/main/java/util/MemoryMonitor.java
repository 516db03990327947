/*
 * Keeps one process-wide MemoryMonitor, whose Snapshot reads the system memory info from
 * ActivityManager and reports available and total memory in whole megabytes. init must run before
 * getInstance, which returns null until then, and each call to init replaces the instance. The
 * figures are read when the snapshot is built and again only when refresh is called.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Process-wide reader of the system's memory figures.
 */
public class MemoryMonitor {

	private static final int BYTES_IN_MB = 1024 * 1024;

	private static MemoryMonitor instance = null;

	private final Snapshot snapshot;

	/**
	 * The system's memory info, in megabytes, as of the last refresh.
	 */
	public static class Snapshot {

		private final ActivityManager activityManager;
		private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

		Snapshot(ActivityManager activityManager) {
			this.activityManager = activityManager;
			refresh();
		}

		public void refresh() {
			activityManager.getMemoryInfo(memoryInfo);
		}

		public int getAvailable() {
			// Integer division truncates: 1610612736 bytes gives 1536 MB, and anything under 1 MB
			// gives 0.
			return (int) (memoryInfo.availMem / BYTES_IN_MB);
		}

		public int getTotal() {
			return (int) (memoryInfo.totalMem / BYTES_IN_MB);
		}
	}

	private MemoryMonitor(Context context) {
		snapshot = new Snapshot((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
	}

	public static void init(Context context) {
		instance = new MemoryMonitor(context.getApplicationContext());
	}

	public static MemoryMonitor getInstance() {
		return instance;
	}

	public Snapshot getSnapshot() {
		return snapshot;
	}
}
