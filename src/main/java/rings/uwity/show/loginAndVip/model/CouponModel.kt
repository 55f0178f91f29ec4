/*
 * Holds a coupon that LitePal can persist and Gson can parse, with helpers for its countdown and
 * VIP label.
 */
package rings.uwity.show.loginAndVip.model

import com.google.gson.annotations.SerializedName
import org.litepal.crud.LitePalSupport
import rings.uwity.show.vip.VipTypeUtil

/**
 * @Description: 优惠券
 */
class CouponModel : LitePalSupport() {

    /**
     * retUrl 返回的优惠券链接
     * retContent 返回的优惠券优惠内容
     * c_down 优惠券剩余时间（分钟）
     */
    @SerializedName("tableId")
    var id: Long = 0
    var price: String = ""
    var couponStartTime: Long = 0
    var vipTimes: String? = null
    var vipType: String = ""
    var retUrl: String = ""
    var retContent: String = ""
    var cDown: Long = 0
    /**
     * JSON id fills couponId, while JSON tableId fills id.
     */
    @SerializedName("id")
    var couponId: Long = 0  //优惠券表关联id
    var notifiType: Int = 0 //通知id 主要时间id

    @JvmName("getDownTimeMills")
    fun getDownTimeMills(): Long {
        return 60 * 1000 * cDown
    }

    @JvmName("getVipValueByValue")
    fun getVipValueByValue(): String {
        return VipTypeUtil.getVipLableByValue(vipType)
    }

}
