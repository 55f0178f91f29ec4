package rings.uwity.show.loginAndVip.model

/**
 * The signed-in user as the backend answers it (obj of ApiModel).
 */
class User {
    var id: String = ""
    var username: String = ""
    var nickName: String = ""
    /** "1" account login; other values are the other sign-in kinds. */
    var loginType: String = ""
    var phone: String = ""
    var isVip: Int = 0
    var vipType: String = ""
    var vipEndTime: String = ""
}
