package com.velrelia.launcher.safbridge

/** What one channel's progress notification shows. */
data class ProgressNotification(
    val title: String,
    val text: String,
    val progress: Int,
    val progressMax: Int,
    val indeterminate: Boolean,
)
