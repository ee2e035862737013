// Stand-in for the app's servers (account/device/billing API, cloud disk, cloud phones' node), for
// running and testing the app where the real servers can't be had. This file: JSON and time helpers.
package standin

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A JSON object as the stand-in keeps it: records are stored in the shape the app's models read. */
typealias J = MutableMap<String, Any?>

val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .disableHtmlEscaping().create()

fun obj(vararg pairs: Pair<String, Any?>): J = linkedMapOf(*pairs)

fun parseObj(text: String): J =
    runCatching { gson.fromJson<J>(text, object : TypeToken<LinkedHashMap<String, Any?>>() {}.type) }.getOrNull()
        ?: linkedMapOf()

/** A deep copy, so the seed and the live state never share a list or map. */
@Suppress("UNCHECKED_CAST")
fun <T> deepCopy(v: T): T = when (v) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = deepCopy(x) } } as T
    is List<*> -> v.mapTo(ArrayList()) { deepCopy(it) } as T
    else -> v
}

fun Any?.asInt(): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: 0
    else -> 0
}

fun Any?.asDouble(): Double = when (this) {
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull() ?: 0.0
    else -> 0.0
}

fun J.i(key: String) = this[key].asInt()
fun J.d(key: String) = this[key].asDouble()
fun J.s(key: String) = this[key]?.toString().orEmpty()
fun J.b(key: String) = this[key] == true || this[key] == "true"

@Suppress("UNCHECKED_CAST")
fun J.o(key: String): J? = this[key] as? J

@Suppress("UNCHECKED_CAST")
fun J.list(key: String): MutableList<J> = (this[key] as? MutableList<J>) ?: ArrayList<J>().also { this[key] = it }

@Suppress("UNCHECKED_CAST")
fun J.items(key: String): MutableList<Any?> = (this[key] as? MutableList<Any?>) ?: ArrayList<Any?>().also { this[key] = it }

/** A JSON value that may be one number, a list of numbers or numeric strings, as ids. */
fun Any?.ints(): List<Int> = when (this) {
    is List<*> -> map { it.asInt() }.filter { it > 0 }
    null -> emptyList()
    else -> listOf(asInt()).filter { it > 0 }
}

/** The record without the stand-in's own bookkeeping keys (those starting with "_"). */
fun J.public(): J = deepCopy(this).also { m -> m.keys.removeAll { it.startsWith("_") } }

// Times are written as the app parses them: "yyyy-MM-dd HH:mm:ss", local time.
private val timeFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }
const val HOUR = 3_600_000L
const val DAY = 24 * HOUR

fun now() = System.currentTimeMillis()
fun fmt(ms: Long): String = timeFormat.get().format(Date(ms))
fun parseTime(text: String?): Long =
    if (text.isNullOrBlank()) 0L else runCatching { timeFormat.get().parse(text).time }.getOrDefault(0L)

/** Milliseconds of a duration given as a count and a unit ("hour"/2 means hours, else days). */
fun durationMs(count: Int, unit: Any?): Long =
    count * if (unit == "hour" || unit == "hours" || unit.asInt() == 2) HOUR else DAY
