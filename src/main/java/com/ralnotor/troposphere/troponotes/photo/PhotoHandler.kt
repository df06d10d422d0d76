/*
 * Lets a note get a photo from the camera or the gallery and hands the finished file to the view.
 * takePhoto picks the source and offers a chooser dialog when both exist. Each launch first
 * creates a temp JPEG in the image directory, stores it in currentPhotoFile, then registers this
 * object as the result handler for its request code. onActivityResult copies or keeps the image on
 * a background thread, scales it when too big, renames it to a random UUID and posts onPhotoTaken
 * through the controller. currentPhotoFile links launch and result, so a second launch before the
 * result replaces it.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.ralnotor.troposphere.interfaces.ActivityResultHandler
import com.ralnotor.troposphere.troponotes.NotesView
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.database.timestamp
import com.ralnotor.troposphere.troponotes.databinding.DialogSelectPhotoTypeBinding
import com.ralnotor.troposphere.utils.PhotoScaler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Uses the controller as its Context, so packageManager, contentResolver and the FileProvider call
 * all go through it.
 */
class PhotoHandler(
    private val view: NotesView
): ContextWrapper(view.controller), ActivityResultHandler {

    val controller: TropoNotesController
        get() = view.controller

    /**
     * Kept so either launch method can dismiss the chooser; null when the dialog was never shown.
     */
    private var dialog: Dialog? = null
    private var currentPhotoFile: File? = null

    fun takePhoto() {
        // With neither source available the call does nothing.
        if (isCameraSupported() && isGallerySupported()) {

            val binding = DialogSelectPhotoTypeBinding.inflate(controller.layoutInflater).apply {
                handler = this@PhotoHandler
            }

            AlertDialog.Builder(this).apply {
                setView(binding.root)
            }.create().also {
                dialog = it
                it?.show()
            }

        } else if (isCameraSupported()) {
            launchCameraApp()
        } else if (isGallerySupported()) {
            selectPhotoFromGallery()
        }
    }

    private fun isGallerySupported(): Boolean {
        return Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }.resolveActivity(packageManager) != null
    }

    private fun isCameraSupported(): Boolean {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null
    }

    /**
     * The unused View parameter fits a click callback; takePhoto calls it with none.
     */
    fun launchCameraApp(@Suppress("UNUSED_PARAMETER") v: View? = null) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            // The camera app writes the full image to this content URI, so the result Intent is
            // not read for this request; if the file cannot be created nothing is launched.
            FileProvider.getUriForFile(this, "${controller.packageName}.fileprovider", createImageFile())
        } catch (e: IOException) {
            return
        }.let {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, it)
            startIntent(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)

            dialog?.dismiss()
        }
    }

    fun selectPhotoFromGallery(@Suppress("UNUSED_PARAMETER") v: View? = null) {
        val selectPhotoIntent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }

        try {
            // The target file is created before picking so that the picked image can later be
            // copied into currentPhotoFile.
            createImageFile()
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }.let {
            startIntent(selectPhotoIntent, REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY)

            dialog?.dismiss()
        }
    }

    private fun startIntent(intent: Intent, requestCode: Int) {
        // If no app resolves the Intent, no handler is registered and nothing starts.
        if (intent.resolveActivity(packageManager) == null) return

        // Registration comes before the launch so the result is routed back to onActivityResult.
        controller.activity.addActivityResultHandler(requestCode, this)

        ActivityCompat.startActivityForResult(controller.activity, intent, requestCode, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_TAKE_PHOTO -> {

                if (resultCode == Activity.RESULT_OK) {

                    // Scaling and file I/O run off the calling thread; currentPhotoFile is read
                    // there, after the handlers below are already cleared.
                    thread {
                        tryToScalePhoto(currentPhotoFile!!, true)
                    }
                }
            }

            REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY -> {

                if (resultCode == Activity.RESULT_OK) {

                    thread {
                        data?.data?.let { uri ->
                            contentResolver.openInputStream(uri)?.let {
                                // The picked content is copied into the pre-made temp file, which
                                // then goes through the same scaling as a camera photo.
                                it.use { input -> FileOutputStream(currentPhotoFile!!).use { input.copyTo(it) } }
                                tryToScalePhoto(currentPhotoFile!!, false)
                            }
                        }
                    }
                }
            }
        }

        // A cancelled or failed pick leaves the temp file empty, so it goes.
        if (resultCode != Activity.RESULT_OK) currentPhotoFile?.delete()
        // Both codes are cleared after any result, so each launch registers afresh.
        controller.activity.clearResultHandler(REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY)
        controller.activity.clearResultHandler(REQUEST_CODE_TAKE_PHOTO)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The temp file sits in the same directory as the final images, so the later rename stays
        // inside one directory.
        return File.createTempFile(timestamp().toString(), ".jpg", getImageDir()).apply {
            currentPhotoFile = this
        }
    }

    private fun tryToScalePhoto(photo: File, deleteOriginal: Boolean) {
        var proccessed: File = photo

        // Only photos over MAX_PHOTO_SIZE, with Int.MAX_VALUE as the second limit, are scaled; if
        // scaling returns null the unscaled file is kept.
        if (PhotoScaler.isPhotoTooBig(photo, MAX_PHOTO_SIZE, Integer.MAX_VALUE)) {
            val scaled = PhotoScaler(controller).scalePhoto(photo, MAX_PHOTO_SIZE, Integer.MAX_VALUE, deleteOriginal)

            if (scaled != null) {
                photo.delete()

                proccessed = scaled
            }
        }

        // A random UUID with no extension becomes the stored file name.
        val name: String = UUID.randomUUID().toString()
        val imageFile: File = getImageFile(name)

        proccessed.renameTo(imageFile)

        // The view is notified through controller.post rather than directly from this worker
        // thread.
        controller.post { view.onPhotoTaken(imageFile) }
    }
}
