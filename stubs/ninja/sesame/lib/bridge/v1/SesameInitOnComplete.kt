// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// Told when the connection to the Sesame app is made and when it is lost.
package ninja.sesame.lib.bridge.v1

interface SesameInitOnComplete {
    fun onConnect()

    fun onDisconnect()
}
