/*
 * Shows a list of shifts handed in by the starting screen and posts the marked ones to a web
 * endpoint when the user saves. onCreate reads the employee id and the shift list from the intent,
 * then gives that same list object to ShiftAdapter. As a result, SaveShiftTask reads each row's
 * getScheduled() value as it stands when save is pressed. The save menu item starts SaveShiftTask,
 * which hides the item and shows the spinner, then builds and posts the payload off the main
 * thread. It maps the reply to a status code and either finishes with RESULT_OK or shows the error
 * in a Snackbar.
 */
package com.galvinor.datacapture.activity;

import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.model.ParcelInfo;
import app.portal.adapter.ShiftAdapter;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.authentication.MachineAuthApi;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;

import java.util.List;

import org.json.JSONObject;

public class AturShift extends _AppCompatActivity
{
	private ShiftAdapter adapter;
	private String employeeId;
	private List<ParcelInfo> shifts;
	private MenuItem saveMenuItem;
	private ListView listView;
	
	/**
	 * Swaps the list and the progress spinner; on API 13 and up both views fade over the system
	 * short animation time and get their final visibility again when the fade ends, while older
	 * devices only toggle visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		final View progressView = findViewById(R.id.check_progress);
		final View list = findViewById(R.id.list);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			
			list.setVisibility(show ? View.GONE : View.VISIBLE);
			
			list.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				
				@Override
				public void onAnimationEnd(android.animation.Animator animation)
				{
					list.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
			
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				
				@Override
				public void onAnimationEnd(android.animation.Animator animation)
				{
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			list.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atur_shift);
		
		prepareToolbar(getString(R.string.aturshift_toolbar_aturshift));
		
		Bundle extras = getIntent().getExtras();
		// Requires the intent to carry extras: the id is a String under "idpegawai" and the shifts
		// are a parcelable list under "datashift"; a null extras bundle would throw on the next
		// line.
		employeeId = getIntent().getStringExtra("idpegawai");
		shifts = extras.getParcelableArrayList("datashift");
		adapter = new ShiftAdapter(this, shifts);
		listView = findViewById(R.id.list);
		listView.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_simpan, menu);
		// Kept so the task can hide the save action while a request runs and show it again
		// afterwards.
		saveMenuItem = menu.findItem(R.id.simpan);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		if (id == R.id.simpan)
		{
			// Runs on the thread pool rather than the default serial executor, so the save does
			// not wait behind other AsyncTasks.
			new SaveShiftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onToolbarBack()
	{
		super.onToolbarBack();
		Utils._finish(this);
	}
	
	/**
	 * Result codes: 1 for any exception (network, JSON or token), 2 for a reply without "status",
	 * 3 for status "OK" in any case, and 4 for any other status, with the server's "errormsg" text
	 * kept in errorMessage.
	 */
	private class SaveShiftTask extends AsyncTask<String, Void, Integer>
	{
		/**
		 * Written on the worker thread and read in onPostExecute; reset to empty in onPreExecute
		 * so a message from an earlier save is not reused.
		 */
		private String errorMessage;
		
		@Override
		protected Integer doInBackground(String... strings)
		{
			int count;
			String url;
			
			// The path ends with the employee id and then PortalPegawai.currentDate, each joined
			// with "/".
			url = "https://api.attendance.example/v321/jadwalshift/frommesin/" + employeeId + "/" + PortalPegawai.currentDate;
			
			try
			{
				count = shifts.size();
				String value = "";
				ParcelInfo listRow;
				
				// joins the values of the selected shifts with "|"
				for (int i = 0;i < count;i++)
				{
					listRow = shifts.get(i);
					
					// A row is selected when getScheduled() is "y" in any case. Example: selected
					// ids "5" and "7" give "5|7". With no selection an empty string is posted.
					if (listRow.getScheduled().equalsIgnoreCase("y"))
					{
						if (value.equalsIgnoreCase(""))
						{
							// A null id becomes "0" only when it is the first selected entry.
							if (listRow.getId() == null)
							{
								value = "0";
							}
							else
							{
								value = listRow.getId();
							}
						}
						else
						{
							value += "|" + listRow.getId();
						}
					}
				}
				
				JSONObject postData = new JSONObject();
				postData.put("idjamkerjashift", value);
				
				String[] params = new String[2];
				// Only params[0] is used after this call, as the bearer of the token for the post.
				Utils.getAuthToken(AturShift.this, App.mainActivity.username, params);
				String authToken = params[0];
				// A reply body that is not valid JSON throws here and ends as status 1.
				JSONObject jsonObject = new JSONObject(MachineAuthApi.postAuthorized(url, authToken, postData));
				
				if (!jsonObject.has("status"))
				{
					return 2;
				}
				
				if (jsonObject.getString("status").equalsIgnoreCase("OK"))
				{
					return 3;
				}
				
				// If "errormsg" is absent, getString throws and the result becomes 1 instead of 4.
				errorMessage = jsonObject.getString("errormsg");
				return 4;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer status)
		{
			// Restored before the branch, so the user can retry after any failure.
			saveMenuItem.setVisible(true);
			showProgress(false);
			
			if (status == 3)
			{
				Intent intent = new Intent();
				// An empty intent with RESULT_OK only tells the caller that the save succeeded.
				setResult(Activity.RESULT_OK, intent);
				Utils._finish(AturShift.this);
			}
			else
			{
				String message;
				
				if (status == 4)
				{
					message = errorMessage;
				}
				else if (status == 2)
				{
					message = getResources().getString(R.string.register_alert_register_status_bad_json);
				}
				else
				{
					message = getResources().getString(R.string.network_error);
				}
				
				// Anchored on the root layout, with the localized "error" label before the chosen
				// message.
				Snackbar.make(findViewById(R.id.activity_atur_shift), getString(R.string.error) + " : \n" + message, Snackbar.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			errorMessage = "";
			saveMenuItem.setVisible(false);
			showProgress(true);
		}
	}
}
