package com.garvoza.app.net

import org.json.JSONObject

/** De toegangsstaat zoals de server die (als laatste antwoord) teruggaf.
 *
 *  Bij [status] "expired" is alles nog te zien, maar zijn wijzigingen
 *  vergrendeld (behalve voor de beheerder). */
data class Access(
    val status: String,
    val daysLeft: Int?,
    val member: Boolean,
    val ownerName: String?,
    val admin: Boolean,
) {
    /** Alleen lezen: verlopen, maar nooit voor de beheerder. */
    val blocked get() = status == "expired" && !admin

    /** Uitleg waarom aanpassen niet kan. */
    val message get() = if (member) {
        "Het abonnement van ${ownerName ?: "het hoofdaccount"} is verlopen of heeft geen plek meer voor jou. " +
        "Je kunt de voorraad nog bekijken, maar niet aanpassen."
    } else {
        "Je proefperiode of abonnement is afgelopen. " +
        "Je voorraad blijft bewaard; aanpassen kan weer zodra je een abonnement kiest."
    }

    /**
     * Nulls are written as JSONObject.NULL so both keys stay present; fromJson reads them back as
     * null.
     */
    fun toJson() = JSONObject()
        .put("status", status)
        .put("daysLeft", daysLeft ?: JSONObject.NULL)
        .put("member", member)
        .put("ownerName", ownerName ?: JSONObject.NULL)
        .put("admin", admin)

    companion object {
        /** Uit een gebruikersobject van de server; null zonder "subscription". */
        fun fromUser(user: JSONObject): Access? {
            // A user object without "subscription" yields null instead of an Access.
            val s = user.optJSONObject("subscription") ?: return null
            // Without "team", member is false and ownerName null, so message uses its fallback
            // owner text.
            val team = s.optJSONObject("team")
            // A missing "status" becomes "", which never counts as blocked. admin is read from the
            // user, not from the subscription.
            return Access(
                status = s.optString("status"),
                daysLeft = if (s.isNull("daysLeft")) null else s.optInt("daysLeft"),
                member = team?.optString("role") == "member",
                ownerName = team?.optString("ownerName")?.takeIf { it.isNotBlank() },
                admin = user.optBoolean("admin", false),
            )
        }

        /** Terug uit de vorm van [toJson]. */
        fun fromJson(o: JSONObject) = Access(
            status = o.optString("status"),
            daysLeft = if (o.isNull("daysLeft")) null else o.optInt("daysLeft"),
            member = o.optBoolean("member"),
            ownerName = if (o.isNull("ownerName")) null else o.optString("ownerName"),
            admin = o.optBoolean("admin"),
        )
    }
}
