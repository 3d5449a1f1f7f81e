package com.belvirex.turboschema

/**
 * Lets concurrent fetches for one key share one request: the first call starts it, later calls
 * made before it finishes only wait for its result.
 */
class SchemaFetchCoalescer {

    private val waiting = HashMap<String, MutableList<(HttpResult?, Exception?) -> Unit>>()

    fun coalesce(
        key: String,
        start: (finish: (HttpResult?, Exception?) -> Unit) -> Unit,
        complete: (HttpResult?, Exception?) -> Unit
    ) {
        synchronized(waiting) {
            val completes = waiting[key]
            if (completes != null) {
                completes.add(complete)
                return
            }
            waiting[key] = mutableListOf(complete)
        }
        start { result, error ->
            val completes = synchronized(waiting) { waiting.remove(key) }.orEmpty()
            completes.forEach { it(result, error) }
        }
    }
}
