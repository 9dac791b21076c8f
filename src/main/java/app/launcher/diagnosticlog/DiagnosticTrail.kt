package app.launcher.diagnosticlog

/**
 * Breadcrumb entry point for other native code; forwards to `DiagnosticRecorder.recordNative`.
 */
object DiagnosticTrail {
    /**
     * The empty default lets callers record an event name alone.
     */
    fun record(event: String, fields: String = "") = DiagnosticRecorder.recordNative(event, fields)
}
