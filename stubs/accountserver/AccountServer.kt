// A small in-memory stand-in for the account server behind retrofit/BSAccountService.kt (not the
// real server), on the JDK's HttpServer and Gson. It keeps accounts, SMS codes, sessions, profiles,
// avatars and third-party bindings in memory and speaks the app's wire format: every endpoint is a
// POST answering HTTP 200 with {"Code","Message","Data"}; request bodies come encrypted with the key
// EncryptionInterceptor passes and the request's Timestamp header, response bodies go out encrypted
// with APIServiceHelper.BSAPPID and a Timestamp header, except where APIServiceHelper's escape
// lists leave them plain (the multipart avatar upload request).
// Third-party sign-in: the AuthCode (or token) the app sends names the third-party user. The
// UnionID, ThirdUID and nickname are derived from (Platform, AuthCode) deterministically, so the
// same code always stands for the same third-party account.
// The "SMS" is a line on stdout; tests read it with lastSmsCode(phone).
// One-tap login: the carrier SDK stand-in's token "cmic-token-<number>" stands for that +86 number;
// quickLoginOpen is the switch /api/login/count/config reports (come_in 1 = offer one-tap login).
// Run alone: main(args), port from args[0] (default 8080).
package accountserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivarex.bsaccount.data.source.remote.APIServiceHelper
import com.mivarex.deviceinfosdk.EncryptUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class AccountServer(port: Int = 0) {

    companion object {
        // The key EncryptionInterceptor passes for request bodies (its literal, kept as it is).
        const val REQUEST_KEY = "APP_KEY_PLACEHOLDER"
        const val ACCESS_TTL_MS = 2 * 60 * 60 * 1000L
        const val REFRESH_TTL_MS = 30 * 24 * 60 * 60 * 1000L
        const val CODE_TTL_MS = 5 * 60 * 1000L
        // The presenters' toasts at Times 8, 9 and 10 assume this cap.
        const val DAILY_SMS_LIMIT = 10
        private val PLATFORMS = mapOf(1 to "xiaomi", 2 to "wechat", 3 to "qq", 4 to "weibo")
        private val NAME = Regex("[a-zA-Z0-9_\u4E00-\u9FA5 ]+")
        private val PHONE = Regex("\\d{5,15}")
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    private class Call(val headers: Map<String, String?>, val body: JsonObject, val raw: ByteArray, val contentType: String?)

    private class User(val sharkId: String, val uid: String, val countryCode: Int, val phone: String) {
        var nickname = ""
        var avatar = ""
        var birthday = 0L
        var gender = 0
        var address = ""
        val binds = sortedMapOf<Int, Third>()
    }

    private class Third(val platform: Int, val unionId: String, val thirdUid: String, val nickname: String, val avatar: String = "")

    // device and model: the DeviceID and Model headers of the sign-in.
    private class Session(val user: User, val access: String, val refresh: String, var accessExpires: Long, var refreshExpires: Long,
                          val device: String, val model: String)

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val sessions = mutableListOf<Session>()
    private val thirds = HashMap<String, Third>()
    private val codes = HashMap<String, Pair<String, Long>>()
    private val sentToday = HashMap<String, Int>()
    private val lastCodes = HashMap<String, String>()
    private val authCodes = HashMap<String, String>()
    private val avatars = HashMap<String, Pair<String, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    @Volatile
    var quickLoginOpen = true

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    // Every endpoint of BSAccountService.APIs; a handler returns the Data or throws Fail.
    private val routes: Map<String, (Call) -> Any?> = mapOf(
        "/api/verification_code/v2" to { c ->
            val (cc, phone) = phoneOf(c.body)
            mapOf("Times" to sendSms(cc, phone, "login"))
        },
        "/api/phone/code/v2" to { c ->
            val (cc, phone) = phoneOf(c.body)
            val sharkId = c.body.str("SharkID")
            if (users.none { it.sharkId == sharkId && it.countryCode == cc && it.phone == phone }) {
                throw Fail(4014, "phone number does not belong to this account")
            }
            sendSms(cc, phone, "login")
            null
        },
        "/api/login/code/v2" to { c ->
            val (cc, phone) = phoneOf(c.body)
            checkCode(cc, phone, "login", c.body.str("VerificationCode"))
            val user = users.find { it.countryCode == cc && it.phone == phone }
            login(user ?: newUser(cc, phone).also { users.add(it) }, user == null, c)
        },
        "/api/logout/code/v2" to { c ->
            val user = session(c).user
            mapOf("Times" to sendSms(user.countryCode, user.phone, "logout"))
        },
        "/api/logout/v2" to { c ->
            val s = session(c)
            checkCode(s.user.countryCode, s.user.phone, "logout", c.body.str("VerificationCode"))
            sessions.remove(s)
            null
        },
        "/api/refresh/token/v2" to { c ->
            val old = sessions.find { it.refresh == c.body.str("RefreshToken") }
            if (old == null || old.refreshExpires <= now() || (c.headers["SharkID"] ?: old.user.sharkId) != old.user.sharkId) {
                throw Fail(3011, "refresh token invalid or expired")
            }
            sessions.remove(old)
            val s = newSession(old.user, old.device, old.model)
            mapOf("SharkID" to s.user.sharkId, "AccessToken" to s.access, "RefreshToken" to s.refresh, "Expires" to s.accessExpires)
        },
        "/api/auth/code/v2" to { c ->
            val user = session(c).user
            c.body.str("ClientID")
            c.body.str("RedirectUri")
            val code = token()
            authCodes[code] = user.sharkId
            mapOf("SharkID" to user.sharkId, "Code" to code, "State" to (c.body.strOrNull("State") ?: ""))
        },
        "/api/profile/v2" to { c -> profile(ownUser(c)) },
        "/api/shark/profile/v2" to { c ->
            val user = ownUser(c)
            val xiaomi = user.binds[1]
            mapOf("SharkID" to user.sharkId, "Uid" to user.uid, "Nickname" to user.nickname, "Avatar" to user.avatar,
                "Gender" to user.gender, "Birthday" to user.birthday, "Address" to user.address, "PhoneNum" to user.phone,
                "CountryCode" to user.countryCode, "IsBind" to (xiaomi != null),
                "Bind" to mapOf("UnionID" to (xiaomi?.unionId ?: ""), "Nickname" to (xiaomi?.nickname ?: ""),
                    "Avatar" to (xiaomi?.avatar ?: ""), "ThirdUID" to (xiaomi?.thirdUid ?: "")))
        },
        "/api/profile/modify/v2" to { c ->
            val user = session(c).user
            val nickname = c.body.strOrNull("Nickname")?.also { checkName(user, it) }
            val gender = c.body.intOrNull("Gender")?.also { if (it !in 0..2) throw Fail(1101, "bad Gender") }
            val birthday = c.body.longOrNull("Birthday")?.also { if (it > now()) throw Fail(1101, "bad Birthday") }
            nickname?.let { user.nickname = it.trim() }
            gender?.let { user.gender = it }
            birthday?.let { user.birthday = it }
            c.body.strOrNull("Address")?.let { user.address = it }
            profile(user)
        },
        "/api/nickname/check/v2" to { c ->
            checkName(session(c).user, c.body.str("Nickname"))
            null
        },
        "/api/avatar/set/v2" to { c ->
            val user = session(c).user
            val image = formPart(c.raw, c.contentType, "Image") ?: throw Fail(1101, "missing Image")
            val type = when {
                image.size > 3 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte() -> "image/jpeg"
                image.size > 8 && String(image, 1, 3, Charsets.ISO_8859_1) == "PNG" -> "image/png"
                else -> throw Fail(4001, "unsupported image format")
            }
            val id = token()
            avatars[id] = type to image
            user.avatar = "$baseUrl/avatar/$id"
            profile(user)
        },
        "/api/third/login/v2" to { c ->
            val third = thirdOf(c.body.int("Platform"), c.body.str("AuthCode"))
            val owner = ownerOf(third)
            json(third) + mapOf("IsBind" to (owner != null), "Result" to owner?.let { login(it, false, c) })
        },
        "/api/third/bind_login/v2" to { c ->
            val (user, created) = bindPhone(c.body.int("Platform"), c)
            login(user, created, c)
        },
        "/api/login/count/config" to { mapOf("come_in" to if (quickLoginOpen) 1 else 0) },
        "/api/login/quick/v2" to { c ->
            val phone = carrierPhone(c.body)
            val user = users.find { it.countryCode == 86 && it.phone == phone }
            login(user ?: newUser(86, phone).also { users.add(it) }, user == null, c)
        },
        "/api/third/bind_quick/v2" to { c ->
            val third = knownThird(c.body.int("Platform"), c.body.str("UnionID"))
            val phone = carrierPhone(c.body)
            val user = users.find { it.countryCode == 86 && it.phone == phone }
            val bound = user ?: newUser(86, phone)
            bind(bound, third)
            if (user == null) users.add(bound)
            login(bound, user == null, c)
        },
        "/api/shark/bind/v2" to { c ->
            val user = session(c).user
            val third = thirdOf(c.body.int("Platform"), c.body.str("AuthCode"))
            if (ownerOf(third) === user) throw Fail(4011, "third-party account already bound")
            bind(user, third)
            json(third)
        },
        "/api/shark/unbind/v2" to { c ->
            val user = session(c).user
            val platform = c.body.int("Platform")
            if (user.binds[platform]?.unionId != c.body.str("UnionID")) throw Fail(1101, "no such binding")
            user.binds.remove(platform)
            null
        },
        "/api/shark/get_binds/v2" to { c -> mapOf("Binds" to session(c).user.binds.values.map { json(it) }) },
        "/api/mi/check_bind/v2" to { c ->
            val third = thirdOf(1, c.body.str("AuthCode"))
            json(third) + ("IsBind" to (ownerOf(third) != null))
        },
        "/api/mi/bind_code/v2" to { c ->
            bindPhone(1, c)
            null
        },
        "/api/mi/bind/v2" to { c ->
            bind(session(c).user, knownThird(1, c.body.str("UnionID")))
            null
        },
        "/api/user/certification/v2" to { c ->
            session(c)
            val id = c.body.str("Identity").uppercase()
            if (c.body.str("Name").isBlank() || !Regex("\\d{17}[\\dX]").matches(id)) throw Fail(1101, "bad identity")
            val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
            val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
            val birthday = try {
                LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
            } catch (e: Exception) {
                null
            }
            if ("10X98765432"[sum % 11] != id[17] || birthday == null || birthday.isAfter(LocalDate.now())) {
                throw Fail(1101, "identity number not valid")
            }
            mapOf("Birthday" to birthday.toString())
        },
        "/api/cancel/code/v2" to { c ->
            val user = session(c).user
            mapOf("Times" to sendSms(user.countryCode, user.phone, "cancel"))
        },
        "/api/cancel/risk/v2" to { c ->
            val user = session(c).user
            mapOf("Devices" to sessions.filter { it.user === user && it.refreshExpires > now() }.distinctBy { it.device }.map { it.model })
        },
        "/api/cancel/check/v2" to { c ->
            val user = session(c).user
            checkCode(user.countryCode, user.phone, "cancel", c.body.str("VerificationCode"))
            null
        }
    )

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** The last SMS code sent to this phone number, or null. */
    @Synchronized
    fun lastSmsCode(phone: String): String? = lastCodes[phone]

    /** Makes every current access token expire, so the next signed-in call answers 3001. */
    @Synchronized
    fun expireAccessTokens() = sessions.forEach { it.accessExpires = now() - 1 }

    /** Makes every current refresh token expire, so the next refresh answers 3011. */
    @Synchronized
    fun expireRefreshTokens() = sessions.forEach { it.refreshExpires = now() - 1 }

    /** The SharkID an auth code from /api/auth/code/v2 was issued to, or null. */
    @Synchronized
    fun authCodeOwner(code: String): String? = authCodes[code]

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/avatar/")) {
            val image = synchronized(this) { avatars[path.removePrefix("/avatar/")] }
            return if (image == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, image.first, image.second)
        }
        val route = routes[path]
        if (ex.requestMethod != "POST" || route == null) return send(ex, 404, "text/plain", "not found".toByteArray())
        val url = baseUrl + path
        val raw = ex.requestBody.readBytes()
        val envelope = synchronized(this) {
            try {
                val plain = APIServiceHelper.escapeEncrypt(url)
                val text = if (plain) "" else try {
                    EncryptUtils.getBsDecryptBody(String(raw, Charsets.UTF_8), REQUEST_KEY, ex.requestHeaders.getFirst("Timestamp") ?: "")
                } catch (e: Exception) {
                    throw Fail(1101, "body not decryptable")
                }
                val body = if (text.isBlank()) JsonObject() else try {
                    JsonParser.parseString(text).asJsonObject
                } catch (e: Exception) {
                    throw Fail(1101, "body not a JSON object")
                }
                val headers = listOf("SharkID", "SharkToken", "DeviceID", "Model").associateWith { ex.requestHeaders.getFirst(it) }
                mapOf("Code" to 0, "Message" to "success", "Data" to route(Call(headers, body, raw, ex.requestHeaders.getFirst("Content-Type"))))
            } catch (f: Fail) {
                mapOf("Code" to f.code, "Message" to (f.message ?: ""))
            } catch (e: Exception) {
                e.printStackTrace()
                mapOf("Code" to 500, "Message" to "server error")
            }
        }
        val json = gson.toJson(envelope)
        val timestamp = now().toString()
        ex.responseHeaders.add("Timestamp", timestamp)
        val out = if (APIServiceHelper.escapeDecrypt(url)) json else EncryptUtils.getBsEncryptBody(json, APIServiceHelper.BSAPPID, timestamp)
        send(ex, 200, "application/json; charset=UTF-8", out.toByteArray(Charsets.UTF_8))
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun now() = System.currentTimeMillis()

    private fun token() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun session(c: Call): Session {
        val sharkId = c.headers["SharkID"]
        val token = c.headers["SharkToken"]
        if (sharkId == null || token == null) throw Fail(1111, "not logged in")
        return sessions.find { it.access == token && it.user.sharkId == sharkId && it.accessExpires > now() }
            ?: throw Fail(3001, "access token invalid or expired")
    }

    private fun ownUser(c: Call): User {
        val user = session(c).user
        if (c.body.str("SharkID") != user.sharkId) throw Fail(1101, "SharkID does not match the signed-in account")
        return user
    }

    private fun newUser(countryCode: Int, phone: String) =
        User(token().take(16), (100_000_000 + users.size + 1).toString(), countryCode, phone)

    private fun newSession(user: User, device: String, model: String) =
        Session(user, token(), token(), now() + ACCESS_TTL_MS, now() + REFRESH_TTL_MS, device, model).also { sessions.add(it) }

    private fun login(user: User, first: Boolean, c: Call): Map<String, Any> {
        val s = newSession(user, c.headers["DeviceID"] ?: "", c.headers["Model"] ?: "")
        return mapOf("SharkID" to user.sharkId, "AccessToken" to s.access, "RefreshToken" to s.refresh,
            "Expires" to s.accessExpires, "IsFirst" to first, "Profile" to profile(user))
    }

    private fun profile(u: User) = mapOf("Uid" to u.uid, "SharkID" to u.sharkId, "PhoneNum" to u.phone, "CountryCode" to u.countryCode,
        "Nickname" to u.nickname, "Avatar" to u.avatar, "Birthday" to u.birthday, "Gender" to u.gender, "Address" to u.address)

    private fun json(t: Third) =
        mapOf("UnionID" to t.unionId, "Platform" to t.platform, "Nickname" to t.nickname, "Avatar" to t.avatar, "ThirdUID" to t.thirdUid)

    private fun phoneOf(body: JsonObject): Pair<Int, String> {
        val phone = body.str("PhoneNum")
        if (!PHONE.matches(phone)) throw Fail(1101, "bad phone number")
        return body.int("CountryCode") to phone
    }

    private fun sendSms(countryCode: Int, phone: String, purpose: String): Int {
        val day = "${LocalDate.now()}|$countryCode|$phone"
        val times = (sentToday[day] ?: 0) + 1
        if (times > DAILY_SMS_LIMIT) throw Fail(3009, "too many verification codes today")
        sentToday[day] = times
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$purpose|$countryCode|$phone"] = code to now() + CODE_TTL_MS
        lastCodes[phone] = code
        println("[AccountServer] SMS to +$countryCode $phone: your $purpose verification code is $code")
        return times
    }

    /** A code is good once, within CODE_TTL_MS. */
    private fun checkCode(countryCode: Int, phone: String, purpose: String, code: String) {
        val key = "$purpose|$countryCode|$phone"
        val sent = codes[key]
        if (sent == null || sent.first != code || sent.second <= now()) throw Fail(3010, "verification code wrong or expired")
        codes.remove(key)
    }

    private fun checkName(user: User, name: String) {
        val trimmed = name.trim()
        if (trimmed.length !in 2..10 || !NAME.matches(trimmed)) throw Fail(4002, "nickname not allowed")
        if (users.any { it !== user && it.nickname.equals(trimmed, ignoreCase = true) }) throw Fail(4003, "nickname taken")
    }

    /** The third-party user the (Platform, AuthCode) pair names. */
    private fun thirdOf(platform: Int, authCode: String): Third {
        val name = PLATFORMS[platform]
        if (name == null || authCode.isBlank()) throw Fail(1101, "bad third-party sign-in")
        val hash = MessageDigest.getInstance("SHA-256").digest("$platform:$authCode".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val unionId = hash.take(24)
        return thirds.getOrPut("$platform|$unionId") { Third(platform, unionId, hash.substring(24, 40), "${name}_${hash.take(6)}") }
    }

    private fun knownThird(platform: Int, unionId: String) =
        thirds["$platform|$unionId"] ?: throw Fail(1101, "unknown third-party account")

    private fun ownerOf(t: Third) = users.find { it.binds[t.platform]?.unionId == t.unionId }

    private fun bind(user: User, t: Third) {
        val owner = ownerOf(t)
        if (owner != null && owner !== user) throw Fail(4011, "third-party account already bound to another account")
        if (user.binds[t.platform].let { it != null && it.unionId != t.unionId }) {
            throw Fail(4012, "this account is already bound to another ${PLATFORMS[t.platform]} account")
        }
        user.binds[t.platform] = t
    }

    /** Binds UnionID to the account of the phone the SMS code proves, creating that account when new. */
    private fun bindPhone(platform: Int, c: Call): Pair<User, Boolean> {
        val third = knownThird(platform, c.body.str("UnionID"))
        val (cc, phone) = phoneOf(c.body)
        checkCode(cc, phone, "login", c.body.str("VerificationCode"))
        val user = users.find { it.countryCode == cc && it.phone == phone }
        val bound = user ?: newUser(cc, phone)
        bind(bound, third)
        if (user == null) users.add(bound)
        return bound to (user == null)
    }

    /** The number a carrier one-tap token stands for. */
    private fun carrierPhone(body: JsonObject): String {
        val phone = body.str("Token").removePrefix("cmic-token-")
        if (phone == body.str("Token") || !PHONE.matches(phone)) throw Fail(1101, "bad carrier token")
        return phone
    }

    private fun JsonObject.strOrNull(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.str(key: String): String = strOrNull(key) ?: throw Fail(1101, "missing $key")

    private fun JsonObject.intOrNull(key: String): Int? = strOrNull(key)?.let { it.toIntOrNull() ?: throw Fail(1101, "bad $key") }

    private fun JsonObject.int(key: String): Int = intOrNull(key) ?: throw Fail(1101, "missing $key")

    private fun JsonObject.longOrNull(key: String): Long? = strOrNull(key)?.let { it.toLongOrNull() ?: throw Fail(1101, "bad $key") }

    /** The bytes of the multipart/form-data part with this name. */
    private fun formPart(raw: ByteArray, contentType: String?, name: String): ByteArray? {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return null
        // ISO-8859-1 maps each byte to one char and back, so the image bytes survive.
        for (part in String(raw, Charsets.ISO_8859_1).split("--$boundary")) {
            val split = part.indexOf("\r\n\r\n")
            if (split >= 0 && part.substring(0, split).contains("name=\"$name\"")) {
                return part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        }
        return null
    }
}

fun main(args: Array<String>) {
    val server = AccountServer(args.getOrNull(0)?.toInt() ?: 8080)
    server.start()
    println("Account server stand-in listening on ${server.baseUrl}")
}
