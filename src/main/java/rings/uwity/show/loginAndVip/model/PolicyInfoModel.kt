/*
 * Holds a policy response; toString includes the code, the message and the nested object's text.
 */
package rings.uwity.show.loginAndVip.model

class PolicyInfoModel {

    var code: Int = 0
    var msg: String = ""
    var obj: PolicyInfoObjModel = PolicyInfoObjModel()
    override fun toString(): String {
        return "PolicyInfoModel(code=$code, msg='$msg', obj=$obj)"
    }

}
