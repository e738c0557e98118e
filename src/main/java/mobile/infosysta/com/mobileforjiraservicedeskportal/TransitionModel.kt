package mobile.infosysta.com.mobileforjiraservicedeskportal

import org.json.JSONArray

/** A request transition chosen in the transition dialog; fields are its screen's fields (empty when none). */
class TransitionModel(val id: String, val name: String, val fields: JSONArray = JSONArray())
