/*
 * Gets a square avatar image, either from a camera capture or from a gallery picker, passes it
 * through a crop activity, and returns the cropped image's URI to the caller. The photo and album
 * buttons start the camera or the picker, and onActivityResult routes each reply by its request
 * code. A captured or picked image goes to cropPhoto, which stores the crop target in mCutUri.
 * When the crop returns OK, mCutUri is broadcast for media scanning and set as this activity's
 * result. Any result other than OK finishes the activity without setting a result.
 */
package com.mivarex.bsaccount.ui

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout

import androidx.core.content.FileProvider

import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.ui.base.BaseMiActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HeadPortraitActivity : BaseMiActivity() {

    //拍照相关参数
    private var REQUEST_TAKE_PHOTO = 0
    //图片保存到文件
    private var imgFile: File? = null
    /**
     * Content URI for imgFile; it is given to the camera as output and later passed to cropPhoto
     * as the crop source.
     */
    private var imgUri: Uri? = null
    //裁剪照片的返回码
    private val REQUEST_CROP = 1
    private val SCAN_OPEN_PHONE = 2          //相册
    //黑鲨相册包名，主动拉起相册
    private val GalleryPackageName = "com.miui.gallery"
    private val GalleryPackagePickActivityName = "com.miui.gallery.picker.PickGalleryActivity"
    /**
     * Where the crop writes its output; it is set in cropPhoto and read in onActivityResult when
     * the crop returns, so it must keep its value between those two calls.
     */
    private var mCutUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_head_portrait)
        initView()
    }

    private fun initView() {
        actionBar?.hide()
        findViewById<RadioButton>(R.id.rb_photo).setOnClickListener { takePhoto() }
        findViewById<RadioButton>(R.id.rb_album).setOnClickListener { choosePhoto() }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { finish() }
        // Tapping the area around the content dismisses the screen, the same as cancel.
        findViewById<RelativeLayout>(R.id.container).setOnClickListener { finish() }
        // Swallow clicks on the content so they do not reach the container
        findViewById<LinearLayout>(R.id.content_container).setOnClickListener { }
    }

    private fun takePhoto() {
        Log.i(TAG, "takePhoto")
        // The name holds the current time down to the second, so two captures within the same
        // second get the same file name.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
        val dateString = dateFormat.format(Date())
        val fileName = "photo_$dateString"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        val folder = File(storageDir.path + "/take_photo")
        // Creates Pictures/take_photo on first use so the camera has a directory to write into.
        if (!folder.exists()) {
            folder.mkdirs()
        }
        imgFile = File(folder, "$fileName.png")
        //跳转到调取系统相机
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        imgFile?.apply {
            // The authority is the package name plus ".account_file_provider"; it must match a
            // provider declared for this app, or getUriForFile throws.
            imgUri = FileProvider.getUriForFile(
                this@HeadPortraitActivity,
                applicationContext.packageName + ".account_file_provider",
                this
            )
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
        intent.putExtra("return-data", false)
        // The reply arrives in onActivityResult under REQUEST_TAKE_PHOTO, which then crops imgUri.
        startActivityForResult(intent, REQUEST_TAKE_PHOTO)

    }

    private fun choosePhoto() {
        Log.i(TAG, "choosePhoto")
        val intent = Intent(Intent.ACTION_PICK)
        val componentName = ComponentName(
            GalleryPackageName,
            GalleryPackagePickActivityName
        )
        intent.type = "image/*"
        // The explicit component targets one fixed picker activity instead of letting the system
        // choose; if that activity is not installed, startActivityForResult throws
        // ActivityNotFoundException.
        intent.component = componentName
        this.startActivityForResult(intent, SCAN_OPEN_PHONE)
    }

    /**
     * 裁剪图片
     *
     * @parem uri 图片路径
     * @parem isCamera 是否相机拍的图片
     */
    private fun cropPhoto(uri: Uri?, isCamera: Boolean) {
        Log.i(TAG, "cropPhoto")
        // The crop is requested with extras for a 1:1 aspect and an 800x800 output; with
        // return-data false, the image is read from mCutUri rather than from the result intent.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        if (isCamera)
            // Camera images sit behind this app's FileProvider, so the crop app needs the read and
            // write grants only in that case.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("scale", true)
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        // outputX,outputY 是剪切的图片的宽高
        intent.putExtra("outputX", 800)
        intent.putExtra("outputY", 800)
        intent.putExtra("noFaceDetection", true)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("return-data", false)//如果想返回数据，设为true；

        if (isCamera) {
            // For a camera photo, the crop writes back into the captured file itself, so mCutUri
            // names the same file as imgUri.
            mCutUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".account_file_provider",
                imgFile!!
            )
        } else {
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
            val dateString = dateFormat.format(Date())
            val fileName = "photo_$dateString"
            val cropFile: File
            // From Q the crop goes to the public Pictures/take_photo folder, and below Q to the
            // app's external cache.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                cropFile = File(storageDir.path + "/take_photo", "$fileName.png")
            } else {
                cropFile = File(applicationContext.externalCacheDir, "$fileName.png")
            }
            // Creates the target folder if it is missing, such as take_photo on a device that has
            // never taken a photo.
            if (cropFile.parentFile?.exists() == false) {
                cropFile.parentFile?.mkdirs()
            }
            // A plain file URI, not a FileProvider one, is used for the picked-image crop target.
            mCutUri = Uri.fromFile(cropFile)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCutUri)
        startActivityForResult(intent, REQUEST_CROP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Backing out of the camera, the picker or the crop closes this activity.
        if (resultCode == RESULT_OK) {
            // A null data intent is only logged; camera and crop replies rely on imgUri and
            // mCutUri, while a picker reply with null data gives cropPhoto a null URI.
            if (data == null) {
                Log.i(TAG, "data is null")
            }

            if (requestCode == REQUEST_TAKE_PHOTO) {
                cropPhoto(imgUri, true)
            } else if (requestCode == REQUEST_CROP) {
                //向媒体库添加头像数据
                val intentBc = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intentBc.data = mCutUri
                sendBroadcast(intentBc)
                // The caller receives the cropped image's URI as the data of the result intent.
                setResult(RESULT_OK, Intent().setData(mCutUri))
                finish()
            } else if (requestCode == SCAN_OPEN_PHONE) {
                cropPhoto(data?.data, false)
            }
        }else{
            finish()
        }
    }

    companion object {
        private const val TAG = "HeadPortraitActivity"
    }
}
