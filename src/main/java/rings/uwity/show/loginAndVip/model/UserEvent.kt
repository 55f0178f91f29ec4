/*
 * Declares an empty class with no state or members of its own.
 */
package rings.uwity.show.loginAndVip.model

class UserEvent
//用户登录状态发生变化
