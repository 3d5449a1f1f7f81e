/*
 * Plays both the React Native host and the JavaScript caller: it builds the package's only native
 * module on a ReactApplicationContext and makes three fetch calls against a local schema server
 * that serves files under stubs/schemaserver, printing each promise's answer and then the cached
 * schema. The server is stopped in finally, even when a call throws or times out.
 */
package example

import com.belvirex.turboschema.TurboSchemaModule
import com.belvirex.turboschema.TurboSchemaPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import schemaserver.SchemaServer

/** Plays the React Native host and JavaScript against the schema server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SchemaModuleExample {

    /**
     * Turns a promise-taking module method into a blocking call: the promise completes a future
     * with whatever it is given, and get throws TimeoutException after ten seconds.
     */
    private fun call(method: (Promise) -> Unit): Any? {
        val answer = CompletableFuture<Any?>()
        method(Promise { answer.complete(it) })
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun run() {
        val server = SchemaServer(File("stubs/schemaserver")).start()
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val module = TurboSchemaPackage().createNativeModules(context).single() as TurboSchemaModule
        val headers = WritableNativeMap().apply { putString("x-client", "example") }
        try {
            println("first fetchSchema:  " + call { module.fetchSchema(server.baseUrl, "demo-app", "en", "1.0.0", headers, it) })
            println("second fetchSchema: " + call { module.fetchSchema(server.baseUrl, "demo-app", "en", "1.0.0", headers, it) })
            println("fetchPreviewSchema: " + call {
                module.fetchPreviewSchema(server.baseUrl, "demo-app", "en", "1.0.0", "layout-a", "layout-c", headers, it)
            })
            println("getCachedSchema:    " + module.getCachedSchema())
        } finally {
            server.stop()
        }
    }
}
