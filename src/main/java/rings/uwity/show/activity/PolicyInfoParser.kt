/*
 * Parses a response body into a PolicyInfoModel for loadPolicy.
 */
package rings.uwity.show.activity

import rings.uwity.show.loginAndVip.model.PolicyInfoModel
import rxhttp.wrapper.parse.SimpleParser

class PolicyInfoParser : SimpleParser<PolicyInfoModel>()
