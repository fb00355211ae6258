package dralalio.launcher.purchase

import kotlinx.coroutines.channels.Channel

internal object EventChannelFactory : () -> Channel<com.android.billingclient.api.ecOENzdLUGFlFKQzzPkmvZri> {
    override fun invoke(): Channel<com.android.billingclient.api.ecOENzdLUGFlFKQzzPkmvZri> = Channel(Channel.UNLIMITED)
}
