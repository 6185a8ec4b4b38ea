package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.WhatsNewLink
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The what's-new screens (the app's notes with their link, a tool's notes, the update's notes) and the third-party list reopen after a restart as they were. */
class ScreenSerializerTest {
  @Test
  fun `what's new screens come back from their stored route`() {
    val serializer = ScreenSerializer()
    val notes = WhatsNew("<p>Faster & smaller = better?</p>", WhatsNewLink("https://notes.local/app?v=2", "Full notes"))
    listOf(
      Screen.WhatsNewInCurrentApp("JetBrains Toolbox 2.5", notes),
      Screen.WhatsNewInCurrentApp("JetBrains Toolbox 2.5", null),
      Screen.WhatsNewInInstalledTool("Tool", "2025.1", BuildNumber("251.1"), ChannelId("ch-1"), true, null),
      Screen.WhatsNewInApp,
      Screen.ThirdParty,
    ).forEach { assertEquals(it, serializer.deserialize(serializer.serialize(it)!!)) }
  }

  @Test
  fun `a stored route with a broken percent escape gives no screen`() {
    assertNull(ScreenSerializer().deserialize("/settings?tab=%zz"))
  }
}
