/*
 * Holds an order status response's code, integer data and message.
 */
package rings.uwity.show.loginAndVip.model

class OrderStatusModel {

    var code = 0
    var data = 0
    var msg = ""
}
