/*
 * Holds a policy page URL and id; toString shows only the URL.
 */
package rings.uwity.show.loginAndVip.model

class PolicyInfoObjModel {

    var pageUrl: String = ""

    var id: Int = 0
    override fun toString(): String {
        return "PolicyInfoObjModel(pageUrl='$pageUrl')"
    }

}
