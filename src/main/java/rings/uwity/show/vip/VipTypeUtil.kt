package rings.uwity.show.vip

/**
 * The label of a VIP type value.
 */
object VipTypeUtil {
    @JvmStatic
    fun getVipLableByValue(value: String): String = when (value) {
        "month" -> "月度会员"
        "quarter" -> "季度会员"
        "year" -> "年度会员"
        "forever" -> "永久会员"
        else -> "会员"
    }
}
