/*
 * Robolectric tests of BatteryMonitor.parseIntent: how the reported level is scaled, what fills in
 * for a missing extra, and how parsing a broadcast both stores a reading and prunes history older
 * than three days. Each test resets the process-wide singletons first.
 */
package app.battery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DatabaseUtils;

import app.model.BatteryRecord;
import app.storage.BatteryStore;

import com.valneno.android.widget.battery.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {

    private static final long DAY = 86400000L;

    private BatteryMonitor monitor;

    @Before
    public void newProcess() {
        Host.newProcess();
        monitor = new BatteryMonitor(Host.app());
    }

    @Test
    public void levelIsScaledToPercentUnlessTheScaleIsMissing() {
        // 150 on a scale of 200 is 75 percent. With scale 0 the raw 150 is kept, and with neither
        // scale nor voltage extras the level stays 40 and the voltage reads -1.
        assertEquals(75, monitor.parseIntent(Host.battery(150, 200, 0, 2, "Li-ion", 300, 3800)).getLevel());
        assertEquals(150, monitor.parseIntent(Host.battery(150, 0, 0, 2, "Li-ion", 300, 3800)).getLevel());
        Intent noScale = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40);
        BatteryRecord record = monitor.parseIntent(noScale);
        assertEquals(40, record.getLevel());
        assertEquals(-1, record.getVoltage());
    }

    @Test
    public void recordsOlderThanThreeDaysArePruned() {
        BatteryStore store = BatteryStore.getInstance(Host.app());
        long now = System.currentTimeMillis();
        // Rows aged 4 days and 3 days plus a minute are past the limit. The rows aged 2 days and
        // half a day remain, and the parsed broadcast adds the third row.
        for (long age : new long[] { 4 * DAY, 3 * DAY + 60000, 2 * DAY, DAY / 2 }) {
            BatteryRecord old = new BatteryRecord();
            old.setTimestamp(now - age);
            store.insertRecord(old);
        }
        monitor.parseIntent(Host.battery(50, 100, 0, 2, "Li-ion", 300, 3800));
        assertEquals(3, DatabaseUtils.queryNumEntries(store.database, "history"));
        // the graph's window is the last 24 hours
        assertEquals(2, store.loadRecentRecords().size());
    }
}
