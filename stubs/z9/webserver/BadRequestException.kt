// Stand-in for the larger program's HTTP 400 exception.
package z9.webserver

class BadRequestException(message: String?, cause: Throwable) : Exception(message, cause)
