/*
 * Turns a battery status broadcast Intent into a BatteryRecord with its level as a percentage and
 * a current timestamp. It stores the record through the shared BatteryStore and then prunes rows
 * older than three days, so every parse also writes to the database.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;

import app.model.BatteryRecord;
import app.storage.BatteryStore;

public class BatteryMonitor {

	public final BatteryStore history;

	public BatteryMonitor(Context context) {
		this.history = BatteryStore.getInstance(context);
	}

	public BatteryRecord parseIntent(Intent intent) {

		BatteryRecord record = new BatteryRecord();
		int level = intent.getIntExtra("level", -1);
		int scale = intent.getIntExtra("scale", 0);
		// With level 37 and scale 50 this gives 3700 / 50 = 74; a missing or zero scale keeps the
		// raw level, which is -1 if that extra is absent as well.
		record.setLevel((scale > 0) ? (level * 100) / scale : level);
		record.setPlugged(intent.getIntExtra("plugged", -1));
		record.setTemperature(intent.getIntExtra("temperature", -1));
		record.setTimestamp(System.currentTimeMillis());
		record.setVoltage(intent.getIntExtra("voltage", -1));

		// Store in db
		history.insertRecord(record);
		// Delete records older than three days
		history.deleteOlderThan(259200000L);

		return record;

	}

}
