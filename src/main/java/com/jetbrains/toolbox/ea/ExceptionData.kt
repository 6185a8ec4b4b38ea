/*
 * Captures a Throwable as a plain data tree holding its message, class name, stack frames and a
 * recursive chain of causes. The secondary constructor converts a Throwable, turning a null
 * message into an empty string and recursing into each cause. stackTraceToString renders the
 * frames back as JVM-style "at ..." lines and puts a "Caused by" header before each cause's
 * frames.
 */
package com.jetbrains.toolbox.ea

data class ExceptionData(
    val message: String,
    val className: String,
    val stackTrace: List<StackTraceElementData>,
    val cause: ExceptionData?
) {

    constructor(t: Throwable) : this(
        t.message ?: "",
        t.javaClass.name,
        t.stackTrace.map { StackTraceElementData(it.className, it.methodName, it.fileName, it.lineNumber) },
        t.cause?.let { ExceptionData(it) }
    )

    /**
     * Blanks the message at every level of the cause chain but keeps class names and frames.
     */
    fun sanitize(): ExceptionData = copy(message = "", cause = cause?.sanitize())

    /**
     * Joins the first three frames as file:line with ", ", for example "A.kt:10, B.kt:5, C.kt:7".
     * A shorter trace gives fewer entries.
     */
    val shortStackTrace
        get() = stackTrace.take(3).joinToString { "${it.fileName}:${it.lineNumber}" }

    class StackTraceElementData(
        val className: String?,
        val methodName: String?,
        val fileName: String?,
        val lineNumber: Int
    )

    fun stackTraceToString(): String {
        val builder = StringBuilder()
        appendStacktraceString(builder)
        return builder.toString()
    }

    private fun appendStacktraceString(sb: StringBuilder) {
        for (it in stackTrace) {
            // A null class loader, module name and module version keep the printed frame to the
            // class, method, file and line.
            val ste = StackTraceElement(null, null, null, it.className, it.methodName, it.fileName, it.lineNumber)
            sb.append("\tat $ste").append('\n')
        }
        if (cause != null) {
            // The cause's header uses its stored message, which is empty after sanitize(), and
            // then the recursion appends that cause's own frames and causes.
            sb.append("\tCaused by: ${cause.className}: ${cause.message}").append('\n')
            cause.appendStacktraceString(sb)
        }
    }
}
