/*
 * Shows three permission switches whose icons change to the opened state once their permissions
 * are granted, and opens the system permission page for a switch when it is tapped. init sets the
 * icons at start, and handleSystemPermissionBack repeats the same checks so the icons can be
 * refreshed later. An icon is only ever set to opened and never reset.
 */
package rings.uwity.show.activity

import android.view.View

import com.dalravik.bcut.down.R
import com.hjq.permissions.XXPermissions

import kotlinx.android.synthetic.main.activity_ring_permission.*

import rings.uwity.show.base.BaseActivity

/**
 *  权限设置页面
 */
class RingPermissionActivity : BaseActivity(),
        View.OnClickListener {

    /**
     * Repeats init's three checks, so a grant made on a system page shows up without reopening the
     * screen.
     */
    override fun handleSystemPermissionBack() {
        super.handleSystemPermissionBack()
        if (XXPermissions.isGranted(context, "android.permission.WRITE_SETTINGS")) {
            ib_btn2.setImageResource(R.mipmap.icon_opened_pms)
        }
        // With several permissions, isGranted is true only when all of them are granted, so one
        // missing call or contact permission leaves ib_btn3 unchanged.
        if (XXPermissions.isGranted(context, "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                "android.permission.USE_SIP", "android.permission.READ_PHONE_NUMBERS",
                "android.permission.ANSWER_PHONE_CALLS", "com.android.voicemail.permission.ADD_VOICEMAIL",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
                "android.permission.READ_CONTACTS")) {
            ib_btn3.setImageResource(R.mipmap.icon_opened_pms)
        }
        if (XXPermissions.isGranted(context, "android.permission.ACCESS_NOTIFICATION_POLICY")) {
            ib_btn4.setImageResource(R.mipmap.icon_opened_pms)
        }
    }

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("权限设置")
        ib_btn1.setOnClickListener(this)
        if (XXPermissions.isGranted(context, "android.permission.WRITE_SETTINGS")) {
            ib_btn2.setImageResource(R.mipmap.icon_opened_pms)
        }
        ib_btn2.setOnClickListener(this)

        ib_btn3.setOnClickListener(this)
        if (XXPermissions.isGranted(context, "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                        "android.permission.USE_SIP", "android.permission.READ_PHONE_NUMBERS",
                        "android.permission.ANSWER_PHONE_CALLS", "com.android.voicemail.permission.ADD_VOICEMAIL",
                        "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
                        "android.permission.READ_CONTACTS")) {
            ib_btn3.setImageResource(R.mipmap.icon_opened_pms)
        }

        if (XXPermissions.isGranted(context, "android.permission.ACCESS_NOTIFICATION_POLICY")) {
            ib_btn4.setImageResource(R.mipmap.icon_opened_pms)
        }
        ib_btn4.setOnClickListener(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_ring_permission


    /**
     * Views are compared by identity. ib_btn2, ib_btn3 and ib_btn4 each open the system page for
     * the same permissions that init checks for that button, and any other view falls through with
     * no action.
     */
    override fun onClick(v: View?) {
        when(v) {
            ib_btn2 -> {
                XXPermissions.startPermissionActivity(this, "android.permission.WRITE_SETTINGS")
            }
            ib_btn3 -> {
                // Requests the whole phone, call log and contacts group on one page, matching the
                // list checked for ib_btn3.
                XXPermissions.startPermissionActivity(this, listOf("android.permission.READ_PHONE_STATE",
                        "android.permission.CALL_PHONE", "android.permission.USE_SIP",
                        "android.permission.READ_PHONE_NUMBERS", "android.permission.ANSWER_PHONE_CALLS",
                        "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.READ_CALL_LOG",
                        "android.permission.WRITE_CALL_LOG", "android.permission.READ_CONTACTS"))
            }
            ib_btn4 -> {
                XXPermissions.startPermissionActivity(this, "android.permission.ACCESS_NOTIFICATION_POLICY")
            }
        }
    }
}
