/*
 * Shared photo constants and helpers: request codes routed through onActivityResult, the 1024
 * scaling limit, and paths of images kept in the notes document directory.
 */
@file:JvmName("PhotoHandlerKt")

package com.ralnotor.troposphere.troponotes.photo

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.utils.IOUtil
import java.io.File

const val MAX_PHOTO_SIZE = 1024

const val REQUEST_CODE_TAKE_PHOTO = 1014
const val REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY = 1015

fun getImageFile(name: String) = File(getImageDir(), name)

fun getImagePath(name: String): String = getImageFile(name).absolutePath

fun getImageDir(): File = IOUtil.getDocumentDir(BaseApp.getInstance(), "notes", true)
