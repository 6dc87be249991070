// In-memory state of the stand-in for the app's PHP backend (which cannot be had): members and
// their keys, likes, reports, blocks, lifted limits, points, chats and attachments, news read
// flags, inheriting codes, credited purchases, overview passes, support messages and the pushes
// that would be sent. Built fresh from the seed for every server. All of it is guarded by the
// Store's own monitor: the server runs every request inside tx { }, and tests that read or change
// state from another thread should do the same.
package backend

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO

const val ACTIVE = "active"
const val LEAVE = "leave"
const val NONE = "none"

class Member(
    val id: Int,
    /** The member_ship key that acts as this account (null once moved away by inheritance). */
    var key: String?,
    /** NONE (key issued, not registered), ACTIVE or LEAVE: what chk_regist answers. */
    var state: String,
    var suspended: Boolean = false,
    var gender: String = "1",
    var name: String = "",
    var age: String = "",
    var pref: String = "",
    var city: String = "",
    val expan: MutableList<String> = MutableList(5) { "-" },
    var comment: String = "",
    var points: Int = 0,
    /** Slot 0 = large photo, 1..10 = small1..small10; "" = no photo (sent as the gender code). */
    val photos: MutableList<String> = MutableList(11) { "" },
    var registered: Long = 0,
    var lastLogin: Long = 0,
    /** "1" no pushes, "2" pushes. */
    var reception: String = "2",
    var instanceToken: String = "",
    var terminalId: String = "",
    var terminalModel: String = "",
    var inheritCode: String? = null,
    /** Points granted but not yet announced by vicinity's -2 row. */
    var pendingGrant: Int = 0,
)

class Message(
    val id: Int, val from: Int, val to: Int, val text: String, val time: Long,
    var read: Boolean, val attached: String,
)

class News(val id: String, val kind: String, val time: Long, val subject: String, val content: String, val to: Int?)

class Purchase(val memberId: Int, val orderId: String, val token: String, val sku: String, val points: Int, val amount: String, val time: Long)

class Report(val from: Int, val to: Int, val time: Long)

class CustomerMessage(val memberId: Int, val message: String, val attached: String, val time: Long)

class Push(val memberId: Int, val token: String, val data: Map<String, String>)

class Store(val seed: Seed) {
    /** get_set values, page sizes, costs, popups, wall and banner switches (see seed.json). */
    val settings: MutableMap<String, String> = LinkedHashMap(seed.settings)
    val members = LinkedHashMap<Int, Member>()
    /** member_ship key -> member id. */
    val keys = HashMap<String, Int>()
    /** (liker, liked) in the order they were added. */
    val likes = LinkedHashSet<Pair<Int, Int>>()
    val reports = ArrayList<Report>()
    /** (blocker, blocked). */
    val blocks = LinkedHashSet<Pair<Int, Int>>()
    /** (member, partner) -> lifted until (epoch millis; Long.MAX_VALUE = for ever). */
    val lifts = HashMap<Pair<Int, Int>, Long>()
    val messages = ArrayList<Message>()
    /** (viewer, message id): attachment views already paid for. */
    val paidViews = HashSet<Pair<Int, Int>>()
    val news = ArrayList<News>()
    /** "memberId/kind/newsId" of every news item read. */
    val newsRead = HashSet<String>()
    /** inheriting code -> member id. */
    val codes = HashMap<String, Int>()
    /** Credited purchases; purchaseToken and orderId are each credited once. */
    val purchases = ArrayList<Purchase>()
    /** "key|pass|page" issued by /overview/get_view.php. */
    val overviewPasses = HashSet<String>()
    val customerMessages = ArrayList<CustomerMessage>()
    /** Pushes that would go out through FCM (only to members whose reception is "2"). */
    val pushes = ArrayList<Push>()
    /** Uploaded images by path under util_path (seeded ones come from the class path). */
    val uploads = HashMap<String, ByteArray>()
    /** Checks receipt signatures; the seed's key unless a test swaps it. */
    var publicKey: PublicKey = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(seed.public_key)))

    private var nextMemberId = 1001
    private var nextMessageId = 1
    private var nextUpload = 1
    private val random = SecureRandom()

    init {
        for (s in seed.members) {
            val m = Member(s.id.toInt(), s.key, s.state, s.suspended, s.gender, s.name, s.age, s.pref, s.city,
                s.expan.toMutableList(), s.comment, s.points, s.photos.toMutableList(),
                parseTime(s.registered), parseTime(s.lastLogin), s.reception)
            members[m.id] = m
            keys[s.key] = m.id
        }
        seed.likes.forEach { likes += it.from.toInt() to it.to.toInt() }
        seed.messages.forEach { addMessage(it.from.toInt(), it.to.toInt(), it.text, parseTime(it.time), it.attached).read = it.read }
        for (n in seed.news) {
            news += News(n.id, n.kind, parseTime(n.date), n.subject, n.content, n.to.toIntOrNull())
            n.read_by.forEach { newsRead += "$it/${n.kind}/${n.id}" }
        }
    }

    /** Runs [block] holding the store's lock: the way to read or change state consistently. */
    fun <T> tx(block: Store.() -> T): T = synchronized(this) { block() }

    fun member(key: String?): Member? = tx { key?.let { keys[it] }?.let { members[it] } }
    fun memberById(id: String?): Member? = tx { id?.toIntOrNull()?.let { members[it] } }
    fun setting(name: String): String = tx { settings[name] ?: "" }
    fun intSetting(name: String): Int = setting(name).toIntOrNull() ?: 0

    fun newKey(): String = tx {
        var key: String
        do key = randomString(32, ALNUM) while (key in keys)
        val m = Member(nextMemberId++, key, NONE)
        members[m.id] = m
        keys[key] = m.id
        key
    }

    fun randomString(length: Int, alphabet: String): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun addMessage(from: Int, to: Int, text: String, time: Long, attached: String): Message = tx {
        Message(nextMessageId++, from, to, text, time, false, attached).also { messages += it }
    }

    fun push(m: Member, data: Map<String, String>) = tx {
        if (m.reception == "2") pushes += Push(m.id, m.instanceToken, data)
    }

    // ---- rules shared by several endpoints ----

    fun blockedEither(a: Int, b: Int) = tx { (a to b) in blocks || (b to a) in blocks }

    /** Whether [viewer] may see [other] in lists, profiles and chats. */
    fun visible(viewer: Member, other: Member?): Boolean = tx {
        other != null && other.id != viewer.id && other.state == ACTIVE && !other.suspended &&
            !blockedEither(viewer.id, other.id)
    }

    fun lifted(m: Member, partner: Int): Boolean = tx { (lifts[m.id to partner] ?: 0L) > System.currentTimeMillis() }

    fun unreadExchange(m: Member): Int = tx {
        messages.count { it.to == m.id && !it.read && visible(m, members[it.from]) }
    }

    fun visibleNews(m: Member): List<News> = tx {
        news.filter { it.kind != "2" || it.to == m.id }.sortedWith(compareByDescending<News> { it.time }.thenByDescending { it.id.toIntOrNull() ?: 0 })
    }

    fun newsIsRead(m: Member, n: News) = tx { "${m.id}/${n.kind}/${n.id}" in newsRead }
    fun unreadNews(m: Member): Int = tx { visibleNews(m).count { !newsIsRead(m, it) } }

    fun prohibited(vararg texts: String): Boolean = tx {
        val words = seed.prohibited_words.map(::normalize).filter { it.isNotEmpty() }
        texts.any { t -> val n = normalize(t); words.any { n.contains(it) } }
    }

    fun photo(m: Member, slot: Int): String = m.photos.getOrNull(slot)?.takeIf { it.isNotEmpty() } ?: m.gender
    fun ageLabel(code: String) = seed.ages.firstOrNull { it.code == code }?.label ?: ""
    fun genderLabel(code: String) = if (code == "2") "女性" else "男性"

    // ---- images ----

    /** Bytes of an image path under util_path: an upload, or a seeded file on the class path. */
    fun image(path: String): ByteArray? {
        tx { uploads[path] }?.let { return it }
        if (path.contains("..")) return null
        return Store::class.java.getResourceAsStream("/backend/img/$path")?.use { it.readBytes() }
    }

    /** Decodes an uploaded MIME Base64 image ("-" = none): its stored path, or null if it is not an image. */
    fun storeUpload(base64: String, folder: String): String? {
        val bytes = try { Base64.getMimeDecoder().decode(base64) } catch (e: IllegalArgumentException) { return null }
        if (imageSize(bytes) == null) return null
        val png = bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
        return tx {
            val path = "$folder/u${nextUpload++}.${if (png) "png" else "jpg"}"
            uploads[path] = bytes
            path
        }
    }

    fun imageSize(bytes: ByteArray): Pair<Int, Int>? =
        try { ImageIO.read(ByteArrayInputStream(bytes))?.let { it.width to it.height } } catch (e: Exception) { null }

    // ---- purchases ----

    class Credit(val state: String, val sku: String = "", val amount: String = "0")

    /**
     * Checks one receipt from the billing stand-in and credits it to [m] unless its purchaseToken
     * or orderId was credited before: "OK" (credited), "OK2" (pending, nothing credited),
     * "DONE" (already credited to this member), "NG" (bad signature or receipt, or credited to
     * another member).
     */
    fun credit(m: Member, receipt: String, signature: String): Credit = tx {
        if (!verify(receipt, signature)) return@tx Credit("NG")
        val json = try { mapper.readTree(receipt) } catch (e: Exception) { return@tx Credit("NG") }
        val sku = json.path("productId").asText("")
        val token = json.path("purchaseToken").asText("")
        val orderId = json.path("orderId").asText("")
        val product = seed.products.firstOrNull { it.sku == sku }
        if (product == null || token.isEmpty() || json.path("packageName").asText("") != seed.package_name)
            return@tx Credit("NG", sku)
        when (json.path("purchaseState").asInt(-1)) {
            4 -> return@tx Credit("OK2", sku)
            0 -> {}
            else -> return@tx Credit("NG", sku)
        }
        val earlier = purchases.firstOrNull { it.token == token || (orderId.isNotEmpty() && it.orderId == orderId) }
        if (earlier != null) return@tx Credit(if (earlier.memberId == m.id) "DONE" else "NG", sku)
        purchases += Purchase(m.id, orderId, token, sku, product.points, product.amount, System.currentTimeMillis())
        m.points += product.points
        Credit("OK", sku, product.amount)
    }

    fun verify(receipt: String, signature: String): Boolean = try {
        Signature.getInstance("SHA1withRSA").run {
            initVerify(publicKey)
            update(receipt.toByteArray(Charsets.UTF_8))
            verify(Base64.getMimeDecoder().decode(signature))
        }
    } catch (e: Exception) { false }

    companion object {
        const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val ZONE: ZoneId = ZoneId.of("Asia/Tokyo")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
        private val mapper = com.fasterxml.jackson.databind.ObjectMapper()

        fun parseTime(text: String): Long = LocalDateTime.parse(text, TIME).atZone(ZONE).toInstant().toEpochMilli()
        fun timeText(millis: Long): String = TIME.format(Instant.ofEpochMilli(millis).atZone(ZONE))
        fun normalize(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase().filterNot { it.isWhitespace() }
    }
}
