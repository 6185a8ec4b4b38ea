package com.jetbrains.toolbox.accounts.jba

/**
 * Single shared instance that declares no members, so it exposes no values.
 */
object JBAConstants {
}
