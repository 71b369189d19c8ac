/*
 * Drives each static entry point of NativeUtils inside a Robolectric Activity and checks the
 * results through the shadows of the Activity, content resolver, package manager, camera and
 * dialogs. Before each test, startGame sends System.out into printed, sets the Activity as
 * UnityPlayer.currentActivity and writes a small PDF-header file to the cache folder. restoreOut
 * puts the real stdout back after each test. Callbacks are checked by finding the stub's
 * UnitySendMessage line in printed. Started intents are unwrapped from the chooser intent through
 * startedChooserOffer.
 */
package com.dallenex.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Each job of NativeUtils as the game calls it, with the callbacks read from UnitySendMessage's lines. */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest
{
    /**
     * Collects all stdout since the last reset, including earlier callback lines, so tests reset
     * it before a call whose callback must be new.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream standardOut;
    private Activity activity;
    private File file;

    @Before
    public void startGame() throws Exception
    {
        standardOut = System.out;
        // Autoflush makes each println land in printed at once, before the assertions read it.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        file = new File(activity.getCacheDir(), "page.pdf");
        // The file holds just the bytes "%PDF-1.4", which the copy test compares against the copy
        // in Downloads.
        Files.write(file.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restoreOut()
    {
        System.setOut(standardOut);
    }

    private void assertCallback(String message)
    {
        // The line separator is part of the match, so expecting "1" does not pass on a line ending
        // in "10". The search covers every line printed since the last reset.
        assertTrue(printed.toString().contains("UnitySendMessage Game.OnResult: " + message + System.lineSeparator()));
    }

    private Intent startedChooserOffer()
    {
        // Each call consumes the next started intent. If nothing was started, chooser is null and
        // getAction throws NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void copyFileToDownloadsFolderOpensThePdfOrCopiesItOrFails() throws Exception
    {
        // No activity resolves a PDF VIEW intent yet, so nothing is started and the test expects
        // the file to be copied into Downloads under the given name.
        NativeUtils.CopyFileToDownloadsFolder(file.getPath(), "unviewed.pdf", "Game", "OnResult");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "unviewed.pdf").exists());
        assertCallback("Success");

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        // Once a viewer is registered for VIEW on this file's URI and PDF type, the same call is
        // expected to start a chooser offering that intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"), viewer);
        printed.reset();
        NativeUtils.CopyFileToDownloadsFolder(file.getPath(), "comic.pdf", "Game", "OnResult");
        Intent view = startedChooserOffer();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());
        assertCallback("Success");

        // With checkActivities(true), Robolectric throws when an intent matches no activity in the
        // manifest. The test then expects a byte-identical copy in Downloads and Success.
        shadowOf(activity.getApplication()).checkActivities(true);
        printed.reset();
        NativeUtils.CopyFileToDownloadsFolder(file.getPath(), "comic.pdf", "Game", "OnResult");
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "comic.pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertCallback("Success");

        // A source path that does not exist must report Fail.
        NativeUtils.CopyFileToDownloadsFolder(file.getPath() + ".missing", "other.pdf", "Game", "OnResult");
        assertCallback("Fail");
    }

    private void assertSharedAs(String type)
    {
        Intent share = startedChooserOffer();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Both calls share the same PDF file, so the MIME type must come from which method is called,
     * not from the file's content.
     */
    @Test
    public void saveImageAndSaveVideoShareTheFileByType()
    {
        NativeUtils.SaveImage(file.getPath());
        assertSharedAs("image/png");
        NativeUtils.SaveVideo(file.getPath());
        assertSharedAs("video/mp4");
    }

    @Test
    public void cameraAndStorageAccessAreCheckedAndRequestedEachForItsOwnPermission()
    {
        // Robolectric grants no permissions by default, so both checks start out false.
        assertFalse(NativeUtils.HasCameraAccess());
        assertFalse(NativeUtils.HasStorageAccess());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NativeUtils.HasCameraAccess());
        // Granting CAMERA alone must leave storage access false, which shows that each check reads
        // its own permission.
        assertFalse(NativeUtils.HasStorageAccess());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NativeUtils.HasStorageAccess());

        NativeUtils.RequestCameraAccess();
        PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, camera.requestedPermissions[0]);
        assertEquals(1, camera.requestCode);

        NativeUtils.RequestStorageAccess();
        PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Both requests are expected to use request code 1.
        assertEquals(1, storage.requestCode);
    }

    @Test
    public void cameraOrientationIsThatOfTheFirstBackFacingCamera()
    {
        // With no cameras registered, the result is 0.
        assertEquals(0, NativeUtils.GetCameraOrientation());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // A front camera alone still gives 0; its 270 must not be used.
        assertEquals(0, NativeUtils.GetCameraOrientation());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);
        // The back camera at index 1 gives its 90, so the search must go past index 0.
        assertEquals(90, NativeUtils.GetCameraOrientation());
    }

    @Test
    public void loadingSpinnerShowsHidesAndShowsTheSameDialogAgain() throws Exception
    {
        // Hiding before any show must create no dialog and must not throw.
        NativeUtils.HideLoadingSpinner();
        assertNull(ShadowDialog.getLatestDialog());

        // The first show runs on another thread, as Unity's would. The main looper is idled before
        // looking for the dialog, so any work posted to the UI thread has run by then.
        Thread unityThread = new Thread(NativeUtils::ShowLoadingSpinner);
        unityThread.start();
        unityThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the Activity, so it is checked through getBaseContext.
        assertSame(activity, ((ContextWrapper) spinner.getContext()).getBaseContext());
        assertTrue(spinner.isShowing());
        NativeUtils.HideLoadingSpinner();
        assertFalse(spinner.isShowing());
        NativeUtils.ShowLoadingSpinner();
        // The second show must reuse the first Dialog object rather than build a new one.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertTrue(spinner.isShowing());
    }

    @Test
    public void saveToCameraRollRegistersAnExistingFileOnly()
    {
        NativeUtils.SaveToCameraRoll("Game", "OnResult", file.getPath(), "image/png");
        List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        // The row records the file's absolute path in DATA, even though the call was given
        // getPath.
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The file must also be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // "0" is the success callback in this method, unlike CopyFileToDownloadsFolder's
        // "Success".
        assertCallback("0");

        NativeUtils.SaveToCameraRoll("Game", "OnResult", file.getPath(), "");
        // The list read earlier is indexed again here; an empty MIME type must leave MIME_TYPE out
        // of the values entirely.
        assertFalse(inserts.get(1).getContentValues().containsKey(MediaStore.Images.Media.MIME_TYPE));

        NativeUtils.SaveToCameraRoll("Game", "OnResult", file.getPath() + ".missing", "image/png");
        // A missing file adds no row and reports "1".
        assertEquals(2, inserts.size());
        assertCallback("1");
    }

    @Test
    public void saveBytesToCameraRollInsertsTheImageUnderTheDefaultNameOrFails()
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 bitmap compressed to PNG yields real image bytes for the call to write.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Only row id 1 gets a stream, so the first insert can be written and the second cannot.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);

        NativeUtils.SaveBytesToCameraRoll("Game", "OnResult", png.toByteArray(), "page1", "image/png");
        List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("page1", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A non-empty gallery stream shows that the bytes were actually written to the row's
        // stream.
        assertTrue(gallery.size() > 0);
        assertCallback("0");

        // The gallery gives no stream for the second row, so the image cannot be written.
        NativeUtils.SaveBytesToCameraRoll("Game", "OnResult", png.toByteArray(), "page2", "image/png");
        assertCallback("1");
    }

    @Test
    public void storageFoldersAreTheAppsAndThePublicPicturesFolder()
    {
        // These folders are expected to match the Activity's own getFilesDir,
        // getExternalFilesDir(null) and the public Pictures folder.
        assertEquals(activity.getFilesDir().toString(), NativeUtils.GetInternalFilesDir());
        assertEquals(activity.getExternalFilesDir(null).toString(), NativeUtils.GetExternalFilesDir());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(),
                NativeUtils.GetExternalStoragePublicDirectory());
    }
}
