package rings.uwity.show.loginAndVip.model

/**
 * The VIP centre's settings, held by VipConfigHolder.
 */
class VipConfigModel
