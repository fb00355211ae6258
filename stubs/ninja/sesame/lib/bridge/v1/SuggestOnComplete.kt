// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// Receives the suggestions that Sesame finds for a query after the search itself has returned.
package ninja.sesame.lib.bridge.v1

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}
