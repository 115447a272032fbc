package com.belnotra.sysdk.ui.base

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.http.CallStores
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.http.exception.ApiException
import com.belnotra.sysdk.manager.DialogManager
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ToastUtils
import com.belnotra.sysdk.widget.CountDownTimerTextView
import retrofit2.Call

/**
 * The SDK's dialogs: the layout and style are found by name, the views by id name. Calls made
 * through request are cancelled when the dialog goes.
 */
abstract class BaseDialog : DialogFragment() {

    lateinit var mActivity: Activity

    private lateinit var mRootView: View

    private val mCallStores = CallStores()

    abstract fun getLayoutName(): String

    abstract fun initView()

    abstract fun initData()

    abstract fun initListener()

    /**
     * 85% of the screen width, e.g. 918 px on a screen 1080 px wide.
     */
    open fun getDialogWidth(): Int = (SdkConstants.getScreenWidth() * 0.85f).toInt()

    open fun getDialogHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    open fun getCancelAble(): Boolean = true

    open fun getStyleName(): String? = "mw_style_dialog_default"

    /**
     * The back key of a cancelable dialog.
     */
    open fun onBackPressed() {
        dismissAllowingStateLoss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an activity may host these dialogs; any other context throws here.
        mActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null style name keeps the platform's default dialog style.
        getStyleName()?.let { setStyle(STYLE_NO_TITLE, ResourceUtils.getStyleId(mActivity, it)) }
        DialogManager.addBaseDialog(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A touch outside never closes it; only the back key and the dialog's own buttons do.
        dialog.setCanceledOnTouchOutside(false)
        // Every back event is consumed, so a non-cancelable dialog ignores back, and onBackPressed
        // runs once per press, on key up.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && getCancelAble()) {
                onBackPressed()
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(ResourceUtils.getLayoutId(mActivity, getLayoutName()), container, false)
        return mRootView
    }

    /**
     * Sets the dialog up once its window holds the view, so a dialog may close itself from here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        initListener()
        initData()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(getDialogWidth(), getDialogHeight())
    }

    override fun onDestroy() {
        // Pending calls are cancelled so no handler runs against a destroyed dialog.
        mCallStores.clear()
        DialogManager.removeBaseDialog(this)
        super.onDestroy()
    }

    fun findView(viewIdName: String): View {
        return mRootView.findViewById(ResourceUtils.getViewId(mActivity, viewIdName))
    }

    @Suppress("UNCHECKED_CAST")
    @JvmName("findViewTyped")
    fun <T : View> findView(viewIdName: String): T {
        // The cast is unchecked; asking for the wrong view type throws ClassCastException where
        // the result is used.
        return mRootView.findViewById<View>(ResourceUtils.getViewId(mActivity, viewIdName)) as T
    }

    fun setClickListener(viewIdName: String, block: (View) -> Unit) {
        findView(viewIdName).setOnClickListener { block(it) }
    }

    fun showToast(msg: String) {
        ToastUtils.showToast(mActivity, msg)
    }

    /**
     * Has the server send an SMS code of the type (see ApiService.sendSms) to the mobile; the
     * button counts down once it is sent.
     */
    fun sendSmsCode(mobile: String, type: Int, button: CountDownTimerTextView) {
        // The key follows type with no separator, e.g. "appid=A&mobile=M&type=1" then the key.
        val sign = "appid=${SdkConstants.APP_ID}&mobile=$mobile&type=$type${SdkConstants.CLIENT_KEY}"
        request(RetrofitClient.api.sendSms(mobile, type, MD5Util.md5(sign))) {
            showToast("短信验证码已发送到您的手机，请注意查收")
            button.startCountDown()
        }
    }

    /**
     * Runs a server call: a loading dialog while it runs, the error as a toast, then the handlers.
     * The success handlers get the reply's data.
     */
    fun <T> request(
        call: Call<BaseResp<T>>,
        error: ((ApiException) -> Unit)? = null,
        showLoading: Boolean = true,
        showToast: Boolean = true,
        onComplete: (() -> Unit)? = null,
        onSuccess: ((T) -> Unit)? = null,
        success: ((T) -> Unit)? = null
    ) {
        // Stored first so the call is cancelled if the dialog goes before the reply.
        mCallStores.add(call)
        Network.request<T> {
            showDialog = showLoading
            showErrorToast = showToast
            // Both handlers run on success; a trailing lambda at the call site becomes success.
            this.onSuccess {
                onSuccess?.invoke(it)
                success?.invoke(it)
            }
            error?.let { this.onError(it) }
            this.onComplete { onComplete?.invoke() }
            request(mActivity, call)
        }
    }

    /**
     * Shows the dialog over the activity, from any thread.
     */
    fun show(activity: Activity) {
        // Set before showing, so mActivity is usable even before onAttach.
        mActivity = activity
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(activity)
        } else {
            activity.runOnUiThread { showNow(activity) }
        }
    }

    private fun showNow(activity: Activity) {
        // Showing over a finishing or destroyed activity would throw, so the dialog is dropped.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        try {
            // The tag is the class's simple name.
            show(activity.fragmentManager, javaClass.simpleName)
        } catch (e: IllegalStateException) {
            // the activity has saved its state; show it anyway
            activity.fragmentManager.beginTransaction().add(this, javaClass.simpleName).commitAllowingStateLoss()
        }
    }
}
