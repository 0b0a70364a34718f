/*
 * Keeps the device's local content-provider tables in step with the attendance server when
 * Android's sync framework calls onPerformSync on a background thread. The extras choose one of
 * three runs: a location-only refresh, an upload of queued attendance logs only, or a full run. A
 * full run uploads logs first, then pulls each server table and reconciles the matching local
 * table, moves face samples both ways, and fetches slideshow images and voice files before
 * building face templates. Each step makes its own ServerAccessor from mContext and the account.
 * UI work is posted to App.mainActivity with runOnUiThread, and that activity may be null.
 */
package com.galvinor.datacapture.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.authentication.MachineAuthApi;
import com.galvinor.datacapture.db.dao.AlasanMasukKeluar;
import com.galvinor.datacapture.db.dao.FaceSample;
import com.galvinor.datacapture.db.dao.LogAbsen;
import com.galvinor.datacapture.db.dao.Lokasi;
import com.galvinor.datacapture.db.dao.LokasiPoligon;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pegawai;
import com.galvinor.datacapture.db.dao.PegawaiLokasi;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.db.dao.PengaturanServer;
import com.galvinor.datacapture.db.dao.SlideShow;
import com.galvinor.datacapture.db.dao.SlideShowImage;
import com.galvinor.datacapture.db.dao.SlideShowWaktu;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.MD5File;
import com.galvinor.datacapture.helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each sync step is a private method that takes the sync account and the ContentProviderClient
 * handed to onPerformSync. A NeedTokenRefreshException from any of these steps stops the remaining
 * steps of the run.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Context given at construction; it is used for every ServerAccessor, the package lookup and
	 * the string and colour resources in CheckNewUpdate.
	 */
	private Context mContext;
	/**
	 * Written by CheckNewUpdate.onPostExecute and kept as a field so that the Snackbar's own
	 * action listener can dismiss it.
	 */
	public Snackbar snackbar;
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	/**
	 * Uploads each queued logabsen row together with its file. After a confirmed upload it deletes
	 * the row and the file and marks the linked riwayatabsen row as synced. A row whose file is
	 * missing is dropped along with its riwayatabsen row, because there is nothing left to send.
	 */
	private void doSyncLogAbsen(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		
		Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/logabsen"),
									   null,
				  					   null,
				  					   null,
				  					   null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				LogAbsen logAbsen = LogAbsen.fromCursor(cursor);
				boolean statuslogabsen = false;
				
				// The file is looked up by the row's filename under a fixed directory in the app's
				// data folder.
				File f = new File("/data/data/com.galvinor.datacapture/.absensi/log/" + logAbsen.filename);
				
				if(f.exists()) {
					try {
						statuslogabsen = srv.insertLogAbsen(logAbsen, f, provider);
					}
					catch(NeedTokenRefreshException e) {
						cursor.close();
						throw new NeedTokenRefreshException();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					if(statuslogabsen) {
						provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/logabsen"),
							   			"_id = " + logAbsen._id,
							   			null);
						f.delete();
						
						// The riwayatabsen row is linked through _idlogabsen, so it is marked
						// using the id of the log row that was just deleted.
						ContentValues cv = new ContentValues();
						cv.put("sync", "1");
						provider.update(Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsen"),
								        cv,
								        "_idlogabsen = " + logAbsen._id,
								        null);

						// App.mainActivity can be null when no activity is open. Any failure here
						// is printed and ignored, so the provider changes already made stay in
						// place and the loop goes on.
						try {
							Utils.updateRiwayatAbsen(App.mainActivity,
					   								   logAbsen._id,
					   								   "1");
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				else {
					// No file means no upload is possible, so the queue entry and its history row
					// are both removed.
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/logabsen"),
			   					    "_id = " + logAbsen._id,
			   					    null);					
					
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsen"),
						    		"_idlogabsen = " + logAbsen._id,
						    		null);
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Stores only the first machine entry returned by the server, as a single local row. If the
	 * table has any row, all rows are updated (the selection is null); otherwise the entry is
	 * inserted. A null or empty server list leaves the table untouched.
	 */
	private void doSyncMesin(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<Mesin> listMesin = srv.getMesin();
		
		if(listMesin != null) {
			if(listMesin.size() > 0) {
				Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/mesin"),
										   	   null,
										   	   null,
										   	   null,
										  	   null);
				// The cursor is only used for its row count, to choose between update and insert.
				if(cursor != null && cursor.getCount() > 0) {
					provider.update(Uri.parse("content://com.galvinor.datacapture.provider/mesin"),
							  		listMesin.get(0).getContentValues(),
							  		null,
							  		null);
				}
				else {
					provider.insert(Uri.parse("content://com.galvinor.datacapture.provider/mesin"),
							  		listMesin.get(0).getContentValues());
				}
			
				if(cursor != null)
					cursor.close();
			}
		}
	}
	
	/**
	 * Same single-row update-or-insert as doSyncMesin, but for the pengaturan table. It also shows
	 * the company name from the first entry in the toolbar.
	 */
	private void doSyncPengaturan(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		final List<Pengaturan> listPengaturan = srv.getPengaturan();
		
		if(listPengaturan != null) {
			if(listPengaturan.size() > 0) {
				Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"),
										   	   null,
										   	   null,
										   	   null,
										  	   null);
				if(cursor != null && cursor.getCount() > 0) {
					provider.update(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"),
							  		listPengaturan.get(0).getContentValues(),
							  		null,
							  		null);
				}
				else {
					provider.insert(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"),
							  		listPengaturan.get(0).getContentValues());
				}
				
				if(cursor != null)
					cursor.close();
				
				// The toolbar can only be changed on the UI thread, so the title is posted there.
				// listPengaturan is final so that the Runnable can read it.
				try {
					final MainActivity mainActivity = App.mainActivity;
					if(mainActivity != null) {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// This reads App.mainActivity again when the Runnable runs, not
								// the local captured when the Runnable was posted. The surrounding
								// try only covers the posting.
								App.mainActivity.setToolbarTitle(listPengaturan.get(0).namaperusahaan);
							}
						});
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same single-row update-or-insert as doSyncMesin, for the pengaturanserver table.
	 */
	private void doSyncPengaturanServer(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<PengaturanServer> listPengaturanServer = srv.getPengaturanServer();
		
		if(listPengaturanServer != null) {
			if(listPengaturanServer.size() > 0) {
				Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturanserver"),
										   	   null,
										   	   null,
										   	   null,
										  	   null);
				if(cursor != null && cursor.getCount() > 0) {
					provider.update(Uri.parse("content://com.galvinor.datacapture.provider/pengaturanserver"),
							  		listPengaturanServer.get(0).getContentValues(),
							  		null,
							  		null);
				}
				else {
					provider.insert(Uri.parse("content://com.galvinor.datacapture.provider/pengaturanserver"),
							  		listPengaturanServer.get(0).getContentValues());
				}
			
				if(cursor != null)
					cursor.close();
			}
		}
	}
	
	/**
	 * Reconciles the alasanmasukkeluar table with the server list. Local rows that are not in the
	 * server list are deleted, and server entries that are not in the local list are
	 * bulk-inserted; both checks rely on the class's equals through contains. Example: local {A,
	 * B} and server {B, C} deletes A, inserts C and leaves B alone. A null list changes nothing,
	 * while an empty list deletes every local row.
	 */
	private void doSyncAlasanMasukKeluar(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<AlasanMasukKeluar> listAlasanMasukKeluar = srv.getAlasanMasukKeluar();
		
		if(listAlasanMasukKeluar != null) {
			ArrayList<AlasanMasukKeluar> localAlasanMasukKeluar = new ArrayList<AlasanMasukKeluar>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localAlasanMasukKeluar.add(AlasanMasukKeluar.fromCursor(cursor));
				}
				cursor.close();
			}

			for(AlasanMasukKeluar alasan : localAlasanMasukKeluar) {
				if(!listAlasanMasukKeluar.contains(alasan)) {
					// The delete matches on the server id column, so every local row that shares
					// that id goes.
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"),
				   					"id = " + alasan.id,
				   					null);
				}
			}
			
			// The comparison is against the snapshot taken before the deletes. Rows removed just
			// above were, by definition, not in the server list, so they never affect what is
			// inserted.
			ArrayList<AlasanMasukKeluar> remainList = new ArrayList<AlasanMasukKeluar>();
			for(AlasanMasukKeluar alasan : listAlasanMasukKeluar) {
				if(!localAlasanMasukKeluar.contains(alasan)) {
					remainList.add(alasan);
				}
			}
			
			// Skipped when nothing is new, so bulkInsert is never called with an empty array.
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(AlasanMasukKeluar alasan : remainList) {
			    	values[i] = alasan.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"),
			                       	values);
			}
		}
	}
	
	/**
	 * Same delete-then-bulk-insert reconciliation as doSyncAlasanMasukKeluar, for the lokasi
	 * table.
	 */
	private void doSyncLokasi(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<Lokasi> listLokasi = srv.getLokasi();
		
		if(listLokasi != null) {
			ArrayList<Lokasi> localLokasi = new ArrayList<Lokasi>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/lokasi"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localLokasi.add(Lokasi.fromCursor(cursor));
				}
				cursor.close();
			}

			// Rows whose value is not in the server list are removed by their id.
			for(Lokasi lokasi : localLokasi) {
				if(!listLokasi.contains(lokasi)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/lokasi"),
				   					"id = " + lokasi.id,
				   					null);
				}
			}
			
			ArrayList<Lokasi> remainList = new ArrayList<Lokasi>();
			for(Lokasi lokasi : listLokasi) {
				if(!localLokasi.contains(lokasi)) {
					remainList.add(lokasi);
				}
			}
			
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(Lokasi lokasi : remainList) {
			    	values[i] = lokasi.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/lokasi"),
			                       	values);
			}
		}
	}
	
	/**
	 * Same reconciliation as doSyncAlasanMasukKeluar, for the lokasipoligon table.
	 */
	private void doSyncLokasiPoligon(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<LokasiPoligon> listLokasiPoligon = srv.getLokasiPoligon();
		
		if(listLokasiPoligon != null) {
			ArrayList<LokasiPoligon> localLokasiPoligon = new ArrayList<LokasiPoligon>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/lokasipoligon"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localLokasiPoligon.add(LokasiPoligon.fromCursor(cursor));
				}
				cursor.close();
			}

			for(LokasiPoligon poligon : localLokasiPoligon) {
				if(!listLokasiPoligon.contains(poligon)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/lokasipoligon"),
				   					"id = " + poligon.id,
				   					null);
				}
			}
			
			ArrayList<LokasiPoligon> remainList = new ArrayList<LokasiPoligon>();
			for(LokasiPoligon poligon : listLokasiPoligon) {
				if(!localLokasiPoligon.contains(poligon)) {
					remainList.add(poligon);
				}
			}
			
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(LokasiPoligon poligon : remainList) {
			    	values[i] = poligon.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/lokasipoligon"),
			                       	values);
			}
		}
	}
	
	/**
	 * Same reconciliation as doSyncAlasanMasukKeluar, for the pegawai table. doSyncVoice and
	 * buildFaceSample later read this table, so they see the rows written here.
	 */
	private void doSyncPegawai(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<Pegawai> listPegawai = srv.getPegawai();
		
		if(listPegawai != null) {
			ArrayList<Pegawai> localPegawai = new ArrayList<Pegawai>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pegawai"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localPegawai.add(Pegawai.fromCursor(cursor));
				}
				cursor.close();
			}

			for(Pegawai pegawai : localPegawai) {
				if(!listPegawai.contains(pegawai)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/pegawai"),
				   					"id = " + pegawai.id,
				   					null);
				}
			}
			
			ArrayList<Pegawai> remainList = new ArrayList<Pegawai>();
			for(Pegawai pegawai : listPegawai) {
				if(!localPegawai.contains(pegawai)) {
					remainList.add(pegawai);
				}
			}
			
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(Pegawai pegawai : remainList) {
			    	values[i] = pegawai.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/pegawai"),
			                       	values);
			}
		}
	}
	
	/**
	 * Same reconciliation as doSyncAlasanMasukKeluar, for the pegawailokasi table.
	 */
	private void doSyncPegawaiLokasi(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<PegawaiLokasi> listPegawaiLokasi = srv.getPegawaiLokasi();
		
		if(listPegawaiLokasi != null) {
			ArrayList<PegawaiLokasi> localPegawaiLokasi = new ArrayList<PegawaiLokasi>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pegawailokasi"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localPegawaiLokasi.add(PegawaiLokasi.fromCursor(cursor));
				}
				cursor.close();
			}

			for(PegawaiLokasi pegawaiLokasi : localPegawaiLokasi) {
				if(!listPegawaiLokasi.contains(pegawaiLokasi)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/pegawailokasi"),
				   					"id = " + pegawaiLokasi.id,
				   					null);
				}
			}
			
			ArrayList<PegawaiLokasi> remainList = new ArrayList<PegawaiLokasi>();
			for(PegawaiLokasi pegawaiLokasi : listPegawaiLokasi) {
				if(!localPegawaiLokasi.contains(pegawaiLokasi)) {
					remainList.add(pegawaiLokasi);
				}
			}
			
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(PegawaiLokasi pegawaiLokasi : remainList) {
			    	values[i] = pegawaiLokasi.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/pegawailokasi"),
			                       	values);
			}
		}
	}
	
	/**
	 * Download batch size: more than 10000 = 250; 5000 = 150; 1000 = 75; 500 = 50; default = 25
	 * **/
	private void doSyncFaceSample(Account account, ContentProviderClient provider) throws Exception {
		// Runs four phases in order: local cleanup, server deletes, uploads, then downloads.
		// Uploads finish before the server list is fetched, so samples marked synced in phase
		// three are already in the local set that phase four compares against.
		ServerAccessor srv = new ServerAccessor(mContext, account);
		
		// Phase one: every row returned by the facesampletanpapegawai URI is removed from the
		// facesample table, and its template is deleted as well.
		Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/facesampletanpapegawai"),
			   	   					   null,
			   	   					   null,
			   	   					   null,
			  	   					   null);
		
		if(cursor != null) {
			while(cursor.moveToNext()) {
				FaceSample sample = FaceSample.fromCursor(cursor);
				
				provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
		   		  				"_id = " + sample._id,
		   		  				null);
				String filename = sample.filename;
				// Example: "12.jpg" becomes "12", the name given to deleteSampleTemplate. The
				// filename must contain a dot, because lastIndexOf returns -1 otherwise and
				// substring throws, which ends the whole method.
				filename = filename.substring(0, filename.lastIndexOf('.'));
				_Face.deleteSampleTemplate(sample.idpegawai, filename);
			}
			cursor.close();
		}
		
		// Phase two: rows flagged _deleted = 1 are deleted on the server. The local row is removed
		// only when the server confirms, so an unconfirmed row is tried again on the next sync.
		cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
			   	   				null,
			   	   				"_deleted = 1",
			   	   				null,
			  	   				null);
	
		if(cursor != null) {
			// A failed server call still closes the cursor.
			try {
				while(cursor.moveToNext()) {
					FaceSample sample = FaceSample.fromCursor(cursor);
					
					if(srv.deleteFaceSample(sample.id)) {
						provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
			   		  					"_id = " + sample._id,
			   		  					null);
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		// Phase three: rows with _sync = 0 are uploaded. The local row is marked _sync = 1 only
		// after insertFaceSample succeeds, and a row whose file is gone is deleted.
		cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
			   	   				null,
			   	   				"_sync = 0",
			   	   				null ,
			  	   				null);
		
		if(cursor != null) {
			try {
				while(cursor.moveToNext()) {
					FaceSample sample = FaceSample.fromCursor(cursor);
					
					File f = new File(Utils.getFaceSamplePath(sample.idpegawai, false) + "/" + sample.filename);
					if(f.exists()) {
						ContentValues cv = new ContentValues();
						// cv is passed in empty and may be filled by insertFaceSample. _sync is
						// then added, and the whole set is written to the row.
						if(srv.insertFaceSample(sample.idpegawai, sample.filename, sample.checksum, f, cv, provider)) {
							cv.put("_sync", "1");
							provider.update(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
			   		  					    cv,
			   		  					    "_id = " + sample._id,
			   		  					    null);
						}
					}
					else {
						provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
			   		  					"_id = " + sample._id,
			   		  					null);
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		// Phase four: the server list is compared only with rows already marked _sync = '1', so
		// unsynced local rows never count as present.
		List<FaceSample> listFaceSample = srv.getFaceSample();
		
		if(listFaceSample != null) {
			ArrayList<FaceSample> localFaceSample = new ArrayList<FaceSample>();
			
			cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
					   				null,
					   				"_sync = '1'",
					   				null,
					   				null);

			if(cursor != null) {
				while(cursor.moveToNext()){
					localFaceSample.add(FaceSample.fromCursor(cursor));
				}
				cursor.close();
			}
			
			// Synced local samples that the server no longer lists lose their row and their
			// template.
			for(FaceSample sample : localFaceSample) {
				if(!listFaceSample.contains(sample)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
				   					"_id = " + sample._id,
				   					null);
					String filename = sample.filename;
					filename = filename.substring(0, filename.lastIndexOf('.'));
					_Face.deleteSampleTemplate(sample.idpegawai, filename);
				}
			}
			
			// The zip staging directory is wiped and recreated, which also clears files left there
			// by earlier runs, such as ones that failed their checksum.
			Utils.deleteRecursive(new File("/data/data/com.galvinor.datacapture/.absensi/zip"));
			Utils.createIfNotExists("/data/data/com.galvinor.datacapture/.absensi/zip");
			
			// Thresholds use a strict greater-than. For example, exactly 1000 server samples give
			// 50, and 1001 give 75.
			int bundleCount = 25;
			if(listFaceSample.size() > 10000)
				bundleCount = 250;
			else if(listFaceSample.size() > 5000)
				bundleCount = 150;
			else if(listFaceSample.size() > 1000)
				bundleCount = 75;
			else if(listFaceSample.size() > 500)
				bundleCount = 50;
			
			ArrayList<FaceSample> bundle = new ArrayList<FaceSample>();
			int visited = 0;
			for(FaceSample sample : listFaceSample) {
				visited++;
				if(!localFaceSample.contains(sample)) {
					bundle.add(sample);
				}
				
				// A bundle is flushed when it reaches bundleCount or when the last server entry
				// has been visited, so a final partial bundle is never left behind. For example,
				// 1200 server samples give bundleCount 75; if 160 of them are new, the downloads
				// go out as 75, 75 and then 10. visited counts every server entry, not only new
				// ones, so the last flush still happens when the final entry is already stored
				// locally.
				if(bundle.size() > 0 && (bundle.size() == bundleCount || visited == listFaceSample.size())) {
					// A bundle of one is fetched as a single file, and its row is inserted only if
					// that download succeeds.
					if(bundle.size() == 1) {
						if(srv.getFileFaceSample(bundle.get(0).idpegawai, bundle.get(0).id, bundle.get(0).filename, bundle.get(0).checksum)) {
							provider.insert(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
				   		  					bundle.get(0).getContentValues());
						}
					}
					else {
						String idList = "";
						for(FaceSample bundled : bundle) {
							idList += "," + bundled.id;
						}
						// Drops the leading comma, so ids 4 and 9 become "4,9" and are sent as
						// "[4,9]". This runs only for bundles of two or more, so idList is never
						// empty here.
						idList = idList.substring(1);
						
						// The bundle is downloaded as one archive and unpacked in the staging
						// directory. Each sample is then looked up there by its filename.
						if(srv.getZipFileFaceSample("/data/data/com.galvinor.datacapture/.absensi/zip", "[" + idList + "]")) {
							Utils.unpackZip("/data/data/com.galvinor.datacapture/.absensi/zip" + "/", "~zip");
							
							for(FaceSample bundled : bundle) {
								File target = new File(Utils.getFaceSamplePath(bundled.idpegawai, true), bundled.filename);
								File extracted = new File("/data/data/com.galvinor.datacapture/.absensi/zip/" + bundled.filename);
								// A row is inserted only after the file exists, matches its MD5
								// checksum and has been moved into place. A file that fails the
								// checksum stays in staging until the wipe at the start of the
								// next run.
								if(extracted.exists()) {
									if(MD5File.checkMD5(bundled.checksum, extracted)) {
										if(extracted.renameTo(target)) {
											provider.insert(Uri.parse("content://com.galvinor.datacapture.provider/facesample"),
								   		  					bundled.getContentValues());
										}
										else {
											extracted.delete();
										}
									}
								}
							}
						}
						// The archive is deleted whether or not the download succeeded.
						new File("/data/data/com.galvinor.datacapture/.absensi/zip", "~zip").delete();
					}
					// Samples that failed in this bundle are not retried in this run. They are
					// still missing locally, so the next sync puts them into a bundle again.
					bundle.clear();
				}
			}
		}
	}

	/**
	 * Reads the first pengaturan row, and only when gunakan_absen_wajah_otomatis equals "y" (any
	 * case) builds a face template for every local pegawai row. With no settings row nothing is
	 * built. A failure for one employee is printed and the loop moves on to the next.
	 */
	public void buildFaceSample(ContentProviderClient provider) throws RemoteException {
		Cursor settingsCursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"),
										null,
									    null,
									    null,
									    null);
		
		Pengaturan settings = null;
		if(settingsCursor != null) {
			if(settingsCursor.getCount() > 0) {
				settingsCursor.moveToFirst();
				settings = Pengaturan.fromCursor(settingsCursor);
			}
			settingsCursor.close();
		}
		
		if(settings != null && settings.gunakan_absen_wajah_otomatis.equalsIgnoreCase("y")) {
			Cursor pegawaiCursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pegawai"),
						   					null,
						   					null, 
						   					null,
						   					null);
			if(pegawaiCursor != null) {
				while(pegawaiCursor.moveToNext()) {
					Pegawai pegawai = Pegawai.fromCursor(pegawaiCursor);
					
					try {
						_Face.buildTemplate(mContext, pegawai.id);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				pegawaiCursor.close();
			}
		}
	}

	/**
	 * Same reconciliation as doSyncAlasanMasukKeluar, for the slideshow table.
	 */
	private void doSyncSlideShow(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<SlideShow> listSlideShow = srv.getSlideShow();
		
		if(listSlideShow != null) {
			ArrayList<SlideShow> localSlideShow = new ArrayList<SlideShow>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/slideshow"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localSlideShow.add(SlideShow.fromCursor(cursor));
				}
				cursor.close();
			}

			for(SlideShow slideShow : localSlideShow) {
				if(!listSlideShow.contains(slideShow)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/slideshow"),
				   					"id = " + slideShow.id,
				   					null);
				}
			}
			
			ArrayList<SlideShow> remainList = new ArrayList<SlideShow>();
			for(SlideShow slideShow : listSlideShow) {
				if(!localSlideShow.contains(slideShow)) {
					remainList.add(slideShow);
				}
			}
			
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(SlideShow slideShow : remainList) {
			    	values[i] = slideShow.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/slideshow"),
			                       	values);
			}
		}
	}
	
	/**
	 * Same reconciliation as doSyncAlasanMasukKeluar, for the slideshowwaktu table.
	 */
	private void doSyncSlideShowWaktu(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<SlideShowWaktu> listSlideShowWaktu = srv.getSlideShowWaktu();
		
		if(listSlideShowWaktu != null) {
			ArrayList<SlideShowWaktu> localSlideShowWaktu = new ArrayList<SlideShowWaktu>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/slideshowwaktu"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localSlideShowWaktu.add(SlideShowWaktu.fromCursor(cursor));
				}
				cursor.close();
			}

			for(SlideShowWaktu slideShowWaktu : localSlideShowWaktu) {
				if(!listSlideShowWaktu.contains(slideShowWaktu)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/slideshowwaktu"),
				   					"id = " + slideShowWaktu.id,
				   					null);
				}
			}
			
			ArrayList<SlideShowWaktu> remainList = new ArrayList<SlideShowWaktu>();
			for(SlideShowWaktu slideShowWaktu : listSlideShowWaktu) {
				if(!localSlideShowWaktu.contains(slideShowWaktu)) {
					remainList.add(slideShowWaktu);
				}
			}
			
			if(remainList.size() > 0) {
				int i = 0;
				ContentValues[] values = new ContentValues[remainList.size()];
			    for(SlideShowWaktu slideShowWaktu : remainList) {
			    	values[i] = slideShowWaktu.getContentValues();
			    	i++;
			    }
			    provider.bulkInsert(Uri.parse("content://com.galvinor.datacapture.provider/slideshowwaktu"),
			                       	values);
			}
		}
	}
	
	/**
	 * Reconciles slideshowimage rows together with their files. Removed entries lose both their
	 * row and the image file in the slideshow directory. New entries are downloaded one by one,
	 * and a row is inserted only when its download succeeds, so a failed image is still missing
	 * and is picked up on a later sync.
	 */
	private void doSyncSlideShowImage(Account account, ContentProviderClient provider) throws RemoteException, NeedTokenRefreshException, IOException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		List<SlideShowImage> listSlideShowImage = srv.getSlideShowImage();
		
		if(listSlideShowImage != null) {
			ArrayList<SlideShowImage> localSlideShowImage = new ArrayList<SlideShowImage>();
			
			Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/slideshowimage"),
					   					   null,
					   					   null, 
					   					   null,
					   					   null);
			
			if(cursor != null) {
				while(cursor.moveToNext()){
					localSlideShowImage.add(SlideShowImage.fromCursor(cursor));
				}
				cursor.close();
			}

			for(SlideShowImage image : localSlideShowImage) {
				if(!listSlideShowImage.contains(image)) {
					provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/slideshowimage"),
				   					"id = " + image.id,
				   					null);
					new File("/data/data/com.galvinor.datacapture/.absensi/slideshow/" + image.filename).delete();
				}
			}
			
			for(SlideShowImage image : listSlideShowImage) {
				if(!localSlideShowImage.contains(image)) {
					if(srv.getFileSlideShow(image.id, image.filename, image.checksum)) {
						provider.insert(Uri.parse("content://com.galvinor.datacapture.provider/slideshowimage"),
			   		  					image.getContentValues());
					}
				}
			}
		}
	}
	
	/**
	 * Compares each local employee's checksum_voice with the MD5 of the voice file on disk. An
	 * empty checksum deletes any existing file. A mismatch deletes the file and downloads it
	 * again, and a missing file is downloaded. Example: checksum "ab" with a file hashing to "cd"
	 * deletes the file and calls getVoice.
	 */
	private void doSyncVoice(Account account, ContentProviderClient provider) throws RemoteException {
		Cursor cursor = provider.query(Uri.parse("content://com.galvinor.datacapture.provider/pegawai"),
				   				  		null,
				   				  		null, 
				   				  		null,
				   				  		null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				Pegawai pegawai = Pegawai.fromCursor(cursor);
				
				boolean download = false;
				String path = Utils.getVoicePath(pegawai.id, true);
				// Each employee is handled in its own try, so a hashing or download error skips
				// only that employee.
				try {
					File file = new File(path);
					if(pegawai.checksum_voice.equalsIgnoreCase("")) {
						if(file.exists())
							Utils.deleteFile(path);
					}
					else {
						if(file.exists()) {
							String md5_file = MD5File.calculateMD5(file);
							if(!pegawai.checksum_voice.equalsIgnoreCase(md5_file)) {
								Utils.deleteFile(path);
								download = true;
							}
						}
						else {
							download = true;
						}
						
						// A ServerAccessor is created only when a download is actually needed.
						if(download) {
							ServerAccessor srv = new ServerAccessor(mContext, account);
							srv.getVoice(pegawai.id, pegawai.checksum_voice);
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
	}
	

	/**
	 * Called only from the full run, and only when the SYNC_BROADCAST extra is true.
	 */
	private void doBroadcastTopic(Account account) throws NeedTokenRefreshException, IOException, JSONException {
		ServerAccessor srv = new ServerAccessor(mContext, account);
		srv.broadcastTopic();
	}
	
	/**
	 * The sync button is shown spinning at the start and hidden at the end. The hiding code sits
	 * outside every branch and every exception inside the branches is caught, so the button is
	 * always reset.
	 */
	@Override
	public void onPerformSync(final Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		final MainActivity mainActivityStart = App.mainActivity;
		if(mainActivityStart != null) {
			mainActivityStart.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					App.mainActivity.syncButton.setVisibility(View.VISIBLE);
					App.mainActivity.syncButton.startAnimation(App.mainActivity.rotateAnimation);
				}
			});
		}
		
		// Location-only run. An exception from any of the four steps is written to the error log
		// and skips the steps after it.
		if(extras.containsKey("SYNC_ONLY_LOKASI") && extras.getBoolean("SYNC_ONLY_LOKASI", false) == true) {
			try {
				doSyncMesin(account, provider);
				doSyncLokasi(account, provider);
				doSyncLokasiPoligon(account, provider);
				doSyncPegawaiLokasi(account, provider);
			}
			catch(Exception e) {
				Utils.buatErrorLog("", "", e.getMessage(), provider);
				e.printStackTrace();
			}
		}
		else {
			try {
				// Removes errorlog rows whose waktu compares as a string at or below the value
				// from Utils.getWaktuBeforeDay(7).
				provider.delete(Uri.parse("content://com.galvinor.datacapture.provider/errorlog"),
					    		"waktu <= '" + Utils.getWaktuBeforeDay(7) + "'",
					    		null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				// The log-only run skips all downloads, the broadcast and the template build. It
				// still reaches the warning check, updateLastSync and the UI refresh below.
				if(extras.containsKey("SYNC_ONLY_LOGABSEN") && extras.getBoolean("SYNC_ONLY_LOGABSEN", false) == true) {
					doSyncLogAbsen(account, provider);
				}
				else {
					try {
						final MainActivity mainActivity = App.mainActivity;
						if(mainActivity != null) {
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										App.mainActivity.loadCompanyLogo();
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					// Queued logs are uploaded before anything is pulled. pengaturan and pegawai
					// are synced before buildFaceSample and doSyncVoice, which read those local
					// tables.
					doSyncLogAbsen(account, provider);
					doSyncMesin(account, provider);
					doSyncPengaturanServer(account, provider);
					doSyncPengaturan(account, provider);
					doSyncAlasanMasukKeluar(account, provider);
					doSyncLokasi(account, provider);
					doSyncLokasiPoligon(account, provider);
					doSyncPegawai(account, provider);
					doSyncPegawaiLokasi(account, provider);
					doSyncFaceSample(account, provider);
					doSyncSlideShow(account, provider);
					doSyncSlideShowWaktu(account, provider);
					doSyncSlideShowImage(account, provider);
					doSyncVoice(account, provider);
					if(extras.containsKey("SYNC_BROADCAST") && extras.getBoolean("SYNC_BROADCAST", false) == true) {
						doBroadcastTopic(account);
					}
					
					// Template build errors are caught here, so they are printed but never reach
					// the error-log handlers below.
					try {
						buildFaceSample(provider);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch(NeedTokenRefreshException e){
				Utils.buatErrorLog("", "", "doRefreshToken()", provider);
				
				ServerAccessor srv = new ServerAccessor(mContext, account);
				srv.doRefreshToken();
			}
			catch (Exception e) {
				// Any other failure is logged with its message, and the steps after it are
				// skipped.
				Utils.buatErrorLog("", "", e.getMessage(), provider);
				e.printStackTrace();
			}
			
			// Runs whatever happened in the sync steps above.
			try {
				Utils.cekWarningBelumUpload();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// updateLastSync is also called after failed or token-refresh runs, and its own
			// failure is written to the error log.
			try {
				ServerAccessor srv = new ServerAccessor(mContext, account);
				srv.updateLastSync();
			}
			catch (Exception e) {
				Utils.buatErrorLog("", "", "Error when lastsync --> " + e.getMessage(), provider);
				e.printStackTrace();
			}
			
			try {
				MainActivity mainActivity = App.mainActivity;
				if(mainActivity != null) {
					// The machine record is re-read on the sync thread before the UI refresh is
					// posted, so that the refresh uses the new value.
					mainActivity.machine = Utils.getMesin(mContext);
					App.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each group of UI work has its own try, so a failure in one does not
							// skip the Bluetooth setup or the update check.
							try {
								App.mainActivity.refreshTimeCheck(true);
								App.mainActivity.slideShow.loadSlideShowSettings();
								App.mainActivity.applySettingsUi();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							
							try {
								Utils.initPerangkatBluetooth();
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							
							// The AsyncTask is started from inside the UI-thread Runnable, and it
							// runs on the shared thread pool instead of the default serial
							// executor.
							try {
								(new CheckNewUpdate()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
			        });
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// This runs after every kind of run and reloads the machine record again before hiding the
		// sync button.
		MainActivity mainActivity = App.mainActivity;
		if(mainActivity != null) {
			mainActivity.machine = Utils.getMesin(mContext);
			App.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						App.mainActivity.syncButton.setVisibility(View.GONE);
						App.mainActivity.syncButton.clearAnimation();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
	        });
		}
	}
	
	/**
	 * Asks the server whether a newer build exists for the installed versionName. When the answer
	 * is "y" it shows an indefinite Snackbar with a dismiss action. As an inner class it uses the
	 * outer mContext and writes the outer snackbar field.
	 */
	public class CheckNewUpdate extends AsyncTask<String, Void, Integer> {

		/**
		 * Reset in onPreExecute, set in doInBackground and read in onPostExecute. AsyncTask runs
		 * these three in that order.
		 */
		private String mAdaUpdate;
		/**
		 * doInBackground always returns one of these three codes, and only HASIL_SUKSES leads to
		 * any UI work.
		 */
		private final int HASIL_ERROR = 1;
		private final int HASIL_GAGAL = 2;
		private final int HASIL_SUKSES = 3;
		
		@Override
		protected void onPreExecute() {
			mAdaUpdate = "";
		}
		
    	@Override
		protected Integer doInBackground(String... param) {
			Integer hasil = 0;
			
			String stat = null;
			
			try {
				String packageName = mContext.getPackageName();
				PackageManager packageManager = mContext.getPackageManager();
				PackageInfo info = packageManager.getPackageInfo(packageName, 0);
				String version = info.versionName;
		    	
				// The installed version string is appended to the request path, and the second
				// argument is an empty string.
				stat = MachineAuthApi.getAuthorized("https://api.attendance.example/v321/etc/versi/datacapture/" + version, "");
				
				JSONObject js = new JSONObject(stat);
				// A missing status field is treated as "", which yields HASIL_GAGAL. Unparsable
				// JSON throws and yields HASIL_ERROR.
				String status = (js.has("status") ? js.getString("status") : "");
				if(status.equalsIgnoreCase("OK")) {
					// A missing adaupdate field leaves "", so no Snackbar is shown.
					mAdaUpdate = (js.has("adaupdate") ? js.getString("adaupdate") : "");
					hasil = HASIL_SUKSES;
				}
				else {
					hasil = HASIL_GAGAL;
				}
			}
			catch(Exception e) {
				hasil = HASIL_ERROR;
				e.printStackTrace();
			}
	    	
	    	return hasil;
	    }
	    
		@Override
	    protected void onPostExecute(Integer result) {
	    	if(result == HASIL_SUKSES) {
	    		try {
	    			if(mAdaUpdate.equalsIgnoreCase("y")) {
	    				// If App.mainActivity is null, findViewById throws, and the catch below
	    				// keeps that from escaping onPostExecute.
	    				snackbar = Snackbar.make(App.mainActivity.findViewById(R.id.coordinatorLayout), mContext.getString(R.string.umum_pembaruanversi), Snackbar.LENGTH_INDEFINITE);
	    				snackbar.setAction(mContext.getString(R.string.ok), new View.OnClickListener() {
			              	@Override
			              	public void onClick(View v) {
			              		// The listener reads the snackbar field when it is clicked, so it
			              		// dismisses whichever Snackbar that field refers to at that
			              		// moment.
			              		snackbar.dismiss();
			              	}
	    				});
	    				snackbar.setActionTextColor(ContextCompat.getColor(mContext, R.color.colorYellow0));
	    				snackbar.show();
	    			}
	    		}
	    		catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}

}
