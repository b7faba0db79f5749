/*
 * Sends the edited fields to the repository's profile update, trimmed except for the password, and
 * maps the returned Result into Compose state. Success stores the returned profile, refills the
 * fields, leaves edit mode, sets a confirmation notice and calls onSaved. Failure sets the failed
 * flag and shows the error message, or a fallback text when the error has none.
 */
package br.com.torrevia.iptv.feature.settings

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.ClientProfileDto
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun saveProfile(
    repository: AccountRepository,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    document: MutableState<String>,
    password: MutableState<String>,
    onSaved: () -> Unit,
    profile: MutableState<ClientProfileDto?>,
    editing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    saving.value = true
    notice.value = ""
    val result = repository.updateProfile(
        name = name.value.trim(),
        email = email.value.trim(),
        phone = phone.value.trim(),
        document = document.value.trim(),
        password = password.value,
    )
    result.onSuccess { loaded ->
        profile.value = loaded
        fillFields(name, email, phone, document, password, loaded)
    }
        .onSuccess {
            editing.value = false
            failed.value = false
            notice.value = "Dados atualizados."
            onSaved()
        }
        .onFailure { error ->
            failed.value = true
            notice.value = error.message ?: "Não foi possível salvar."
        }
        .also {
            // The password field is always cleared, whatever the outcome.
            password.value = ""
            saving.value = false
        }
}
