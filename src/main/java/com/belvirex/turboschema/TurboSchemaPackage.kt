/*
 * Exposes the schema module to React Native: each createNativeModules call returns a one-element
 * list with a new TurboSchemaModule.
 */
package com.belvirex.turboschema

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class TurboSchemaPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TurboSchemaModule(reactContext))
}
