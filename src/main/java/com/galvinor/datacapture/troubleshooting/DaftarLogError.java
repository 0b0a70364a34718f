/*
 * Lists stored error log entries, newest first, and uploads them all to a remote troubleshooting
 * endpoint. onCreate reads the entries once from a content provider into errorLogs. The same list
 * object is shown by the adapter and walked by the background UploadErrorLogTask. canUpload lets
 * only one upload run at a time: the button click clears it and onPostExecute sets it again. Each
 * request URL is built from the idperusahaan, idmesin and grantaccesskey intent extras, so the
 * screen must be started with them.
 */
package com.galvinor.datacapture.troubleshooting;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.ErrorLog;
import com.galvinor.datacapture.helper.Consts;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class DaftarLogError extends _AppCompatActivity {
	private RelativeLayout rootLayout;
	/**
	 * False from the click that starts an upload until that task's onPostExecute, so repeated
	 * clicks cannot start overlapping uploads.
	 */
	private boolean canUpload;
	private ProgressBar progressBar;
	private RecyclerView recyclerView;
	private ImageView uploadButton, backButton;
	private Snackbar doneSnackbar;
	private Bundle extras;
	ErrorLogAdapter adapter;
	/**
	 * Filled once in onCreate and not changed afterwards; the upload task reads it from a
	 * background thread.
	 */
	List<ErrorLog> errorLogs;

	/**
	 * Posts one request per entry, one after another; the Integer it returns is not read by
	 * onPostExecute.
	 */
	private class UploadErrorLogTask extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * Each failing entry overwrites this, so only the last failure is kept; an empty string at
		 * the end means no entry failed.
		 */
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			errorMessage = "";
			// The bar runs from 0 to the entry count; for example, 5 entries give a 0..5 range,
			// and progress then follows the indexes that doInBackground publishes.
			progressBar.setMax(errorLogs.size());
			progressBar.setProgress(0);
			// Back is made INVISIBLE, not GONE, so it keeps its space in the toolbar while the
			// upload runs.
			backButton.setVisibility(View.INVISIBLE);
			uploadButton.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A non-empty message is shown instead of the prepared done snackbar.
			if (!errorMessage.equalsIgnoreCase(""))
				Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_SHORT).show();
			else
				doneSnackbar.show();

			progressBar.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			uploadButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			canUpload = true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (progressBar != null)
				progressBar.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(String... strings) {
			for (int i = 0; i < errorLogs.size(); ++i) {
				try {

					JSONObject postData = new JSONObject();
					// Every entry carries the troubleshooting version from Utils along with its
					// own waktu, refid, idpegawai and keterangan.
					postData.put("versi", Utils.getTroubleshootingVersion(DaftarLogError.this));
					postData.put("waktu", errorLogs.get(i).waktu);
					postData.put("refid", errorLogs.get(i).refid);
					postData.put("idpegawai", errorLogs.get(i).idpegawai);
					postData.put("keterangan", errorLogs.get(i).keterangan);

					Response res = Utils.OkHttpInit().newCall(
						new Request.Builder()
							.url(
								"https://restful.service.example/v321/troubleshooting/errorlog/"
									+ String.valueOf(extras.getInt("idperusahaan")) + "/"
									+ String.valueOf(extras.getInt("idmesin")) + "/"
									+ extras.getString("grantaccesskey")
							)
							.post(RequestBody.create(Consts.JSON, postData.toString()))
							.build()
					).execute();
					// The body is never read, so it is closed at once to release the connection
					// before the code is checked.
					res.body().close();
					// A refused upload is a failure too.
					if (res.code() != 200) errorMessage = getResources().getString(R.string.error) + " " + res.code();

				} catch (Exception exception) {
					exception.printStackTrace();
					// Some exceptions carry no message; their name is shown then.
					errorMessage = exception.getMessage() != null ? exception.getMessage() : exception.toString();
				}

				// This runs after a success or a failure alike, so the bar moves on for every
				// entry; the third entry publishes 2.
				publishProgress(i);
			}
			return 3;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCheckAccountValid = false;
		setContentView(R.layout.activity_logerror);

		extras = getIntent().getExtras();

		// prepare actionbar
		prepareToolbar(getResources().getString(R.string.activity_errorlog));

		rootLayout = findViewById(R.id.relativeLayoutRoot);
		doneSnackbar = Snackbar.make(rootLayout, getResources().getString(R.string.proses_selesai), Snackbar.LENGTH_SHORT);

		progressBar = findViewById(R.id.progressBarHorizontal);
		recyclerView = findViewById(R.id.list_errorlog);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		canUpload = true;
		backButton = findViewById(R.id.toolbarBack);
		uploadButton = findViewById(R.id.toolbarUpload);
		uploadButton.setOnClickListener(new _OnClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (canUpload) {
					canUpload = false;
					// THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it behind
					// other AsyncTasks on the default serial executor.
					new UploadErrorLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		errorLogs = new ArrayList<>();
		// Asks for all columns and all rows, ordered by waktu descending, so the newest entry
		// comes first.
		Cursor cursor = getContentResolver().query(
			Uri.parse("content://com.galvinor.datacapture.provider/errorlog"),
			null,
			null,
			null,
			"waktu DESC"
		);
		// A null cursor leaves the list empty, and the no-data view is then shown.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				errorLogs.add(ErrorLog.fromCursor(cursor));
			}
			cursor.close();
		}

		// The upload button is made visible only when there is at least one entry to send.
		if (errorLogs.size() == 0)
			findViewById(R.id.nodata).setVisibility(View.VISIBLE);
		else {
			uploadButton.setVisibility(View.VISIBLE);
			findViewById(R.id.nodata).setVisibility(View.GONE);
		}

		adapter = new ErrorLogAdapter(errorLogs);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onToolbarBack() {
		super.onToolbarBack();
		Utils._finish(this);
	}

	/**
	 * Keeps the full list and a filtered view of it. The view starts as the same list object, so
	 * every entry shows until a filter runs.
	 */
	public static class ErrorLogAdapter extends RecyclerView.Adapter<DaftarLogError.ErrorLogAdapter.ViewHolder> implements Filterable {

		List<ErrorLog> errorLogs;
		List<ErrorLog> filteredLogs;

		/**
		 * Positions index filteredLogs, not the full list.
		 */
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.waktuText.setText(filteredLogs.get(position).waktu);
			holder.refidText.setText(filteredLogs.get(position).refid);
			holder.idpegawaiText.setText(String.valueOf(filteredLogs.get(position).idpegawai));
			holder.keteranganText.setText(filteredLogs.get(position).keterangan);
		}

		@Override
		public DaftarLogError.ErrorLogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View listItem = layoutInflater.inflate(R.layout.daftar_logerror_item, parent, false);
			ViewHolder viewHolder = new ViewHolder(listItem);

			return viewHolder;
		}

		ErrorLogAdapter(List<ErrorLog> errorLogs) {
			this.errorLogs = errorLogs;
			filteredLogs = errorLogs;
		}

		@Override
		public Filter getFilter() {
			return new ErrorLogFilter();
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {

			TextView waktuText;
			TextView refidText;
			TextView idpegawaiText;
			TextView keteranganText;

			ViewHolder(View itemView) {
				super(itemView);
				waktuText = itemView.findViewById(R.id.waktu_text);
				refidText = itemView.findViewById(R.id.rfid_text);
				idpegawaiText = itemView.findViewById(R.id.idpegawai_text);
				keteranganText = itemView.findViewById(R.id.keterangan_text);
			}
		}

		@Override
		public int getItemCount() {
			return filteredLogs.size();
		}

		private class ErrorLogFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				List<ErrorLog> tempList = new ArrayList<>();
				FilterResults filterResults = new FilterResults();

				String filterPattern = constraint.toString().toLowerCase();

				for (ErrorLog errorLog : errorLogs)
					if (errorLog.getKeterangan().toLowerCase().contains(filterPattern))
						tempList.add(errorLog);

				filterResults.count = tempList.size();
				filterResults.values = tempList;
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Swaps in the new list and redraws every row.
				filteredLogs = (List<ErrorLog>)results.values;
				notifyDataSetChanged();
			}
		}
	}
}
