/*
 * Each call creates a new unbounded channel of billing results, so sends never suspend.
 */
package dralalio.launcher.purchase

import kotlinx.coroutines.channels.Channel

internal object EventChannelFactory : () -> Channel<com.android.billingclient.api.BillingResult> {
    override fun invoke(): Channel<com.android.billingclient.api.BillingResult> = Channel(Channel.UNLIMITED)
}
