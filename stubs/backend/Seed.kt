// Seed data of the stand-in for the app's PHP backend (which cannot be had): the shape of
// stubs/backend/seed.json, read from the class path as /backend/seed.json. Every BackendServer
// starts from a fresh copy of it.
package backend

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

data class Seed(
    /** Mutable global values: get_set values, page sizes, costs, popups, wall, banner switch... */
    val settings: Map<String, String>,
    /** X.509 DER public key (Base64) that checks the billing stand-in's receipt signatures. */
    val public_key: String,
    val package_name: String,
    val prohibited_words: List<String>,
    /** The five extra profile fields (expan1..5); a test may change a definition. */
    val fields: MutableList<SeedField>,
    val ages: List<SeedAge>,
    val prefectures: List<SeedPref>,
    val menu: List<SeedMenu>,
    val banners: List<SeedLink>,
    val icons: List<SeedLink>,
    val limit_plans: List<SeedPlan>,
    val products: List<SeedProduct>,
    val overviews: List<SeedOverview>,
    val explanations: List<SeedPage>,
    val help: List<SeedHelp>,
    val news: List<SeedNews>,
    val members: List<SeedMember>,
    val likes: List<SeedLike>,
    val messages: List<SeedMessage>,
) {
    companion object {
        fun load(): Seed {
            val stream = Seed::class.java.getResourceAsStream("/backend/seed.json")
                ?: error("/backend/seed.json is not on the class path")
            return stream.use { jacksonObjectMapper().readValue(it) }
        }
    }
}

data class SeedField(val flag: String, val caption: String, val labels: List<String>, val values: List<String>)
data class SeedAge(val code: String, val label: String)
data class SeedPref(val code: String, val name: String, val cities: List<String>)
data class SeedMenu(val no: String, val label: String)
data class SeedLink(val image: String, val link: String)
data class SeedPlan(val kind: String, val days: String, val cost: Int)
data class SeedProduct(val sku: String, val points: Int, val amount: String)
data class SeedOverview(val id: String, val title: String, val page: String, val html: String)
data class SeedPage(val id: String, val title: String, val content: String)
data class SeedHelp(val id: String, val subject: String, val content: String)
data class SeedNews(
    val id: String, val kind: String, val date: String, val subject: String, val content: String,
    val to: String, val read_by: List<String>,
)
data class SeedMember(
    val id: String, val key: String, val state: String, val suspended: Boolean, val gender: String,
    val name: String, val age: String, val pref: String, val city: String, val expan: List<String>,
    val comment: String, val points: Int, val photos: List<String>, val registered: String,
    val lastLogin: String, val reception: String,
)
data class SeedLike(val from: String, val to: String)
data class SeedMessage(
    val from: String, val to: String, val text: String, val time: String, val read: Boolean, val attached: String,
)
