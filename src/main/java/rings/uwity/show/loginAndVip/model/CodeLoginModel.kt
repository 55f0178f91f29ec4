/*
 * Holds a login response's code, message, description and object string.
 */
package rings.uwity.show.loginAndVip.model

class CodeLoginModel {
    var code = 0
    var msg = ""
    var desc = ""
    var obj = ""
}
