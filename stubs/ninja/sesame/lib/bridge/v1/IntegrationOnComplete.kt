// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// Told whether Sesame took the new integration state.
package ninja.sesame.lib.bridge.v1

interface IntegrationOnComplete {
    fun onComplete(successful: Boolean)
}
