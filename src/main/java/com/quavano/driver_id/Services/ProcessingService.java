/*
 * A foreground Android service keeps a persistent notification and, when the app reports it is
 * open, advertises the stored device id as an iBeacon over Bluetooth LE. onStartCommand creates
 * the channel and notification, registers the service with the ProcessingManager singleton and
 * installs a GTHelper open/close listener whose onAppOpen builds the beacon and calls
 * startBLEBroadcast. startBLEBroadcast sets up Beacons and an AdvertisersManager on first use. The
 * advertiser callbacks find the active beacon, update its state, schedule refresh alarms and send
 * local intents built by makeBeaconEventIntent. On task removal or destroy, a restart broadcast
 * goes to ServiceRestarter, guarded by restartedService.
 */
package com.quavano.driver_id.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.quavano.driver_id.Activities.MainActivity;
import com.quavano.driver_id.BLELib.Beacons;
import com.quavano.driver_id.BLELib.ble.Advertiser;
import com.quavano.driver_id.BLELib.ble.AdvertisersManager;
import com.quavano.driver_id.BLELib.model.Beacon;
import com.quavano.driver_id.BLELib.model.iBeacon;
import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ProcessingService extends Service implements AdvertisersManager.Listener {
	private final static String TAG = "BleService";
	/**
	 * Gates the debug Log calls in onAdvertiserStarted and scheduleElapsedTimeAlarm.
	 */
	private static boolean D;

	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_ERROR_CODE = "code";
	public static final String EXTRA_ITEM_ID = "id";
	public static final String EXTRA_ITEM_STORAGE_ID = "dbid";
	/**
	 * Key under which every beacon event intent carries one of the EVENT_ codes below.
	 */
	public static final String EXTRA_BEACON_EVENT = "type";

	public static final String ACTION_BEACONS = "com.quavano.driver_id.ACTION_BEACONS";
	public static final String ACTION_ITEM_STATE = "com.quavano.driver_id.ACTION_ITEM_STATE";
	public static final String ACTION_ALARM = "com.quavano.driver_id.ACTION_ALARM";

	public static final int EVENT_ADVERTISER_ADDED = 1;
	public static final int EVENT_ADVERTISER_STARTED = 2; // onAdvertiserStarted()
	public static final int EVENT_ADVERTISER_STOPPED = 3;
	public static final int EVENT_ADVERTISER_FAILED = 4; // onAdvertiserFailed()
	public static final int EVENT_ADVERTISE_UNSUPPORTED = 5;
	public static final int EVENT_START_FAILED = 6;

	private static final String META_KEY_NOTIFICATION_PROVIDER = "com.uriio.provider";
	/**
	 * While non-null, startBLEBroadcast ignores new beacons; stopBeacon is what clears it.
	 */
	public Beacon currentBeacon;

	private ProcessingManager.StatusChangeListener didUpdateListener;

	/**
	 * Shared by onTaskRemoved and onDestroy so this instance sends the restart broadcast at most
	 * once, even when both run.
	 */
	private boolean restartedService = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private Intent intentFromStart;

	public final static String CHANNEL_ID = "ForegroundServiceChannel";
	private NotificationCompat.Builder notificationBuilder;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		GTHelper.getInstance().checkRetrievedSettings(this);

		// On API 26+ the channel must exist before a notification using CHANNEL_ID can be posted
		// by startForeground.
		createNotificationChannel();

		this.intentFromStart = intent;
		Intent intentCallback = new Intent(this, MainActivity.class);
		intentCallback.putExtra("OpenSettings", "OPEN");

		// With a fixed request code and FLAG_UPDATE_CURRENT, repeated start commands reuse one
		// PendingIntent with refreshed extras; apps targeting API 31+ must state mutability, hence
		// FLAG_IMMUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intentCallback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The builder is kept in a field so updateNotificationText can repost the same
		// notification with only the title changed.
		this.notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.notif_vehicleSafe))
				.setContentText(getString(R.string.notif_hideNotif))
				.setSmallIcon(R.mipmap.icon_transparent_logo)
				.setContentIntent(contentIntent)
				.setSound(null);


		Notification notification = this.notificationBuilder.build();

		// updateNotificationText posts under the same NOTIF_ID, so it replaces this foreground
		// notification instead of adding another.
		startForeground(NOTIF_ID, notification);


		ProcessingManager processingManager = ProcessingManager.getInstance();

		// Hands this instance to the manager singleton, which is how other code reaches the
		// running service.
		processingManager.con = this;
		processingManager.currentService = this;

		processingManager.setUpBluetoothDeviceReceiver();

		GTHelper  helper = GTHelper.getInstance();
		// Clearing first means repeated start commands do not stack several open/close listeners,
		// each of which would react to every app open.
		if (helper.openCloseAppListeners != null)
			helper.openCloseAppListeners.clear();

		helper.addOpenCloseUpdateListener(new GTHelper.OpenCloseAppListener() {
			@Override
			public void onAppOpen() {


				// Nothing is advertised until a device id is stored; UUID.fromString throws
				// IllegalArgumentException if the stored text is not in UUID form.
				if (helper.userSettings.didDeviceId != null) {
					UUID uuid = UUID.fromString(helper.userSettings.didDeviceId);
					// The UUID's 16 bytes from getBytesFromUUID are the beacon id, and the same id
					// and two numbers are passed again to setIndicators.
					final iBeacon beacon = new iBeacon(getBytesFromUUID(uuid), 7907, 7907, "BEACON");
					beacon.edit().setConnectable(true);
					beacon.edit().setName("D-iD");
					beacon.edit().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
					beacon.edit().setIndicators(getBytesFromUUID(uuid), 7907, 7907);

					// apply follows the editor calls and precedes startBLEBroadcast, so these
					// settings are in place before advertising begins.
					beacon.edit().apply();
					startBLEBroadcast(beacon);
				}

			}

			@Override
			public void onAppClose() {
				// Advertising stops on close only when no journey beacon scan is running and a
				// beacon is actually active.
				if (!ProcessingManager.getInstance().isJourneyBeaconScanning && currentBeacon != null) {
					stopBeacon();
				}
			}
		});

		// The system will not recreate the service after killing it; restarts come from the
		// ServiceRestarter broadcasts instead.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (!restartedService) {

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("restartservice");
			broadcastIntent.setClass(this, ServiceRestarter.class);
			this.sendBroadcast(broadcastIntent);

			this.restartedService = true;
		}


		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ProcessingManager processingManager = ProcessingManager.getInstance();

		processingManager.removeStatusChangedListener(didUpdateListener);

		// Dropping the listeners stops app open and close events from driving a destroyed service.
		GTHelper.getInstance().openCloseAppListeners.clear();

		if (!restartedService) {

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("restartservice");
			broadcastIntent.setClass(this, ServiceRestarter.class);
			this.sendBroadcast(broadcastIntent);

			this.restartedService = true;
		}
	}

	private final IBinder myBinder = new MyLocalBinder();

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// The binder hands back this instance directly, so only clients in the same process can
		// use it.
		return myBinder;
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setSound(null, null);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * The context argument is not used; only the message's data map is forwarded to the manager.
	 */
	public void notificationReceived(Context con, RemoteMessage remoteMessage) {
		ProcessingManager processingManager = ProcessingManager.getInstance();
		processingManager.notificationArrived(remoteMessage.getData());
	}

	private void finishService() {
		stopSelf();
	}

	/**
	 * Depends on onStartCommand having built notificationBuilder; calling it earlier throws a
	 * NullPointerException.
	 */
	public void updateNotificationText(String title) {

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationBuilder.setContentTitle(title);

		manager.notify(NOTIF_ID, this.notificationBuilder.build());
	}

	public class MyLocalBinder extends Binder {
		public ProcessingService getService() {
			return ProcessingService.this;
		}

	}

	public static final String ACTION_STOP_ALL = "com.quavano.driver_id.ACTION_STOP_ALL";
	public static final String ACTION_PAUSE_ALL = "com.quavano.driver_id.ACTION_PAUSE_ALL";

	public static final String ACTION_NOTIFICATION_CONTENT = "com.quavano.driver_id.ACTION_NOTIF_CONTENT";


	public static final int NOTIF_ID = 5;


	/**
	 * Does nothing while a beacon is current; the first call also runs initializeService, and
	 * mStarted keeps that to once per instance.
	 */
	public void startBLEBroadcast(Beacon beacon) {
		if (this.currentBeacon == null) {
			if (!mStarted) {
				initializeService();
				mStarted = true;
			}


			this.currentBeacon = beacon;
			this.currentBeacon.onAdvertiseEnabled(this);
		}
	}

	private AdvertisersManager mAdvertisersManager = null;
	private AlarmManager mAlarmManager = null;

	/**
	 * stopBeacon does not reset this, so later broadcasts reuse the existing AdvertisersManager.
	 */
	private boolean mStarted = false;

	private void initializeService() {
		Beacons.initialize(this);
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Without a BluetoothManager the advertisers manager stays null, and every
		// startBeaconAdvertiser call then returns false.
		if (bluetoothManager != null) {
			mAdvertisersManager = new AdvertisersManager(bluetoothManager, this);
			// Saved beacons are restored only once the manager exists to start their advertisers.
			restoreSavedState();
		}
	}

	private void restoreSavedState() {
		// Beacons from Beacons.getActive() whose active state is ACTIVE_STATE_ENABLED are advertised
		// again when the service sets up.
		for (Beacon beacon : Beacons.getActive()) {
			if (beacon.getActiveState() == Beacon.ACTIVE_STATE_ENABLED) {
				beacon.onAdvertiseEnabled(this);
			}
		}
	}

	/*
	 * Starts (or restarts) the advertiser of the given beacon.
	 */
	public boolean startBeaconAdvertiser(Beacon beacon) {
		// Null manager or Bluetooth off returns false without telling the beacon; only unsupported
		// hardware is reported to the beacon and broadcast as EVENT_ADVERTISE_UNSUPPORTED.
		if (null == mAdvertisersManager) {
			return false;
		}
		if (!mAdvertisersManager.isBluetoothEnabled()) {
			return false;
		}

		if (!mAdvertisersManager.canAdvertise()) {
			beacon.onAdvertiseFailed(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
			broadcastBeaconEvent(EVENT_ADVERTISE_UNSUPPORTED, beacon);
			return false;
		}

		// get advertiser instance for current beacon
		Advertiser advertiser = beacon.getAdvertiser();
		if (null != advertiser) {
			// Stopping the old advertiser before recreating keeps two advertisers from running for
			// the same beacon.
			mAdvertisersManager.stopAdvertiser(advertiser);
		}

		advertiser = beacon.recreateAdvertiser(this);
		if (null == advertiser)
			return false;
		advertiser.setManager(mAdvertisersManager);

		// and start it
		return mAdvertisersManager.startAdvertiser(advertiser);
	}

	private void broadcastBeaconEvent(int status, Beacon beacon) {
		Intent i = makeBeaconEventIntent(status, beacon);

		Beacons.broadcastLocalIntent(i);
	}

	private void broadcastError(Beacon beacon, int status, int error) {
		Intent i = makeBeaconEventIntent(status, beacon);
		i.putExtra(EXTRA_ERROR_CODE, error);

		Beacons.broadcastLocalIntent(i);
	}

	public static Intent makeBeaconEventIntent(int status, Beacon beacon) {
		// The event code is always set; id, storage id and kind are added only for a non-null
		// beacon, so stopBeacon's EVENT_ADVERTISER_STOPPED carries the code alone.
		Intent intent = new Intent(ACTION_BEACONS).putExtra(EXTRA_BEACON_EVENT, status);
		if (null != beacon) {
			intent.putExtra(EXTRA_ITEM_ID, beacon.getUUID());
			intent.putExtra(EXTRA_ITEM_STORAGE_ID, beacon.getSavedId());
			intent.putExtra("kind", beacon.getKind());
		}
		return intent;
	}

	private Beacon findActiveBeacon(Advertiser advertiser) {
		for (Beacon beacon : Beacons.getActive()) {
			// Matches by identity; an advertiser that belongs to no active beacon yields null, and
			// both callbacks then do nothing.
			if (beacon.getAdvertiser() == advertiser) {
				return beacon;
			}
		}
		return null;
	}

	@Override
	public void onAdvertiserStarted(Advertiser advertiser) {
		Beacon beacon = findActiveBeacon(advertiser);
		if (null != beacon) {
			beacon.setAdvertiseState(Beacon.ADVERTISE_RUNNING);

			long elapsedRealtime = beacon.getScheduledRefreshElapsedTime();
			// A zero or negative refresh time means the beacon wants no refresh, so no alarm is
			// set.
			if (elapsedRealtime > 0) {
				if (D) Log.d(TAG, "Scheduling alarm for " + beacon.getUUID() + " in " + elapsedRealtime);
				scheduleElapsedTimeAlarm(elapsedRealtime, beacon.getAlarmPendingIntent(this));
			}

			broadcastBeaconEvent(EVENT_ADVERTISER_STARTED, beacon);
		}
	}

	@Override
	public void onAdvertiserFailed(Advertiser advertiser, int errorCode) {
		Beacon beacon = findActiveBeacon(advertiser);
		if (null != beacon) {
			beacon.onAdvertiseFailed(errorCode);
			broadcastError(beacon, EVENT_ADVERTISER_FAILED, errorCode);
		}
	}

	/*
	 * Schedules an alarm at a given elapsed time, using the provided PendingIntent.
	 * It replaces an older pending alarm Intent, if an Intent filter match occurs.
	 */
	private void scheduleElapsedTimeAlarm(long elapsedRealtime, PendingIntent pi) {
		if (D) Log.d(TAG, "scheduleElapsedTimeAlarm at " + elapsedRealtime + " now: " + SystemClock.elapsedRealtime());
		if (null != mAlarmManager) {
			// ELAPSED_REALTIME_WAKEUP reads the time on the clock since boot, sleep included, and
			// wakes the device when it fires.
			mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime, pi);
		}
	}

	public void cancelAlarm(PendingIntent pi) {
		if (mAlarmManager != null)
			mAlarmManager.cancel(pi);
	}

	public void stopBeacon() {
		// The manager is told Bluetooth is off before the current beacon is notified and stopped.
		if (mAdvertisersManager != null)
			mAdvertisersManager.onBluetoothOff();


		if (this.currentBeacon != null) {
			this.currentBeacon.onBluetoothDisabled(this);

			broadcastBeaconEvent(EVENT_ADVERTISER_STOPPED, null);
			this.currentBeacon.stop();
			// Clearing the field lets the next onAppOpen start a fresh beacon through
			// startBLEBroadcast.
			this.currentBeacon = null;
		}

	}

	public static byte[] getBytesFromUUID(UUID uuid) {
		// ByteBuffer writes big-endian, so the high 64 bits fill bytes 0 to 7 and the low bits
		// bytes 8 to 15; 00112233-4455-6677-8899-aabbccddeeff becomes bytes 00, 11, 22 and so on
		// through ff, in order.
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();

	}

}
