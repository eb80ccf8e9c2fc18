/*
 * Describes one generated file together with its display title and MIME type.
 */
package store.tastyplay.stitchdesk

import java.io.File

data class Output(val file: File, val title: String, val mime: String)
