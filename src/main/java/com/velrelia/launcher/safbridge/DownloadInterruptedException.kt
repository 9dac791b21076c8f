package com.velrelia.launcher.safbridge

import java.io.IOException

/**
 * The download was interrupted while copying.
 */
internal class DownloadInterruptedException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
