/*
 * Lists all employees with a live search and links to their photos and face samples. onCreate
 * reads every row from the provider, sorted by name ignoring case, into pegawais and shows it
 * through PegawaiAdapter. The SearchView built in onPrepareOptionsMenu sends each query to the
 * adapter's filter. The filter matches on name or pin and swaps in the list of shown rows. Tapping
 * a photo opens PhotoViewGallery with the serialized employee. Tapping a row opens
 * DaftarFaceSample with the "nama" and "idpegawai" extras that screen reads.
 */
package com.galvinor.datacapture.activity;

import android.support.v4.view.MenuItemCompat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import java.util.ArrayList;
import java.util.List;

public class DaftarPegawai extends _AppCompatActivity implements SearchView.OnQueryTextListener
{
	/**
	 * Static, set again on each onCreate, and read by the adapter when it loads photo bitmaps.
	 */
	private static Context context;
	PegawaiAdapter adapter;
	List<com.galvinor.datacapture.db.dao.DaftarPegawai> pegawais;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daftar_pegawai);
		context = this;
		prepareToolbar(getResources().getString(R.string.activity_daftarpegawai));
		setIconVisibility(View.VISIBLE);
		final RecyclerView list = findViewById(R.id.list_pegawai);
		list.setLayoutManager(new LinearLayoutManager(this));
		pegawais = new ArrayList<>();
		int num = 0;
		Cursor cursor = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/daftarpegawai"), null, null, null, "nama COLLATE NOCASE ASC");
		
		if (cursor != null)
		{
			num = cursor.getCount();
			
			while (cursor.moveToNext())
			{
				com.galvinor.datacapture.db.dao.DaftarPegawai pegawai = com.galvinor.datacapture.db.dao.DaftarPegawai.fromCursor(cursor);
				pegawais.add(pegawai);
			}
			
			cursor.close();
		}
		
		adapter = new PegawaiAdapter(pegawais);
		list.setAdapter(adapter);
		// The count is that of all rows read, not of any filtered view.
		Snackbar.make(list, getString(R.string.total_pegawai) + " " + String.valueOf(num) + " " + getString(R.string.orang), Snackbar.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Prepared again on each invalidation, so the items of the last time go first.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_pencarian_add, menu);
		MenuItem item = menu.findItem(R.id.menu_pencarian);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		
		if (searchView != null)
		{
			// The SearchView's own text field, so its hint can be colored to suit the toolbar.
			EditText editText = searchView.findViewById(R.id.search_src_text);
			editText.setHintTextColor(getResources().getColor(R.color.colorWhite1));
			searchView.setQueryHint(getResources().getString(R.string.masukkan_nama_pin));
			// Both query callbacks below go to the same filter, so results follow every keystroke
			// as well as submit.
			searchView.setOnQueryTextListener(this);
		}
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String query)
	{
		// An empty query matches every employee, because contains("") is true, so clearing the box
		// shows the full list again.
		adapter.getFilter().filter(query);
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		adapter.getFilter().filter(query);
		return true;
	}
	
	@Override
	protected void onToolbarBack()
	{
		super.onToolbarBack();
		Utils._finish(this);
	}
	
	public static class PegawaiAdapter extends RecyclerView.Adapter<PegawaiAdapter.PegawaiViewHolder> implements Filterable
	{
		List<com.galvinor.datacapture.db.dao.DaftarPegawai> pegawais;
		List<com.galvinor.datacapture.db.dao.DaftarPegawai> filteredPegawais;
		private Context context;
		
		PegawaiAdapter(List<com.galvinor.datacapture.db.dao.DaftarPegawai> pegawais)
		{
			// pegawais is never changed after this; filtering only replaces filteredPegawais,
			// which starts as the same list so every row shows until a query runs.
			this.pegawais = pegawais;
			filteredPegawais = pegawais;
		}
		
		@Override
		public void onBindViewHolder(final PegawaiViewHolder holder, int position)
		{
			// Uses the holder's current adapter position rather than the position argument.
			final int newPosition = holder.getAdapterPosition();
			Bitmap image = null;
			
			if (!filteredPegawais.get(newPosition).filename.equalsIgnoreCase(""))
			{
				image = Utils.getFaceSample(DaftarPegawai.context, Utils.getFaceSamplePath(filteredPegawais.get(newPosition).id, false) + "/" + filteredPegawais.get(newPosition).filename);
				if (image != null) holder.photo.setImageBitmap(image);
			}
			
			if (image == null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.nopic, context.getTheme()));
				}
				else
				{
					holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.nopic));
				}
			}
			
			holder.photo.setOnClickListener(new _OnClickListener()
			{
				@Override
				public void onSingleClick(View v)
				{
					// Read again at click time, so the click follows the row even if the list
					// changed after binding; an out-of-range position throws and is caught below.
					int newPosition = holder.getAdapterPosition();
					
					try
					{
						if (!filteredPegawais.get(newPosition).filename.equalsIgnoreCase(""))
						{
							Intent intent = new Intent(context, PhotoViewGallery.class);
							Bundle bundleData = new Bundle();
							// The whole employee object is sent as a Serializable extra.
							bundleData.putSerializable("pegawai", filteredPegawais.get(newPosition));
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
			
			holder.pin.setText(filteredPegawais.get(newPosition).pin);
			holder.name.setText(filteredPegawais.get(newPosition).nama);
			holder.itemView.setOnClickListener(new _OnClickListener()
			{
				@Override
				public void onSingleClick(View view)
				{
					int newPosition = holder.getAdapterPosition();
					
					try
					{
						Intent intent = new Intent(context, DaftarFaceSample.class);
						Bundle bundleData = new Bundle();
						bundleData.putString("nama", filteredPegawais.get(newPosition).nama);
						// The id goes as an int, matching the getInt that DaftarFaceSample uses.
						bundleData.putInt("idpegawai", filteredPegawais.get(newPosition).id);
						intent.putExtras(bundleData);
						Utils._startActivity(context, intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		
		@Override
		public PegawaiViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewtype)
		{
			View v = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.daftar_pegawai_item, viewgroup, false);
			// Saved for drawables and intents in onBindViewHolder; it is set here, before any
			// bind, because views are always created before they are bound.
			context = viewgroup.getContext();
			return new PegawaiViewHolder(v);
		}
		
		@Override
		public Filter getFilter()
		{
			// One filter, so that a newer query cancels an older one still waiting.
			return filter;
		}
		
		private final Filter filter = new PegawaiFilter();
		
		@Override
		public int getItemCount()
		{
			return filteredPegawais.size();
		}
		
		public static class PegawaiViewHolder extends RecyclerView.ViewHolder
		{
			ImageView photo;
			TextView pin;
			TextView name;
			View itemView;
			
			PegawaiViewHolder(View itemView)
			{
				super(itemView);
				photo = itemView.findViewById(R.id.foto);
				pin = itemView.findViewById(R.id.pin);
				name = itemView.findViewById(R.id.nama);
				this.itemView = itemView;
			}
		}
		
		/**
		 * performFiltering runs on the filter's worker thread and reads only pegawais;
		 * publishResults runs on the main thread and is the only place filteredPegawais changes
		 * after construction.
		 */
		private class PegawaiFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence charSequence)
			{
				ArrayList list = new ArrayList();
				FilterResults results = new FilterResults();
				// The query and each field are lowercased, so matching ignores case.
				String filterString = charSequence.toString().toLowerCase();
				
				for (com.galvinor.datacapture.db.dao.DaftarPegawai pegawai : pegawais)
				{
					// A row matches when its name or pin contains the query; for example, the
					// query "12" keeps pin "0123" and drops pin "0456".
					if (pegawai.getNama().toLowerCase().contains(filterString) || pegawai.getPin().toLowerCase().contains(filterString))
					{
						list.add(pegawai);
					}
				}
				
				results.count = list.size();
				results.values = list;
				return results;
			}
			
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults results)
			{
				// Replaces the shown list with the new result rather than editing it, then redraws
				// all rows.
				filteredPegawais = (List) results.values;
				notifyDataSetChanged();
			}
		}
	}
}
