/*
 * Renames the palette with a matching id and commits the new book; the length check runs before
 * trimming.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.renamePaletteAction(name: String, id: String) {
    require(name.isNotBlank() && name.length <= 80) { "Название до 80 символов" }
    val updated = book.copy(palettes = book.palettes.map { if (it.id == id) it.copy(title = name.trim()) else it })
    commit(updated)
}
