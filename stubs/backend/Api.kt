// Endpoints of the stand-in for the app's PHP backend (which cannot be had), as the app calls
// them: one function per path (relative to util_url, or "/view/..." under util_view), each
// computing its reply from the POST parameters and the Store. Replies are a JSON object or an
// array of rows, every value a string, exactly the keys the client's data classes hold.
package backend

typealias Row = Map<String, String>

class Api(private val s: Store) {
    private class P(val map: Map<String, String>) {
        operator fun get(name: String) = map[name] ?: ""
    }

    private val routes: Map<String, (P) -> Any> = mapOf(
        "/main/get_set.php" to { _ -> getSet() },
        "/main/exe_key.php" to ::exeKey,
        "/main/chk_regist.php" to ::chkRegist,
        "/explanation/get_view.php" to ::explanation,
        "/register/get_item.php" to { _ -> fieldRows(false, withBanners = false) },
        "/register/exe_register.php" to ::register,
        "/inheriting/exe_certification.php" to ::certification,
        "/vicinity/get_list.php" to ::vicinity,
        "/vicinity/get_instance.php" to ::instance,
        "/profile/get_profile.php" to ::profile,
        "/profile/exe_like.php" to ::like,
        "/profile/exe_exclusion.php" to ::exclusion,
        "/profile/exe_block.php" to ::block,
        "/limit/get_list.php" to ::limits,
        "/limit/exe_lift.php" to ::lift,
        "/exchange/get_list.php" to ::exchange,
        "/exchange/exe_send.php" to ::send,
        "/attached/get_view.php" to ::attached,
        "/partner/get_list.php" to ::partners,
        "/conditions/get_item.php" to { _ -> fieldRows(true, withBanners = true) },
        "/result/get_list.php" to ::result,
        "/edit/get_profile.php" to ::editProfile,
        "/edit/exe_update.php" to ::update,
        "/news/get_list.php" to ::newsList,
        "/detail/get_view.php" to ::detail,
        "/buy/get_list.php" to ::buyList,
        "/overview/get_view.php" to ::overview,
        "/view/exe_buy.php" to ::exeBuy,
        "/view/chk_buy.php" to ::chkBuy,
        "/menu/get_list.php" to ::menu,
        "/like/get_list.php" to ::likeList,
        "/reception/get_reception.php" to { p -> mapOf("reception" to (s.member(p["member_ship"])?.reception ?: "2")) },
        "/reception/exe_update.php" to ::reception,
        "/customer/get_view.php" to { _ -> mapOf("view_flg" to s.setting("customer_view"), "content" to s.setting("customer_html")) },
        "/customer/exe_send.php" to ::customerSend,
        "/issue/get_code.php" to ::issueCode,
        "/help/get_list.php" to { _ -> s.seed.help.map { row("list", 1, it.id, it.subject) } },
        "/leave/exe_leave.php" to ::leave,
        "/resume/exe_resume.php" to ::resume,
    )

    /** The reply for [path], or null for an unknown path. Runs under the store's lock. */
    fun handle(path: String, params: Map<String, String>): Any? {
        val route = routes[path] ?: return null
        return s.tx { route(P(params)) }
    }

    // ---- helpers ----

    /** A row "<prefix>_no" plus <prefix>_1..n, missing values "". */
    private fun row(prefix: String, n: Int, no: String, vararg v: String): Row {
        val r = LinkedHashMap<String, String>()
        r["${prefix}_no"] = no
        for (i in 1..n) r["${prefix}_$i"] = v.getOrElse(i - 1) { "" }
        return r
    }

    /** banner0 (switch, seconds) and banner1..banner50 (image, link; "" when unused). */
    private fun banners(prefix: String, n: Int): List<Row> =
        listOf(row(prefix, n, "banner0", s.setting("banner_switch"), s.setting("banner_seconds"))) +
            (1..50).map { i -> s.seed.banners.getOrNull(i - 1).let { row(prefix, n, "banner$i", it?.image ?: "", it?.link ?: "") } }

    private fun active(p: P): Member? = s.member(p["member_ship"])?.takeIf { it.state == ACTIVE }
    private fun state(key: String, value: String) = mapOf(key to value)
    private fun now() = System.currentTimeMillis()
    private fun br(text: String) = text.replace("\r\n", "\n").replace("\n", "<br>")
    private fun oneLine(text: String) = text.replace("\r\n", "\n").replace("\n", " ")
    private fun page(p: P) = (p["page_now"].toIntOrNull() ?: 1).coerceAtLeast(1)
    private fun <T> List<T>.page(page: Int, size: Int): List<T> =
        if (size <= 0) emptyList() else drop(((page - 1).toLong() * size).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(size)
    private fun joined(list: List<String>) = list.joinToString("#_#_#_#_#")
    private fun fieldLabel(i: Int, value: String): String {
        val f = s.seed.fields[i]
        return f.labels.getOrNull(f.values.indexOf(value)) ?: "未設定"
    }
    private fun validField(i: Int, value: String) = value == "-" || value in s.seed.fields[i].values
    private fun validName(name: String) = name.isNotEmpty() && name.length <= 8

    // ---- start, keys, registration ----

    private fun getSet() = linkedMapOf(
        "util_url" to "$HOST/app/r2", "util_path" to "$HOST/img/", "util_view" to "$HOST/app/r2/view",
        "word_count" to s.setting("word_count"), "content_view" to s.setting("content_view"),
        "content_html" to s.setting("content_html"), "app_state" to s.setting("app_state"),
    )

    private fun exeKey(p: P): Any =
        if (p["password"] == "execute") state("member_ship", s.newKey()) else throw Forbidden()

    private fun terminal(m: Member, p: P) {
        if (p.map.containsKey("terminal_id")) m.terminalId = p["terminal_id"]
        if (p.map.containsKey("terminal_model")) m.terminalModel = p["terminal_model"]
    }

    private fun chkRegist(p: P): Any {
        val m = s.member(p["member_ship"]) ?: return state("member_state", NONE)
        terminal(m, p)
        if (m.state == ACTIVE) m.lastLogin = now()
        return state("member_state", m.state)
    }

    private fun explanation(p: P): Any {
        val id = p["id"]
        s.seed.explanations.firstOrNull { it.id == id }?.let { return linkedMapOf("title" to it.title, "content" to it.content) }
        s.seed.help.firstOrNull { it.id == id }?.let { return linkedMapOf("title" to it.subject, "content" to it.content) }
        return linkedMapOf("title" to "", "content" to "")
    }

    /** Extra-field rows -1..-5 (search form: an "any" option "-" first, plus banners). */
    private fun fieldRows(search: Boolean, withBanners: Boolean): List<Row> {
        val rows = s.seed.fields.mapIndexed { i, f ->
            val labels = if (search) listOf("指定なし") + f.labels else f.labels
            val values = if (search) listOf("-") + f.values else f.values
            row("item", 4, "-${i + 1}", f.flag, f.caption, joined(labels), joined(values))
        }
        return if (withBanners) rows + banners("item", 4) else rows
    }

    private fun register(p: P): Any {
        val m = s.member(p["member_ship"])?.takeIf { it.state == NONE } ?: return state("register_state", "ERR")
        val name = p["member_name"].trim()
        val comment = p["member_comment"]
        if (s.prohibited(name, comment)) return state("register_state", "NG")
        val pref = s.seed.prefectures.firstOrNull { it.name == p["member_pref"] }
        val expan = (1..5).map { p["member_expan$it"].ifEmpty { "-" } }
        if (!validName(name) || comment.isBlank() || p["member_gender"] !in listOf("1", "2") ||
            s.seed.ages.none { it.code == p["member_age"] } || pref == null || p["member_city"] !in pref.cities ||
            expan.withIndex().any { !validField(it.index, it.value) }
        ) return state("register_state", "ERR")
        terminal(m, p)
        m.name = name; m.comment = comment; m.gender = p["member_gender"]; m.age = p["member_age"]
        m.pref = pref.name; m.city = p["member_city"]
        expan.forEachIndexed { i, v -> m.expan[i] = v }
        m.state = ACTIVE; m.registered = now(); m.lastLogin = now()
        val bonus = s.intSetting("register_bonus")
        m.points += bonus; m.pendingGrant += bonus
        return state("register_state", "OK")
    }

    private fun certification(p: P): Any {
        val key = p["member_ship"]
        val code = p["inheriting_code"].trim().uppercase()
        val owner = s.codes[code]?.let { s.members[it] }
        val current = s.member(key)
        if (key.isEmpty() || owner == null || owner.state != ACTIVE || owner.key == key || (current != null && current.state != NONE))
            return state("certification_state", "NG")
        current?.let { s.members.remove(it.id) }
        owner.key?.let { s.keys.remove(it) }
        owner.key = key
        s.keys[key] = owner.id
        s.codes.remove(code)
        owner.inheritCode = null
        terminal(owner, p)
        owner.lastLogin = now()
        return state("certification_state", "OK")
    }

    private fun leave(p: P): Any {
        val m = active(p) ?: return state("leave_state", "ERR")
        m.state = LEAVE
        return state("leave_state", "OK")
    }

    private fun resume(p: P): Any {
        val m = s.member(p["member_ship"])?.takeIf { it.state == LEAVE } ?: return state("resume_state", "ERR")
        terminal(m, p)
        m.state = ACTIVE; m.lastLogin = now()
        return state("resume_state", "OK")
    }

    private fun issueCode(p: P): Any {
        val m = active(p) ?: return state("code", "")
        val code = m.inheritCode ?: run {
            var c: String
            do c = s.randomString(10, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") while (c in s.codes)
            s.codes[c] = m.id
            m.inheritCode = c
            c
        }
        return state("code", code)
    }

    // ---- lists of members ----

    private fun vicinity(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        val page = page(p)
        val pageMax = s.intSetting("vicinity_page_max")
        val others = s.members.values.filter { s.visible(m, it) }.sortedByDescending { it.lastLogin }.page(page, pageMax)
        val icons = if (page == 1) s.seed.icons else emptyList()
        val grant = if (page == 1) m.pendingGrant.also { m.pendingGrant = 0 } else 0
        val first = page == 1
        return listOf(
            row("list", 2, "-1", if (m.suspended) "1" else "0", ""),
            row("list", 2, "-2", grant.toString(), if (first) s.setting("popup_register").ifEmpty { "-" } else "-"),
            row("list", 2, "-3", if (first) s.setting("popup_reconfirm").ifEmpty { "-" } else "-",
                if (first && s.purchases.none { it.memberId == m.id }) s.setting("popup_bonus").ifEmpty { "-" } else "-"),
            row("list", 2, "-4", s.unreadExchange(m).toString(), s.unreadNews(m).toString()),
            row("list", 2, "-5", pageMax.toString(), m.points.toString()),
            row("list", 2, "-6", icons.size.toString(), ""),
            row("list", 2, "-7", s.setting("wall_switch"), ""),
            row("list", 2, "-8", s.setting("wall_link"), s.setting("wall_image")),
        ) + banners("list", 2) + icons.map { row("list", 2, "-9", it.image, it.link) } +
            others.map { row("list", 2, it.id.toString(), s.photo(it, 0), "") }
    }

    private fun instance(p: P): Any {
        s.member(p["member_ship"])?.instanceToken = p["instance_token"]
        return emptyMap<String, String>()
    }

    private fun result(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        val pageMax = s.intSetting("result_page_max")
        fun any(v: String) = v.isEmpty() || v == "-"
        val name = p["name"]
        val prefName = s.seed.prefectures.firstOrNull { it.code == p["pref"] }?.name
        val found = s.members.values.filter { o ->
            s.visible(m, o) &&
                (any(name) || o.name.contains(name, ignoreCase = true)) &&
                (any(p["gender"]) || o.gender == p["gender"]) &&
                (any(p["age"]) || o.age == p["age"]) &&
                (any(p["pref"]) || o.pref == prefName) &&
                (1..5).all { any(p["expan$it"]) || o.expan[it - 1] == p["expan$it"] }
        }
        val sorted = if (p["sort"] == "2") found.sortedByDescending { it.lastLogin } else found.sortedByDescending { it.registered }
        return listOf(row("list", 6, "-1", pageMax.toString())) + sorted.page(page(p), pageMax).map {
            row("list", 6, it.id.toString(), s.photo(it, 0), it.name, s.ageLabel(it.age), s.genderLabel(it.gender), it.pref, oneLine(it.comment))
        }
    }

    private fun likeList(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        return s.likes.filter { it.first == m.id }.reversed().mapNotNull { s.members[it.second] }.filter { s.visible(m, it) }
            .map { row("list", 5, it.id.toString(), s.photo(it, 0), it.name, s.ageLabel(it.age), it.pref, it.city) }
    }

    // ---- profile, like, report, block, limits ----

    private fun profile(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        val o = s.memberById(p["id"]) ?: return emptyList<Row>()
        val self = o.id == m.id
        if (!self && !s.visible(m, o)) return emptyList<Row>()
        val limit = when { self -> "3"; s.lifted(m, o.id) -> "2"; else -> "1" }
        val liked = if ((m.id to o.id) in s.likes) "2" else "1"
        val expan = s.seed.fields.mapIndexed { i, f ->
            listOf(if (f.flag == "2") "2" else "1", f.caption, fieldLabel(i, o.expan[i])).joinToString("%_%_%_%_%")
        }
        return listOf(
            row("prof", 11, "-1", limit, liked),
            row("prof", 11, "-2", *Array(11) { s.photo(o, it) }),
            row("prof", 11, "-3", o.name, s.ageLabel(o.age), o.pref, o.city, *expan.toTypedArray(), br(o.comment), ""),
        )
    }

    private fun like(p: P): Any {
        val m = active(p) ?: return state("like_state", "ERR")
        val o = s.memberById(p["id"])
        if (!s.visible(m, o)) return state("like_state", "ERR")
        val pair = m.id to o!!.id
        return if (s.likes.remove(pair)) state("like_state", "DEL") else { s.likes += pair; state("like_state", "ADD") }
    }

    private fun exclusion(p: P): Any {
        val m = active(p) ?: return state("exclusion_state", "ERR")
        val o = s.memberById(p["id"])?.takeIf { it.id != m.id } ?: return state("exclusion_state", "ERR")
        s.reports += Report(m.id, o.id, now())
        return state("exclusion_state", "OK")
    }

    private fun block(p: P): Any {
        val m = active(p) ?: return state("block_state", "ERR")
        val o = s.memberById(p["id"])?.takeIf { it.id != m.id } ?: return state("block_state", "ERR")
        s.blocks += m.id to o.id
        return state("block_state", "OK")
    }

    private fun limits(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        return listOf(row("limit", 2, "-1", m.points.toString(), "")) +
            s.seed.limit_plans.map { row("limit", 2, it.kind, it.days, "${it.cost}Pt") }
    }

    private fun lift(p: P): Any {
        val m = active(p) ?: return state("lift_state", "ERR")
        val o = s.memberById(p["id"])
        val plan = s.seed.limit_plans.firstOrNull { it.kind == p["kind"] }
        if (!s.visible(m, o) || plan == null || s.lifted(m, o!!.id)) return state("lift_state", "ERR")
        if (m.points < plan.cost) return state("lift_state", "FAIL")
        m.points -= plan.cost
        val days = plan.days.toLongOrNull()
        s.lifts[m.id to o.id] = if (days == null) Long.MAX_VALUE else now() + days * 86_400_000L
        return state("lift_state", "OK")
    }

    // ---- chats ----

    private fun exchange(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        val o = s.memberById(p["id"])?.takeIf { it.id != m.id && !s.blockedEither(m.id, it.id) && it.state != NONE }
            ?: return emptyList<Row>()
        val thread = s.messages.filter { (it.from == m.id && it.to == o.id) || (it.from == o.id && it.to == m.id) }
            .sortedWith(compareBy<Message> { it.time }.thenBy { it.id })
        thread.filter { it.to == m.id }.forEach { it.read = true }
        return listOf(row("list", 4, "-1", s.photo(o, 0), o.name, s.setting("chat_url_link"), "")) + thread.map {
            row("list", 4, it.id.toString(), if (it.from == o.id) "2" else "1", br(it.text), Store.timeText(it.time),
                if (it.attached.isEmpty()) "1" else "2")
        }
    }

    private fun send(p: P): Any {
        val m = active(p)?.takeIf { !it.suspended } ?: return state("send_state", "ERR")
        val o = s.memberById(p["id"])
        val text = p["message"]
        if (!s.visible(m, o) || text.isBlank()) return state("send_state", "ERR")
        if (s.prohibited(text)) return state("send_state", "NG")
        if (text.length > s.intSetting("word_count")) return state("send_state", "ERR")
        val withImage = p["attached"].isNotEmpty() && p["attached"] != "-"
        val cost = if (s.lifted(m, o!!.id)) 0 else s.intSetting("send_cost") + if (withImage) s.intSetting("attach_cost") else 0
        if (m.points < cost) return state("send_state", "FAIL")
        val path = if (withImage) s.storeUpload(p["attached"], "attached") ?: return state("send_state", "ERR") else ""
        m.points -= cost
        s.addMessage(m.id, o.id, text, now(), path)
        s.push(o, mapOf("content" to "${m.name}さんからメッセージが届きました", "flg" to "1", "id" to m.id.toString(), "kind" to ""))
        return state("send_state", "OK")
    }

    private fun attached(p: P): Any {
        fun fail(st: String) = linkedMapOf("view_state" to st, "attached" to "", "width" to "", "height" to "")
        val m = active(p) ?: return fail("ERR")
        val msg = s.messages.firstOrNull { it.id.toString() == p["id"] && (it.to == m.id || it.from == m.id) }
        if (msg == null || msg.attached.isEmpty()) return fail("ERR")
        val size = s.image(msg.attached)?.let { s.imageSize(it) } ?: return fail("ERR")
        if (msg.to == m.id && !s.lifted(m, msg.from) && (m.id to msg.id) !in s.paidViews) {
            val cost = s.intSetting("view_cost")
            if (m.points < cost) return fail("FAIL")
            m.points -= cost
            s.paidViews += m.id to msg.id
        }
        return linkedMapOf("view_state" to "OK", "attached" to msg.attached, "width" to size.first.toString(), "height" to size.second.toString())
    }

    private fun partners(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        val pageMax = s.intSetting("partner_page_max")
        val last = LinkedHashMap<Int, Message>()
        s.messages.filter { it.from == m.id || it.to == m.id }.sortedWith(compareBy<Message> { it.time }.thenBy { it.id })
            .forEach { last[if (it.from == m.id) it.to else it.from] = it }
        val rows = last.entries.filter { s.visible(m, s.members[it.key]) }
            .sortedWith(compareByDescending<Map.Entry<Int, Message>> { it.value.time }.thenByDescending { it.value.id })
            .page(page(p), pageMax).map { (id, msg) ->
                val o = s.members[id]!!
                val unread = s.messages.any { it.from == id && it.to == m.id && !it.read }
                row("list", 9, id.toString(), s.photo(o, 0), Store.timeText(msg.time), if (unread) "2" else "1", o.name,
                    s.ageLabel(o.age), o.pref, o.city, oneLine(msg.text), if (msg.from == m.id) "1" else "2")
            }
        return listOf(row("list", 9, "-1", pageMax.toString(), m.points.toString(), s.unreadExchange(m).toString(),
            s.unreadNews(m).toString())) + banners("list", 9) + rows
    }

    // ---- own profile ----

    private fun editProfile(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        val defs = s.seed.fields.map { f -> listOf(f.flag, f.caption, joined(f.labels), joined(f.values)).joinToString("%_%_%_%_%") }
        return listOf(
            row("prof", 11, "-1", s.unreadExchange(m).toString(), s.unreadNews(m).toString(), *defs.toTypedArray()),
            row("prof", 11, "-2", *Array(11) { s.photo(m, it) }),
            row("prof", 11, "-3", m.points.toString(), m.name, m.age, *m.expan.toTypedArray(), br(m.comment)),
        )
    }

    private fun update(p: P): Any {
        val m = active(p) ?: return state("update_state", "ERR")
        val name = p["name"].trim()
        val comment = p["comment"]
        if (s.prohibited(name, comment)) return state("update_state", "NG")
        val expan = (1..5).map { p["expan$it"].ifEmpty { "-" } }
        if (!validName(name) || comment.isBlank() || s.seed.ages.none { it.code == p["age"] } ||
            expan.withIndex().any { !validField(it.index, it.value) }
        ) return state("update_state", "ERR")
        val slots = listOf("large") + (1..10).map { "small$it" }
        val images = slots.map { p[it] }.map { v ->
            if (v.isEmpty() || v == "-") null else s.storeUpload(v, "member") ?: return state("update_state", "ERR")
        }
        images.forEachIndexed { i, path -> if (path != null) m.photos[i] = path }
        m.name = name; m.comment = comment; m.age = p["age"]
        expan.forEachIndexed { i, v -> m.expan[i] = v }
        return state("update_state", "OK")
    }

    // ---- news, menu, settings, support ----

    private fun newsList(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        return s.visibleNews(m).map {
            row("list", 4, it.id, it.kind, Store.timeText(it.time), if (s.newsIsRead(m, it)) "1" else "2", it.subject)
        }
    }

    private fun detail(p: P): Any {
        val m = s.member(p["member_ship"]) ?: return linkedMapOf("subject" to "", "content" to "")
        val n = s.visibleNews(m).firstOrNull { it.id == p["id"] && it.kind == p["kind"] }
            ?: return linkedMapOf("subject" to "", "content" to "")
        s.newsRead += "${m.id}/${n.kind}/${n.id}"
        return linkedMapOf("subject" to n.subject, "content" to n.content)
    }

    private fun menu(p: P): Any =
        s.seed.menu.map { row("list", 2, it.no, it.label, "") } +
            listOf(row("list", 2, "-7", s.setting("wall_switch"), ""), row("list", 2, "-8", s.setting("wall_link"), s.setting("wall_image"))) +
            banners("list", 2)

    private fun reception(p: P): Any {
        val m = active(p) ?: return state("update_state", "ERR")
        if (p["reception"] !in listOf("1", "2")) return state("update_state", "ERR")
        m.reception = p["reception"]
        return state("update_state", "OK")
    }

    private fun customerSend(p: P): Any {
        val m = s.member(p["member_ship"])?.takeIf { it.state != NONE } ?: return state("send_state", "ERR")
        if (p["message"].isBlank()) return state("send_state", "ERR")
        val a = p["attached"]
        val path = if (a.isEmpty() || a == "-") "" else s.storeUpload(a, "customer") ?: return state("send_state", "ERR")
        s.customerMessages += CustomerMessage(m.id, p["message"], path, now())
        return state("send_state", "OK")
    }

    // ---- points ----

    private fun buyList(p: P): Any {
        val m = active(p) ?: return emptyList<Row>()
        return listOf(row("list", 3, "-1", m.points.toString(), s.unreadExchange(m).toString(), s.unreadNews(m).toString())) +
            banners("list", 3) +
            listOf(row("list", 3, "200", "2", s.setting("buy_image_link"), s.setting("buy_image"))) +
            s.seed.products.map { row("list", 3, "020", it.sku, "", "") } +
            s.seed.overviews.map { row("list", 3, it.id, it.title, "", "") } +
            listOf(row("list", 3, "999", s.setting("buy_retry_label"), "", ""))
    }

    private fun overview(p: P): Any {
        val key = p["member_ship"]
        val page = s.seed.overviews.firstOrNull { it.id == p["id"] }?.page ?: "overview/unknown.html"
        if (s.member(key)?.state == ACTIVE && p["pass"].isNotEmpty()) s.overviewPasses += "$key|${p["pass"]}|$page"
        return state("content", page)
    }

    /** The overview page for a GET of util_view/<page>?member_ship=..&pass=.. (null = not allowed). */
    fun overviewPage(page: String, key: String, pass: String): String? = s.tx {
        if ("$key|$pass|$page" !in overviewPasses) null else seed.overviews.firstOrNull { it.page == page }?.html
    }

    private fun buyReply(st: String, amount: String, sku: String, m: Member?) =
        linkedMapOf("buy_state" to st, "amount" to amount, "product_id" to sku, "possession" to (m?.points?.toString() ?: "0"))

    private fun exeBuy(p: P): Any {
        val m = active(p) ?: return buyReply("NG", "0", "", null)
        val c = s.credit(m, p["receipt"], p["signature"])
        return buyReply(c.state, c.amount, c.sku, m)
    }

    private fun chkBuy(p: P): Any {
        fun reply(st: String, amounts: List<String>, skus: List<String>, m: Member?) = linkedMapOf(
            "check_state" to st, "amount" to amounts.joinToString(SEP), "product_id" to skus.joinToString(SEP),
            "possession" to (m?.points?.toString() ?: "0"))
        val m = active(p) ?: return reply("NG", emptyList(), emptyList(), null)
        val receipts = p["receipt"].split(SEP)
        val signatures = p["signature"].split(SEP)
        if (receipts.size != signatures.size) return reply("NG", emptyList(), emptyList(), m)
        val credited = receipts.zip(signatures).filter { it.first.isNotBlank() }.map { s.credit(m, it.first, it.second) }
            .filter { it.state == "OK" }
        return reply("OK", credited.map { it.amount }, credited.map { it.sku }, m)
    }

    class Forbidden : RuntimeException()

    companion object {
        const val HOST = "http://api.service.example"
        const val SEP = "%_%_%_%_%"
    }
}
