package rings.uwity.show.entity

/**
 * A newer version offered by the backend (obj of api/appIsRenew); isRenew 1 forces the update.
 */
class AppUpdateModel {
    var versionCode: Int = 0
    var versionName: String = ""
    var isRenew: Int = 0
    var renewContent: String = ""
    var apkUrl: String = ""
}
