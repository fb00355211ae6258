/*
 * Adapts a stream model into a no-argument function whose invocation connects it.
 */
package dralalio.launcher.stream

internal class ConnectApiReference(private val streamModel: StreamModel) : () -> Unit {
  override fun invoke() {
    this@ConnectApiReference.callConnectApi()
  }

  fun callConnectApi() {
    val model: StreamModel = streamModel
    model.connect()
  }
}
