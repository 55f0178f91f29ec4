package rings.uwity.show.entity

/**
 * The answer of api/appIsRenew: code 200 with obj when a newer version is offered.
 */
class AppUpdateResp {
    var code: Int = 0
    var msg: String = ""
    var obj: AppUpdateModel = AppUpdateModel()
}
