/*
 * Runs a JSONRequest off the main thread behind a progress dialog. onPreExecute shows the dialog
 * and doInBackground executes the request, handing any exception on as its result. onPostExecute
 * dismisses the dialog, then gives the filled request to the listener or shows a toast with the
 * error.
 */
package net.cytalia.android.mobileapp.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class JSONAsyncTask extends AsyncTask<Void, Void, Exception> {
	public interface OnJSONAsyncTaskExecuted {
		void onPostExecute(JSONAsyncTask sender, JSONRequest request);
	}
	
	protected Context context;
	protected JSONRequest request;
	protected OnJSONAsyncTaskExecuted listener;
	protected ProgressDialog dialog;
	
	public JSONAsyncTask(Context context, int messageId, JSONRequest request, OnJSONAsyncTaskExecuted listener) {
		this.context = context;
		this.request = request;
		this.listener = listener;
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(messageId));
	}
	
	@Override
	protected void onPreExecute() {
		dialog.show();
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
			// Returning the exception instead of throwing it lets onPostExecute report it on the
			// main thread.
			return e;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception error) {
		dialog.dismiss();
		
		// A failed request is only reported
		if(error == null)
			listener.onPostExecute(this, request);
		else
			Toast.makeText(context, "Unable to reach the server: " + error, Toast.LENGTH_LONG).show();
	}
}
