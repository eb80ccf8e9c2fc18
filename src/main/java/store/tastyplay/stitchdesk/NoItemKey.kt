package store.tastyplay.stitchdesk

// Default key selector for lazy list items: no explicit key.
internal object NoItemKey : (Any) -> Nothing? {
    /**
     * Returning null for every value leaves items keyed by their position.
     */
    override fun invoke(value: Any): Nothing? = null
}
