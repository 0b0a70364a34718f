/*
 * Turns camera preview frames into face detections and stores face samples, templates and
 * attendance log images. Each frame is decoded to RGB, rotated upright according to the camera and
 * screen orientation, and passed to the face detector. When a face is found, its bounds are saved
 * for the overlay view and handed to the subclass hook processing(). The static methods then
 * manage the files: they encrypt captured images into fixed cache paths, turn samples into
 * templates, and move cached files into per-employee or log folders while recording rows through
 * the app's content provider.
 */
package com.galvinor.datacapture.face;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galvinor.datacapture.db.dao.RiwayatAbsen;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Crypt;
import com.galvinor.datacapture.helper.MD5File;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._Camera;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.luxand.FSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Subclasses supply onPreviewFrame() and processing(); the base camera class supplies the preview
 * sizes w and h, mRatio, mOrientation, mFrameLayoutPosition and kamera_digunakan used here.
 */
public class _Face extends _Camera
{
	public static final int TASK_ENROLLMENT					= 1;
	public static final int TASK_IDENTIFICATION				= 2;
	public static final int TASK_IDENTIFICATION_AUTOMATIC	= 3;

	/**
	 * Set while a frame is being decoded and analysed, so frames that arrive meanwhile are skipped
	 * rather than queued.
	 */
	private boolean isProcessing;
	/**
	 * Once true, frames still reach onPreviewFrame() but no detection runs; set through
	 * setFinish().
	 */
	protected boolean isFinish;
	
	/**
	 * RGB buffer reused for every frame, allocated on the first frame.
	 */
	private byte[] rgb;
	private FSDK.FSDK_IMAGEMODE imageMode;

	/**
	 * Written by prepare() on each analysed frame and read by Draw.onDraw() to decide whether to
	 * cut the face circle.
	 */
	private boolean faceFound;
	/**
	 * Face box in detector image coordinates, already enlarged by 10%; onDraw() scales it by
	 * mRatio into screen space.
	 */
	private Utils.FaceRectangle mFacePositions;

	private Draw mDraw;
	/**
	 * Overlay that darkens the preview frame and cuts a clear circle over the detected face.
	 */
	class Draw extends View
	{
		protected Paint paintFaceFill;
		protected Paint paintFaceRect;
		protected Paint paintFaceStroke;

		public Draw(Context context)
		{
			super(context);
			paintFaceFill = new Paint();
			paintFaceFill.setStyle(Paint.Style.FILL);
			paintFaceFill.setColor(Color.argb(48, 0, 0, 0));

			paintFaceRect = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintFaceRect.setStyle(Paint.Style.FILL);
			// CLEAR mode erases pixels instead of painting them, so this paint removes the dark
			// fill inside the face circle.
			paintFaceRect.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			paintFaceStroke = new Paint();
			paintFaceStroke.setStyle(Paint.Style.STROKE);
			paintFaceStroke.setStrokeWidth(4);
			paintFaceStroke.setColor(Color.argb(96, 0, 0, 0));
		}
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Limits all drawing to the frame rectangle in elements 0 to 3, so the fill and the
			// circle never spill outside the preview.
			canvas.clipRect(mFrameLayoutPosition[0],
							mFrameLayoutPosition[1],
							mFrameLayoutPosition[2],
							mFrameLayoutPosition[3],
							Region.Op.INTERSECT);
			canvas.drawRect(mFrameLayoutPosition[0],
							mFrameLayoutPosition[1],
							mFrameLayoutPosition[2],
							mFrameLayoutPosition[3],
							paintFaceFill);

			if (faceFound)
			{
				// Face box corners scaled by mRatio and shifted by the frame's top-left offset to
				// get view coordinates.
				int x1 = mFrameLayoutPosition[0]+(int)(mFacePositions.x1*mRatio);
				int y1 = mFrameLayoutPosition[1]+(int)(mFacePositions.y1*mRatio);
				int x2 = mFrameLayoutPosition[0]+(int)(mFacePositions.x2*mRatio);
				int y2 = mFrameLayoutPosition[1]+(int)(mFacePositions.y2*mRatio);
				int width = x2-x1;
				int halfWidth = width/2;
				// Radius is half the face width plus 4% of the gap between twice element 4 and
				// that width, e.g. width 100 and element 4 at 150 gives extraWidth 200, offset 8,
				// radius 58.
				int extraWidth = (mFrameLayoutPosition[4]*2)-width;
				float offset = extraWidth*0.04f;
				int radius = (int)(halfWidth+offset);
				int cx = (x1+x2)/2;
				int cy = (y1+y2)/2;

				// the back camera preview is mirrored horizontally
				if (kamera_digunakan.equalsIgnoreCase("belakang"))
				{
					// The centre is mirrored across the frame, e.g. frame from 0 to 720 with cx
					// 150 draws at 570; clearing first and stroking after keeps the outline
					// visible.
					canvas.drawCircle((mFrameLayoutPosition[2]+mFrameLayoutPosition[0])-cx, cy, radius, paintFaceRect);
					canvas.drawCircle((mFrameLayoutPosition[2]+mFrameLayoutPosition[0])-cx, cy, radius, paintFaceStroke);
				}
				else
				{
					canvas.drawCircle(cx, cy, radius, paintFaceRect);
					canvas.drawCircle(cx, cy, radius, paintFaceStroke);
				}
			}
			super.onDraw(canvas);
		}
	}

	public _Face(FragmentActivity activity, RelativeLayout relativeLayout, Context context, FrameLayout frameLayout, SurfaceView surfaceView)
	{
		super(activity, context, frameLayout, surfaceView);
		// Global detector settings, so they affect every detection in the process, not just this
		// instance.
		FSDK.SetFaceDetectionParameters(false, false, 70);
		FSDK.SetFaceDetectionThreshold(2);
		imageMode = new FSDK.FSDK_IMAGEMODE();
		// RGB buffer, 3 bytes per pixel
		imageMode.mode = 1;

		faceFound = false;
		isProcessing = false;
		isFinish = false;

		mFacePositions = new Utils.FaceRectangle();

		mDraw = new Draw(context);
		// The overlay is added on top of the preview layout in the constructor, so it lives as
		// long as that layout.
		relativeLayout.addView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	@Override
	protected void _onPreviewFrame(byte[] data, int width, int height)
	{
		onPreviewFrame();

		// Frames are dropped, not queued, while one is in progress or once finished.
		if (!isProcessing&&!isFinish)
		{
			isProcessing = true;
			try
			{
				// Sized from the first frame only, e.g. 640 by 480 gives 921600 bytes at 3 bytes
				// per pixel.
				if (rgb==null) rgb = new byte[width*3*height];
				Utils.decodeYUV420SP(rgb, data, width, height);
				prepare();
				mDraw.invalidate();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reset outside the try block so an exception in decoding or detection does not leave
			// frames blocked for good.
			isProcessing = false;
		}
	}
	/**
	 * Hook run on every preview frame, including frames skipped for processing.
	 */
	protected void onPreviewFrame()
	{
		//implement on sub class
	}
	/**
	 * Hook run only when a face is detected; prepare() frees the image right after this returns.
	 */
	protected void processing(FSDK.HImage image, FSDK.TFacePosition faceDetected)
	{
		//implement on sub class
	}
	/**
	 * Saves the image to the temporary raw file, encrypts it into the log cache and deletes the
	 * raw copy. The image passed in is freed here whether or not saving succeeds. Returns false
	 * when saving or encryption fails.
	 */
	protected boolean saveTempFaceLogAbsen(FSDK.HImage image)
	{
		boolean saved = false;
		int rc = FSDK.SaveImageToFile(image, "/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");
		FSDK.FreeImage(image);
		if (rc==0)
		{
			saved = Crypt.encryptFile(getContext(), "/data/data/com.galvinor.datacapture/.absensi/~raw.jpg", "/data/data/com.galvinor.datacapture/.absensi/~log");
			new File("/data/data/com.galvinor.datacapture/.absensi/~raw.jpg").delete();
		}
		return saved;
	}
	/**
	 * Copies a square region around the face into imageEmpty, which the caller must have created.
	 */
	protected void copySample(FSDK.HImage image, FSDK.TFacePosition faceDetected, FSDK.HImage imageEmpty)
	{
		try
		{
			int[] imageWidth = new int[1];
			FSDK.GetImageWidth(image, imageWidth);

			int[] imageHeight = new int[1];
			FSDK.GetImageHeight(image, imageHeight);

			FSDK.TFacePosition faceDetection = faceDetected;
			// Half the face width, clamped to the image edges, so crops near a border are not
			// square; e.g. w 120 and xc 50 gives x from 0 to 110.
			int cropSize = (int)Math.floor(faceDetection.w / 2);

			int minX = Math.max(0, faceDetection.xc - cropSize);
			int minY = Math.max(0, faceDetection.yc - cropSize);
			int maxX = Math.min(imageWidth[0], faceDetection.xc + cropSize);
			int maxY = Math.min(imageHeight[0], faceDetection.yc + cropSize);

			FSDK.CopyRect(image, minX, minY, maxX, maxY, imageEmpty);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads the rgb buffer filled for the current frame, so it must run after decodeYUV420SP.
	 */
	protected void prepare()
	{
		FSDK.HImage flattenedImage = new FSDK.HImage();
		// Row stride is w*3 because the buffer holds 3 bytes per pixel with no padding.
		FSDK.LoadImageFromBuffer(flattenedImage, rgb, w, h, w*3, imageMode);
		FSDK.MirrorImage(flattenedImage, false);

		FSDK.HImage normalizedImage = new FSDK.HImage();
		FSDK.CreateEmptyImage(normalizedImage);

		// The back camera always gets the same rotation; the front camera's rotation depends on
		// the screen orientation.
		if (kamera_digunakan.equalsIgnoreCase("belakang"))
		{
			FSDK.RotateImage90(flattenedImage, 1, normalizedImage);
		}
		else
		{
			// For any orientation other than these four, nothing is copied and detection runs on
			// the empty image.
			switch (mOrientation)
			{
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					FSDK.RotateImage90(flattenedImage, -1, normalizedImage);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					FSDK.RotateImage90(flattenedImage, 1, normalizedImage);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					FSDK.RotateImage90(flattenedImage, 2, normalizedImage);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					FSDK.CopyImage(flattenedImage, normalizedImage);
					break;
			}
		}
		// The source image is no longer needed once the normalized copy exists.
		FSDK.FreeImage(flattenedImage);

		FSDK.TFacePosition faceDetection = new FSDK.TFacePosition();
		int detected = FSDK.DetectFace(normalizedImage, faceDetection);
		// Cleared before each detection, so the overlay loses its circle on frames without a face.
		faceFound = false;
		if (detected==0)
		{
			// The displayed box is 10% larger than the detected face, e.g. w 101 gives 50*1.1 = 55
			// pixels on each side of the centre.
			int halfSide = Math.round((faceDetection.w/2)*1.1f);

			mFacePositions.x1 = faceDetection.xc - halfSide;
			mFacePositions.y1 = faceDetection.yc - halfSide;
			mFacePositions.x2 = faceDetection.xc + halfSide;
			mFacePositions.y2 = faceDetection.yc + halfSide;

			faceFound = true;

			processing(normalizedImage, faceDetection);
		}
		// Freed after processing() returns, so subclasses must not keep the image.
		FSDK.FreeImage(normalizedImage);
	}
	public void setFinish(boolean value)
	{
		isFinish = value;
	}
	/**
	 * Crops the face like copySample, saves it to the temporary raw file, optionally records the
	 * face position in EXIF, then encrypts it to filename. Returns false if saving, tagging or
	 * encryption fails.
	 */
	protected boolean saveSample(FSDK.HImage image, FSDK.TFacePosition faceDetected, String filename, boolean UserComment)
	{
		boolean saved = false;
		try
		{
			int[] imageWidth = new int[1];
			FSDK.GetImageWidth(image, imageWidth);

			int[] imageHeight = new int[1];
			FSDK.GetImageHeight(image, imageHeight);

			FSDK.TFacePosition faceDetection = faceDetected;
			int cropSize = (int)Math.floor(faceDetection.w / 2);

			int minX = Math.max(0, faceDetection.xc - cropSize);
			int minY = Math.max(0, faceDetection.yc - cropSize);
			int maxX = Math.min(imageWidth[0], faceDetection.xc + cropSize);
			int maxY = Math.min(imageHeight[0], faceDetection.yc + cropSize);

			FSDK.HImage imageEmpty = new FSDK.HImage();
			FSDK.CreateEmptyImage(imageEmpty);
			FSDK.CopyRect(image, minX, minY, maxX, maxY, imageEmpty);
			int rc = FSDK.SaveImageToFile(imageEmpty, "/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");
			FSDK.FreeImage(imageEmpty);
			if (rc==0)
			{
				if (UserComment)
				{
					// store the face position relative to the crop, read back by buildTemplate
					ExifInterface exif = new ExifInterface("/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");
					// Fields are angle;padding;w;xc;yc, with centres relative to the crop, e.g. xc
					// 300 and cropSize 60 gives minX 240 and a stored xc of 60.
					exif.setAttribute("UserComment", String.valueOf(faceDetection.angle) + ";"
													+ String.valueOf(faceDetection.padding) + ";"
													+ String.valueOf(faceDetection.w) + ";"
													+ String.valueOf(faceDetection.xc-minX) + ";"
													+ String.valueOf(faceDetection.yc-minY));
					exif.saveAttributes();
				}
				saved = Crypt.encryptFile(getContext(),
										"/data/data/com.galvinor.datacapture/.absensi/~raw.jpg",
										filename);
				new File("/data/data/com.galvinor.datacapture/.absensi/~raw.jpg").delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return saved;
	}
	/**
	 * Builds templates only for samples that have none yet.
	 */
	public static boolean buildTemplate(Context c, int idpegawai)
	{
		return buildTemplate(c, idpegawai, false);
	}
	/**
	 * For each "<idpegawai>_*.face" sample, decrypts it, reads the stored face position and writes
	 * a matching .template file, e.g. "12_a.face" gives "12_a.template". With overwrite, existing
	 * templates are deleted first. Returns false only when the folder cannot be listed; a failure
	 * on one sample is logged and the loop continues.
	 */
	public static boolean buildTemplate(Context c, int idpegawai, boolean overwrite)
	{
		String path = Utils.getFaceSamplePath(idpegawai, false);

		File directory = new File(path);
		File[] files = directory.listFiles();
		if (files==null) return false;
		for (File child : files)
		{
			if (!child.isFile()) continue;

			String name = child.getName();
			if (!name.startsWith(String.valueOf(idpegawai) + "_") || !name.endsWith(".face")) continue;

			String dataName = name.substring(0, name.lastIndexOf('.'));

			if (overwrite) Utils.deleteFile(path+"/"+dataName + ".template");

			if (!(new File(path+"/"+dataName + ".template").exists()))
			{
				try
				{
					boolean success = Crypt.decryptFile(c, child.getPath(), "/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");
					if (success)
					{
						File dataFile = new File("/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");
						ExifInterface exif = new ExifInterface("/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");
						String extraData = exif.getAttribute("UserComment");
						// ExifInterface may return nothing for this tag, so the metadata reader is
						// tried on IFD0 and then on the Sub-IFD.
						if (extraData==null||extraData.equalsIgnoreCase(""))
						{
							Metadata metadata = ImageMetadataReader.readMetadata(dataFile);
							ExifIFD0Directory directoryIFD = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
							extraData = directoryIFD.getString(ExifIFD0Directory.TAG_USER_COMMENT);
							if (extraData==null||extraData.equalsIgnoreCase(""))
							{
								ExifSubIFDDirectory directorySFID = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
								extraData = directorySFID.getString(ExifSubIFDDirectory.TAG_USER_COMMENT);
							}
						}
						FSDK.TFacePosition faceDetection = new FSDK.TFacePosition();
						// Field order must match what saveSample writes.
						String[] fields = extraData.split(";");
						faceDetection.angle = Double.valueOf(fields[0]);
						faceDetection.padding = Integer.valueOf(fields[1]);
						faceDetection.w = Integer.valueOf(fields[2]);
						faceDetection.xc = Integer.valueOf(fields[3]);
						faceDetection.yc = Integer.valueOf(fields[4]);

						FSDK.HImage image = new FSDK.HImage();
						FSDK.LoadImageFromFile(image, "/data/data/com.galvinor.datacapture/.absensi/~raw.jpg");

						FSDK.FSDK_FaceTemplate faceTemplate = new FSDK.FSDK_FaceTemplate();
						// The template is taken from the stored face region rather than from a new
						// detection on the crop.
						FSDK.GetFaceTemplateInRegion(image, faceDetection, faceTemplate);
						FileOutputStream file = new FileOutputStream(path+"/"+dataName + ".template");
						file.write(faceTemplate.template);
						file.close();

						dataFile.delete();
						FSDK.FreeImage(image);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * Removes the .template of every "<idpegawai>_*.face" sample and keeps the samples, so
	 * buildTemplate can rebuild them.
	 */
	public static boolean deleteTemplate(Context c, int idpegawai)
	{
		String path = Utils.getFaceSamplePath(idpegawai, false);

		File directory = new File(path);
		File[] files = directory.listFiles();
		if (files==null) return false;
		for (File child : files)
		{
			if (!child.isFile()) continue;
			String name = child.getName();
			if (!name.startsWith(String.valueOf(idpegawai) + "_") || !name.endsWith(".face")) continue;
			String dataName = name.substring(0, name.lastIndexOf('.'));

			Utils.deleteFile(path+"/"+dataName + ".template");
		}
		return true;
	}
	/**
	 * Loads every "<idpegawai>_*.template" file into an array. Returns null when there are no
	 * templates or when reading fails, including when the folder cannot be listed.
	 */
	protected FSDK.FSDK_FaceTemplate[] fetchStoredFaceTemplate(int idpegawai)
	{
		try
		{
			String path = Utils.getFaceSamplePath(idpegawai, true);
			ArrayList<String> files = new ArrayList();
			for (File file : new File(path).listFiles())
				if (file.isFile()&&file.getName().startsWith(String.valueOf(idpegawai) + "_")&&file.getName().endsWith(".template"))
					files.add(file.getPath());
			if (files.size()!=0)
			{
				FSDK.FSDK_FaceTemplate[] storedFaceTemplate = new FSDK.FSDK_FaceTemplate[files.size()];
				for (int i=0, size=files.size(); i<size; ++i)
				{
					storedFaceTemplate[i] = new FSDK.FSDK_FaceTemplate();
					FileInputStream file = new FileInputStream(files.get(i));
					// Reads into the template's byte array, so at most its length is read from
					// each file.
					file.read(storedFaceTemplate[i].template);
					file.close();
				}
				return storedFaceTemplate;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Clears the sample and template cache files that saveFromEnrollmentCache reads.
	 */
	public static void deleteEnrollmentCache()
	{
		new File("/data/data/com.galvinor.datacapture/.absensi/~sample").delete();
		new File("/data/data/com.galvinor.datacapture/.absensi/~template").delete();
	}
	/**
	 * Removes one sample and its template from the employee folder by sample name without
	 * extension.
	 */
	public static void deleteSampleTemplate(int idpegawai, String samplename)
	{
		new File(Utils.getFaceSamplePath(idpegawai, false)+"/"+samplename + ".face").delete();
		new File(Utils.getFaceSamplePath(idpegawai, false)+"/"+samplename + ".template").delete();
	}
	/**
	 * Clears the encrypted log image written by saveTempFaceLogAbsen.
	 */
	public static void deleteIdentificationCache()
	{
		new File("/data/data/com.galvinor.datacapture/.absensi/~log").delete();
	}
	/**
	 * Moves the cached sample and template into the employee folder, then records the sample in
	 * the facesample table and requests a sync. If either move fails or the checksum is not 32
	 * characters, it deletes the cache and any moved files and returns false.
	 */
	public static boolean saveFromEnrollmentCache(Context c, int idPegawai, String samplename)
	{
		String path = Utils.getFaceSamplePath(idPegawai, true)+"/"+samplename;
		boolean faceMoved = Utils.moveFile("/data/data/com.galvinor.datacapture/.absensi/~sample", path + ".face");
		boolean templateMoved = Utils.moveFile("/data/data/com.galvinor.datacapture/.absensi/~template", path + ".template");
		String checksum = "";
		if (faceMoved&&templateMoved) checksum = MD5File.calculateMD5(new File(path + ".face"));
		// A 32-character MD5 hex string is taken as proof the sample file exists and was read.
		if (checksum.length()==32)
		{
			ContentValues values = new ContentValues();
			// Inserted as unsynced and not deleted, with id 0 and empty inserted fields.
			values.put("_sync", "0");
			values.put("_deleted", "0");
			values.put("id", 0);
			values.put("idpegawai", idPegawai);
			values.put("filename", samplename + ".face");
			values.put("checksum", checksum);
			values.put("inserted", "");
			c.getContentResolver().insert(Uri.parse("content://com.galvinor.datacapture.provider/facesample"), values);

			// The sync is requested only when the main activity and its account exist; the row is
			// still saved otherwise.
			if (App.mainActivity!=null&&App.mainActivity.account!=null)
			{
				Bundle bundle = new Bundle();
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				bundle.putBoolean("SYNC_ONLY_LOKASI", false);
				bundle.putBoolean("SYNC_ONLY_LOGABSEN", false);
				bundle.putBoolean("SYNC_BROADCAST", true);
				ContentResolver.requestSync(App.mainActivity.account, "com.galvinor.datacapture.provider", bundle);
			}
			return true;
		}
		deleteEnrollmentCache();
		deleteSampleTemplate(idPegawai, samplename);
		return false;
	}
	/**
	 * Records an attendance entry whose image is already in the log folder. It adds a logabsen
	 * row, then a riwayatabsen row pointing at that log row's id, copies the image to the riwayat
	 * folder and purges old history rows. Returns false when the image checksum is not 32
	 * characters.
	 */
	public static boolean saveFromIdentification(Context c, String datetime, int idpegawai, String nama_pegawai, String masukkeluar, int idasen, String alasan, String status, String konfirmasi, String filename)
	{
		// The checksum of the log image is stored with the row.
		String checksum = MD5File.calculateMD5(new File("/data/data/com.galvinor.datacapture/.absensi/log/" + filename));
		if (checksum.length()==32)
		{
			ContentValues cv = new ContentValues();
			cv.put("waktu", datetime);
			cv.put("idpegawai", idpegawai);
			cv.put("masukkeluar", masukkeluar);
			if (App.mainActivity!=null&&App.mainActivity.gpsTracker!=null)
			{
				cv.put("lat", App.mainActivity.gpsTracker.getLatitude());
				cv.put("lon", App.mainActivity.gpsTracker.getLongitude());
			}
			// An idasen of 0 leaves idalasanmasukkeluar out of the row.
			if (idasen!=0)
				cv.put("idalasanmasukkeluar", idasen);
			cv.put("status", status);
			cv.put("konfirmasi", konfirmasi);
			cv.put("filename", filename);
			cv.put("checksum", checksum);
			Uri uri = c.getContentResolver().insert(Uri.parse("content://com.galvinor.datacapture.provider/logabsen"), cv);
			long idLogAbsen = ContentUris.parseId(uri);

			// The history row repeats the display fields and links to the log row through its id.
			cv = new ContentValues();
			cv.put("_idlogabsen", idLogAbsen);
			cv.put("waktu", datetime);
			cv.put("masukkeluar", masukkeluar);
			cv.put("nama", nama_pegawai);
			cv.put("alasanmasukkeluar", alasan);
			cv.put("status", status);
			cv.put("konfirmasi", konfirmasi);
			cv.put("filename", filename);
			cv.put("sync", "0");
			uri = c.getContentResolver().insert(Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsen"), cv);
			long idRiwayatAbsen = ContentUris.parseId(uri);
			Utils.copyFile("/data/data/com.galvinor.datacapture/.absensi/log/" + filename, "/data/data/com.galvinor.datacapture/.absensi/riwayat/"+filename);

			// Each row returned by this query loses both its image file and its history row.
			Cursor curRiwayatAbsen = c.getContentResolver().query(	Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsenveryold"),
																null, null, null, null);
			if (curRiwayatAbsen!=null)
			{
				while (curRiwayatAbsen.moveToNext())
				{
					RiwayatAbsen riawayatabsen = RiwayatAbsen.fromCursor(curRiwayatAbsen);
					Utils.deleteFile("/data/data/com.galvinor.datacapture/.absensi/riwayat/"+riawayatabsen.filename);
					c.getContentResolver().delete(Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsen"),
												"_id = " + riawayatabsen._id, null);
				}
				curRiwayatAbsen.close();
			}

			// The history entry and log sync run only when the main activity has an account.
			if (App.mainActivity!=null&&App.mainActivity.account!=null)
			{
				Utils.addRiwayatAbsen(App.mainActivity, idRiwayatAbsen, idLogAbsen, filename, masukkeluar, "0");
				Utils.doSyncOnlyLogAbsen();
			}
			return true;
		}
		return false;
	}
	/**
	 * Moves the encrypted log cache into the log folder under filename, then records it through
	 * saveFromIdentification. Returns false if the move fails.
	 */
	public static boolean saveFromIdentificationCache(Context c, String datetime, int idpegawai, String nama_pegawai, String masukkeluar, int idasen, String alasan, String status, String konfirmasi, String filename)
	{
		boolean success = Utils.moveFile("/data/data/com.galvinor.datacapture/.absensi/~log", "/data/data/com.galvinor.datacapture/.absensi/log/"+filename);
		if (success) return saveFromIdentification(c,  datetime,  idpegawai,  nama_pegawai,  masukkeluar,  idasen,  alasan,  status,  konfirmasi,  filename);
		return false;
	}
}
