package rings.uwity.show.loginAndVip.model

/**
 * One VIP package on sale, as the backend lists it.
 */
class VipGoodsModel {
    var id: String = ""
    var vipType: String = ""
    var accName: String = ""
    var productPrice: String = ""
    var productOriginalPrice: String = ""
    var paperWork: String = ""
}
