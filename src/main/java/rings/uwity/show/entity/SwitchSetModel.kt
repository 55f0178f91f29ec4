package rings.uwity.show.entity

/**
 * The answer of api/switch/getSwitchValueByParam.
 */
class SwitchSetModel {
    var code: Int = 0
    var msg: String = ""
    var data: SwitchSetData? = null
}
