/*
 * Holds one promotion's settings and works out its countdown length in milliseconds from the
 * activity type.
 */
package rings.uwity.show.loginAndVip.model

class ActivityConfigModel {

    var id: Long = 0
    var activeId: String = ""
    var activeType: Int = -1
    var activeName: String = ""
    var vipKey: String = ""
    var activityDeadline: Long = 0  //消失活动截止时间
    var newUserTime: Long = 0  //新用户截止时间时间
    var saleCycle: Long = 0  //限时活动倒计时时间
    var appid: String = ""
    var appName: String = ""
    var state: Int = -1
    var stTime: String = ""
    var endTime: String = ""
    var oldPrice: String = ""
    var newPrice: String = ""
    var saleBanner: String = ""
    var paperWork: String = ""
    var backgroundUrl: String? = null
    var imageUrl: String? = null
    var createDate: String = ""
    var updateDate: String = ""
    var remark: String = ""

    /**
     * Falls back to saleCycle, counted in minutes, when newUserTime is zero or negative, so a
     * saleCycle of 5 gives 300000.
     */
    val downTimeMills: Long
        get() = if (newUserTime <= 0) 60 * 1000 * saleCycle else newUserTime

    val downTimeMills1: Long
        get() = when (activeType) {
            1 -> newUserTime
            2 -> 60 * 1000 * saleCycle
            else -> activityDeadline
        }

    val isNeedSaveStartTime: Boolean
        get() = activeType == 2 || activeType == 3
}
