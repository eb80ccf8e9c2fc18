/*
 * Keys the composed content on ProUi.revision, so a purchase result redraws everything under it.
 */
package store.tastyplay.stitchdesk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * Wraps the activity's content and draws it again whenever ProUi.revision changes, so whatever
 * depends on the purchase follows it.
 */
@Composable
internal fun ProShell(content: @Composable () -> Unit) {
    // A new key value drops the old group's remembered state and composes the content afresh.
    key(ProUi.revision) { content() }
}
