/*
 * Carries the phone number returned by a mobile login check.
 */
package rings.uwity.show.loginAndVip.model

class MobileLoginCheckDataModel {

    var phone = ""
}
