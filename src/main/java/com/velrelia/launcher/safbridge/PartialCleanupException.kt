package com.velrelia.launcher.safbridge

/**
 * An incomplete download could not be removed; [uri] names the document left behind.
 */
class PartialCleanupException(val uri: String, cause: Throwable) :
    Exception("Could not remove incomplete download $uri: ${cause.message}", cause)
