package rings.uwity.show.loginAndVip.model

/**
 * The backend's answer carrying a user: code 200 with obj, or another code and msg.
 */
class ApiModel {
    var code = 0
    var msg = ""
    var obj: User = User()
}
