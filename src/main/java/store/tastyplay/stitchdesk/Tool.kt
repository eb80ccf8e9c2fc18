/*
 * Names eight tool modes, and the order of declaration fixes each constant's ordinal.
 */
package store.tastyplay.stitchdesk

enum class Tool { MOVE, PIXEL, ERASE, FILL, LINE, RECT, MARK, UNMARK }
