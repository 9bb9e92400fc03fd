// Stand-in for the larger program's servlet registration entry: a holder and the path it serves.
package z9.webserver

import org.eclipse.jetty.ee10.servlet.ServletHolder

data class ServletTuple(val servletHolder: ServletHolder, val path: String)
