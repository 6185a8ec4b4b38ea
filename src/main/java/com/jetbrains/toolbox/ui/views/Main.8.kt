package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.body3

// Dropdown entry that shows one account: its avatar, then its name above its email.
@Composable
private fun AccountDropdownItem(
  account: JetBrainsAccount
) {
  // An empty fullName falls back to the email, so the first row and the avatar name then show the
  // email, and it appears twice.
  val displayName = account.fullName.takeIf { it.isNotEmpty() } ?: account.email
  // The avatar uses this full height, and each text row below gets half of it, so the text column
  // is as tall as the avatar.
  val itemHeight = 4.getUnit()

  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    Avatar(
      name = displayName,
      email = account.email,
      size = itemHeight
    )
    Spacer(modifier = Modifier.width(1.5.getUnit()))
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The first row aligns to the top of its half and the second to the bottom, so the two lines
      // sit at the avatar's top and bottom edges.
      Row(
        Modifier.height(itemHeight / 2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // One line with ellipsis keeps long names inside the fixed half-height row instead of
        // wrapping past it.
        Text(
          text = displayName,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
      Row(
        Modifier.height(itemHeight / 2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
      ) {
        SecondaryText(
          text = account.email,
          style = MaterialTheme.typography.body3,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
    }
  }
}
