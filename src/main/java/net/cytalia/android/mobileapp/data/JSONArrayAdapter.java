/*
 * Adapts a JSON array to an ArrayAdapter of its objects. The constructor copies the elements into
 * a new list before the superclass receives it, and keeps the row layout id and an inflater for
 * subclasses that build their own rows.
 */
package net.cytalia.android.mobileapp.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayAdapter extends ArrayAdapter<JSONObject> {
	protected LayoutInflater inflater;
	protected int resourceId;
	
	public JSONArrayAdapter(Context context, int resourceId, JSONArray objects) {
		super(context, resourceId, toList(objects));
		this.resourceId = resourceId;
		inflater = LayoutInflater.from(context);
	}
	
	// A list of its own, so the adapter can remove, insert and sort
	protected static List<JSONObject> toList(JSONArray objects) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for(int x = 0; x < objects.length(); x++)
			list.add(objects.optJSONObject(x));
		return list;
	}
}
