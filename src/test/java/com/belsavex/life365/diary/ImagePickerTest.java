/*
 * Checks ImagePicker through HealthActivity. A gallery pick or camera shot leads to a crop request
 * of the asked width and height, and the cropped file's path and size reach listener 5 as
 * onFileName and onThumbnail lines in the native record. A cancelled pick or shot gives error 1,
 * and a cancelled crop gives error 2. The test plays the outside apps, writing each image where
 * they would and feeding their results back through the activity's shadow.
 */
package com.belsavex.life365.diary;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.belsavex.imagepicker.ImagePicker;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest
{
    private HealthActivity activity;

    @Before
    public void launch() throws ReflectiveOperationException
    {
        // FileProvider keeps its roots per process, and each test is a new process with its own data dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing it makes the provider build its roots again for this test's directories.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Host.launch(Host.launcher()).get();
        // 5 is the listener id the callback lines carry, as in "ImagePicker.onError(5, 1)".
        ImagePicker.INSTANCE.setListener(5);
    }

    /** What the gallery, camera or cropper app writes: a JPEG of that size. */
    private void writeImage(Uri uri, int width, int height) throws IOException
    {
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri))
        {
            // The pixels don't matter: only file size and image dimensions are checked.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
    }

    private IntentForResult next()
    {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static CropImageOptions cropOptions(IntentForResult crop)
    {
        return crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
    }

    private String croppedPath()
    {
        String line = Host.record().stream().filter(l -> l.startsWith("ImagePicker.onFileName(5, ")).findFirst().get();
        // Cuts the prefix and the closing parenthesis, leaving only the path.
        String path = line.substring("ImagePicker.onFileName(5, ".length(), line.length() - 1);
        // The path must name a file AvatarCropped plus digits and .jpg in the Temp folder of the
        // app's data dir.
        assertTrue(path.matches(activity.getApplicationInfo().dataDir + "/Temp/AvatarCropped\\d+\\.jpg"));
        return path;
    }

    @Test
    public void galleryPickIsCroppedToRequestedSizeAndReachesListener() throws IOException
    {
        ImagePicker.INSTANCE.getGalleryImage(activity, 64, 48);
        IntentForResult pick = next();
        assertEquals("image/*", pick.intent.getType());
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        // The picture is 200x100 while 64x48 is asked for, so the crop request's output size must
        // come from the request.
        writeImage(Uri.fromFile(picked), 200, 100);
        shadowOf(activity).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        IntentForResult crop = next();
        CropImageOptions options = cropOptions(crop);
        assertEquals(64, options.outputRequestWidth);
        assertEquals(48, options.outputRequestHeight);
        writeImage(options.customOutputUri, 64, 48);
        shadowOf(activity).receiveResult(crop.intent, RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(Uri.fromFile(picked), options.customOutputUri, null, new float[8], null, 0, null, 1)));

        assertTrue(new File(croppedPath()).length() > 0);
        // The reported thumbnail size matches the 64x48 image written to the crop output.
        assertTrue(Host.record().contains("ImagePicker.onThumbnail(5, 64x48)"));
    }

    @Test
    public void cameraPhotoIsCroppedAndTheCropsBitmapReachesListener() throws IOException
    {
        ImagePicker.INSTANCE.getCameraImage(activity, 200, 100);
        IntentForResult shot = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content uri of the app's own provider under temp, named Avatar plus
        // digits and .jpg.
        assertTrue(photo.toString().matches("content://com.belsavex.life365.diary.provider/temp/Avatar\\d+\\.jpg"));
        writeImage(photo, 320, 160);
        // A camera result has no data: the photo is where EXTRA_OUTPUT pointed.
        shadowOf(activity).receiveResult(shot.intent, RESULT_OK, null);

        IntentForResult crop = next();
        assertEquals(photo, crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE));
        Uri output = cropOptions(crop).customOutputUri;
        // Here the crop returns through the activity result registry as a CropResult holding a
        // 200x100 bitmap, with nothing written to the output uri. The listener must still get that
        // uri's path, and a thumbnail size taken from the bitmap rather than the 320x160 photo.
        activity.getActivityResultRegistry().dispatchResult(crop.requestCode,
                new CropImageView.CropResult(null, photo, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), output, null, new float[8], null, null, 0, 1));

        assertEquals(output.getPath(), croppedPath());
        assertTrue(Host.record().contains("ImagePicker.onThumbnail(5, 200x100)"));
    }

    @Test
    public void leftPickerOrCameraGivesError1AndFailedCropError2() throws IOException
    {
        ImagePicker.INSTANCE.getGalleryImage(activity, 64, 48);
        shadowOf(activity).receiveResult(next().intent, RESULT_CANCELED, null);
        ImagePicker.INSTANCE.getCameraImage(activity, 64, 48);
        shadowOf(activity).receiveResult(next().intent, RESULT_CANCELED, null);
        assertEquals(2, Host.record().stream().filter("ImagePicker.onError(5, 1)"::equals).count());

        ImagePicker.INSTANCE.getCameraImage(activity, 64, 48);
        IntentForResult shot = next();
        writeImage(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 64, 48);
        shadowOf(activity).receiveResult(shot.intent, RESULT_OK, null);
        // The shot succeeds but the crop after it is cancelled, which reports error 2.
        shadowOf(activity).receiveResult(next().intent, RESULT_CANCELED, null);
        assertTrue(Host.record().contains("ImagePicker.onError(5, 2)"));
    }
}
