/*
 * Shows the list of restaurants for this app, lets the user open one, and orders the list by
 * distance from the user's position. In onCreate, populateRestaurants either reuses an adapter
 * kept across a configuration change or requests GetRestaurants as JSON. When that response
 * arrives, a single result opens directly, an empty result closes the screen, and a longer list
 * pins the last-chosen restaurant and starts a location lookup. The listener set up in
 * initLocation writes a Distance into each item, sorts the list, then stops updates.
 * getUserLocation uses simpleLocation and locationDialog, which initLocation creates at the end of
 * onCreate.
 */
package net.cytalia.android.mobileapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Comparator;

import net.cytalia.android.mobileapp.data.JSONArrayAdapter;
import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;
import net.cytalia.android.mobileapp.utility.SimpleLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantListActivity extends ListActivity {
	/**
	 * Holds the JSON list shown on screen; it stays null until the request returns or a retained
	 * adapter is restored, and the location listener and onResume check for that.
	 */
	protected RestaurantAdapter adapter;
	protected SimpleLocation simpleLocation;
	protected ProgressDialog locationDialog;
	protected PreferenceHelper prefs;
	/**
	 * Set only when a nonzero fix arrives; it holds latitude first and longitude second.
	 */
	protected Pair<Double, Double> currentLocation = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Call this before setContentView
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.restaurant_list);
        
        // Set custom header
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        TextView title = (TextView)findViewById(R.id.lblTitle);
        title.setText(R.string.restaurant_title);
        
        // Hide empty view
        TextView empty = (TextView)findViewById(android.R.id.empty);
        empty.setVisibility(View.INVISIBLE);
        
        // Reset upsell preference
        prefs = new PreferenceHelper(this);
        // Clears the upsell flag each time this screen is created.
        prefs.setUpsellCompleted(false);
        
        int appId = getIntent().getIntExtra("appId", 0);
        // Populate restaurant list view
        populateRestaurants();
        
        initLocation();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Location updates restart only if location access is on and there is a list to sort; the
    	// adapter check avoids computing distances before items exist.
    	if(simpleLocation.hasLocationEnabled() && adapter != null)
    		simpleLocation.beginUpdates();
    }
    
    @Override
    protected void onPause() {
    	// Updates end whenever the screen is not in front, so onResume must start them again.
    	simpleLocation.endUpdates();
    	
    	super.onPause();
    }
    
    /**
     * Returning the adapter lets populateRestaurants skip a new request after a rotation.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Retain our list
    	return adapter;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position,
    		long id) {
    	// Create new intent and pass in info
    	Intent i = new Intent(this, RestaurantActivity.class);
    	// The whole restaurant object goes to RestaurantActivity as a JSON string.
    	i.putExtra("restaurant", adapter.getItem(position).toString());
    	    	
    	// Save our restaurant selection
    	prefs.setCurrentRestaurant(adapter.getItem(position).optInt("RestaurantID"));
    	prefs.savePreferences();
    	
    	startActivity(i);
    }
    
    private void populateRestaurants() {
    	// A non-null result means the list survived a configuration change; then no request is
    	// made, and neither the one-item jump nor the location prompt runs again.
    	RestaurantAdapter adapter = (RestaurantAdapter)getLastNonConfigurationInstance();
    	
    	if(adapter == null) {
        	// Load restaurants
    		JSONRequest jsonRequest = new JSONRequest(this, "GetRestaurants");
    		// The app ID comes from a resource, so the server returns only this app's restaurants.
    		jsonRequest.addParameter("AppID", getResources().getInteger(R.integer.appId));
    		new JSONAsyncTask(this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
					// Assign adapter
					RestaurantAdapter a = new RestaurantAdapter(RestaurantListActivity.this, R.layout.restaurant_item, request.getResponse());
					RestaurantListActivity.this.adapter = a;
                	setListAdapter(a);
                	
                	// Calls onListItemClick with a null view and position 0, which is safe because
                	// that method reads only the position.
                	if(a.getCount() == 1) {
                		// Jump right into the restaurant since we only have one
                		onListItemClick(getListView(), null, 0, 0);
                		
                	} else if(a.getCount() == 0) {
                		// App is deactivated!
                		Toast.makeText(RestaurantListActivity.this, R.string.app_deactivated, Toast.LENGTH_LONG).show();
                		// An empty list closes the screen after the toast.
                		finish();
                	} else {
                		// Set recently used
                		setRecentlyUsedRestaurant(a);
                		
                		// Get user location                		
                		getUserLocation();
                	}
				}
			}).execute();
    	} else {
    		this.adapter = adapter;
    		setListAdapter(adapter);
    	}
    }
    
    /**
     * Moves the restaurant whose RestaurantID matches the saved selection to index 0 and flags it
     * RecentlyUsed; with no match the list is left unchanged.
     */
    protected void setRecentlyUsedRestaurant(RestaurantAdapter adapter) {
    	JSONObject restaurant = null;
    	int selectedRestaurant = prefs.getCurrentRestaurant();
    	
    	// The loop runs over every item, so if IDs repeat, the last match wins.
    	for(int x = 0; x < adapter.getCount(); x++) {    		    		
    		if(adapter.getItem(x).optInt("RestaurantID") == selectedRestaurant)
    			restaurant = adapter.getItem(x);
    	}
    	
    	if(restaurant != null) {    		
    		// Add to top of stack
    		adapter.remove(restaurant);
			// Removing first and then inserting at 0 keeps the item from appearing twice.
			adapter.insert(restaurant, 0);
			
			// Add recently used identifier
    		try {
    			// This flag puts the item ahead in the distance sort and makes getView show it as
    			// Recently Used with a star.
    			restaurant.put("RecentlyUsed", true);    			
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		adapter.notifyDataSetChanged();
    	}
    }
    
    protected void initLocation() {
    	// Create dialog
    	locationDialog = new ProgressDialog(this);
    	locationDialog.setIndeterminate(true);
    	locationDialog.setTitle("Location");
    	locationDialog.setMessage("Getting your location, please wait...");
    	// Cancel stops updates; the dialog then closes without a distance sort.
    	locationDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				simpleLocation.endUpdates();
			}
		});
    	
    	simpleLocation = new SimpleLocation(this, true, false);
    	simpleLocation.setListener(new SimpleLocation.Listener() {
			public void onPositionChanged() {
				// A fix at exactly 0,0 is treated as no location: the dialog closes, but updates
				// keep running.
				if(simpleLocation.getLatitude() == 0.0 && simpleLocation.getLongitude() == 0.0) {
					locationDialog.dismiss();
				} else {
					currentLocation = new Pair<Double, Double>(simpleLocation.getLatitude(), simpleLocation.getLongitude());
					
					// Set location in adapters
					if(adapter != null) {
						for(int x = 0; x < adapter.getCount(); x++) {
							JSONObject item = adapter.getItem(x);
							// Double.MIN_NORMAL is the fallback when a key is missing, so an item
							// with no coordinates loses any old Distance and gets sorted as far
							// away.
							if(item.optDouble("Latitude", Double.MIN_NORMAL) == Double.MIN_NORMAL || item.optDouble("Longitude", Double.MIN_NORMAL) == Double.MIN_NORMAL) {
								item.remove("Distance");
							} else {
								try {
									// Convert meters to miles
									double distance = SimpleLocation.calculateDistance(currentLocation.first, currentLocation.second, item.optDouble("Latitude"), item.optDouble("Longitude")) * 0.0006213699816726148;
									item.put("Distance", distance);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
						// Sort list by distance
						if(currentLocation != null) {
							// An item flagged RecentlyUsed as the first argument is always placed
							// first. Otherwise, if the second argument is flagged, the first goes
							// after it. Between two unflagged items, the nearer one comes first, a
							// missing Distance counts as MAX_VALUE, and equal distances are
							// ordered by LocationName.
							adapter.sort(new Comparator<JSONObject>() {
								public int compare(JSONObject restaurant1, JSONObject restaurant2) {
									int order = 1;
									
									if(restaurant1.has("RecentlyUsed"))
										order = -1;
									else if(!restaurant2.has("RecentlyUsed")) {
										Double dist1 = restaurant1.optDouble("Distance", Double.MAX_VALUE);
										Double dist2 = restaurant2.optDouble("Distance", Double.MAX_VALUE);
										
										if(dist1 < dist2)
											order = -1;
										else if(dist1 > dist2)
											order = 1;
										else
											order = restaurant1.optString("LocationName", "").compareTo(restaurant2.optString("LocationName", ""));
									}
									
									return order;
								}
							});
						}
						
						adapter.notifyDataSetChanged();
						
						// Stop updates and dismiss the dialog
						simpleLocation.endUpdates();
						locationDialog.dismiss();
					}
				}
			}
		});
    }
    
    protected void getUserLocation() {
    	// When location is off and the user chose Never earlier, nothing is shown and the list
    	// keeps its server order.
    	if(!simpleLocation.hasLocationEnabled()) {
    		if(!prefs.isNeverAskLocation())
	        	new AlertDialog.Builder(this)
		        	.setTitle("Location Disabled")
		        	.setMessage("Your device does not have location access enabled, enable it now?  We only use this to find the closest restaurant location.")
		        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			// After opening the settings screen, updates start straight away; the
		        			// dialog stays up until a fix arrives or the user cancels.
		        			SimpleLocation.openSettings(RestaurantListActivity.this);
		        			
		        			// Show dialog and begin updates
		        			locationDialog.show();
		        			simpleLocation.beginUpdates();
		        			
		        		}
		        	})
		        	.setNegativeButton("Never", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Saving this choice suppresses the prompt on later loads.
							prefs.setNeverAskLocation(true);
						}
					})
					.setNeutralButton("Use Zip Code", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Prompt for Zip#
                            AlertDialog.Builder alert = new AlertDialog.Builder(RestaurantListActivity.this);
                            final EditText edittext = new EditText(RestaurantListActivity.this);
                            alert.setMessage("Enter Your Zip Code").setTitle("Location").setView(edittext)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	String zip = edittext.getText().toString();
                                	// Only exactly five digits, such as "02134", are geocoded; any
                                	// other input closes the prompt and does nothing else.
                                	if(zip.length() == 5 && TextUtils.isDigitsOnly(zip)) {
                                		// Get location from zip
                                		locationDialog.show();
                            			simpleLocation.geolocateZip(zip);
                                	}
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
						}
					})
		        	.show();
    	} else {
    		// Show dialog and begin updates
			locationDialog.show();
			simpleLocation.beginUpdates();
    	}
    }
    
    /**
     * Renders each restaurant JSON object as a list row, using the Distance and RecentlyUsed keys
     * that this activity adds.
     */
    protected class RestaurantAdapter extends JSONArrayAdapter {
		public RestaurantAdapter(Context context, int resourceId,
				JSONArray objects) {
			super(context, resourceId, objects);
		}

		/**
		 * Caches the row's child views in the row's tag, so a recycled row skips findViewById.
		 */
		protected class ViewHolder {
			TextView lblAddress, lblDescription, lblDistance, lblLocationName;
			ImageView imgStar;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A null convertView means there is no recycled row, so a new one is inflated and its
			// holder stored; otherwise the stored holder is reused.
			if(convertView == null) {
				convertView = inflater.inflate(resourceId, parent, false);
				holder = new ViewHolder();
				
				holder.lblAddress = (TextView)convertView.findViewById(R.id.lblAddress);
				holder.lblLocationName = (TextView)convertView.findViewById(R.id.lblLocationName);
				holder.lblDescription = (TextView)convertView.findViewById(R.id.lblDescription);
				holder.lblDistance = (TextView)convertView.findViewById(R.id.lblDistance);
				holder.imgStar = (ImageView)convertView.findViewById(R.id.imgStar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			JSONObject item = getItem(position);
			holder.lblAddress.setText(String.format("%s", item.optString("Address")));
			holder.lblLocationName.setText(item.optString("LocationName"));
			
			// A missing or empty LocationName falls back to the text "Location".
			if(holder.lblLocationName.getText().length() == 0)
				holder.lblLocationName.setText("Location");
			
			// Rows without a Distance hide the label, so rows recycled from sorted items show no
			// stale value.
			if(item.has("Distance")) {
				holder.lblDistance.setText(String.format("%.1f mi", item.optDouble("Distance")));
				holder.lblDistance.setVisibility(View.VISIBLE);
			} else {
				holder.lblDistance.setVisibility(View.GONE);
			}
			
			// For the pinned restaurant, the description is replaced by Recently Used and the star
			// is shown; other rows show their LocationDescription.
			if(item.has("RecentlyUsed")) {
				holder.lblDescription.setText("Recently Used");
				holder.imgStar.setVisibility(View.VISIBLE);
			} else {
				holder.lblDescription.setText(item.optString("LocationDescription", null));
				holder.imgStar.setVisibility(View.GONE);
			}
			
			return convertView;
		}		    	
    }
}
