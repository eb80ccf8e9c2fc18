/*
 * Holds one shared instance of each fixed piece of content the StitchUi screens drop into slots:
 * Russian text labels, icons with spoken descriptions, and longer hint blocks passed to Info or
 * Text. Each value wraps a block with composableLambdaInstance under its own integer key, then
 * casts it to the slot type callers need: no receiver, RowScope, or LazyItemScope. The object
 * initializes every value once, on first access, so every screen and every recomposition reuses
 * the same lambda object. No block uses its receiver or captures a variable. All output is fixed
 * text apart from the theme typography one block reads.
 */
package store.tastyplay.stitchdesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Stateless composable lambdas shared by the screens in StitchUi. */
@Suppress(
    "TooManyFunctions", "FunctionNaming",
    "MagicNumber", "StringLiteralDuplication", "LongMethod", "LargeClass"
)
internal object ComposableSingletonsStitchUi {
    /**
     * The first argument is the group key the runtime records for this lambda, and each value here
     * has a different one. The false second argument marks the instance as untracked. Because no
     * block captures a variable, one shared instance can serve every call site.
     */
    internal val backIcon =
        composableLambdaInstance(-1231992895, false) @Composable {
            // contentDescription is the label accessibility services read aloud, and each icon
            // here sets its own phrase. ChevronLeft and ChevronRight each serve two pagers, one
            // for colors and one for pages, and only the description tells those pairs apart.
            Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
        } as @Composable () -> Unit
    /**
     * This and deleteRowText show the same label, but their types differ: this one takes no
     * receiver, and the other runs with RowScope. They cannot be swapped.
     */
    internal val deleteText =
        composableLambdaInstance(202086777, false) @Composable {
            Text("Удалить")
        } as @Composable () -> Unit
    /**
     * The block takes its RowScope receiver as an ignored parameter named _. A receiver is the
     * function's first parameter, so the cast to RowScope.() -> Unit lets callers pass it where
     * RowScope content is expected, such as a Material3 Button's content slot.
     */
    internal val addColorText =
        composableLambdaInstance(-368357154, false) @Composable { _: RowScope ->
            Text("Добавить цвет")
        } as @Composable RowScope.() -> Unit
    internal val photoProportionsText =
        composableLambdaInstance(690079365, false) @Composable { _: RowScope ->
            Text("Высота по пропорциям фото")
        } as @Composable RowScope.() -> Unit
    internal val nameText =
        composableLambdaInstance(1972259229, false) @Composable { _: RowScope ->
            Text("Имя")
        } as @Composable RowScope.() -> Unit
    /**
     * Unlike most labels here, this one has no receiver parameter, so it suits slots typed () ->
     * Unit. To make it RowScope content, add the ignored _: RowScope parameter the neighbouring
     * labels use as well as changing the cast, not just the cast alone.
     */
    internal val replaceStitchesText =
        composableLambdaInstance(-2029468629, false) @Composable {
            Text("Заменить стежки другим цветом")
        } as @Composable () -> Unit
    internal val csvText =
        composableLambdaInstance(-1054832346, false) @Composable { _: RowScope ->
            Text("CSV")
        } as @Composable RowScope.() -> Unit
    /**
     * Draws the same glyph as previousPageIcon under a different key and description. Swapping the
     * two changes what a screen reader announces, not what is drawn.
     */
    internal val previousColorsIcon =
        composableLambdaInstance(1139121916, false) @Composable {
            Icon(Icons.Filled.ChevronLeft, contentDescription = "Предыдущие цвета")
        } as @Composable () -> Unit
    /**
     * The same label appears again in cancelTextTwo and cancelTextThree, each under its own key.
     * Every instance stays separate, so edit all three to change the wording everywhere.
     */
    internal val cancelText =
        composableLambdaInstance(-793609577, false) @Composable { _: RowScope ->
            Text("Отмена")
        } as @Composable RowScope.() -> Unit
    /**
     * LazyItemScope-typed values match the content of LazyListScope.item, and the item scope is
     * ignored here. The block hands the empty-library message to Info rather than to Text
     * directly.
     */
    internal val emptyLibraryItem =
        composableLambdaInstance(-2032732568, false) @Composable { _: LazyItemScope ->
            Info("Здесь пока нет подходящих схем. Создайте чистую сетку или выберите собственное изображение.")
        } as @Composable LazyItemScope.() -> Unit
    internal val markColorText =
        composableLambdaInstance(-902696499, false) @Composable { _: RowScope ->
            Text("Отметить цвет")
        } as @Composable RowScope.() -> Unit
    internal val deleteRowText =
        composableLambdaInstance(961593182, false) @Composable { _: RowScope ->
            Text("Удалить")
        } as @Composable RowScope.() -> Unit
    internal val independentCopyText =
        composableLambdaInstance(744943544, false) @Composable {
            Text("Независимая копия")
        } as @Composable () -> Unit
    /**
     * The three literals are joined once, when the object initializes. The message states an
     * import format (UTF-8, semicolon separator, leading columns name;hex;code), but nothing in
     * this object reads or enforces it.
     */
    internal val csvFormatItem =
        composableLambdaInstance(-1927323286, false) @Composable { _: LazyItemScope ->
            Info(
                "CSV UTF-8, разделитель ;. Первые столбцы: name;hex;code. " +
                    "Цвет HEX, например #397663. После чтения будет предпросмотр. " +
                    "Палитру схемы можно сохранить из раздела «Нитки»."
            )
        } as @Composable LazyItemScope.() -> Unit
    internal val confirmText =
        composableLambdaInstance(1941622814, false) @Composable { _: RowScope ->
            Text("Подтвердить")
        } as @Composable RowScope.() -> Unit
    internal val cancelTextTwo =
        composableLambdaInstance(219620128, false) @Composable { _: RowScope ->
            Text("Отмена")
        } as @Composable RowScope.() -> Unit
    internal val settingsIcon =
        composableLambdaInstance(-759507736, false) @Composable {
            Icon(Icons.Filled.Settings, contentDescription = "Помощь и настройки")
        } as @Composable () -> Unit
    internal val resetMarksText =
        composableLambdaInstance(-22347452, false) @Composable { _: RowScope ->
            Text("Сброс отметок")
        } as @Composable RowScope.() -> Unit
    internal val photoToChartText =
        composableLambdaInstance(-940526756, false) @Composable {
            Text("Изображение → схема")
        } as @Composable () -> Unit
    internal val cancelTextThree =
        composableLambdaInstance(-401713538, false) @Composable { _: RowScope ->
            Text("Отмена")
        } as @Composable RowScope.() -> Unit
    internal val fromPhotoText =
        composableLambdaInstance(-1217448458, false) @Composable { _: RowScope ->
            Text("Из фото")
        } as @Composable RowScope.() -> Unit
    internal val nextColorsIcon =
        composableLambdaInstance(-1726933019, false) @Composable {
            Icon(Icons.Filled.ChevronRight, contentDescription = "Следующие цвета")
        } as @Composable () -> Unit
    internal val redoIcon =
        composableLambdaInstance(-601998883, false) @Composable {
            Icon(Icons.Filled.Redo, contentDescription = "Повторить")
        } as @Composable () -> Unit
    /**
     * This empty-state message uses plain Text where emptyLibraryItem uses Info, so the two empty
     * lists can look different.
     */
    internal val emptyFilesItem =
        composableLambdaInstance(-1033464306, false) @Composable { _: LazyItemScope ->
            Text("Сначала создайте PDF, PNG или CSV в разделе «Печать» открытой схемы.")
        } as @Composable LazyItemScope.() -> Unit
    internal val viewText =
        composableLambdaInstance(-956318419, false) @Composable { _: RowScope ->
            Text("Просмотреть")
        } as @Composable RowScope.() -> Unit
    internal val nextPageIcon =
        composableLambdaInstance(-1151468549, false) @Composable {
            Icon(Icons.Filled.ChevronRight, contentDescription = "Следующая страница")
        } as @Composable () -> Unit
    internal val cellText =
        composableLambdaInstance(64750075, false) @Composable { _: RowScope ->
            Text("Клетка")
        } as @Composable RowScope.() -> Unit
    /**
     * Holds no enabled or disabled state and draws the same glyph whatever the undo history. The
     * same holds for redoIcon.
     */
    internal val undoIcon =
        composableLambdaInstance(-2137821530, false) @Composable {
            Icon(Icons.Filled.Undo, contentDescription = "Отменить")
        } as @Composable () -> Unit
    internal val wholeText =
        composableLambdaInstance(-1384228294, false) @Composable { _: RowScope ->
            Text("Целиком")
        } as @Composable RowScope.() -> Unit
    internal val shareText =
        composableLambdaInstance(-27661854, false) @Composable { _: RowScope ->
            Text("Передать")
        } as @Composable RowScope.() -> Unit
    internal val openText =
        composableLambdaInstance(1585626113, false) @Composable {
            Text("Открыть")
        } as @Composable () -> Unit
    /**
     * The generic Remove and Add glyphs stand for zoom out and zoom in. The zoom meaning appears
     * only in their descriptions.
     */
    internal val zoomOutIcon =
        composableLambdaInstance(1171631002, false) @Composable {
            Icon(Icons.Filled.Remove, contentDescription = "Уменьшить")
        } as @Composable () -> Unit
    internal val zoomInIcon =
        composableLambdaInstance(-115297789, false) @Composable {
            Icon(Icons.Filled.Add, contentDescription = "Увеличить")
        } as @Composable () -> Unit
    internal val newChartText =
        composableLambdaInstance(-224183240, false) @Composable { _: RowScope ->
            Text("Новая схема")
        } as @Composable RowScope.() -> Unit
    /**
     * Like emptyFilesItem, this hint uses plain Text with the default style rather than Info.
     */
    internal val palettesHintItem =
        composableLambdaInstance(1130666253, false) @Composable { _: LazyItemScope ->
            Text(
                "Палитры создаются из схем или импортируются из CSV. В чистой сетке доступна базовая палитра."
            )
        } as @Composable LazyItemScope.() -> Unit
    /**
     * The same label appears again in saveTextTwo with the same receiver type. The two are distinct
     * instances with distinct keys.
     */
    internal val saveText =
        composableLambdaInstance(-75197155, false) @Composable { _: RowScope ->
            Text("Сохранить")
        } as @Composable RowScope.() -> Unit
    /**
     * Reads MaterialTheme.typography during composition, so bodySmall comes from whichever theme
     * encloses the call site. This is the only block in the object that sets a text style.
     */
    internal val startersNoteItem =
        composableLambdaInstance(-740342326, false) @Composable { _: LazyItemScope ->
            Text(
                "Учебные рисунки созданы для приложения. Каждая клетка — полный крест.",
                style = MaterialTheme.typography.bodySmall
            )
        } as @Composable LazyItemScope.() -> Unit
    internal val addToBookText =
        composableLambdaInstance(1239784469, false) @Composable { _: RowScope ->
            Text("Добавить в книгу")
        } as @Composable RowScope.() -> Unit
    internal val detailsText =
        composableLambdaInstance(1811065586, false) @Composable { _: RowScope ->
            Text("Название, заметка и каунт")
        } as @Composable RowScope.() -> Unit
    internal val toPalettesText =
        composableLambdaInstance(-847599289, false) @Composable { _: RowScope ->
            Text("В палитры")
        } as @Composable RowScope.() -> Unit
    internal val editColorText =
        composableLambdaInstance(-461849100, false) @Composable {
            Text("Изменить имя, цвет, код")
        } as @Composable () -> Unit
    internal val removeUnusedText =
        composableLambdaInstance(1028640620, false) @Composable {
            Text("Удалить неиспользуемый")
        } as @Composable () -> Unit
    internal val importBookText =
        composableLambdaInstance(-364963364, false) @Composable { _: RowScope ->
            Text("Импортировать копию книги")
        } as @Composable RowScope.() -> Unit
    /**
     * The limits in this message, 60 files and 100 MiB, are literal text. Nothing in this object
     * computes or applies them, so changing them means editing the string itself.
     */
    internal val backupHintItem =
        composableLambdaInstance(1250087689, false) @Composable { _: LazyItemScope ->
            Info(
                "Копия .stitchbook — обычный JSON без пароля. Сохраняйте в надёжную папку. " +
                    "При импорте добавляются отдельные копии, текущие схемы и тема остаются. " +
                    "Старые выходные файлы убираются при превышении 60 файлов / 100 МиБ."
            )
        } as @Composable LazyItemScope.() -> Unit
    internal val saveTextTwo =
        composableLambdaInstance(-1279097813, false) @Composable { _: RowScope ->
            Text("Сохранить")
        } as @Composable RowScope.() -> Unit
    internal val deleteFileText =
        composableLambdaInstance(1806416484, false) @Composable { _: RowScope ->
            Text("Удалить файл")
        } as @Composable RowScope.() -> Unit
    /**
     * Shares its ChevronLeft glyph with previousColorsIcon but has a different key, so the runtime
     * records the two as separate groups.
     */
    internal val previousPageIcon =
        composableLambdaInstance(1272651666, false) @Composable {
            Icon(Icons.Filled.ChevronLeft, contentDescription = "Предыдущая страница")
        } as @Composable () -> Unit
}
