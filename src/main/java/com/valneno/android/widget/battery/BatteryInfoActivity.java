/*
 * Shows battery state plus storage and memory figures on a two-page swipeable screen, each page
 * with a history graph. Each ACTION_BATTERY_CHANGED broadcast fills the battery text views,
 * redraws the battery graph from BatteryStore records and repaints a background colored by charge
 * level. A Runnable on the main-thread Handler samples free storage and available memory every 5
 * seconds, stores a CpuRecord and redraws the second graph. Both graphs bucket stored records by
 * time, interpolate the empty buckets, and take scale, title and labels from the selected graph
 * type. Table-row clicks and preference changes switch the type or the temperature unit and
 * redraw; onDestroy removes the receiver, the listener, the refresh task and any pending dialog
 * message.
 */
package com.valneno.android.widget.battery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.storage.BatteryStore;
import app.storage.CpuStore;

import com.valneno.android.widget.battery.view.GraphView;

import app.model.BatteryRecord;
import app.model.CpuRecord;

import util.ColorMapper;
import util.MemoryMonitor;
import util.StorageInfo;
import util.TemperatureConverter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BatteryInfoActivity extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Both the CPU graph's bucket width and the delay between refreshTask runs, so one sample
	 * normally lands in each bucket.
	 */
	private static final int MS_IN_5_SEC = 5000;
	/**
	 * Bucket width of the battery graph: one array slot per minute of stored history.
	 */
	private static final int MS_IN_MIN = 1000 * 60;
	
	/**
	 * Types 0 to 2 are drawn on the battery graph and 3 to 4 on the CPU graph; setGraphType splits
	 * on this range.
	 */
	private static final byte GRAPH_BATTERY_LEVEL = 0;
	private static final byte GRAPH_BATTERY_TEMPERATURE = 1;
	private static final byte GRAPH_BATTERY_VOLTAGE = 2;
	/**
	 * Despite the name, this type plots the free-storage figure that refreshTask writes into each
	 * record's cpu field.
	 */
	private static final byte GRAPH_CPU_USAGE = 3;
	private static final byte GRAPH_RAM_USAGE = 4;
	
	/**
	 * Built once for the class and shared by every instance; it matches only the battery-changed
	 * broadcast.
	 */
	private static final IntentFilter batteryChangedFilter = new IntentFilter();
	
	static {
		batteryChangedFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	}
	
	/** Handlers */
	private final Handler handler = new Handler();
	
	/**
	 * Last broadcast seen by batteryReceiver, reused by onSharedPreferenceChanged to redraw with a
	 * new unit or graph type. It stays null until the first broadcast arrives.
	 */
	private Intent batteryIntent = null;
	
	/** Currently shown page of the view flipper */
	private int pageIndex;
	/**
	 * Not read from preferences, so the CPU graph always opens on the storage type.
	 */
	private int cpuGraphType = GRAPH_CPU_USAGE;
	private int batteryGraphType = GRAPH_BATTERY_LEVEL;
	/**
	 * "C" selects Celsius; any other value is treated as Fahrenheit by every branch that checks
	 * it.
	 */
	private String temperatureUnit = "C";
	
	/**
	 * Replaced with a new array on each graph refresh, so it refers to whichever graph was
	 * refreshed last.
	 */
	private float[] graphValues = null;
	
	// Swipe activity
	private float touchStartX;
	private ViewFlipper viewFlipper = null;
	/**
	 * Its drawable is switched by updateDots to show the current page.
	 */
	private ImageView dotsIndicator = null;
	
	private GraphView batteryGraph = null;
	private GraphView cpuGraph = null;
	
	// Info views
	private TextView sdcardFreeView = null;
	private TextView sdcardUsageView = null;
	
	private TextView healthView = null;
	private TextView levelView = null;
	private TextView memoryUsageView = null;
	private TextView memoryFreeView = null;
	private TextView pluggedView = null;
	private TextView technologyView = null;
	private TextView temperatureView = null;
	private TextView voltageView = null;
	
	private SharedPreferences preferences = null;
	
	// Flag testing if the help message is shown
	private boolean fewDataShown = false;

	/**
	 * Shows the non-cancelable "few data" dialog when the delayed message sent by
	 * refreshBatteryGraph arrives. A weak reference keeps a queued message from holding the
	 * activity alive.
	 */
	private static class FewDataHandler extends Handler {
		private final WeakReference<Activity> activityRef;

		FewDataHandler(Activity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity activity = activityRef.get();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getText(R.string.fewDataAvailable)).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Message code 0 is both sent by refreshBatteryGraph and removed in onDestroy.
	 */
	private final Handler messageHandler = new FewDataHandler(this);

	/**
	 * Created lazily on the first refreshTask run.
	 */
	private CpuStore cpuStore = null;

	/**
	 * Runs on the main thread, first posted from onCreate, and reposts itself every 5 seconds
	 * until onDestroy removes it. Each run stores one sample and then redraws from the store, so
	 * the new sample is already included in the graph.
	 */
	private final Runnable refreshTask = new Runnable() {
		public void run() {
			if (cpuStore == null) {
				cpuStore = CpuStore.getInstance(BatteryInfoActivity.this);
			}
			// Refreshes the snapshot before reading it, so the stored and displayed memory values
			// are current.
			MemoryMonitor.getInstance().getSnapshot().refresh();
			
			long timestamp = System.currentTimeMillis();
			// The cast truncates, so 12.9 free gigabytes is stored as 12.
			int storage = (int) StorageInfo.getFreeGigabytes();
			int memory = MemoryMonitor.getInstance().getSnapshot().getAvailable();
			
			CpuRecord cpuUsage = new CpuRecord();
			// The cpu field carries the free-storage value, which the GRAPH_CPU_USAGE graph then
			// plots.
			cpuUsage.setCpu(storage);
			cpuUsage.setMemory(memory);
			cpuUsage.setTimestamp(timestamp);
			cpuStore.insertRecord(cpuUsage);
			
			updateCpuViews();
			handler.postDelayed(refreshTask, MS_IN_5_SEC);
		}
	};  	
	
	/**
	 * The OK button has an empty handler; the dialog closes on its own when the button is pressed.
	 */
	private void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.aboutTitle);
		builder.setView(R.layout.dialog_about);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The intro opens on every creation of this activity until something stores the "showIntro"
	 * key; its value is never checked here.
	 */
	private void showIntroIfFirstRun() {
		// Start the welcome activity if the preference does not exist yet
		SharedPreferences introPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!introPreferences.contains("showIntro")) {
			Intent i = new Intent(this, IntroActivity.class);
			startActivity(i);
		}
	}	
	
	/**
	 * Stores the intent before updating the views, so a later preference change can redraw from
	 * the same data.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
					batteryIntent = intent;
					updateBatteryViews(intent);
				}
			}
		}
	};
	
	/**
	 * Returns null for an unknown graph type. getVerticalLabels does the same, and getGraphMin and
	 * getGraphMax fall back to 0.
	 */
	private String getGraphTitle(final int graphType) {
		String graphTitle = null;
		switch (graphType) {
			case GRAPH_BATTERY_LEVEL:
				graphTitle = "Battery level (%)";
				break;
			case GRAPH_BATTERY_TEMPERATURE:
				if (temperatureUnit.equals("C")) {
					graphTitle = "Temperature (°C)";
				} else {
					graphTitle = "Temperature (°F)";
				}
				break;
			case GRAPH_BATTERY_VOLTAGE:
				graphTitle = "Voltage (mV)";
				break;
			case GRAPH_CPU_USAGE:
				graphTitle = "SDCard (Gb)";
				break;
			case GRAPH_RAM_USAGE:
				graphTitle = "Memory Usage (Gb)";
				break;
		}
		return graphTitle;
	}
	
	/**
	 * Only pages 0 and 1 exist; any other index shows the first-page indicator.
	 */
	private void updateDots(final int pageIndex) {
		switch (pageIndex) {
			case 0:
				dotsIndicator.setBackgroundResource(R.drawable.dots_small_1);
				break;
			case 1:
				dotsIndicator.setBackgroundResource(R.drawable.dots_small_2);
				break;
			default:
				dotsIndicator.setBackgroundResource(R.drawable.dots_small_1);
				break;
		}
	}
	
	/**
	 * Upper bound of the Y axis. Temperature bounds are in tenths of a degree, matching the 10.0
	 * to 50.0 labels for a 100 to 500 range. Storage and RAM use the live totals, so their scale
	 * can change between refreshes.
	 */
	private int getGraphMax(final int graphType) {
		switch (graphType) {
			case GRAPH_BATTERY_LEVEL:
				return 100;
			case GRAPH_BATTERY_TEMPERATURE:
				if (temperatureUnit.equals("C")) {
					return 500;
				} else {
					return 1200;
				}
			case GRAPH_BATTERY_VOLTAGE:
				return 5000;
			case GRAPH_CPU_USAGE:
				return (int) StorageInfo.getTotalGigabytes();
			case GRAPH_RAM_USAGE:
				return MemoryMonitor.getInstance().getSnapshot().getTotal();
		}
		return 0;
	}

	/**
	 * Lower bound of the Y axis, paired case by case with getGraphMax. For example, the voltage
	 * graph spans 2500 to 5000 mV.
	 */
	private int getGraphMin(final int graphType) {
		switch (graphType) {
			case GRAPH_BATTERY_LEVEL:
				return 0;
			case GRAPH_BATTERY_TEMPERATURE:
				if (temperatureUnit.equals("C")) {
					return 100;
				} else {
					return 500;
				}
			case GRAPH_BATTERY_VOLTAGE:
				return 2500;
			case GRAPH_CPU_USAGE:
				return 0;
			case GRAPH_RAM_USAGE:
				return 0;
		}
		return 0;
	}
	
	/**
	 * Three labels from top to bottom: maximum, midpoint, minimum. For storage and RAM, integer
	 * division sets the midpoint, so a total of 57 gives "57", "28", "0".
	 */
	private String[] getVerticalLabels(final int graphType) {
		switch (graphType) {
			case GRAPH_BATTERY_LEVEL:
				return new String[] { "100", "50", "0" };
			case GRAPH_BATTERY_TEMPERATURE:
				if (temperatureUnit.equals("C")) {
					return new String[] { "50.0", "30.0", "10.0" };
				} else {
					return new String[] { "120.0", "85.0", "50.0" };
				}
			case GRAPH_BATTERY_VOLTAGE:
				return new String[] { "5000", "3750", "2500"};				
			case GRAPH_CPU_USAGE:				
				int totalSpace = (int) StorageInfo.getTotalGigabytes();
				return new String[] { String.valueOf(totalSpace), 
										  String.valueOf(totalSpace/2), "0"};
			case GRAPH_RAM_USAGE:
				int totalMemory = MemoryMonitor.getInstance().getSnapshot().getTotal();
				return new String[] { String.valueOf(totalMemory), 
										  String.valueOf(totalMemory/2), "0"};
		}
		return null;
	}
	
	/**
	 * Writes the first and last record times as HH:mm into slots 0 and 8, so the array must have
	 * at least nine entries. On an empty list the labels are returned unchanged.
	 */
	private String[] formatBatteryTimeLabels(final String[] horizontalLabels, final List<BatteryRecord> values) {
		if (values.size() > 0) {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			cal.setTimeInMillis(values.get(0).getTimestamp());
			horizontalLabels[0] = formatter.format(cal.getTime());
			cal.setTimeInMillis(values.get(values.size() - 1).getTimestamp());
			horizontalLabels[8] = formatter.format(cal.getTime());
		}
		return horizontalLabels;
	}

	/**
	 * Same as formatBatteryTimeLabels but for CPU records; the lists have different element types,
	 * so the method is repeated.
	 */
	private String[] formatCpuTimeLabels(final String[] horizontalLabels, final List<CpuRecord> values) {
		if (values.size() > 0) {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			cal.setTimeInMillis(values.get(0).getTimestamp());
			horizontalLabels[0] = formatter.format(cal.getTime());
			cal.setTimeInMillis(values.get(values.size() - 1).getTimestamp());
			horizontalLabels[8] = formatter.format(cal.getTime());
		}
		return horizontalLabels;
	}


    /**
     * Builds one value per minute between the first and last record. For example, records at
     * 10:00:00 and 10:05:30 span 330000 ms, which gives 5 minutes and 6 slots; a record at
     * 10:02:45 goes into slot 2. Records that fall in the same minute overwrite each other in list
     * order, and empty minutes are interpolated by fillGaps.
     */
    private void refreshBatteryGraph(final int graphType) {
		// Get previously stored data
		String[] horLabels = new String[] { "", "", "", "", "Timeline", "", "", "", "" };
		List<BatteryRecord> values = BatteryStore.getInstance(this).loadRecentRecords();
		
		// Find first and last timestamps
		long first = 0;
		long last = 0;
		// With no records, first and last stay 0, so the array has one slot holding 0.
		if (values.size() > 0) {
			first = values.get(0).getTimestamp();
			last = values.get(values.size() - 1).getTimestamp();
		}
		// Calculate the total amount of minutes
		int minutes = (int) ((last - first) / MS_IN_MIN);
		
		// Stored timestamps are out of order
		if (minutes < 0) {
			Toast.makeText(this, getString(R.string.dataInconsistency), Toast.LENGTH_LONG).show();
			minutes = 0;
		}
		
		// Create a graph values array of the right length
		graphValues = new float[minutes + 1];
		// A span under one minute, including an empty store, queues the help dialog after 3
		// seconds, at most once per activity instance.
		if (minutes == 0) {
			if (fewDataShown == false) {
				messageHandler.sendEmptyMessageDelayed(0, 3000);
				fewDataShown = true;
			}
		}
		
		// Fill the array with zeros
		Arrays.fill(graphValues, 0);
		
		// Place each stored value at its minute offset
		for (BatteryRecord record : values) {
			int m = (int) ((record.getTimestamp() - first) / MS_IN_MIN);
			// Skips records that fall outside the span, which only happens when timestamps are out
			// of order.
			if (m >= 0 && m < graphValues.length) {
				graphValues[m] = getBatteryValue(graphType, record);
			}
		}
		
		fillGaps(graphValues);

		// Initialize graph parameters and text
		batteryGraph.setGraphColor(preferences.getInt("colorFine", 0xFFFF0000));
		batteryGraph.setMax(getGraphMax(graphType));
		batteryGraph.setMin(getGraphMin(graphType));
		batteryGraph.setTitle(getGraphTitle(graphType));
		batteryGraph.setValues(graphValues);
		batteryGraph.setHorLabels(formatBatteryTimeLabels(horLabels, values));
		batteryGraph.setVerLabels(getVerticalLabels(graphType));
		batteryGraph.invalidate();
	}
	
	/**
	 * Mirrors refreshBatteryGraph, but with 5-second buckets and no few-data dialog. For example,
	 * records 30 s apart span 6 intervals and fill 7 slots.
	 */
	private void refreshCpuGraph(final int graphType) {
		// Get previously stored data
		String[] horLabels = new String[] { "", "", "", "", "Timeline", "", "", "", "" };
		List<CpuRecord> values = CpuStore.getInstance(this).loadRecentRecords();
		
		// Find first and last timestamps
		long first = 0;
		long last = 0;
		if (values.size() > 0) {
			first = values.get(0).getTimestamp();
			last = values.get(values.size() - 1).getTimestamp();
		}
		// Calculate the total amount of 5-second intervals
		int intervals = (int) ((last - first) / MS_IN_5_SEC);

		// Stored timestamps are out of order
		if (intervals < 0) {
			Toast.makeText(this, getString(R.string.dataInconsistency), Toast.LENGTH_LONG).show();
			intervals = 0;
		}

		// Create a graph values array of the right length
		graphValues = new float[intervals + 1];
		
		// Fill the array with zeros
		Arrays.fill(graphValues, 0);
		
		// Place each stored value at its interval offset
		for (CpuRecord record : values) {
			int m = (int) ((record.getTimestamp() - first) / MS_IN_5_SEC);
			if (m >= 0 && m < graphValues.length) {
				graphValues[m] = getCpuValue(graphType, record);
			}
		}		

		fillGaps(graphValues);

		// Initialize graph parameters and text
		cpuGraph.setGraphColor(preferences.getInt("colorFine", 0xFFFF0000));
		cpuGraph.setMax(getGraphMax(graphType));
		cpuGraph.setMin(getGraphMin(graphType));
		cpuGraph.setTitle(getGraphTitle(graphType));
		cpuGraph.setValues(graphValues);
		cpuGraph.setHorLabels(formatCpuTimeLabels(horLabels, values));
		cpuGraph.setVerLabels(getVerticalLabels(graphType));
		cpuGraph.invalidate();
	}

	/**
	 * Returns 0 for CPU types, so those types give a flat battery graph.
	 */
	private int getBatteryValue(int graphType, BatteryRecord record) {
	switch (graphType) {
            case GRAPH_BATTERY_LEVEL:
                return record.getLevel();

            case GRAPH_BATTERY_VOLTAGE:
                return record.getVoltage();

            case GRAPH_BATTERY_TEMPERATURE:
                if (temperatureUnit.equals("C")) {
                    return record.getTemperature();
                } else {
                    // Converts tenths of a degree Celsius to tenths of Fahrenheit, where 320 is
                    // 32.0°F; the multiplication comes before the integer division. Example: 300
                    // gives 2700 / 5 = 540, plus 320 = 860, which is 86.0°F.
                    return record.getTemperature() * 9 / 5 + 320;
                }
		}

        return 0;
	}

	private int getCpuValue(int graphType, CpuRecord record) {
        switch (graphType) {
            case GRAPH_CPU_USAGE:
                return record.getCpu();

            case GRAPH_RAM_USAGE:
                return record.getMemory();
        }
		return 0;
	}
	
	/**
	 * Every extra has a fallback, so a missing value shows as unknown or zero. The graph and
	 * background are redrawn on every broadcast.
	 */
	private void updateBatteryViews(final Intent batteryIntent) {
		// Battery health
		int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
		healthView.setText(getHealthText(health));

		// Battery level
		float level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		levelView.setText(String.format(Locale.ENGLISH, "%.0f%s", level, getString(R.string.levelUnits)));

		// Power source
		int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		pluggedView.setText(getPluggedText(plugged));
		
		// Battery technology
		technologyView.setText(batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));

		// Battery temperature
		float temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;

		if (temperatureUnit.equals("C")) {
			temperatureView.setText(String.format(Locale.ENGLISH, "%.1f%s",
						temperature,
						getString(R.string.temperatureCelsiusUnits)));
		} else {
			temperature = TemperatureConverter.toFahrenheit(temperature);
			temperatureView.setText(String.format(Locale.ENGLISH, "%.1f%s",
						temperature,
						getString(R.string.temperatureFahrenheitUnits)));
		}
		
		// Battery voltage
		int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		voltageView.setText(String.format(Locale.ENGLISH, "%d%s", voltage, getString(R.string.voltageUnits)));

		// Refresh the graph
		refreshBatteryGraph(batteryGraphType);

		// Update the background image
		updateBackground(level);
	}
	
	/**
	 * Memory values from the snapshot are divided by 1024 before display; usage is the total minus
	 * the available amount.
	 */
	private void updateCpuViews() {
		//SDCard free value
		double sdcardFree = StorageInfo.getFreeGigabytes();
		double totalSpace = StorageInfo.getTotalGigabytes();
		sdcardUsageView.setText(String.format(Locale.ENGLISH, "%.3f%s", totalSpace-sdcardFree, getString(R.string.sdcardUnits)));
		sdcardFreeView.setText(String.format(Locale.ENGLISH, "%.3f%s", sdcardFree, getString(R.string.sdcardUnits)));

		//Memory (ram) free value
		double memoryAvailable = MemoryMonitor.getInstance().getSnapshot().getAvailable();
		double memoryUsage = (MemoryMonitor.getInstance().getSnapshot().getTotal() - memoryAvailable)/1024.0;
		memoryUsageView.setText(String.format(Locale.ENGLISH, "%.3f%s", memoryUsage, getString(R.string.memoryUsageUnits)));
		memoryFreeView.setText(String.format(Locale.ENGLISH, "%.3f%s", memoryAvailable/1024.0, getString(R.string.memoryUsageUnits)));

		// Refresh the graph
		refreshCpuGraph(cpuGraphType);		
	}
	
	/**
	 * BATTERY_HEALTH_UNKNOWN, any health code not listed, and the -1 fallback all show the unknown
	 * text.
	 */
	private String getHealthText(final int health) {
		String healthText;
		switch (health) {
			case BatteryManager.BATTERY_HEALTH_DEAD:
				healthText = getString(R.string.battery_health_dead);
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				healthText = getString(R.string.battery_health_good);
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				healthText = getString(R.string.battery_health_overheat);
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				healthText = getString(R.string.battery_health_overvoltage);
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				healthText = getString(R.string.battery_health_unspecified);
				break;
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			default:
				healthText = getString(R.string.battery_unknown);
				break;
		}
		return healthText;
	}
	
	/**
	 * 0 means no external power, so the device is on battery. Other sources, and the -1 fallback,
	 * show as unknown.
	 */
	private String getPluggedText(final int plugged) {
		String pluggedText;
		switch (plugged) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				pluggedText = getString(R.string.battery_plugged_ac);
				break;
			case 0:
				pluggedText = getString(R.string.battery_plugged_battery);
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				pluggedText = getString(R.string.battery_plugged_usb);
				break;
			default:
				pluggedText = getString(R.string.battery_unknown);
				break;
		}
		return pluggedText;
	}

    /**
     * Scans from the end; each positive entry triggers interpolation back to the previous positive
     * one. Entries are rewritten only between two positive values, so zeros before the first
     * positive value stay zero.
     */
    private void fillGaps(float[] graphValues) {
        for (int i = graphValues.length - 1; i >= 0; i--) {
            float current = graphValues[i];
            if (current > 0) {
                // Fill value forward in case of a gap
                i = fillForward(graphValues, i);
            }
        }
    }

    // Linearly interpolates the zero entries between index i and the previous positive value
    private int fillForward(float[] graphValues, int i) {
        // Example: for [2, 0, 0, 8] with i = 3, the loop finds j = 0 with diff 6 and step 2, and
        // writes 4, 6 and 8 into slots 1 to 3, giving [2, 4, 6, 8]. Rewriting slot i reproduces
        // the current value.
        final float current = graphValues[i];
        for (int j = i - 1; j >= 0; j--) {
            float prev = graphValues[j];
            if (prev > 0) {
                float diff = current - prev;
                float step = diff / (i - j);
                int k = j;
                while (k < i) {
                    graphValues[k + 1] = graphValues[k] + step;
                    k++;
                }
                // Returning i makes fillGaps continue at i - 1, which now holds a positive value;
                // there the step is current minus prev over 1, so the neighbours are rewritten
                // with the same values.
                return i;
            }
        }
        return i;
    }
    
    /**
     * Paints a full-screen RGB_565 bitmap with a radial gradient, running from the level's color
     * at the center to black at a radius equal to the screen height. CLAMP keeps the corners
     * black. A new bitmap is created on each call.
     */
    private void updateBackground(float level) {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int h = size.y;
		float radius = h;
		int w = size.x;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new RadialGradient(w / 2.0f, h / 2.0f, radius,
				ColorMapper.getColor(level), Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawPaint(paint);
		findViewById(R.id.info_background).setBackground(new BitmapDrawable(getResources(), bitmap));
	}
    
    /**
     * Each row's listener keeps its own graph type, so one factory serves all five rows.
     */
    private View.OnClickListener createTabClickListener(final int graphType) {
    	return new View.OnClickListener() {
    		public void onClick(View v) {
    			setGraphType(graphType);
    		}
    	};
    }
    
    /**
     * Records the type for its graph, so later broadcasts and refreshTask runs redraw in the
     * chosen mode. Unknown types are ignored.
     */
    private void setGraphType(int type) {
    	switch (type) {
			case GRAPH_BATTERY_LEVEL:
			case GRAPH_BATTERY_TEMPERATURE:
			case GRAPH_BATTERY_VOLTAGE:
				batteryGraphType = type;
				refreshBatteryGraph(type);
				break;

			case GRAPH_CPU_USAGE:
			case GRAPH_RAM_USAGE:
				cpuGraphType = type;
				refreshCpuGraph(type);
				break;
    	}
    }

    /**
     * Views and preferences must be set up before the first graph refresh, because the refresh
     * reads the graph views, the color preference and temperatureUnit.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batteryinfo);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		viewFlipper = findViewById(R.id.viewflipper);
		// handleSwipe returns true, so the flipper keeps receiving the gesture's later events,
		// including ACTION_UP.
		viewFlipper.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return handleSwipe(event);
			}
		});
		dotsIndicator = findViewById(R.id.dots);

		healthView = findViewById(R.id.health);
		levelView = findViewById(R.id.level);
		pluggedView = findViewById(R.id.plugged);
		technologyView = findViewById(R.id.technology);
		temperatureView = findViewById(R.id.temperature);
		voltageView = findViewById(R.id.voltage);
		
		batteryGraph = findViewById(R.id.batteryGraph);

		// TableRows - Tab links
		findViewById(R.id.tableRowLevel).setOnClickListener(createTabClickListener(GRAPH_BATTERY_LEVEL));
		findViewById(R.id.tableRowTemperature).setOnClickListener(createTabClickListener(GRAPH_BATTERY_TEMPERATURE));
		findViewById(R.id.tableRowVoltage).setOnClickListener(createTabClickListener(GRAPH_BATTERY_VOLTAGE));
		findViewById(R.id.tableRowCpuUsage).setOnClickListener(createTabClickListener(GRAPH_CPU_USAGE));
		findViewById(R.id.tableRowMemoryUsage).setOnClickListener(createTabClickListener(GRAPH_RAM_USAGE));

		//Cpu activity
		sdcardFreeView = findViewById(R.id.sdcardFree);
		sdcardUsageView = findViewById(R.id.sdcardUsage);
		memoryUsageView = findViewById(R.id.memoryUsage);
		memoryFreeView = findViewById(R.id.memoryUsageFree);

		cpuGraph = findViewById(R.id.cpuGraph);

		// Listen for changes in the preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// The saved string is parsed as a graph type, and "0" selects the level graph when the key
		// is missing; a non-numeric value would throw here.
		batteryGraphType = Integer.parseInt(preferences.getString("graphType", "0"));
		temperatureUnit = preferences.getString("temperatureType", "C");

		// The singleton must exist before refreshTask or any RAM graph and memory views read its
		// snapshot.
		if (MemoryMonitor.getInstance() == null) {
			MemoryMonitor.init(getApplicationContext());
		}

		// Initialize the GUI	
		refreshBatteryGraph(batteryGraphType);
		refreshCpuGraph(cpuGraphType);
		
		// Register the Battery receiver
		registerReceiver(batteryReceiver, batteryChangedFilter);
		
		updateDots(pageIndex);
		
		// Start the CPU updater
		handler.postDelayed(refreshTask, MS_IN_5_SEC);		
		showIntroIfFirstRun();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * Removes every callback that could otherwise reach the destroyed activity: the queued dialog
	 * message, the preference listener, the receiver and the refresh task.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		messageHandler.removeMessages(0);
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(this.batteryReceiver);
		handler.removeCallbacks(refreshTask);
	}
	
	/**
	 * Returns true for the three handled items; anything else is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuOptionAbout) {
			// Show the about dialog
			showAboutDialog();
		} else if (item.getItemId() == R.id.menuOptionDelete) {
			// Delete the stored values
			resetData();
		} else if (item.getItemId() == R.id.menuOptionPreferences) {
			// Start the settings activity
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Any key change redraws the battery views from the stored intent; only graphType and
	 * temperatureType change state first.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("graphType")) {
			batteryGraphType = Integer.parseInt(sharedPreferences.getString(key, "0"));
		} else if (key.equals("temperatureType")) {
			temperatureUnit = sharedPreferences.getString(key, "C");
		}
		updateBatteryViews(batteryIntent);
	}

	/**
	 * Both stores are asked to delete records with a cutoff of 0, then both graphs are redrawn
	 * from whatever the stores still hold.
	 */
	private void resetData() {
		BatteryStore.getInstance(this).deleteOlderThan(0);
		CpuStore.getInstance(this).deleteOlderThan(0);
		refreshBatteryGraph(batteryGraphType);
		refreshCpuGraph(cpuGraphType);
	}
	
	/**
	 * On release, a rightward drag moves from page 1 to page 0 and a leftward drag moves from page
	 * 0 to page 1, so pageIndex stays within 0 and 1. Equal start and end positions change
	 * nothing.
	 */
	private boolean handleSwipe(final MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				final float touchEndX = event.getX();
				if (touchStartX < touchEndX) {
					if (pageIndex >= 1) {
						pageIndex--;
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(BatteryInfoActivity.this, android.R.anim.slide_in_left));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(BatteryInfoActivity.this, android.R.anim.fade_out));
						viewFlipper.showNext();
					}
				}
				if (touchStartX > touchEndX) {
					if (pageIndex <= 0) {
						pageIndex++;
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(BatteryInfoActivity.this, android.R.anim.fade_in));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(BatteryInfoActivity.this, android.R.anim.slide_out_right));
						viewFlipper.showPrevious();
					}
				}
				break;
		}
		// Runs for every touch event, including moves, so the indicator always matches pageIndex.
		updateDots(pageIndex);
		return true;
	}

}
