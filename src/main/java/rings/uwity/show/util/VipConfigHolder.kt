/*
 * Holds one shared VIP configuration, null until some caller assigns it.
 */
package rings.uwity.show.util

import rings.uwity.show.loginAndVip.model.VipConfigModel

object VipConfigHolder {
    var vipConfig: VipConfigModel? = null
}
