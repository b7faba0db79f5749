/*
 * Shows a full-screen update dialog for every update state except Idle, with the version, APK
 * size, text for the current state and up to two buttons. From the state it works out whether the
 * primary action and the "later" action are offered. Both are hidden while downloading or
 * installing, and "later" is also hidden for mandatory updates, which also blocks dismissal by the
 * back key. Focus is moved into the dialog after a frame, to the primary button if it exists or
 * else to the dimmed background, and focus is never allowed to leave. Helpers below draw the
 * progress bar, choose the button label and format byte counts.
 */
package br.com.torrevia.iptv.core.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun AppUpdateOverlay(
    state: AppUpdateUiState,
    onPrimary: () -> Unit,
    onLater: () -> Unit
) {
    // Idle draws nothing, so no Dialog window is created at all.
    if (state is AppUpdateUiState.Idle) return

    // Every non-idle state carries the same version info, and it drives the title, the size line,
    // the changelog and the mandatory flag.
    val info = when (state) {
        is AppUpdateUiState.Available -> state.version
        is AppUpdateUiState.Downloading -> state.version
        is AppUpdateUiState.PermissionRequired -> state.version
        is AppUpdateUiState.ReadyToInstall -> state.version
        is AppUpdateUiState.Installing -> state.version
        is AppUpdateUiState.Error -> state.version
        AppUpdateUiState.Idle -> return
    }

    val mandatory = info.mandatory
    // For example, a non-mandatory Available offers both buttons, while Downloading offers
    // neither, so the button row at 208 is dropped. A mandatory Error offers only the primary
    // "Tentar novamente".
    val downloading = state is AppUpdateUiState.Downloading
    val canPrimary = !downloading && state !is AppUpdateUiState.Installing
    val canLater = !mandatory && !downloading && state !is AppUpdateUiState.Installing
    // Keyed on version code and state class, so a state change such as Available to ReadyToInstall
    // gets a fresh requester for the newly composed button.
    val primaryFocusRequester = remember(info.versionCode, state::class) { FocusRequester() }

    // A dismiss request only reaches onLater when "later" is allowed. Outside clicks never
    // dismiss, and usePlatformDefaultWidth = false lets the Box below cover the whole screen.
    Dialog(
        onDismissRequest = {
            if (canLater) onLater()
        },
        properties = DialogProperties(
            dismissOnBackPress = canLater,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // This is the fallback focus target, used when there is no primary button to hold focus.
        val backgroundFocusRequester = remember { FocusRequester() }

        // Waiting a frame lets the dialog content compose, so the target requester is attached
        // before requestFocus is called. The effect runs again whenever the primary button appears
        // or disappears, or the version or state kind changes.
        LaunchedEffect(canPrimary, info.versionCode, state::class) {
            // Espera um frame e um breve atraso antes de mover o foco para dentro do diálogo.
            withFrameNanos { }
            delay(150L)

            if (canPrimary) {
                primaryFocusRequester.requestFocus()
            } else {
                // The background is focusable only when canPrimary is false (see the focusable
                // modifier below), so this branch always has a focusable node to land on.
                backgroundFocusRequester.requestFocus()
            }
        }

        // cancelFocusChange on exit keeps D-pad focus inside this group. The group itself takes
        // focus only when no primary button exists.
        Box(
            modifier = Modifier
                .fillMaxSize()
                // Impede que o foco saia do diálogo.
                .focusProperties { onExit = { cancelFocusChange() } }
                .focusGroup()
                .focusRequester(backgroundFocusRequester)
                .focusable(enabled = !canPrimary)
                .background(Color(0xE6000000)),
            contentAlignment = Alignment.Center
        ) {
            // The card fills 82% by 88% of the screen. SpaceBetween pins the button row to the
            // bottom whatever the height of the text.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .fillMaxHeight(0.88f)
                    .background(Color(0xFF11151B), RoundedCornerShape(26.dp))
                    .border(1.dp, Color(0xFF3A424D), RoundedCornerShape(26.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f, fill = false) gives the text only the space left after the buttons
                // and lets it scroll. A long changelog therefore cannot push the buttons off the
                // card.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                UltraText(
                    text = if (mandatory) "ATUALIZAÇÃO OBRIGATÓRIA" else "NOVA VERSÃO DISPONÍVEL",
                    fontSize = 13,
                    color = if (mandatory) Color(0xFFFFB2B2) else UltraColors.red,
                    bold = true
                )

                Spacer(modifier = Modifier.height(10.dp))

                UltraText(
                    text = "TorreVia ${info.versionName}",
                    fontSize = 32,
                    bold = true
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The size suffix appears only when apkSizeBytes is positive. For example,
                // 5,242,880 bytes adds " • 5.0 MB", and 0 adds nothing.
                UltraText(
                    text = "Atualização do aplicativo${info.apkSizeBytes.takeIf { it > 0 }?.let { " • ${formatSize(it)}" }.orEmpty()}",
                    fontSize = 15,
                    color = UltraColors.muted
                )

                Spacer(modifier = Modifier.height(22.dp))

                when (state) {
                    is AppUpdateUiState.Available -> {
                        UltraText(
                            text = if (mandatory) {
                                "Esta versão precisa ser instalada para continuar usando o TorreVia."
                            } else {
                                "Encontramos uma nova versão do TorreVia. Atualize agora para receber as melhorias de estabilidade, navegação e reprodução."
                            },
                            fontSize = 17
                        )

                        // The "what changed" heading and text are skipped entirely when the
                        // changelog is blank.
                        if (info.changelog.isNotBlank()) {
                            Spacer(modifier = Modifier.height(20.dp))
                            UltraText("O QUE MUDOU", fontSize = 13, color = UltraColors.muted, bold = true)
                            Spacer(modifier = Modifier.height(8.dp))
                            UltraText(info.changelog, fontSize = 16)
                        }
                    }

                    is AppUpdateUiState.Downloading -> {
                        UltraText("Baixando atualização...", fontSize = 18, bold = true)
                        Spacer(modifier = Modifier.height(16.dp))
                        ProgressBar(progress = state.progress)
                        Spacer(modifier = Modifier.height(10.dp))
                        // With progress 40, 2,097,152 bytes downloaded and 5,242,880 in total,
                        // this reads "40% • 2.0 MB de 5.0 MB". When nothing has been downloaded,
                        // formatSize returns "" and the "0.0 MB" fallback is used. An unknown
                        // total of 0 or less drops the " de …" part.
                        UltraText(
                            text = "${state.progress}% • ${formatSize(state.downloadedBytes).ifEmpty { "0.0 MB" }}" +
                                if (state.totalBytes > 0L) " de ${formatSize(state.totalBytes)}" else "",
                            fontSize = 15,
                            color = UltraColors.muted
                        )
                    }

                    is AppUpdateUiState.PermissionRequired -> {
                        UltraText("Autorize o TorreVia a instalar esta atualização.", fontSize = 18, bold = true)
                        Spacer(modifier = Modifier.height(12.dp))
                        UltraText(
                            text = "Autorize o TorreVia TV na tela do sistema e volte ao app. No Fire Stick: Configurações > Meu Fire TV > Opções do desenvolvedor > Instalar apps desconhecidos. Se esse menu não aparecer, abra Sobre e pressione 7 vezes sobre o nome do aparelho.",
                            fontSize = 16,
                            color = UltraColors.muted
                        )
                    }

                    is AppUpdateUiState.ReadyToInstall -> {
                        UltraText("Download concluído. O APK está pronto para instalação.", fontSize = 18, bold = true)
                    }

                    is AppUpdateUiState.Installing -> {
                        UltraText("Instalador do Android aberto.", fontSize = 18, bold = true)
                        Spacer(modifier = Modifier.height(10.dp))
                        UltraText(
                            text = "Conclua a instalação. Depois, abra o TorreVia novamente para confirmar a nova versão no painel.",
                            fontSize = 16,
                            color = UltraColors.muted
                        )
                    }

                    is AppUpdateUiState.Error -> {
                        UltraText("Não foi possível concluir a atualização.", fontSize = 18, bold = true, color = Color(0xFFFF8C95))
                        Spacer(modifier = Modifier.height(10.dp))
                        UltraText(state.message, fontSize = 16)
                    }

                    is AppUpdateUiState.Idle -> Unit
                }
                }

                // Drops the spacer and the row together, so no empty gap is left while downloading
                // or installing.
                if (canPrimary || canLater) {
                    Spacer(modifier = Modifier.height(24.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (canPrimary) {
                            // Only the primary button is bound to primaryFocusRequester, which
                            // makes it the initial focus target chosen in the LaunchedEffect.
                            TvFocusableBox(
                                focusRequester = primaryFocusRequester,
                                containerColor = UltraColors.red,
                                focusedContainerColor = UltraColors.red,
                                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
                                onClick = onPrimary
                            ) {
                                UltraText(primaryLabel(state), fontSize = 16, color = Color.White, bold = true)
                            }
                        }

                        if (canLater) {
                            TvFocusableBox(
                                containerColor = Color(0xFF23232B),
                                focusedContainerColor = Color(0xFF3A3A45),
                                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
                                onClick = onLater
                            ) { UltraText("Atualizar depois", fontSize = 16, color = Color.White) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProgressBar(progress: Int) {
    // Clamping keeps the width fraction in 0..1. For example, 130 draws a full bar and -5 draws an
    // empty one.
    val safe = progress.coerceIn(0, 100)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(Color(0xFF2A2A34), RoundedCornerShape(99.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(safe / 100f)
                .height(10.dp)
                .background(UltraColors.red, RoundedCornerShape(99.dp))
        )
    }
}

/**
 * Downloading and Installing would fall to the else label, but they never show it, because
 * canPrimary is false for both.
 */
private fun primaryLabel(state: AppUpdateUiState): String = when (state) {
    is AppUpdateUiState.Available -> "Atualizar agora"
    is AppUpdateUiState.PermissionRequired -> "Autorizar instalação"
    is AppUpdateUiState.ReadyToInstall -> "Instalar agora"
    is AppUpdateUiState.Error -> "Tentar novamente"
    else -> "Continuar"
}

/**
 * Returns "" for zero or negative counts, and callers rely on that to omit the size or substitute
 * a default.
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0L) return ""
    // Uses binary megabytes: 5,767,168 bytes gives 5.5, formatted as "5.5 MB".
    val mb = bytes / (1024.0 * 1024.0)
    // At 100 MB or more the value is truncated to a whole number, so 157,286,400 bytes shows "150
    // MB". Locale.US keeps a dot as the decimal separator whatever the device locale.
    return if (mb >= 100) "${mb.toInt()} MB" else String.format(Locale.US, "%.1f MB", mb)
}
