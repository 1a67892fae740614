/*
 * Lets native code get an image from the gallery or the camera, cropped to a requested size, with
 * results sent back through external callbacks that receive the stored listener pointer. init must
 * run first, because it registers the three launchers that the request methods use. On the camera
 * path, getCameraImage creates temp photo and crop files, the camera result starts the crop, and
 * the crop result reports the file path and a thumbnail. On the gallery path, the picked URI gets
 * its own crop file before cropping. All state lives in this singleton, so each new request
 * overwrites the size, paths and URIs of the one before.
 */
package com.belsavex.imagepicker

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageView
import com.canhub.cropper.options
import com.swissmedmobile.logger.Logger
import java.io.File
import java.io.IOException

object ImagePicker {
    /**
     * Native listener handle passed back unchanged to every callback, so setListener should be
     * called before any request.
     */
    private var m_nListenerPtr: Long = 0
    private var m_cameraImageUri: Uri? = null
    private var m_cropUri: Uri? = null
    private lateinit var m_cameraRequester: ActivityResultLauncher<Uri>
    private lateinit var m_galleryRequester: ActivityResultLauncher<String>
    private lateinit var m_cropRequester: ActivityResultLauncher<CropImageContractOptions>
    /**
     * Crop size requested by the latest get call and read later in invokeCrop.
     */
    internal var m_nWidth = 0
    internal var m_nHeight = 0
    /**
     * Cropped output path, reported through onFileName and decoded when the crop result carries no
     * bitmap.
     */
    private var m_cropFilePath: String = ""

    /**
     * Error codes passed to onError: PICK_ERROR for capture or selection failures, CROP_ERROR for
     * crop failures.
     */
    private const val PICK_ERROR = 1
    private const val CROP_ERROR = 2

    private const val IMAGE_NAME = "Avatar"
    private const val CROPPED_IMAGE_NAME = "AvatarCropped"

    private external fun onBitmap(nListenerPtr: Long, bitmap: Bitmap)
    private external fun onFileName(nListenerPtr: Long, strFileName: String)
    private external fun onThumbnail(nListenerPtr: Long, bitmap: Bitmap)
    private external fun onError(nListenerPtr: Long, nCode: Int)

    fun setListener(nListenerPtr: Long) {
        m_nListenerPtr = nListenerPtr
    }

    fun init(activity: FragmentActivity) {
        // androidx requires these launchers to be registered before the activity is started, so
        // init belongs in its setup.
        m_cameraRequester = activity.registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success: Boolean ->
            if (success) {
                // The force-unwraps rely on getCameraImage having set both URIs before launching
                // the camera.
                invokeCrop(m_cameraImageUri!!, m_cropUri!!)
            } else {
                onError(m_nListenerPtr, PICK_ERROR)
            }
        }
        m_galleryRequester = activity.registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            processActivityResultFromGallery(activity, uri)
        }
        m_cropRequester = activity.registerForActivityResult(
            CropImageContract()
        ) { result: CropImageView.CropResult ->
            if (result.isSuccessful) {
                onFileName(m_nListenerPtr, m_cropFilePath)
                // Falls back to decoding the saved file when the crop result has no bitmap.
                onThumbnail(m_nListenerPtr, result.bitmap ?: BitmapFactory.decodeFile(m_cropFilePath))
            } else {
                onError(m_nListenerPtr, CROP_ERROR)
            }
        }
    }

    fun getGalleryImage(
        context: Context,
        width: Int,
        height: Int
    ) {
        Logger.str("ImagePicker::getGalleryImage()")
        m_nWidth = width
        m_nHeight = height
        m_galleryRequester.launch("image/*")
    }

    fun getCameraImage(
        context: Context,
        width: Int,
        height: Int
    ) {
        Logger.str("ImagePicker::getCameraImage()")
        m_nWidth = width
        m_nHeight = height
        // Temp files go in a Temp folder under the app's data directory; mkdirs does nothing if it
        // already exists.
        val dir = File(context.applicationInfo.dataDir + "/Temp")
        dir.mkdirs()
        try {
            val photoFile = File.createTempFile(IMAGE_NAME, ".jpg", dir)
            val croppedFile = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", dir)
            m_cropFilePath = croppedFile.absolutePath
            // The authority packageName + ".provider" must match a FileProvider declared for the
            // app, or getUriForFile throws.
            m_cameraImageUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                photoFile
            )
            // The crop output on the camera path is a plain file URI, not a provider URI.
            m_cropUri = Uri.fromFile(croppedFile)
            m_cameraRequester.launch(m_cameraImageUri)
        } catch (e: IOException) {
            Logger.str("Exception while creating file: " + e.message)
            e.printStackTrace()
            onError(m_nListenerPtr, PICK_ERROR)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No camera app available", Toast.LENGTH_SHORT).show()
            onError(m_nListenerPtr, PICK_ERROR)
        }
    }

    private fun processActivityResultFromGallery(context: Context, uri: Uri?) {
        Logger.str("ImagePicker::processActivityResultFromGallery()")

        // A null URI means nothing was chosen, for example when the user cancels the picker.
        if (uri == null) {
            onError(m_nListenerPtr, PICK_ERROR)
            return
        }

        val dir = File(context.applicationInfo.dataDir + "/Temp")
        dir.mkdirs()
        try {
            val croppedFile = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", dir)
            val croppedUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                croppedFile
            )
            Logger.str("File chosen: " + uri.path)
            m_cropFilePath = croppedFile.absolutePath
            invokeCrop(uri, croppedUri)
        } catch (e: IOException) {
            Logger.str("Exception creating temp file: " + e.message)
            e.printStackTrace()
            // A temp-file failure here is reported as CROP_ERROR, while the same failure on the
            // camera path is reported as PICK_ERROR.
            onError(m_nListenerPtr, CROP_ERROR)
        }
    }

    private fun invokeCrop(picUri: Uri, outputUri: Uri) {
        Logger.str("InvokeCrop::${m_nWidth}x${m_nHeight}")

        m_cropRequester.launch(
            options(picUri) {
                setOutputUri(outputUri)
                // Uses the size from the most recent get call, so both paths crop to the caller's
                // requested dimensions.
                setRequestedSize(m_nWidth, m_nHeight)
            }
        )
    }
}
