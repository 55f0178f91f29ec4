package rings.uwity.show.entity

/**
 * One video of the file host's JSON lists.
 */
class OssVideoJsonModel {
    var name: String = ""
    var movUrl: String = ""
}
