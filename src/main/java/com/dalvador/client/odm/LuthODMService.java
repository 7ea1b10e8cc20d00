package com.dalvador.client.odm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dalvador.client.SavvyConnectApplication;
import com.dalvador.client.odm.config.ODMConfigProperties;
import com.dalvador.client.odm.monitor.bluetooth.BluetoothAdapter;
import com.dalvador.client.odm.monitor.bluetooth.BluetoothDevice;
import com.dalvador.client.odm.monitor.domain.MonitorDataCounters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.interaction.InteractionEvent;
import app.reports.ODMReportMetrics;
import app.reports.ODMReportMetricsListener;
import app.reports.ReportProcessor;
import app.time.TimestampFormatter;
import app.usage.UsageStatsReader;
import permission.PermissionChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ODM sampling service. Its ODMSamplingHandler runs a cycle on a thread of its own: take a
 * sample when one is due (every sampleInterval seconds of the ODM config) and hand it to
 * ReportProcessor, then, in sampling mode only, generate and send the report at once (otherwise
 * the generate and send workers do that at their intervals). Listeners hear the ODM report figures
 * after each cycle.
 */
public class LuthODMService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(LuthODMService.class);

    private static final List<ODMReportMetricsListener> listeners = new CopyOnWriteArrayList<>();

    private HandlerThread samplingThread;
    private ODMSamplingHandler samplingHandler;

    /**
     * The system refuses to start a service of an app in the background (Android 8 and later);
     * that is logged and sampling starts at the next call made while the app may.
     */
    public static void startService() {
        Context context = SavvyConnectApplication.getAppContext();
        try {
            context.startService(new Intent(context, LuthODMService.class));
        } catch (IllegalStateException e) {
            LOG.error(String.format("startService not allowed now: '%s'", e.getMessage()));
        }
    }

    public static void stopService() {
        Context context = SavvyConnectApplication.getAppContext();
        context.stopService(new Intent(context, LuthODMService.class));
    }

    public static void addListener(ODMReportMetricsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ODMReportMetricsListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("onCreate");
        samplingThread = new HandlerThread("ODMSampling");
        samplingThread.start();
        samplingHandler = new ODMSamplingHandler(this, samplingThread.getLooper());
    }

    /**
     * Each start (re)starts the sample cycle; a sample is still taken only when due.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_START_COMMAND_ODM_START, "");
        LOG.info("onStartCommand starting the sample cycle");
        samplingHandler.startRunnable();
        SavvyConnectApplication.getUserInteractionEventManager().logEvent(InteractionEvent.SERVICE_ON_START_COMMAND_ODM_FINISH, "");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.info("onDestroy stopping the sample cycle");
        samplingHandler.stopHandler();
        samplingThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Takes a sample when the next sample time has come, and sets the next one sampleInterval
     * seconds on. The sample covers the time since the last one.
     */
    public void handleReportSample() {
        long now = System.currentTimeMillis();
        if (now < ODMSampleTiming.getNextSampleTime()) {
            LOG.info("handleReportSample sees no sample due yet");
            return;
        }
        long intervalMillis = getConfig().getSampleInterval() * 1000L;
        long lastSampleTime = ODMSampleTiming.getLastSampleTime();
        long since = lastSampleTime > 0 ? lastSampleTime : now - intervalMillis;
        ReportProcessor.getInstance().addSample(takeSample(since, now));
        ODMSampleTiming.setLastSampleTime(now);
        ODMSampleTiming.incrementSampleCount();
        ODMSampleTiming.setNextSampleTime(now + intervalMillis);
        notifyListeners();
    }

    /**
     * In sampling mode, generates and sends the report now.
     */
    public void handleReportGenAndSend() {
        ReportProcessor reportProcessor = ReportProcessor.getInstance();
        if (!reportProcessor.isInSamplingMode()) {
            return;
        }
        ODMConfigProperties config = getConfig();
        reportProcessor.generateReports(config.getMaxReportsPerRequest(), config.getMinReportsPerRequest(),
                config.getReportGenerationInterval(), config.getTransmitInterval());
        reportProcessor.sendReports(config.getMaxReportsPerRequest(), config.getMinReportsPerRequest(),
                config.getReportGenerationInterval(), config.getTransmitInterval());
    }

    private static ODMConfigProperties getConfig() {
        return SavvyConnectApplication.getLuthODMManager().getConfigProperties();
    }

    private static void notifyListeners() {
        ODMReportMetrics metrics = ReportProcessor.getInstance().getMetrics();
        for (ODMReportMetricsListener listener : listeners) {
            listener.onODMReportMetricsChange(metrics);
        }
    }

    /**
     * One sample: its time span, the app standby bucket, foreground time per app in the span (with
     * usage access), the traffic counters and the Bluetooth adapter with its profiles and bonded
     * devices (what BLUETOOTH_CONNECT allows).
     */
    private static LinkedHashMap<String, Object> takeSample(long since, long now) {
        LinkedHashMap<String, Object> sample = new LinkedHashMap<>();
        sample.put("sample_start", TimestampFormatter.format(since));
        sample.put("sample_end", TimestampFormatter.format(now));
        sample.put("standby_bucket", UsageStatsReader.getInstance().getStandbyBucket());
        sample.put("app_usage", readAppUsage(since, now));
        sample.put("data_counters", new MonitorDataCounters());
        BluetoothManager bluetoothManager = (BluetoothManager)
                SavvyConnectApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        android.bluetooth.BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        BluetoothAdapter bluetoothAdapter = adapter == null ? null : new BluetoothAdapter(adapter);
        sample.put("bluetooth_adapter", bluetoothAdapter);
        sample.put("bluetooth_profiles", bluetoothAdapter == null ? new ArrayList<>() : bluetoothAdapter.getProfileConnectionStates());
        sample.put("bluetooth_devices", readBondedDevices(adapter));
        return sample;
    }

    /**
     * Milliseconds each app was in the foreground between since and now, from the system's
     * activity resumed/paused events. An app already in front at since counts from since; one
     * still in front counts up to now.
     */
    private static List<Map<String, Object>> readAppUsage(long since, long now) {
        List<Map<String, Object>> usage = new ArrayList<>();
        if (!UsageStatsReader.getInstance().hasUsageAccess()) {
            return usage;
        }
        UsageStatsManager usageStatsManager = (UsageStatsManager)
                SavvyConnectApplication.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usageStatsManager.queryEvents(since, now);
        Map<String, Long> resumedAt = new LinkedHashMap<>();
        Map<String, Long> foregroundMillis = new LinkedHashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                resumedAt.put(packageName, event.getTimeStamp());
                foregroundMillis.putIfAbsent(packageName, 0L);
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED) {
                Long resumed = resumedAt.remove(packageName);
                long from = resumed == null ? since : resumed;
                foregroundMillis.merge(packageName, event.getTimeStamp() - from, Long::sum);
            }
        }
        for (Map.Entry<String, Long> stillResumed : resumedAt.entrySet()) {
            foregroundMillis.merge(stillResumed.getKey(), now - stillResumed.getValue(), Long::sum);
        }
        for (Map.Entry<String, Long> app : foregroundMillis.entrySet()) {
            Map<String, Object> appUsage = new LinkedHashMap<>();
            appUsage.put("package_name", app.getKey());
            appUsage.put("foreground_millis", app.getValue());
            usage.add(appUsage);
        }
        return usage;
    }

    @SuppressLint("MissingPermission")
    private static List<BluetoothDevice> readBondedDevices(android.bluetooth.BluetoothAdapter adapter) {
        List<BluetoothDevice> devices = new ArrayList<>();
        if (adapter != null && PermissionChecker.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(new BluetoothDevice(device));
            }
        }
        return devices;
    }
}
