// Stand-in for the larger program's web server settings: the fields the simulator sets.
package z9.config

class WebServerConfig {
    var listenPort: Int = 0
    var listenHost: String = "0.0.0.0"
    var useHttps: Boolean = false
    var useAuthorization: Boolean = false
    var noDOSFilter: Boolean = true
}
