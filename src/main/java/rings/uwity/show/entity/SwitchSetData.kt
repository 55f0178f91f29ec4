package rings.uwity.show.entity

/**
 * The function switches (data of api/switch/getSwitchValueByParam): the pay channels offered.
 */
class SwitchSetData {
    var payMethod: Int = 1
    var wxPayMethod: Int = 1
    var payReferer: String? = null
}
