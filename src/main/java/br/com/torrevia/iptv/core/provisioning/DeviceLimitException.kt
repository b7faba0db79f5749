package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.network.LinkedDeviceDto

/**
 * Lançada quando a licença atingiu o limite de aparelhos autorizados. Carrega a lista de devices
 * e um [challenge] para a escolha do aparelho.
 */
class DeviceLimitException(
    val challenge: String,
    val devices: List<LinkedDeviceDto>,
    val maxDevices: Int,
    val incomingDeviceLabel: String,
    message: String,
) : IllegalStateException(message)
