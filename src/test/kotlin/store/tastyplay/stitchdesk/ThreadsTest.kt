/*
 * Edits the colours of a starter chart through the threads tab and checks the chart model after
 * each step. It ends by saving the chart's colours as a named palette.
 */
package store.tastyplay.stitchdesk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J5: add, edit, replace and remove colours of the open chart; its colours saved as a palette. */
class ThreadsTest : AppTest() {
    private val chart get() = model.selected!!

    @Test fun addEditReplaceRemoveAndSavePalette() {
        settle(); click("Учебная · Сердце"); click("Нитки") // 12 base colours; stitches of D and E
        click("Добавить цвет"); type("Название, до 64", "Бирюза"); type("HEX, 6 знаков", "#30A0A0"); type("Номер или код нити", "958")
        click("Сохранить")
        assertEquals(Swatch("Бирюза", 0x30A0A0, "958"), chart.colors.last()); assertTrue(shows("1 / 5 · всего 13"))

        // The hex is typed without #, and the swatch compares equal to one made without a thread
        // code.
        tap("Действия цвета A"); click("Изменить цвет/символ"); type("Название, до 64", "Хвоя"); type("HEX, 6 знаков", "204030")
        click("Сохранить")
        assertEquals(Swatch("Хвоя", 0x204030), chart.colors[0]); assertTrue(shows("Хвоя"))

        val pink = chart.counts()[4]
        tap("Следующие цвета"); tap("Действия цвета E"); click("Заменить нитки"); click("Заменить") // onto A, the first other colour
        // A had no stitches, so after E is replaced onto it, A holds E's former count and E holds
        // none.
        assertEquals(listOf(pink, 0), listOf(chart.counts()[0], chart.counts()[4]))

        tap("Действия цвета E"); click("Убрать неиспользуемый"); click("Да")
        // E is now unused, and removing it takes the list from 13 back to 12 colours.
        assertEquals(12, chart.colors.size); assertFalse(chart.colors.any { it.name == "Розовый" })

        messageGone(); click("Сохранить палитру"); click("Сохранить")
        assertEquals(chart.colors, model.book.palettes.single { it.title == "Учебная · Сердце · цвета" }.colors)
        click("Палитры"); assertTrue(shows("Учебная · Сердце · цвета"))
    }
}
