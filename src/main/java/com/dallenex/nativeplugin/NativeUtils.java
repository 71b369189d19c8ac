/*
 * Static helpers that a Unity game calls to reach Android: opening or sharing files through
 * chooser intents, checking and requesting camera and storage permissions, reading the back
 * camera's orientation, showing a spinner dialog, registering files or decoded bytes with the
 * media store, and returning storage paths. Every method goes through UnityPlayer.currentActivity,
 * so it needs that activity to exist. Results go back to the game by UnitySendMessage to a game
 * object and handler that the caller names. The camera-roll methods keep those names in shared
 * static fields, and each call replaces the names set by the one before.
 */
package com.dallenex.nativeplugin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class NativeUtils
{
    /**
     * Target game object and handler for camera-roll results. Both save methods set them before
     * sending any message, and they stay empty until the first save call.
     */
    static String _callbackGameObject = "";
    static String _callbackHandler = "";

    /**
     * Created lazily on the UI thread by ShowLoadingSpinner and kept afterwards.
     * HideLoadingSpinner only hides it, so every later show reuses this one dialog.
     */
    private static ProgressDialog _progressBar;

    /**
     * Tries to open the file in a PDF viewer first. Only if no viewer is installed or starting the
     * chooser throws is it copied to the public Downloads folder, so destinationFileName is used
     * only on that path.
     */
    public static void CopyFileToDownloadsFolder(String sourceFileName, String destinationFileName, String gameObject, String handlerName)
	{
		File file = new File(sourceFileName);

		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(Uri.fromFile(file),"application/pdf");
		// NO_HISTORY finishes the viewer once the user leaves it, so returning lands back in the
		// game.
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		try {
			// Throwing here sends a missing viewer down the same catch path as a failed start, so
			// both cases share one fallback.
			if (target.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) == null)
				throw new ActivityNotFoundException("No PDF viewer");
			Intent intent = Intent.createChooser(target, "Open File");
			UnityPlayer.currentActivity.startActivity(intent);
			// Success here means only that the chooser was started, not that the user opened the
			// file.
			UnityPlayer.UnitySendMessage( gameObject, handlerName, "Success");
		}
		catch (Exception e) {

			// The file could not be opened: copy it to the Downloads folder instead

			String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + destinationFileName;
			File destinationFile = new File(destination);
			try
			{
				// Commons IO copyFile overwrites an existing file of the same name in Downloads.
				FileUtils.copyFile(file, destinationFile);
				UnityPlayer.UnitySendMessage( gameObject, handlerName, "Success");
			}
			catch(IOException e2)
			{
				e2.printStackTrace();
				// Fail is sent only when the copy itself throws an IOException.
				UnityPlayer.UnitySendMessage( gameObject, handlerName, "Fail");
			}
		}
	}

	public static void SaveImage(String fileName)
	{
		File file = new File(fileName);

		// Nothing is written here. The PNG at fileName is handed to a share chooser, the receiving
		// app decides what to do with it, and no result goes back to Unity.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

		Intent intent = Intent.createChooser(share, "Share via");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static void SaveVideo(String fileName)
	{
		File file = new File(fileName);

		// Same share flow as SaveImage, with the MP4 type.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

		Intent intent = Intent.createChooser(share, "Share via");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static boolean HasCameraAccess()
	{
        System.out.println("[NativeUtils JAR] HasCameraAccess() Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

        // LOLLIPOP_MR1 is API 22, so only API 21 and older skip the system query and report access
        // as granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
			System.out.println("[NativeUtils JAR] SDK < 22, returning 'true' for camera permission");
			return true;
        }

        // Runs the same permission query as the check below and logs the raw result code.
        System.out.println("[NativeUtils JAR] --> " + ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.CAMERA));

		if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(),
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			System.out.println("[NativeUtils JAR] Manifest.permission.CAMERA PERMISSION_GRANTED");
            return true;
		}
		else
        {
			System.out.println("[NativeUtils JAR] Manifest.permission.CAMERA permission not granted!!");
        }

        return false;
	}

    public static boolean HasStorageAccess()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return true;
        }

        // True only when WRITE_EXTERNAL_STORAGE is granted, with the same API 22 cutoff as
        // HasCameraAccess.
        return ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestCameraAccess()
	{
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // The request is asynchronous. The answer reaches the activity later with request code
            // 1, and nothing in this class handles it, so HasCameraAccess shows the outcome only
            // after the user has chosen.
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
	}

    public static void RequestStorageAccess()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // Uses request code 1 like the camera request, so a result handler cannot tell the two
            // apart by code alone.
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }
    public static int GetCameraOrientation()
	{
		int orientation = 0;
		// With two cameras, where index 0 is back-facing at 90 degrees, the loop stores 90 at i=0
		// and stops. A device with only a front camera returns 0, the same value as a back camera
		// mounted at 0.
		int numberOfCameras = Camera.getNumberOfCameras();

		// Orientation of the first back-facing camera, 0 if there is none
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				orientation = info.orientation;
				break;
			}
		}

		return orientation;
	}

	public static void ShowLoadingSpinner()
	{
		// Dialogs must be touched on the UI thread, not Unity's thread, so both spinner methods
		// post their work with runOnUiThread and return at once.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(_progressBar == null)
				{
					_progressBar = new ProgressDialog( UnityPlayer.currentActivity);

					_progressBar.setCancelable(true);//you can cancel it by pressing back button
					_progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}

				// There is only one dialog instance, so repeated calls do not stack spinners.
				_progressBar.show();
			}
		});
	}

	public static void HideLoadingSpinner()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Guards against a hide before any show has created the dialog.
				if(_progressBar != null)
					_progressBar.hide();
			}
		});
	}

	public static void SaveToCameraRoll(String callbackGameObject, String callbackHandler, String fileName, String mimeType)
	{
		_callbackGameObject = callbackGameObject;
		_callbackHandler = callbackHandler;

		System.out.println("[NativeUtils JAR] SaveToCameraRoll() fileName: " + fileName);
		File file = new File(fileName);
		// A missing file skips the media store entirely and reports 1 at once.
		if (file.exists())
        {
			ContentValues values = new ContentValues();

			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            System.out.println("[NativeUtils JAR] SaveToCameraRoll() datetaken: " + System.currentTimeMillis());

            // An empty mimeType leaves this column unset. It also selects the images table below,
            // because an empty string does not start with video/.
            if (mimeType.length() > 0)
				values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

			final String imagePath = file.getAbsolutePath();
			// The DATA column points the new row at the existing file by its absolute path. The
			// file itself is not copied.
			values.put(MediaStore.MediaColumns.DATA, imagePath);

			System.out.println("[NativeUtils JAR] ..about to insert() values: " + values.toString());
			// The table is chosen by prefix: video/mp4 goes to the video collection, while
			// image/png or anything else goes to images. The DATE_TAKEN key from the image columns
			// is put in both cases.
			Uri inserted = UnityPlayer.currentActivity.getContentResolver().insert(
					mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);

			System.out.println("[NativeUtils JAR] SaveToCameraRoll() Content values written for file: " + file.getAbsolutePath());

			Context context = UnityPlayer.currentActivity.getApplicationContext();

			//scanFile tehdään eri tavalla riippuen SDK-versiosta,
			//KITKAT (19) tai suurempi käytetään ensimmäistä
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The scan runs after the insert, and its result is only logged. The message to
				// Unity below does not wait for it.
				MediaScannerConnection.scanFile(context,
						new String[] { imagePath }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								System.out.println("[NativeUtils JAR] Scan completed for path: " + path);
							}
						});
			}
			else
            {
				System.out.println("[NativeUtils JAR] About to call intent 'Intent.ACTION_MEDIA_SCANNER_SCAN_FILE' for imagePath: " + imagePath);

				context.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + imagePath)));
			}

			// "0" means the file existed and was registered. "1" means no file was found at
			// fileName or the media store refused the row.
			UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, inserted != null ? "0" : "1");
		}
        else
        {
			UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, "1");
        }
	}

	public static void SaveBytesToCameraRoll(String callbackGameObject, String callbackHandler, byte[] imageBytes, String defaultFileName, String mimeType) {
		_callbackGameObject = callbackGameObject;
		_callbackHandler = callbackHandler;

		System.out.println("[NativeUtils JAR] SaveBytesToCameraRoll() fileName: " + defaultFileName);

		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

		// insertImage re-encodes the decoded bitmap, so the stored image is a new encoding rather
		// than imageBytes. defaultFileName becomes the title, and mimeType is passed as the
		// description argument.
		String inserted = MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), bitmap, defaultFileName, mimeType);
		UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackHandler, inserted != null ? "0" : "1");
	}

	public static String GetInternalFilesDir()
	{
		return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().toString();
	}

	public static String GetExternalFilesDir()
	{
		// Passing null selects the root of the app-specific external directory rather than a typed
		// subfolder.
		return UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null).toString();
	}

	public static String GetExternalStoragePublicDirectory()
	{
		// Returns the public Pictures directory in particular, not the storage root.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	}
}
