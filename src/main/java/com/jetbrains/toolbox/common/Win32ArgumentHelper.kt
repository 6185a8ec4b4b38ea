package com.jetbrains.toolbox.common

// Backslashes are interpreted literally, unless they immediately precede a double-quotation mark.
// If an even number of backslashes is followed by a double-quotation mark, one backslash is placed in the argv array for every pair of backslashes, and the double-quotation mark is interpreted as a string delimiter.
// If an odd number of backslashes is followed by a double-quotation mark, one backslash is placed in the argv array for every pair of backslashes, and the double-quotation mark is escaped by the remaining backslash. The double-quotation mark that follows is placed in the argv array.
object Win32ArgumentHelper {
    private fun containsCharsToBeQuoted(str: String): Boolean {
        return str.contains(' ') || str.contains('\"') || str.contains('\n') || str.contains('\t')
    }

    // Backslashes that precede a double quote or the end of the argument
    private val backslashesRegex: Regex = Regex("\\\\+(?=\"|$)")
    fun quoteArgument(arg: String): String {
        if (arg.isEmpty()) {
            // An empty argument must be written as two quotes or it disappears from the command
            // line.
            return "\"\""
        }
        if (!containsCharsToBeQuoted(arg)) {
            return arg
        }
        // Doubling first keeps these backslashes literal; otherwise the closing quote would be
        // escaped. For example, a b\ becomes "a b\\".
        var result = backslashesRegex.replace(arg) { it.value.repeat(2) }
        // Runs after doubling, so the escaping backslash added here is not doubled again.
        result = result.replace("\"", "\\\"")
        return "\"" + result + "\""
    }
}
