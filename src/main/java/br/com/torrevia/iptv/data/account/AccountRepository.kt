/*
 * Wraps the account endpoints of TorreViaApi so that each public suspend method switches to
 * Dispatchers.IO, builds the authorization header through bearer(), and turns both thrown
 * exceptions and responses whose ok flag is false into a failed Result with a readable message.
 * The profile update, trust renewal and payment creation paths also catch HttpException and try to
 * read the server's own message from the error body, using a Moshi adapter of the matching
 * response type and bounded by RESPONSE_MAX_CHARS. No state is kept between calls apart from the
 * injected token supplier, which is read again for every request.
 */
package br.com.torrevia.iptv.data.account

import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.ClientProfileDto
import br.com.torrevia.iptv.core.network.CourtesyRenewResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PaymentStatusResponse
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.PortalLinkResponse
import br.com.torrevia.iptv.core.network.ProfileResponse
import br.com.torrevia.iptv.core.network.ReferralNetworkResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.util.UUID

/**
 * Repositório da conta do cliente.
 *
 * Todas as chamadas usam o token devolvido por [bearerTokenProvider] e rodam em
 * [Dispatchers.IO], devolvendo falhas como [Result].
 */
class AccountRepository(
    private val api: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    /**
     * A null, empty or whitespace-only token throws before any request is sent, and the enclosing
     * runCatching turns that into a failure; a token "abc" becomes "Bearer abc".
     */
    private fun bearer(): String = bearerTokenProvider()?.takeIf { it.isNotBlank() }
        ?.let { "Bearer $it" }
        ?: throw IllegalStateException("Sessão do TorreVia indisponível.")

    suspend fun profile(): Result<ClientProfileDto> =
        withContext(Dispatchers.IO) {
            runCatching {
                api.profile(bearer()).let { response ->
                    if (!response.ok || response.profile == null) {
                        error(response.message.ifBlank { "Não foi possível carregar o perfil." })
                    }
                    response.profile
                }
            }
        }

    suspend fun updateProfile(
        name: String?,
        email: String?,
        phone: String?,
        document: String?,
        password: String?,
    ): Result<ClientProfileDto> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The try sits inside runCatching so that only HTTP status failures get the
                // error-body parsing; exceptions raised by error() and network exceptions pass
                // straight to runCatching unchanged.
                try {
                    api.updateProfile(
                        bearerToken = bearer(),
                        name = name,
                        email = email,
                        phone = phone,
                        document = document,
                        password = password,
                    ).let { response ->
                        if (!response.ok || response.profile == null) {
                            error(response.message.ifBlank { "Não foi possível salvar o perfil." })
                        }
                        response.profile
                    }
                } catch (exception: HttpException) {
                    val detail = runCatching {
                        // The body is cut to RESPONSE_MAX_CHARS before parsing, so an oversized
                        // body that is no longer complete JSON fails to parse and falls back to
                        // the HTTP-code message.
                        val raw = exception.response()?.errorBody()?.string().orEmpty()
                            .take(RESPONSE_MAX_CHARS)
                        Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                            .adapter(ProfileResponse::class.java)
                            .fromJson(raw)
                            ?.message
                    }.getOrNull()
                    // Any parse failure or missing message yields null here, so the status code is
                    // always shown in that case.
                    error(detail ?: "Não foi possível salvar (HTTP ${exception.code()}).")
                }
            }
        }

    suspend fun account(): Result<AccountResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.account(bearer()).also { response ->
                if (!response.ok) error(response.message.ifBlank { "Não foi possível carregar sua conta." })
            }
        }
    }

    suspend fun renewInTrust(): Result<CourtesyRenewResponse> = withContext(Dispatchers.IO) {
        runCatching {
            try {
                api.courtesyRenew(bearer()).also { response ->
                    if (!response.ok) error(response.message.ifBlank { "Não foi possível liberar a renovação em confiança." })
                }
            } catch (exception: HttpException) {
                val detail = runCatching {
                    val raw = exception.response()?.errorBody()?.string().orEmpty()
                    // Unlike updateProfile, a body longer than the limit is skipped entirely
                    // rather than truncated.
                    if (raw.length <= RESPONSE_MAX_CHARS) {
                        Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                            .adapter(CourtesyRenewResponse::class.java)
                            .fromJson(raw)
                            ?.message
                    } else null
                }.getOrNull()
                // The fallback text omits the HTTP code and tells the user to check the account
                // first.
                error(
                    detail ?: "Não foi possível confirmar a renovação em confiança. Consulte sua conta antes de tentar novamente."
                )
            }
        }
    }

    suspend fun plans(): Result<PlansResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.plans(bearer()).also { response ->
                if (!response.ok) error(response.message.ifBlank { "Não foi possível carregar os planos." })
            }
        }
    }

    suspend fun createPayment(
        planId: Int,
        accessPlans: List<Pair<Int, Int>> = emptyList(),
        requestKey: String = UUID.randomUUID().toString(),
        deviceSlots: List<Int>? = null,
    ): Result<PaymentCreateResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // Validation runs before the request. Null means no slots are sent, but a given list
            // must be non-empty, all positive and free of duplicates, so [3, 3] or [0] fails with
            // IllegalArgumentException.
            if (deviceSlots != null &&
                (deviceSlots.isEmpty() || deviceSlots.any { it <= 0 } || deviceSlots.distinct().size != deviceSlots.size)
            ) {
                throw IllegalArgumentException("Selecione os dispositivos para renovar.")
            }
            try {
                // All or nothing: if any client id is zero or negative, or the list is empty, null
                // is sent instead of dropping only the bad pairs; [(10, 2)] becomes
                // [{"client_id":10,"plan_id":2}].
                val accessPlansJson = accessPlans
                    .takeIf { it.isNotEmpty() && it.all { item -> item.first > 0 } }
                    ?.joinToString(prefix = "[", postfix = "]") { (clientId, selectedPlan) ->
                        "{\"client_id\":$clientId,\"plan_id\":$selectedPlan}"
                    }
                // joinToString uses its default ", " separator, so [1, 2] is sent as the text "[1,
                // 2]".
                val slotsJson = deviceSlots?.joinToString(prefix = "[", postfix = "]")
                // requestKey defaults to a fresh UUID on each call unless the caller passes its
                // own.
                api.paymentCreate(bearer(), planId, accessPlansJson, requestKey, slotsJson).also { response ->
                    if (!response.ok || response.payment == null) {
                        error(response.message.ifBlank { "Não foi possível gerar o Pix." })
                    }
                }
            } catch (exception: HttpException) {
                // Usa a mensagem do corpo de erro quando o servidor envia uma.
                val detail = runCatching {
                    val raw = exception.response()?.errorBody()?.string().orEmpty()
                    if (raw.length <= RESPONSE_MAX_CHARS) {
                        Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                            .adapter(PaymentCreateResponse::class.java)
                            .fromJson(raw)
                            ?.message
                            ?.takeIf { it.isNotBlank() }
                    } else {
                        null
                    }
                }.getOrNull()
                error(detail ?: "Não foi possível gerar o Pix (HTTP ${exception.code()}). Tente retomar o pedido ou consulte o administrador.")
            }
        }
    }

    suspend fun paymentStatus(paymentId: Int): Result<PaymentStatusResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.paymentStatus(bearer(), paymentId).also { response ->
                if (!response.ok) error(response.message.ifBlank { "Não foi possível consultar o pagamento." })
            }
        }
    }

    suspend fun referralsSummary(): Result<ReferralSummaryResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.referralsSummary(bearer()).also { response ->
                if (!response.ok) error(response.message.ifBlank { "Não foi possível carregar suas indicações." })
            }
        }
    }

    /**
     * limit is forwarded unchanged, with no range check here.
     */
    suspend fun referralsNetwork(
        limit: Int = 60,
    ): Result<ReferralNetworkResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.referralsNetwork(bearer(), limit).also { response ->
                if (!response.ok) error(response.message.ifBlank { "Não foi possível carregar sua rede." })
            }
        }
    }

    suspend fun portalLink(destination: String): Result<PortalLinkResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.portalLink(bearer(), destination).also { response ->
                if (!response.ok || response.url.isBlank()) error(response.message.ifBlank { "Não foi possível gerar o QR Code." })
            }
        }
    }

    /**
     * Shared by the three error-body parsers; updateProfile truncates to this length, the other
     * two skip longer bodies.
     */
    private companion object {
        // Tamanho máximo do corpo de erro lido para extrair a mensagem.
        const val RESPONSE_MAX_CHARS = 16384
    }
}
