/*
 * Creates a PNG from a chart's print screen and checks its message, then runs the same back
 * sequence twice, first through the system back dispatcher and then through the top bar's back
 * icon.
 */
package store.tastyplay.stitchdesk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J13: an action's message shows in the snackbar; back closes help, then the preview, then the chart. */
class BackTest : AppTest() {
    @Test fun messageThenBackOrder() {
        settle(); click("Учебная · Сердце"); click("Печать"); click("Создать PNG с легендой")
        assertTrue(shows("Схема с легендой PNG создан"))
        val system = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; settle() }
        for (back in listOf(system, { tap("Назад") })) {
            // The first pass ends with no chart open, so the second reopens it before building the
            // same help over preview over chart stack.
            if (model.selectedId == null) { click("Схемы"); click("Учебная · Сердце") }
            // Открыть takes the first file card, the newest one, which is the PNG just made.
            click("Файлы"); click("Открыть"); tap("Помощь и настройки")
            assertEquals(listOf(true, true), listOf(shows("Помощь и настройки"), model.previewOutput != null))
            back(); assertFalse(shows("Помощь и настройки")); assertTrue(shows("Предпросмотр")); assertNotNull(model.previewOutput)
            back(); assertNull(model.previewOutput); assertNotNull(model.selectedId)
            back(); assertNull(model.selectedId)
        }
    }
}
