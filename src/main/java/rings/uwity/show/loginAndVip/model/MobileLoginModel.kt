/*
 * Holds a mobile login result's message, token, number and prefetch flag.
 */
package rings.uwity.show.loginAndVip.model

class MobileLoginModel {
    var msg = ""
    var token = ""
    var mobile = ""

    var isPrefetchResult = false
}
