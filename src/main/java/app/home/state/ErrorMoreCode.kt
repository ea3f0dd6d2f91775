package app.home.state

/**
 * type is mutable and defaults to -1.
 */
class ErrorMoreCode(var type: Int = -1)
