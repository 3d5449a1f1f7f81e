package io.heap.core.support

/** handleInvocation was called with a method that the bridge doesn't know. */
class UnknownMethodException : Exception()

/** A bridged call's argument is missing or of the wrong type. */
class InvalidParametersException(message: String? = null) : Exception(message)
