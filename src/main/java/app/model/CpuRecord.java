package app.model;

/**
 * One storage and memory sample as stored in the cpu table: free storage in GB in cpu, available
 * memory in MB in memory.
 */
public class CpuRecord {

	/**
	 * Whole units: 16 GB of free storage is stored as 16, 1 GB of available memory as 1024.
	 */
	private int cpu;
	private int memory;
	private long timestamp;

	public int getCpu() {
		return cpu;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
