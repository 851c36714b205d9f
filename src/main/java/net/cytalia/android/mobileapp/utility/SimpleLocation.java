/*
 * Tracks a position from one location provider and tells a single listener whenever it changes.
 * beginUpdates registers this object with the LocationManager, and endUpdates removes it. Each fix
 * passes through onLocationChanged to setPosition, which stores the coordinates and then notifies
 * the listener. geolocateZip feeds the same setPosition from a geocoder lookup run in the
 * background.
 */
package net.cytalia.android.mobileapp.utility;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;

import java.io.IOException;
import java.util.List;

public class SimpleLocation implements LocationListener {
	public interface Listener {
		void onPositionChanged();
	}
	
	protected Context context;
	protected LocationManager locationManager;
	protected String provider;
	protected Listener listener;
	protected double latitude, longitude;
	
	// Fine takes GPS over the network provider; passive only hears other apps' fixes
	public SimpleLocation(Context context, boolean fine, boolean passive) {
		this.context = context;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Passive wins over fine: fine=true with passive=true still picks the passive provider.
		provider = passive ? LocationManager.PASSIVE_PROVIDER : fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
	
	public boolean hasLocationEnabled() {
		return locationManager.isProviderEnabled(provider);
	}
	
	public void beginUpdates() {
		// Zero minimum time and distance ask for every fix; this object stays registered until
		// endUpdates.
		locationManager.requestLocationUpdates(provider, 0, 0, this);
	}
	
	public void endUpdates() {
		locationManager.removeUpdates(this);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void onLocationChanged(Location location) {
		setPosition(location.getLatitude(), location.getLongitude());
	}
	
	protected void setPosition(double latitude, double longitude) {
		// Stored before notifying, so the getters already return the new position inside
		// onPositionChanged.
		this.latitude = latitude;
		this.longitude = longitude;
		
		if(listener != null)
			listener.onPositionChanged();
	}
	
	// Distance in meters
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		// A one-slot array makes distanceBetween write only the distance, not the bearings.
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}
	
	public static void openSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	// A zip that can't be placed gives 0,0, so the listener still hears of it
	public void geolocateZip(final String zip) {
		new AsyncTask<Void, Void, Address>() {
			@Override
			protected Address doInBackground(Void... params) {
				try {
					List<Address> addresses = new Geocoder(context).getFromLocationName(zip, 1);
					// Asks for one match only; an empty or null list, like an IOException, ends in
					// null.
					if(addresses != null && !addresses.isEmpty())
						return addresses.get(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Address address) {
				if(address == null)
					setPosition(0.0, 0.0);
				else
					setPosition(address.getLatitude(), address.getLongitude());
			}
		}.execute();
	}
}
