package jp.solvolor.Player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Test helper: Google Play services on the phone, which Robolectric has not: their location
 * service, their availability (Availability) and the advertising id (AdId, where a test gives one).
 * The fused provider answers with the device's fix (Device.install simulates it), taken now when
 * a current location is asked for; location
 * updates and geofences are held as registered, and move(...) delivers a new fix to the update
 * requests as the service delivers it (a LocationResult in the request's PendingIntent). The
 * location settings check answers at once, on the caller's thread: the SDK's user log blocks a
 * worker thread until it answers, and on a phone the main thread that answers it never stops, while
 * here it stops with each test and would leave that worker (one of the few threads of the coroutine
 * dispatcher that WorkManager's jobs run on) blocked for the rest of the run.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class PlayServices {
	static final List<PendingIntent> updates = new ArrayList<>();
	static final List<GeofencingRequest> geofences = new ArrayList<>();

	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayServices.class.getClassLoader(),
				new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getCurrentLocation":
				Location now = new Location(fix());
				now.setTime(System.currentTimeMillis());
				return Tasks.forResult(now);
			case "getLastLocation":
				return Tasks.forResult(fix());
			case "requestLocationUpdates":
				updates.add((PendingIntent) args[1]);
				return Tasks.forResult(null);
			case "removeLocationUpdates":
				updates.remove(args[0]);
				return Tasks.forResult(null);
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@Implementation
	protected static GeofencingClient getGeofencingClient(Context context) {
		return (GeofencingClient) Proxy.newProxyInstance(PlayServices.class.getClassLoader(),
				new Class<?>[] {GeofencingClient.class}, (proxy, method, args) -> {
			if (method.getName().equals("addGeofences")) geofences.add((GeofencingRequest) args[0]);
			else geofences.clear();
			return Tasks.forResult(null);
		});
	}

	@Implementation
	protected static SettingsClient getSettingsClient(Context context) {
		return (SettingsClient) Proxy.newProxyInstance(PlayServices.class.getClassLoader(), new Class<?>[] {SettingsClient.class},
				(proxy, method, args) -> new Answered<>(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
						new LocationSettingsStates(true, true, false, true, true, false)))));
	}

	/** A successful task that calls each listener at once, on the thread that adds it. */
	static class Answered<T> extends Task<T> {
		final T result;

		Answered(T result) {
			this.result = result;
		}

		@Override
		public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
			l.onComplete(this);
			return this;
		}

		@Override
		public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
			l.onSuccess(result);
			return this;
		}

		@Override
		public Task<T> addOnSuccessListener(Activity a, OnSuccessListener<? super T> l) {
			return addOnSuccessListener(l);
		}

		@Override
		public Task<T> addOnSuccessListener(Executor e, OnSuccessListener<? super T> l) {
			return addOnSuccessListener(l);
		}

		@Override
		public Task<T> addOnFailureListener(OnFailureListener l) {
			return this;
		}

		@Override
		public Task<T> addOnFailureListener(Activity a, OnFailureListener l) {
			return this;
		}

		@Override
		public Task<T> addOnFailureListener(Executor e, OnFailureListener l) {
			return this;
		}

		@Override
		public Exception getException() {
			return null;
		}

		@Override
		public T getResult() {
			return result;
		}

		@Override
		public <X extends Throwable> T getResult(Class<X> type) {
			return result;
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public boolean isComplete() {
			return true;
		}

		@Override
		public boolean isSuccessful() {
			return true;
		}
	}

	static Location fix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/** The phone moves to latLon: the fix changes and each location update request gets it. */
	static void move(double[] latLon) throws PendingIntent.CanceledException {
		Device.locate(latLon);
		Intent result = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
				LocationResult.create(java.util.Collections.singletonList(fix())));
		for (PendingIntent pi : updates) pi.send(RuntimeEnvironment.getApplication(), 0, result);
	}

	@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
	public static class Availability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
	public static class AdId {
		static String id;

		@Implementation
		protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws IOException {
			if (id == null) throw new IOException("no advertising id");
			return new AdvertisingIdClient.Info(id, false);
		}
	}
}
