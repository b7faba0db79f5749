/*
 * Holds ready-made composable lambdas for the football screen: two identical back-button labels, a
 * row for one match event and a row for one lineup player. The event and player rows draw their
 * data from FootballEventDto and FootballLineupPlayerDto inside a FootballFocusRow, and use
 * eventTypePt, eventColor and positionPt to turn raw fields into Portuguese text and colors.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.network.FootballEventDto
import br.com.torrevia.iptv.core.network.FootballLineupPlayerDto
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Composable lambdas shared by the football screen.
internal object ComposableSingletonsFootballScreenKt {
  // "VOLTAR" label centered inside a focusable back button.
  internal val `lambda$407359936`: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // The Boolean parameter is ignored, so the label looks the same whatever value is passed.
      UltraText("VOLTAR", size = 8, bold = true)
    }
  }

  // One row of the match events list.
  internal val `lambda$-1676506056`: @Composable (FootballEventDto) -> Unit = { e ->
    FootballFocusRow(background = Color(0x8024282F)) {
      // Builds the minute label with stoppage time as a suffix: minute 45 with extra 2 gives
      // "45+2'", and a null extra gives "45'".
      val minuteText: String = e.minute.toString()
      val extra: Int? = e.extra
      val suffix: String = if (extra == null) "" else "+$extra"
      UltraText("$minuteText$suffix'", Modifier.width(58.dp), size = 11,
          bold = true)
      UltraText(eventTypePt(e.type, e.detail), Modifier.width(150.dp),
          size = 10, color = eventColor(e.type, e.detail), bold = true)
      Column(Modifier.weight(1.0f)) {
        // A blank player name falls back to the team name, so the main line is not left empty.
        val player: String = e.player
        UltraText((if (player.isBlank()) e.team.name else player), size = 11,
            bold = true)
        // The assist line appears only when the assist text is not blank.
        if (!e.assist.isBlank()) {
          UltraText("Assistência: ${e.assist}", size = 9,
              color = UltraColors.muted)
        }
      }
      UltraText(e.team.name, size = 9, color = UltraColors.muted, maxLines = 1)
    }
  }

  // One player row of a lineup.
  internal val `lambda$454654411`: @Composable (FootballLineupPlayerDto) -> Unit = { p ->
    FootballFocusRow(background = Color(0x70252930),
        contentPadding = PaddingValues(8.dp, 6.dp), radius = 7.dp) {
      PlayerHeadshot(p, 34.dp)
      Spacer(Modifier.width(9.dp))
      // A null shirt number shows as "-", and padStart only widens one-character text: 7 becomes "
      // 7", "-" becomes " -", and 10 stays "10".
      val numberText: String = p.number?.toString() ?: "-"
      UltraText(numberText.padStart(2, ' '), Modifier.width(30.dp), size = 10,
          bold = true)
      UltraText(p.name, Modifier.weight(1.0f), size = 10)
      UltraText(positionPt(p.position), size = 9, color = UltraColors.muted)
    }
  }

  // "VOLTAR" label centered inside a focusable back button.
  internal val `lambda$-1724433744`: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      UltraText("VOLTAR", size = 8, bold = true)
    }
  }
}
