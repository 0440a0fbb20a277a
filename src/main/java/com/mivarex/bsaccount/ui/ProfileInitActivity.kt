/*
 * Drives a profile setup screen where a just-logged-in user sets a name, gender, birthday and
 * avatar; the activity only collects input and renders outcomes, while a
 * ProfileInitContract.Presenter does validation and network work and calls back through the View
 * methods. The LoginResult read from the "resp" extra is passed into every presenter call and
 * handed back to the caller in close. The avatar path runs from the chooser dialog to the camera
 * or gallery, then to the crop activity, then to submitAvatar, and ends in showSubmitAvatarSuccess
 * or showSubmitAvatarFail, which both clear the photo folder. A birthday only counts once the
 * presenter accepts it through showCheckBirthdaySuccess, which stores the value btn_finish later
 * submits.
 */
package com.mivarex.bsaccount.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.Utils.DisplayUtils
import com.mivarex.bsaccount.data.LoginResult
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.ui.base.BaseMiActivity
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UriUtils
import com.bumptech.glide.Glide

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_fileinit.*

import miui.app.DatePickerDialog

import org.json.JSONObject

class ProfileInitActivity:BaseMiActivity(),ProfileInitContract.View{
    private val TAG = "ProfileInitActivity"
    /**
     * Request code for the runtime permission prompt; no result handler for it is overridden in
     * this class.
     */
    private val REQ_FEATURES_PERMISSIONS = 100
    /**
     * The three photo request codes (0, 1, 2) are told apart only in onActivityResult, so they
     * must stay distinct.
     */
    private var REQUEST_TAKE_PHOTO = 0
    private val REQUEST_CROP = 1
    private val SCAN_OPEN_PHONE = 2
    /**
     * Camera output target; imgUri and imgFile are set together in takePhoto and read again after
     * the camera returns.
     */
    private var imgUri: Uri? = null
    private var imgFile: File? = null
    /**
     * Where the crop activity writes its result; onActivityResult reads it back under
     * REQUEST_CROP.
     */
    private var mCutUri: Uri? = null

    private val GalleryPackageName = "com.miui.gallery"
    private val GalleryPackagePickActivityName = "com.miui.gallery.picker.PickGalleryActivity"

    lateinit var resp : LoginResult

    /**
     * Folder under the external storage root holding captured and cropped photos; the presenter is
     * asked to clear it after each avatar upload, whether it succeeded or failed.
     */
    private val path = Environment.getExternalStorageDirectory().toString() + "/take_photo"
    private var pvCustomTime: DatePickerDialog? = null
    /**
     * Birthday value sent with submitInfo; it stays 0 until the presenter accepts a picked date.
     */
    private var birthdayTime :Long = 0
    /**
     * Guards markProfileCompleted so its analytics event fires at most once per activity instance.
     */
    private var hasMarkCompletedProfile = false
    override fun isActive(): Boolean {
        // Reports the view as usable until finish has been called.
        return !isFinishing
    }

    override lateinit var mPresenter: ProfileInitContract.Presenter

    companion object {
        const val REQ_CODE_INIT_PROFILE = 666
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG,"onCreate")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // the presenter attaches itself to this view
        ProfileInitPresenter(this,Injection.provideAccountRepository(applicationContext))
        // resp must be read before initViews, because every listener set up there passes it to the
        // presenter.
        resp = intent.getParcelableExtra("resp")
        setContentView(R.layout.activity_fileinit)
        initViews()
        val intentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        closeSystemDialogsIntentReceiver = CloseSystemDialogsIntentReceiver(this)
        // The receiver is kept in a field so onDestroy can unregister the same instance.
        registerReceiver(closeSystemDialogsIntentReceiver,intentFilter)

        // start runs only after the layout is set and listeners are in place, so its callbacks can
        // touch the views.
        mPresenter.start()
        requestPermission()
    }
    lateinit var closeSystemDialogsIntentReceiver: CloseSystemDialogsIntentReceiver
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG,"onDestroy")
        // If onCreate failed before registering, the lateinit field is unset and unregistering
        // would throw, so the check skips it.
        if(this::closeSystemDialogsIntentReceiver.isInitialized){
            unregisterReceiver(closeSystemDialogsIntentReceiver)
        }
    }


    override fun onBackPressed() {
        // Lets the presenter record the skip before the default back handling finishes the
        // activity.
        mPresenter.skip()
        super.onBackPressed()
    }

    private fun initViews(){
        iv_back.setOnClickListener {
            mPresenter.skip()
        }

        iv_user_avatar.setOnClickListener {
            showAvatar()
        }

        tv_skip.setOnClickListener {
            mPresenter.skip()
        }

        et_name.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit re-validates the whole current name, not just the changed part.
                mPresenter.checkName(et_name.text.toString(),resp)
            }

        })

        tv_birthday.setOnClickListener {
            showBirthdayDiolog()
        }


        rb_man.setOnClickListener {
            // The presenter receives gender code 1 for rb_man and 2 for rb_woman; btn_finish uses
            // the same mapping.
            mPresenter.updateGender(1,resp)
        }
        rb_woman.setOnClickListener {
            mPresenter.updateGender(2,resp)
        }

        DisplayUtils.setCommonOperationBtnStyle(this,btn_finish)
        btn_finish.setOnClickListener {
            // Gender is the only field checked here; with neither button checked a toast is shown
            // and nothing is submitted, while name and birthday checks are left to the presenter.
            if(rb_man.isChecked){
                mPresenter.submitInfo(et_name.text.toString(),1,birthdayTime,resp)
            }else if(rb_woman.isChecked){
                mPresenter.submitInfo(et_name.text.toString(),2,birthdayTime,resp)
            }else{
                ToastUtils.showShort(getString(R.string.write_gender))
            }
        }
    }

    private fun showAvatar(){
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_avatar, null)
        val builder = AlertDialog.Builder(this)
        val dialog = builder.create()
        // The builder is only used to create the dialog; the view is set on the dialog itself.
        dialog.setView(view)

        dialog.setCanceledOnTouchOutside(true)
        val camera = view.findViewById<RadioButton>(R.id.rb_photo)
        val album = view.findViewById<RadioButton>(R.id.rb_album)
        val cancel = view.findViewById<Button>(R.id.btn_cancel)

        camera.setOnClickListener({
            takePhoto()
            // The dialog is dismissed after the camera intent is launched, so a tap starts exactly
            // one capture.
            dialog.dismiss()
        })

        album.setOnClickListener({
            ChoosePhoto()
            dialog.dismiss()
        })

        cancel.setOnClickListener({ dialog.dismiss() })

        val dialogWindow = dialog?.window
        dialogWindow?.setBackgroundDrawable(getDrawable(R.drawable.bg_dialog_bottom))
        dialogWindow?.setWindowAnimations(R.style.picker_view_slide_anim)

        // The dialog's view hierarchy gets its parents only once show has run, so the padding loop
        // below must come after this call.
        dialog?.show()

        var parent: ViewParent? = view.parent
        // Walks every ancestor ViewGroup of the inflated view and clears its padding, so the
        // bottom-styled content reaches the window edges.
        while (parent is ViewGroup){
            val viewGroup = parent
            viewGroup.setPadding(0, 0, 0, 0)// 设置padding都为0
            parent = viewGroup.getParent()
        }
    }

    private fun takePhoto(){
        Log.i(TAG,"takePhoto")
        // The 14-digit timestamp has one-second resolution, so two captures within the same second
        // map to the same file name.
        val name = "photo_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date())
        val outDir = File(path)
        // mkdirs creates any missing parent folders as well; its result is not checked.
        if (!outDir.exists()) {
            outDir.mkdirs()
        }

        imgFile = File(outDir, "$name.png")
        imgUri = Uri.fromFile(imgFile)

        val camera = Intent("android.media.action.IMAGE_CAPTURE")
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // With EXTRA_OUTPUT the camera writes the full image to imgFile, so onActivityResult takes
        // its image from imgUri rather than from the returned intent.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
        camera.putExtra("return-data", false)
        startActivityForResult(camera, REQUEST_TAKE_PHOTO)
    }

    private fun ChoosePhoto(){
        Log.i(TAG,"ChoosePhoto")
        val intent = Intent(Intent.ACTION_PICK)
        val cm = ComponentName(GalleryPackageName, GalleryPackagePickActivityName)
        intent.type = "image/*"
        // Setting an explicit component sends the pick request to that one gallery activity rather
        // than to any app that handles ACTION_PICK.
        intent.setComponent(cm)
        startActivityForResult(intent, SCAN_OPEN_PHONE)
    }

    private fun cropPhoto(uri: Uri?,fromCapture: Boolean) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra("scale", true)
        // A 1:1 aspect ratio with 800 by 800 output gives a square avatar of fixed size.
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 800)
        intent.putExtra("outputY", 800)
        intent.putExtra("noFaceDetection", true)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("return-data", false)

        // A captured photo is cropped in place, overwriting imgFile; a gallery pick gets a new
        // timestamped file under path, so the original picked image is left untouched.
        if(fromCapture){
            mCutUri = Uri.fromFile(imgFile)
        }else{
            val name = "photo_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date())
            var file = File(path,"${name}.png")
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs()
            }
            mCutUri = Uri.fromFile(file)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCutUri)

        // Asks the media scanner to index the source image before the crop activity is started on
        // it.
        val scannerIntent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
        scannerIntent.setData(uri)
        sendBroadcast(scannerIntent)
        startActivityForResult(intent, REQUEST_CROP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled or failed result from the camera, gallery or crop activity is dropped here
        // without a message.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // A null intent is only logged, because the camera and crop results are read from the
        // files given in EXTRA_OUTPUT, not from this intent.
        if(data==null){
            Log.i(TAG,"data is null")
        }
        if (requestCode == REQUEST_TAKE_PHOTO) {
            cropPhoto(imgUri,true)
        }else if(requestCode == REQUEST_CROP){
            if( mCutUri!=null) {
                val file: File = UriUtils.uri2File(mCutUri!!)
                // The cropped file goes to the presenter, which answers through
                // showSubmitAvatarSuccess or showSubmitAvatarFail.
                mPresenter.submitAvatar(file,resp)
            }
        }else if(requestCode == SCAN_OPEN_PHONE){
            // The picked image URI comes from the result intent; if that intent is null, cropPhoto
            // receives null.
            cropPhoto(data?.data,false)
        }
    }

    private fun showBirthdayDiolog(){
        Log.i(TAG,"showBirthdayDiolog")
        val timePickerListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val calendar: Calendar = Calendar.getInstance()
            // month is zero-based here, matching Calendar, so a January pick arrives as 0.
            calendar.set(year,month,dayOfMonth)
            mPresenter.checkBirthday(calendar.time,resp)
            pvCustomTime?.dismiss()
        }

        // Opens preset to 1 January 1995, since month 0 means January.
        pvCustomTime = DatePickerDialog(this,timePickerListener,1995,0,1);
        pvCustomTime?.show()

    }

    private fun requestPermission(){
        val permissions  = ArrayList<String>()
        // Each permission is added only if it is not yet granted, so the prompt lists just the
        // missing ones.
        if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }

        if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_SMS)
        }

        if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.CAMERA)
        }

        if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ActivityCompat
                        .checkSelfPermission(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // No prompt is shown when every permission is already granted.
        if (permissions.size > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissions.toTypedArray(),
                    REQ_FEATURES_PERMISSIONS
            )
        }
    }
    override fun showSubmitAvatarSuccess(img:String) {
        // The avatar shows ic_avatar while the image loads and falls back to it if loading fails.
        Glide.with(this).load(img).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar).into(iv_user_avatar)
        Toast.makeText(this,getString(R.string.submit_avatar_success),Toast.LENGTH_SHORT).show()
        mPresenter.clearImg(path)
    }

    override fun showSubmitAvatarFail(code:Int,msg:String) {
        Log.e(TAG,"code = "+code + "--- msg = "+msg)
        Toast.makeText(this,getString(R.string.submit_avatar_fail),Toast.LENGTH_SHORT).show()
        mPresenter.clearImg(path)
    }

    override fun markProfileCompleted() {
        if(!hasMarkCompletedProfile){
            try {
                val jsonObject = JSONObject()
                jsonObject.put("page",1)
                // Reporting errors are caught and printed so that marking the profile complete
                // never crashes the screen; the flag below is set even when reporting throws.
                BsEventAgent.getInstance(applicationContext).onEvent(1610003, jsonObject.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            hasMarkCompletedProfile = true
        }
    }
    override fun showProfileInitForm() {
    }

    override fun showSkipBtn() {
    }

    override fun showSubmitBtnSuccess() {
        Toast.makeText(this,getString(R.string.submit_info_success),Toast.LENGTH_SHORT).show()
    }

    override fun ToastSubmitFail() {
        Toast.makeText(this,getString(R.string.submit_info_fail),Toast.LENGTH_SHORT).show()
    }

    override fun showCheckNameOk() {
        // A valid name hides the message and sets the limit text to the same color that
        // showCheckNameError uses.
        tv_check_name?.setVisibility(View.GONE)
        tv_limit?.setTextColor(getColor(R.color.check_name_limit_sure))
    }

    /**
     * code is not used; every server-side rejection shows the same message.
     */
    override fun showCheckNameError(code: Int) {
        tv_check_name?.setVisibility(View.VISIBLE)
        tv_check_name?.setText(getString(R.string.check_name))
        tv_limit?.setTextColor(getColor(R.color.check_name_limit_sure))
    }

    override fun showCheckNameNetworkError() {
        tv_check_name?.setVisibility(View.VISIBLE)
        tv_check_name?.setText(getString(R.string.check_name_network))
        tv_check_name?.setTextColor(getColor(R.color.check_name_limit_sure))
        tv_limit?.setTextColor(getColor(R.color.check_name_limit_sure))
    }

    override fun showCheckNameTooLong() {
        tv_check_name?.setVisibility(View.VISIBLE)
        tv_check_name?.setText(getString(R.string.check_name_long))
        // Too long and too short both use the error color on the message and on the limit hint.
        tv_check_name?.setTextColor(getColor(R.color.check_name_limit_error))
        tv_limit?.setTextColor(getColor(R.color.check_name_limit_error))
    }

    override fun showCheckNameTooShort() {
        tv_check_name?.setVisibility(View.VISIBLE)
        tv_check_name?.setText(getString(R.string.check_name_short))
        tv_check_name?.setTextColor(getColor(R.color.check_name_limit_error))
        tv_limit?.setTextColor(getColor(R.color.check_name_limit_error))
    }

    override fun showCheckNameExpression() {
        tv_check_name?.setVisibility(View.VISIBLE)
        tv_check_name?.setText(getString(R.string.check_name_expression))
        tv_check_name?.setTextColor(getColor(R.color.check_name_limit_error))
        // For expression content only the message takes the error color; the limit hint keeps the
        // normal color, since the length may still be fine.
        tv_limit?.setTextColor(getColor(R.color.check_name_limit_sure))
    }

    override fun showCheckBirthdaySuccess(netBirthday: Long, localBirthday: String) {
        // The server-side value is stored for submission, while the formatted local string is only
        // displayed.
        birthdayTime = netBirthday
        tv_birthday.setText(localBirthday)
    }

    override fun showCheckBirthdayFail() {
        Toast.makeText(this,getString(R.string.prompt_hint),Toast.LENGTH_SHORT).show()
    }

    override fun close(skip: Boolean) {
        Log.i(TAG,"close")
        val data = Intent()
        // The same LoginResult that came in is sent back, so the caller continues with it.
        data.putExtra("resp",resp)
        // The caller always gets resp back on this path.
        setResult(RESULT_OK, data);
        finish()
    }

    override fun toastCheckBirthdayNull() {
        ToastUtils.showShort(getString(R.string.write_birthday))
    }

    override fun toastCheckNameNull() {
        ToastUtils.showShort(getString(R.string.write_name))
    }

    override fun toastNetworkError() {
        Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show()
    }

    override fun toastWebServiceError() {
        TODO("not implemented")
    }

    override fun toastInternalError() {
        TODO("not implemented")
    }
}
