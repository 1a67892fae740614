/*
 * Stand-in for the cropper's options builder `options(uri) { setOutputUri(..); setRequestedSize(w, h) }`,
 * which the served com.vanniktech:android-image-cropper has no longer: it fills the served
 * CropImageContractOptions / CropImageOptions.
 */
package com.canhub.cropper

import android.net.Uri

class CropImageOptionsBuilder(uri: Uri?) {
    val contractOptions = CropImageContractOptions(uri, CropImageOptions())

    fun setOutputUri(outputUri: Uri?) {
        contractOptions.cropImageOptions.customOutputUri = outputUri
    }

    fun setRequestedSize(width: Int, height: Int) {
        contractOptions.cropImageOptions.outputRequestWidth = width
        contractOptions.cropImageOptions.outputRequestHeight = height
        contractOptions.cropImageOptions.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE
    }
}

fun options(uri: Uri? = null, builder: CropImageOptionsBuilder.() -> Unit = {}): CropImageContractOptions =
    CropImageOptionsBuilder(uri).apply(builder).contractOptions
