package app.home.state

/**
 * code is mutable and defaults to -1.
 */
class ErrorMoreCode(var code: Int = -1)
