/*
 * Wraps an error code defaulting to -1; the value is not kept as a property.
 */
package app.home.state

class ErrorCode(code: Int = -1)
