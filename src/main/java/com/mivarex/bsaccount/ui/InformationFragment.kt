/*
 * Shows the signed-in user's profile screen (avatar, nickname, uid, gender, birthday, address) and
 * lets the user edit the avatar, nickname, gender and birthday. The screen is filled first from
 * the locally cached token profile, then from the presenter's profile fetch. Each edit opens a
 * bottom dialog or system activity, hands the chosen value to the presenter, and the presenter
 * reports back through the InformationContract.View callbacks, which update the matching row. The
 * avatar edit is a two-step activity chain: the camera or album result is cropped, and only the
 * crop result is uploaded. Error pages, token expiry and the profile-changed broadcast are
 * delegated to the host activity or the AccountManager.
 */
package com.mivarex.bsaccount.ui

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.bsaccount.ApplicationDelegate
import com.mivarex.bsaccount.R
import com.mivarex.bsaccount.data.UserProfileWithBind
import com.mivarex.bsaccount.data.source.local.am.BsAccount
import com.mivarex.bsaccount.injection.Injection
import com.mivarex.bsaccount.view.CircleImageView
import com.mivarex.bsaccount.view.dpToPx
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UriUtils
import com.bumptech.glide.Glide

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import miui.app.DatePickerDialog
import miui.widget.DatePicker

import org.json.JSONObject

class InformationFragment : Fragment(), InformationContract.View {

    /**
     * Never assigned in this class; the presenter built in onCreate is expected to set it, and it
     * is read from onViewCreated on, so it must be set by then or the lateinit access throws.
     */
    override lateinit var mPresenter: InformationContract.Presenter

    /**
     * These four views belong to the currently open nickname dialog; they are kept as fields so
     * the showCheckName* callbacks can restyle that dialog, and each new dialog overwrites them.
     */
    private var mTvLimit: TextView? = null
    private var mTvCheckName: TextView? = null
    private var mBtnConfirm: Button? = null
    private var mNickNameInputContainer: LinearLayout? = null

    /**
     * Held so the date-set listener can dismiss the picker after handling the chosen date.
     */
    internal var pvCustomTime: DatePickerDialog? = null
    private var imgFile: File? = null  //相机图片保存路径
    private var imgUri: Uri? = null//图片uri
    /**
     * Output file of the crop activity; set in cropPhoto before the crop starts and read when
     * REQUEST_CROP returns.
     */
    private var mCutUri: Uri? = null

    /**
     * Last profile received from the presenter; setAvatar keeps its avatar field in step with what
     * is shown.
     */
    private var userProfile: UserProfileWithBind? = null

    private val PREF_TOP_PROFILE = "pref_top_profile" //用于切图后，记录tag
    /**
     * The PREF_* strings are only passed to the presenter as keys that say which field is being
     * changed.
     */
    private val PREF_BBS_NICKNAME = "pref_bbs_nickname"
    private val PREF_BBS_GENDER = "pref_bbs_gender"
    private val PREF_BBS_BIRTHDAY = "pref_bbs_birthday"

    /**
     * The three request codes must stay distinct, since onActivityResult tells the camera, crop
     * and album results apart only by them.
     */
    private var REQUEST_TAKE_PHOTO = 0//用于拍完照片后的回调判断
    private val REQUEST_CROP = 1  //用于切完图片后的回调判断
    private val SCAN_OPEN_PHONE = 2//用于打开本地图片后的回调判断

    /**
     * Created on the thread that builds the fragment; used only for the delayed error-animation
     * stop, and cleared in onDestroyView so no callback runs after the view is gone.
     */
    private val mHandler = Handler()

    companion object {
        const val TAG = "InformationFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The constructed presenter is not stored here; only the mPresenter field is used
        // afterwards.
        InformationPresenter(this,
                Injection.provideAccountRepository(context!!.applicationContext))

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_information, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners and cached data need the inflated view, so this runs in onViewCreated rather
        // than onCreateView.
        initView()
        initData()
        // Then the server's profile, as the account home does; a failure shows the host's error page.
        getUserInfo()
    }

    private fun initView() {
        // Every row click passes the host activity; each dialog method does nothing when it is
        // null.
        view!!.findViewById<LinearLayout>(R.id.ll_avatar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateAvatar(activity)
            }
        })

        view!!.findViewById<LinearLayout>(R.id.fl_nickname).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateName(activity, PREF_BBS_NICKNAME)
            }
        })

        view!!.findViewById<LinearLayout>(R.id.fl_gender).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateGender(activity, PREF_BBS_GENDER)
            }
        })

        view!!.findViewById<LinearLayout>(R.id.fl_birthday).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateBirthday(activity, PREF_BBS_BIRTHDAY)
            }
        })

    }

    private fun initData(){

        // Cached profile from the stored access token, shown at once so the screen is not empty
        // while the server fetch runs; if there is no token or profile, the rows keep their layout
        // defaults until updateUserInfo arrives.
        val profile = Injection.provideAccountRepository(context!!).getAccessToken()?.profile
        if (profile != null) {
            setAvatar(profile.avatar)
            showNickName(profile.nickname)
            val tvUid = view!!.findViewById<TextView>(R.id.tv_shark_uid)
            tvUid.text = profile.uid
            updateGenderResult(PREF_BBS_GENDER, profile.gender)
            // Birthday is turned into a string so setBirthday can treat "0" as not set.
            setBirthday(profile.birthday.toString())
            showAddress(profile.address)
        }
    }


    private fun getUserInfo(){
        Log.i(TAG, "getUserInfo")
        mPresenter.getProfile()
    }

    private fun updateAvatar(activity: Activity?):Boolean {
        Log.i(TAG, "updateAvatar")

        showAvatar(activity)
        return true
    }

    private fun updateName(activity: Activity?, key: String):Boolean {
        Log.i(TAG, "updateName")

        // The presenter decides the hint and calls showNameDialog back, so the dialog opens only
        // through that callback.
        mPresenter.showNameView(activity, key)
        return true
    }

    override fun showNameDialog(activity: Activity?, key: String, nameHint: String){
        showTextDialog(activity, key, nameHint)
    }

    private fun updateGender(activity: Activity?, key: String):Boolean {
        Log.i(TAG, "updateGender")

        showGenderDialog(activity, key)
        return true
    }

    private fun updateBirthday(activity: Activity?, key: String):Boolean {
        Log.i(TAG, "updateBirthday")

        showBirthdayDiolog(activity, key)
        return true
    }

    /**
     * Bottom sheet with camera and album choices; each choice starts an activity for result and
     * closes the sheet, and the actual upload happens later in onActivityResult.
     */
    private fun showAvatar(activity: Activity?) {
        if (activity != null) {
            val layoutInflater = LayoutInflater.from(activity)
            val view = layoutInflater.inflate(R.layout.dialog_avatar, null)
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setView(view)
            dialog.setCanceledOnTouchOutside(true)
            val rbPhoto = view.findViewById<RadioButton>(R.id.rb_photo)
            val rbAlbum = view.findViewById<RadioButton>(R.id.rb_album)
            val btnCancel = view.findViewById<Button>(R.id.btn_cancel)

            rbPhoto.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    takePhoto()
                    dialog.dismiss()
                }

            })

            rbAlbum.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ChoosePhoto()
                    dialog.dismiss()
                }
            })

            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })
            val window = dialog?.window
            window?.setBackgroundDrawable(activity.getDrawable(R.drawable.bg_dialog_bottom))
            window?.setWindowAnimations(R.style.picker_view_slide_anim)
            dialog?.show()
            // Runs after show(), once the dialog has placed the view in its window hierarchy; it
            // clears the padding of every ancestor so the sheet spans the full window width.
            var parent = view.getParent()
            while (parent is ViewGroup) {
                val viewGroup = parent
                viewGroup.setPadding(0, 0, 0, 0)
                parent = viewGroup.getParent()
            }
        }
    }

    private fun showTextDialog(activity: Activity?, key: String, nameHint: String) {
        if (activity != null) {
            val layoutInflater = LayoutInflater.from(activity)
            val view = layoutInflater.inflate(R.layout.dialog_txt_change, null)
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setView(view)
            dialog.setCanceledOnTouchOutside(true)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            // Fresh views from this dialog replace the ones held from any earlier dialog, so
            // presenter callbacks always style the latest one.
            mTvLimit = view.findViewById<TextView>(R.id.tv_limit)
            mTvCheckName = view.findViewById<TextView>(R.id.tv_check_name)
            val etName = view.findViewById<EditText>(R.id.et_name)
            val tvCancel = view.findViewById<Button>(R.id.tv_cancel)
            mBtnConfirm = view.findViewById<Button>(R.id.tv_confirm)
            mNickNameInputContainer = view.findViewById<LinearLayout>(R.id.ll_input_container)

            tvTitle.setText(activity.getString(R.string.modify_nick_name))
            mTvLimit?.visibility = View.VISIBLE
            mTvLimit?.setText(getString(R.string.name_length_in_modify, 0, 10))

            // Only afterTextChanged does work: it refreshes the counter with the current length
            // and a limit of 10, then asks the presenter to validate; the result comes back
            // through one of the showCheckName* callbacks.
            etName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val length = etName?.length() ?: 0
                    mTvLimit?.setText(getString(R.string.name_length_in_modify, length, 10))
                    mPresenter.checkName(key, etName.text.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })

            etName.hint = nameHint

            // Input frame switches between the focused and the normal background; the check
            // callbacks may later replace it with the error background.
            etName.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_inputting)
                    } else {
                        mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_normal)
                    }
                }

            })

            tvCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })

            // Confirm sends the text for a final check and update, then closes the dialog right
            // away, so any result after that is reported by toast or row update, not in this
            // dialog.
            mBtnConfirm?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mPresenter.checkAndUpdateName(key, etName.text.toString())
                    dialog.dismiss()
                }
            })
            val window = dialog?.window
            window?.setBackgroundDrawable(activity.getDrawable(R.drawable.bg_dialog_bottom))
            window?.setWindowAnimations(R.style.picker_view_slide_anim)
            dialog?.show()
            var parent = view.getParent()
            while (parent is ViewGroup) {
                val viewGroup = parent
                viewGroup.setPadding(0, 0, 0, 0)
                parent = viewGroup.getParent()
            }
        }
    }

    private fun showGenderDialog(activity: Activity?, key: String) {
        if (activity != null) {
            val layoutInflater = LayoutInflater.from(activity)
            val view = layoutInflater.inflate(R.layout.dialog_gender, null)
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setView(view)
            dialog.setCanceledOnTouchOutside(true)
            val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
            val rgGender = view.findViewById<RadioGroup>(R.id.rg_gender)

            // Local to this dialog: 1 for male, 2 for female, -1 when nothing is checked; both
            // listeners read the same captured variable.
            var gender = -1

            rgGender.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    when(checkedId) {
                        R.id.rb_male -> {
                            gender = 1
                        }
                        R.id.rb_female -> {
                            gender = 2
                        }
                        else -> {
                            gender = -1
                        }
                    }

                    // One button doubles as cancel and confirm; e.g. checking rb_female sets
                    // gender to 2, so the button turns green and reads confirm.
                    if (gender > 0) {
                        btnCancel.setTextColor(ContextCompat.getColor(activity, R.color.green_00c65e))
                        btnCancel.text = getString(R.string.confirm)
                    } else {
                        btnCancel.setTextColor(ContextCompat.getColor(activity, R.color.text_hint))
                        btnCancel.text = getString(R.string.cancel)
                    }
                }
            })

            // With gender still -1 the button only dismisses; a positive value is sent to the
            // presenter first.
            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (gender > 0) {
                        mPresenter.updateGender(key, gender)
                    }
                    dialog.dismiss()
                }
            })

            val window = dialog?.window
            window?.setBackgroundDrawable(activity.getDrawable(R.drawable.bg_dialog_bottom))
            window?.setWindowAnimations(R.style.picker_view_slide_anim)
            dialog?.show()
            var parent = view.getParent()
            while (parent is ViewGroup) {
                val viewGroup = parent
                viewGroup.setPadding(0, 0, 0, 0)
                parent = viewGroup.getParent()
            }
        }
    }

    private fun showBirthdayDiolog(activity: Activity?, key: String) {
        if (activity != null) {
            // Picked year, zero-based month and day go straight into Calendar.set, whose months
            // are zero-based too, and the result is formatted as yyyy-MM-dd for judgeTime.
            val listener = object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    val calendar = Calendar.getInstance()
                    calendar.set(year, monthOfYear, dayOfMonth)
                    judgeTime(SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()), activity, key)
                    pvCustomTime?.dismiss()
                }
            }
            // The picker opens on the year, zero-based month and day given here rather than on the
            // current birthday.
            pvCustomTime = DatePickerDialog(activity, listener, 1995, 0, 1)
            pvCustomTime?.show()
        }

    }

    /**
     * Both dates pass through the same yyyy-MM-dd format, so each becomes local midnight and their
     * difference is a whole number of days.
     */
    fun judgeTime(time: String, act: Activity, key: String) {
        val myFmt: SimpleDateFormat
        val parseCurrentTime: Date
        val currentTime: String
        val insertTime: Date
        myFmt = SimpleDateFormat("yyyy-MM-dd")
        currentTime = myFmt.format(Date())

        insertTime = myFmt.parse(time)
        parseCurrentTime = myFmt.parse(currentTime)

        // Example: a date one day after today gives (today minus tomorrow) / 86400000 = -1 and is
        // rejected; today itself gives 0 and is accepted.
        val days = (parseCurrentTime.time - insertTime.time) / (24 * 60 * 60 * 1000)
        Log.i(TAG, "insertTime = $insertTime--  parseCurrentTime = $parseCurrentTime-- days = $days")
        if (days >= 0) {
            // Birthday is sent as epoch milliseconds at local midnight of the chosen day, the same
            // form setBirthday later reads back.
            mPresenter.updateBirthday(key, insertTime.time)
        } else {
            Toast.makeText(act, act.getString(R.string.prompt_hint), Toast.LENGTH_SHORT).show()
        }
    }

    fun takePhoto() {

        Log.i(TAG, "takePhoto")
        // Name is "photo_" plus a fourteen-digit timestamp down to the second, so two captures
        // within one second share a file name.
        val fileName =
            "photo_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date())//用日期作为文件名

        val photoDirPath = Environment.getExternalStorageDirectory().toString() + "/take_photo"

        val path = File(photoDirPath)

        if (!path.exists()) {
            path.mkdirs()
        }

        val image = File(path, "$fileName.png")
        // imgFile and imgUri must survive until the camera returns, because cropPhoto reads them
        // for the REQUEST_TAKE_PHOTO result.
        imgFile = image
        imgUri = Uri.fromFile(image)
        val openCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        openCameraIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // With EXTRA_OUTPUT the camera writes the full image into imgUri instead of returning data
        // in the result intent.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
        openCameraIntent.putExtra("return-data", false)
        startActivityForResult(openCameraIntent, REQUEST_TAKE_PHOTO)
    }

    fun ChoosePhoto() {
        Log.i(TAG, "ChoosePhoto")
        //打开本地图片
        val openAlbumIntent = Intent(Intent.ACTION_PICK)
        openAlbumIntent.type = "image/*"
        startActivityForResult(openAlbumIntent, SCAN_OPEN_PHONE)
    }

    /**
     * Crops to a 1:1 square scaled to 800 by 800; fromCapture decides whether the crop overwrites
     * the captured file or writes a new timestamped file in the same directory.
     */
    private fun cropPhoto(uri: Uri?, fromCapture: Boolean) {
        Log.i(TAG, "cropPhoto")
        val intent = Intent("com.android.camera.action.CROP")  //打开系统自带的裁剪图片的intent
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // 设置裁剪区域的宽高比例
        intent.putExtra("scale", true)
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        // 设置裁剪区域的宽度和高度
        intent.putExtra("outputX", 800)
        intent.putExtra("outputY", 800)
        // 取消人脸识别
        intent.putExtra("noFaceDetection", true)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("return-data", false)
        // 图片输出地址
        if (fromCapture) {
            // A camera photo is cropped in place, so the upload later reads the same file the
            // camera wrote.
            mCutUri = Uri.fromFile(imgFile)
        } else {
            val fileName =
                "photo_" + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date())
            val cropFile =
                File(Environment.getExternalStorageDirectory().toString() + "/take_photo/", "$fileName.png")

            if (!cropFile.parentFile.exists()) {
                cropFile.parentFile.mkdirs()
            }
            mCutUri = Uri.fromFile(cropFile)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCutUri)
        // Asks the media scanner to index the source image before the crop activity starts.
        val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        scannerIntent.data = uri
        this@InformationFragment.context!!.sendBroadcast(scannerIntent)
        startActivityForResult(intent, REQUEST_CROP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results from any of the three activities are ignored, leaving the
        // avatar unchanged.
        if (resultCode != Activity.RESULT_OK){
            return
        }

        Log.i(TAG, "data = $data")

        // Camera and album results each lead to a crop; only the crop result triggers the upload.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            cropPhoto(imgUri, true)
        } else if (requestCode == REQUEST_CROP) {

            val uri = mCutUri
            // If mCutUri is null, for instance when no crop was started from this instance, the
            // result is ignored.
            if (uri != null) {
                val file = UriUtils.uri2File(uri)
                mPresenter.updateAvatar(PREF_TOP_PROFILE, file)
            }
        } else if (requestCode == SCAN_OPEN_PHONE) {
            // An album result without data hands a null URI to cropPhoto.
            cropPhoto(data?.data, false)
        }

    }

    /**
     * Ignored while the fragment is detached or the profile is null, so a late presenter reply
     * cannot touch a missing view.
     */
    override fun updateUserInfo(profile: UserProfileWithBind?) {
        if (!isAdded || profile == null) return
        userProfile = profile
        setAvatar(profile.avatar)
        showNickName(profile.nickName)
        val tvUid = view!!.findViewById<TextView>(R.id.tv_shark_uid)
        tvUid.text = profile.uid
        updateGenderResult(PREF_BBS_GENDER, profile.gender)
        setBirthday(profile.birthday.toString())
        showAddress(profile.address)
    }

    private fun showNickName(nickName: String?) {
        if (!TextUtils.isEmpty(nickName)) {
            view!!.findViewById<TextView>(R.id.tv_nickname_detail).text = nickName
        } else {
            view!!.findViewById<TextView>(R.id.tv_nickname_detail).text = getString(R.string.no_setting)
        }
    }

    private fun showAddress(address: String?) {
        if (!TextUtils.isEmpty(address)) {
            view!!.findViewById<TextView>(R.id.tv_detail_city).text = address
        } else {
            view!!.findViewById<TextView>(R.id.tv_detail_city).text = getString(R.string.no_setting)
        }
    }

    /**
     * Valid name: confirm is enabled and the message hidden; the other showCheckName* callbacks
     * disable confirm, show a reason and switch the input frame to the error background.
     */
    override fun showCheckNameOk() {
        val context = context
        if (context != null) {
            mBtnConfirm?.isEnabled = true
            mTvCheckName?.visibility = View.GONE
            mTvLimit?.setTextColor(context.getColor(R.color.text_hint))
            mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_inputting)
        }
    }

    override fun showCheckNameError(code: Int) {
        Log.i(TAG, "error_code = $code")
        val context = context
        if (context != null) {
            mBtnConfirm?.isEnabled = false
            mTvCheckName?.visibility = View.VISIBLE
            mTvCheckName?.text = getString(R.string.check_name)
            mTvLimit?.setTextColor(context.getColor(R.color.text_hint))
            mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_error)
        }
    }

    override fun showCheckNameExpression() {
        val context = context
        if (context != null) {
            mBtnConfirm?.isEnabled = false
            mTvCheckName?.visibility = View.VISIBLE
            mTvCheckName?.text = getString(R.string.check_name_expression)
            mTvLimit?.setTextColor(context.getColor(R.color.text_hint))
            mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_error)
        }
    }

    override fun showCheckNameNetworkError() {
        val context = context
        if (context != null) {
            mBtnConfirm?.isEnabled = false
            mTvCheckName?.visibility = View.VISIBLE
            mTvCheckName?.text = getString(R.string.check_name_network)
            mTvLimit?.setTextColor(context.getColor(R.color.text_hint))
            mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_error)
        }
    }

    /**
     * Length errors alone colour the counter red; the other failures keep it in the hint colour.
     */
    override fun showCheckNameTooLong() {
        val context = context
        if (context != null) {
            mBtnConfirm?.isEnabled = false
            mTvCheckName?.visibility = View.VISIBLE
            mTvCheckName?.text = getString(R.string.check_name_long)
            mTvLimit?.setTextColor(context.getColor(R.color.red_fb3b26))
            mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_error)
        }
    }

    override fun showCheckNameTooShort() {
        val context = context
        if (context != null) {
            mBtnConfirm?.isEnabled = false
            mTvCheckName?.visibility = View.VISIBLE
            mTvCheckName?.text = getString(R.string.check_name_short)
            mTvLimit?.setTextColor(context.getColor(R.color.red_fb3b26))
            mNickNameInputContainer?.setBackgroundResource(R.drawable.bg_information_error)
        }
    }

    override fun toastCheckNameNetworkError() {
        ToastUtils.showShort(R.string.check_name_network)
    }

    override fun toastCheckNameError(code: Int) {
        ToastUtils.showShort(R.string.check_name)
    }

    /**
     * Writes the new name directly, without the empty-name fallback showNickName applies.
     */
    override fun updateNameResult(data: String) {
        view?.findViewById<TextView>(R.id.tv_nickname_detail)?.text = data
    }

    /**
     * Gender codes match the dialog: 1 is male, 2 is female, and any other value shows the not-set
     * text.
     */
    override fun updateGenderResult(key: String, data: Int) {
        when(data) {
            1 -> {
                view?.findViewById<TextView>(R.id.tv_detail_gender)?.text = getString(R.string.gender_man)
            }
            2 -> {
                view?.findViewById<TextView>(R.id.tv_detail_gender)?.text = getString(R.string.gender_woman)
            }
            else -> {
                view?.findViewById<TextView>(R.id.tv_detail_gender)?.text = getString(R.string.no_setting)
            }
        }
    }

    override fun updateBirthdayResult(key: String, data: String) {
        setBirthday(data)
    }

    /**
     * "0" means no birthday; anything else is read as epoch milliseconds, e.g. a stored 0 shows
     * the not-set text.
     */
    private fun setBirthday(data: String) {
        if (data != "0") {
            view?.findViewById<TextView>(R.id.tv_detail_birthday)?.text = timeFormat(data)
        } else {
            view?.findViewById<TextView>(R.id.tv_detail_birthday)?.text = getString(R.string.no_setting)
        }
    }

    override fun updateAvatarResult(img: String) {
        setAvatar(img)
    }

    private fun setAvatar(img: String?) {
        val avatar = view?.findViewById<CircleImageView>(R.id.iv_user_avatar)
        if (avatar != null) {
            val context = context
            if (context != null) {
                // Keeps the stored profile's avatar equal to what is displayed, storing "" for a
                // null image.
                userProfile?.apply {
                    this.avatar = img ?: ""
                }
                // Glide loads the image at 30 dp square with the default avatar as placeholder and
                // error image; an empty value shows the default directly.
                if (!TextUtils.isEmpty(img)) {
                    Glide.with(context)
                        .load(img)
                        .asBitmap()
                        .placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar)
                        .override(dpToPx(30, context), dpToPx(30, context))
                        .dontAnimate()
                        .into(avatar)
                } else {
                    avatar.setImageDrawable(context.getDrawable(R.drawable.ic_avatar))
                }
            }
        }
    }


    override fun toastNetworkError() {
        ToastUtils.showShort(R.string.network_error)
    }

    /**
     * This overload only logs; the one below shows the server message as a toast.
     */
    override fun showError(key: String, code: Int, msg: String) {
        Log.i(TAG, "key = $key--- error_code = $code--- error_msg = $msg")
    }

    override fun showError(code:Int, msg: String) {
        ToastUtils.showShort(msg)
    }

    override fun toastTokenExpired() {
        // Nothing happens when the host is gone or finishing; otherwise the user is told and sent
        // to re-confirm the account.
        if (activity != null && !activity!!.isFinishing) {
            ToastUtils.showShort(R.string.token_expired)
            showAccountVerifyPage()
        }
    }

    private fun showAccountVerifyPage(){
        // Without an account there is nothing to confirm, so the flow falls through to close().
        val account = BsAccount(context!!.applicationContext).getInstance().getBsAccount()
        if (account != null) {
            // confirmCredentials with the activity lets AccountManager start the confirmation
            // screen itself; the callback has no handler argument, so AccountManager delivers it
            // on the main thread.
            val future = AccountManager.get(context!!.applicationContext)
                    .confirmCredentials(account, null, activity, object : AccountManagerCallback<Bundle> {
                        override fun run(future: AccountManagerFuture<Bundle>?) {
                            try {
                                val bnd = future!!.result
                                val isConfirmed = bnd!!.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
                                // Confirmed credentials reload the profile; a refusal or any
                                // exception from the result finishes the host activity.
                                if (isConfirmed) {
                                    getUserInfo()
                                } else {
                                    close()
                                }
                            } catch (e: OperationCanceledException) {
                                e.printStackTrace()
                                close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                close()
                            } catch (e: AuthenticatorException) {
                                e.printStackTrace()
                                close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                close()
                            }

                        }
                    }, null)

            // A returned future means the callback will decide; only a null future reaches close()
            // here.
            if (future != null)return
        }
        close()
    }

    override fun close() {
        Log.i(TAG, "close")
        activity?.finish()
    }

    override fun toastImgFormatUnSupported() {
        ToastUtils.showShort(R.string.image_format_not_support)
    }

    override fun toastNameContainForbiddenWords() {
        ToastUtils.showShort(R.string.name_contain_forbidden_words)
    }

    /**
     * The string is parsed as epoch milliseconds and formatted in the device time zone as
     * yyyy-MM-dd.
     */
    private fun timeFormat(str: String) : String{
        return SimpleDateFormat("yyyy-MM-dd").format(str.toLong())
    }

    /**
     * Error-page calls cast the host to NetworkErrorView, so the host activity must implement it
     * or the cast throws.
     */
    override fun showDataLoadErrorPage() {
        if (activity != null && !activity!!.isFinishing) {
            (activity as NetworkErrorView).setDataLoadErrorPageVisibility(true)
        }
    }

    override fun showNetworkErrorPage() {
        if (activity != null && !activity!!.isFinishing) {
            (activity as NetworkErrorView).setNetworkErrorPageVisibility(true)
        }
    }

    /**
     * Only the data-load page is hidden here; the network error page keeps its state.
     */
    override fun hideErrorPage() {
        if (activity != null && !activity!!.isFinishing) {
            (activity as NetworkErrorView).setDataLoadErrorPageVisibility(false)
        }
    }

    /**
     * Any earlier pending stop is dropped first, so repeated calls restart the 2000 ms delay
     * before the animation is switched off.
     */
    override fun stopErrorAnim() {
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            if (activity != null && !activity!!.isFinishing) {
                (activity as NetworkErrorView).setNetworkErrorAnim(false)
            }
        }, 2000)
    }

    override fun sendUserInfoChangedBroadcast() {
        val intent = Intent()
        intent.action = "com.mivarex.bsaccount.broadcast.ACTION.USER_INFO_CHANGED"
        // Limiting the intent to this app's package keeps the broadcast inside the app; with no
        // context nothing is sent.
        intent.setPackage(context?.packageName)
        context?.apply {
            sendBroadcast(intent)
        }
    }

    /**
     * Makes markProfileCompleted report at most once per fragment instance.
     */
    private var hasMarkCompletedProfile = false

    override fun markProfileCompleted() {
        if (!hasMarkCompletedProfile) {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("page", 2)
                BsEventAgent.getInstance(ApplicationDelegate.app).onEvent(1610003L,
                        jsonObject.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Set even when sending failed, so a failed report is not retried.
            hasMarkCompletedProfile = true
        }
    }

    /**
     * Drops the pending delayed animation stop so it cannot reach the activity after the view is
     * destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mHandler.removeCallbacksAndMessages(null)
    }
}
