/*
 * Wraps the default shared preferences with typed getters and setters for three keys, sharing one
 * editor across the setters. The two boolean setters apply at once, while setCurrentRestaurant
 * only stages its value until savePreferences commits the editor.
 */
package net.cytalia.android.mobileapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;
	
	public PreferenceHelper(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}
	
	// Stored at once: the list never saves after this one
	public void setUpsellCompleted(boolean upsellCompleted) {
		editor.putBoolean("UpsellCompleted", upsellCompleted).apply();
	}
	
	public int getCurrentRestaurant() {
		// 0 when no restaurant has been saved.
		return preferences.getInt("CurrentRestaurant", 0);
	}
	
	public void setCurrentRestaurant(int restaurantId) {
		editor.putInt("CurrentRestaurant", restaurantId);
	}
	
	public boolean isNeverAskLocation() {
		return preferences.getBoolean("NeverAskLocation", false);
	}
	
	// Stored at once, like the upsell flag
	public void setNeverAskLocation(boolean neverAsk) {
		editor.putBoolean("NeverAskLocation", neverAsk).apply();
	}
	
	public void savePreferences() {
		// commit writes synchronously, so an id staged by setCurrentRestaurant is stored before
		// this returns.
		editor.commit();
	}
}
