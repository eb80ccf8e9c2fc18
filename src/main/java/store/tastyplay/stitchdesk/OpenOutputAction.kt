package store.tastyplay.stitchdesk

internal class OpenOutputAction(
    private val output: Output,
    private val model: StitchViewModel,
    private val open: (Output) -> Unit,
) : () -> Unit {
    /**
     * The MIME match is exact, so any other string goes to open.
     */
    override fun invoke() {
        // PDF and PNG outputs are shown in the built-in preview, anything else goes to an external app.
        if (output.mime in listOf("application/pdf", "image/png")) model.preview(output) else open(output)
    }
}
