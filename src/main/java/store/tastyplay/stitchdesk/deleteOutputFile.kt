/*
 * Passes the given output to files.delete, suspending the caller until it returns.
 */
package store.tastyplay.stitchdesk

internal suspend fun StitchViewModel.deleteOutputFile(output: Output) {
    files.delete(output)
}
