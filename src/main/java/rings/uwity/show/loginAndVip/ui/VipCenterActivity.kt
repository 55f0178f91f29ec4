/*
 * Lists the VIP goods and buys the chosen one. init loads the goods into the adapter, and a tap
 * moves the selection. buy needs a signed-in user, creates an order and then checks that order's
 * status once. The loading dialog opened in buy stays up across both requests and is closed by
 * whichever answer ends the chain.
 */
package rings.uwity.show.loginAndVip.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalravik.bcut.down.R
import com.google.gson.JsonObject
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.login_activity_vip_center.*
import org.jetbrains.anko.startActivity
import rings.uwity.show.activity.PrivacyActivity
import rings.uwity.show.adapter.VipPriceAdapter
import rings.uwity.show.base.BaseActivity
import rings.uwity.show.config.ConfigManager
import rings.uwity.show.loginAndVip.model.OrderStatusModel
import rings.uwity.show.loginAndVip.model.VipGoodsModel
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SimpleParser

/**
 * desc: 会员中心 — the VIP goods from the backend; buying needs a signed-in user, makes an order and
 * asks the backend whether it was paid (the payment itself is a stand-in that never pays).
 */
class VipCenterActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context?) {
            context?.startActivity<VipCenterActivity>()
        }
    }

    private val adapter = VipPriceAdapter()
    /**
     * Index into adapter.data, starting at 0, so the first row is bought if the user never taps.
     * It changes only when the adapter's selectPosition returns true.
     */
    private var selected = 0

    override fun getLayoutId(): Int = R.layout.login_activity_vip_center

    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.setTitle("会员中心")
        recycler_vip.layoutManager = LinearLayoutManager(this)
        recycler_vip.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> if (adapter.selectPosition(position)) selected = position }
        btn_buy.setOnClickListener { buy() }
        tv_notice.setOnClickListener { PrivacyActivity.start(this, 2) }
        loadGoods()
    }

    private fun loadGoods() {
        // The anonymous SimpleParser subclass keeps GoodsAnswer as its type argument for parsing.
        // A non-200 answer leaves the list as it was, and a failure is only printed.
        RxHttp.postForm("api/getVipGoods")
            .add("packageName", "com.dalravik.bcut.down")
            .asParser(object : SimpleParser<GoodsAnswer>() {})
            .to(RxLife.asOnMain(this))
            .subscribe({ if (it.code == 200) adapter.setList(it.obj) }, { it.printStackTrace() })
    }

    private fun buy() {
        if (!ConfigManager.getInstance().isLogin()) {
            // With toVip true, a successful sign-in opens a new VIP centre, and this buy is not
            // resumed.
            LoginIndexActivity.start(this, true)
            return
        }
        // If the list is empty or selected is past its end, nothing happens and no dialog opens.
        val goods = adapter.data.getOrNull(selected) ?: return
        showLoadingWithMessage("支付中")
        RxHttp.postForm("api/createOrder")
            .add("userId", ConfigManager.getInstance().getUserId())
            .add("packageName", "com.dalravik.bcut.down")
            .add("goodsId", goods.id)
            .add("payType", "wx")
            .asClass(OrderAnswer::class.java)
            .to(RxLife.asOnMain(this))
            .subscribe({
                // Only orderNo is read from the order's obj. On success the dialog stays open
                // until checkOrder answers.
                if (it.code == 200) checkOrder(it.obj.get("orderNo").asString) else {
                    dismissLoadingDialog()
                    showErrorTip(topBar, it.msg)
                }
            }, {
                dismissLoadingDialog()
                showErrorTip(topBar, "网络异常")
            })
    }

    private fun checkOrder(orderNo: String) {
        RxHttp.postForm("api/getOrderStatus")
            .add("orderNo", orderNo)
            .asClass(OrderStatusModel::class.java)
            .to(RxLife.asOnMain(this))
            .subscribe({
                dismissLoadingDialog()
                // The purchase counts as paid only when the code is 200 and data is 1. Any other
                // answer shows "支付未完成", and the status is asked only once, right after the order
                // is made.
                if (it.code == 200 && it.data == 1) {
                    showSuccessTip(topBar, "开通成功")
                } else {
                    showWarningTip(topBar, "支付未完成")
                }
            }, {
                dismissLoadingDialog()
                showErrorTip(topBar, "网络异常")
            })
    }

    /**
     * Shape of the api/getVipGoods answer. obj defaults to an empty list, so the adapter gets no
     * rows when the answer has none.
     */
    class GoodsAnswer {
        var code = 0
        var msg = ""
        var obj: List<VipGoodsModel> = emptyList()
    }

    /**
     * obj stays a raw JsonObject, because buy needs only its orderNo.
     */
    class OrderAnswer {
        var code = 0
        var msg = ""
        var obj: JsonObject = JsonObject()
    }
}
