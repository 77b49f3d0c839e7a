/*
 * Four severity levels that the SDK's logger attaches to messages.
 */
package io.fenteno.ext

enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
