/* Stand-in for React Native, which cannot run here: only what the schema module and its package call. */
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {
}
