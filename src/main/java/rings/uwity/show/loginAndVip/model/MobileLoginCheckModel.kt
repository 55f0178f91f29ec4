/*
 * Holds a mobile login check's code, message and phone data.
 */
package rings.uwity.show.loginAndVip.model

class MobileLoginCheckModel {

    var code = 0

    var msg = ""

    var data = MobileLoginCheckDataModel()
}
