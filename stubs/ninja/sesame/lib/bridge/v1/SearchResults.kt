// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// What Sesame found for a query; [iter] numbers the searches, so later answers can be told apart.
package ninja.sesame.lib.bridge.v1

class SearchResults(
    val queryTerm: String,
    val iter: Int,
    val shortcutResults: List<SesameShortcut>,
    val quickSearchResults: List<SesameShortcut>,
    val suggestions: List<SesameShortcut>,
)
