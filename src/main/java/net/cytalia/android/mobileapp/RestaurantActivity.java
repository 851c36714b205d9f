/*
 * Shows one restaurant under the list's custom title bar. It parses the JSON object passed as the
 * "restaurant" string extra and fills the title, address and description labels from its
 * LocationName, Address and LocationDescription fields.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Same custom header as the list
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.restaurant_item);
		// The custom title must be requested before setContentView and its layout set after it, so
		// these three steps keep this order.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		
		try {
			JSONObject restaurant = new JSONObject(getIntent().getStringExtra("restaurant"));
			((TextView)findViewById(R.id.lblTitle)).setText(restaurant.optString("LocationName"));
			((TextView)findViewById(R.id.lblAddress)).setText(restaurant.optString("Address"));
			((TextView)findViewById(R.id.lblDescription)).setText(restaurant.optString("LocationDescription"));
		} catch (JSONException e) {
			// Text that is not a JSON object leaves every label as the layout sets it.
			e.printStackTrace();
		}
	}
}
