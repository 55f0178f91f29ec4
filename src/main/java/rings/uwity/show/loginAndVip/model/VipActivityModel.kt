/*
 * Holds a response code, message, optional activity config and coupon list.
 */
package rings.uwity.show.loginAndVip.model

class VipActivityModel {

    var code = 0
    var msg = ""
    var obj: ActivityConfigModel? = null

    val couponList: List<CouponModel>? = null

}
