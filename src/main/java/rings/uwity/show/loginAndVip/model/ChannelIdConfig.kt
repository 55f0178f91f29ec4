/*
 * Maps the build's channel string resource to a numeric registration id.
 */
package rings.uwity.show.loginAndVip.model

import com.dalravik.bcut.down.R
import com.dalravik.bcut.down.App

object ChannelIdConfig {

    //OPPO 12
    //VIVO 9
    //小米 11
    // 应用宝 13
    // 豌豆荚 14
    // 联想3  15
    // 百度 16
    // 魅族 17
    // 华为 8
    // 荣耀 21


    /**
     * 不同渠道替换注册id
     */
    @JvmStatic
    fun getValue(): Int? {
        // Returns null when the channel string is not one of the map's keys.
        return values[App.getContext().getString(R.string.channel)]
    }

    /**
     * The lookup is case-sensitive, so the resource value must match these lowercase keys exactly.
     */
    private val values = hashMapOf(
        "huawei" to 8,
        "vivo" to 9,
        "xiaomi" to 11,
        "oppo" to 12,
        "tecent" to 13,
        "wandoujia" to 14,
        "three" to 15,
        "baidu" to 16,
        "meizu" to 17,
        "honor" to 21
    )

}
