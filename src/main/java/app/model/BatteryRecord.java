/*
 * Plain mutable holder for one battery reading, with one getter and one setter per field and no
 * checks on the values.
 */
package app.model;

/**
 * One battery reading as stored in the history table.
 */
public class BatteryRecord {

	private int level;
	private int plugged;
	/**
	 * In tenths of a degree Celsius: the tests show 300 as 30.0°C.
	 */
	private int temperature;
	/**
	 * Milliseconds since the epoch; the tests set it from System.currentTimeMillis.
	 */
	private long timestamp;
	private int voltage;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPlugged() {
		return plugged;
	}

	public void setPlugged(int plugged) {
		this.plugged = plugged;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getVoltage() {
		return voltage;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}
}
