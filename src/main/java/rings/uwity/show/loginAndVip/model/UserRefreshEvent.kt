package rings.uwity.show.loginAndVip.model

/**
 * @Description: 刷新用户信息
 */
class UserRefreshEvent
