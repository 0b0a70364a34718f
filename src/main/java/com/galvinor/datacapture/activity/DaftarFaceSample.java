/*
 * Shows one employee's stored face samples as a grid of thumbnails. onCreate takes the name and
 * integer id from the intent and queries the content provider for that id's face-sample rows. It
 * turns each row into a FaceSample and hands the list to FaceSampleAdapter. The adapter loads each
 * image from the sample folder path plus the file name, uses a placeholder when there is no file
 * or no bitmap, and opens PhotoView with the full path when a thumbnail is tapped.
 */
package com.galvinor.datacapture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.FaceSample;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import java.util.ArrayList;

public class DaftarFaceSample extends _AppCompatActivity
{
	private int employeeId;
	private String employeeName;
	private Context context;
	private FaceSampleAdapter adapter;
	private ArrayList<FaceSample> faceSamples;
	private GridView gridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daftar_face_sample_pegawai);
		context = this;
		Bundle extras = getIntent().getExtras();
		employeeName = extras.getString("nama");
		// A missing "idpegawai" int extra gives 0, so the query below would then look for id 0.
		employeeId = extras.getInt("idpegawai");
		prepareToolbar(employeeName);
		setIconVisibility(View.GONE);
		gridView = findViewById(R.id.gridView);
		faceSamples = new ArrayList<>();
		// Selection compares idpegawai with the integer id, for example "idpegawai = 42", with no
		// selection arguments and no sort order.
		Cursor cursor = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/facesample"), null, "idpegawai = " + String.valueOf(employeeId), null, null);
		int num = 0;
		
		if (cursor != null)
		{
			// Taken before iterating, so the count shown equals the rows read; a null cursor
			// leaves it at 0 and the grid empty.
			num = cursor.getCount();
			
			while (cursor.moveToNext())
			{
				FaceSample faceSample = FaceSample.fromCursor(cursor);
				faceSamples.add(faceSample);
			}
			
			cursor.close();
		}
		
		Snackbar.make(gridView, getString(R.string.total_facesample) + " " + String.valueOf(num) + " " + getString(R.string.sample), Snackbar.LENGTH_SHORT).show();
		adapter = new FaceSampleAdapter(context, R.layout.grid_item_layout, faceSamples, employeeName);
		gridView.setAdapter(adapter);
	}
	
	@Override
	protected void onToolbarBack()
	{
		super.onToolbarBack();
		Utils._finish(this);
	}
	
	private class FaceSampleAdapter extends ArrayAdapter<FaceSample>
	{
		private ArrayList<FaceSample> samples = new ArrayList<>();
		private Context context;
		private String name;
		private int layoutId;
		
		public FaceSampleAdapter(Context context, int layoutId, ArrayList<FaceSample> faceSamples, String name)
		{
			// The base ArrayAdapter gets the same list, so its item count matches the samples this
			// adapter indexes.
			super(context, layoutId, faceSamples);
			this.layoutId = layoutId;
			this.context = context;
			this.samples = faceSamples;
			this.name = name;
		}
		
		@Override
		public View getView(final int position, View row, ViewGroup parent)
		{
			FaceSampleViewHolder holder;
			
			// Recycled rows reuse the holder stored in the tag instead of searching for the
			// ImageView again.
			if (row == null)
			{
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutId, parent, false);
				holder = new FaceSampleViewHolder();
				holder.image = row.findViewById(R.id.image);
				row.setTag(holder);
			}
			else
			{
				holder = (FaceSampleViewHolder) row.getTag();
			}
			
			Bitmap image = null;
			
			try
			{
				// An empty file name skips loading, leaving image null so the placeholder below is
				// used.
				if (!samples.get(position).filename.equalsIgnoreCase(""))
				{
					image = Utils.getFaceSample(context, Utils.getFaceSamplePath(samples.get(position).idpegawai, false) + "/" + samples.get(position).filename);
					if (image != null) holder.image.setImageBitmap(image);
				}
				
				// Also covers a non-empty file name whose bitmap could not be loaded.
				if (image == null)
				{
					// Lollipop and later use the themed getDrawable overload; older versions use
					// the older overload.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.nopic, context.getTheme()));
					}
					else
					{
						holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.nopic));
					}
				}
				
				// Set again on every bind, so a recycled view always opens the sample at its
				// current position.
				holder.image.setOnClickListener(new _OnClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						try
						{
							// Tapping a placeholder for an empty file name does nothing.
							if (!samples.get(position).filename.equalsIgnoreCase(""))
							{
								Intent intent = new Intent(context, PhotoView.class);
								Bundle bundleData = new Bundle();
								bundleData.putString("nama", name);
								// Passes the same folder-plus-file path used to load the
								// thumbnail.
								bundleData.putString("filename", Utils.getFaceSamplePath(samples.get(position).idpegawai, false) + "/" + samples.get(position).filename);
								intent.putExtras(bundleData);
								Utils._startActivity(context, intent);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return row;
		}
		
		class FaceSampleViewHolder
		{
			ImageView image;
		}
	}
}
