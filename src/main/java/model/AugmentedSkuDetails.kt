package model

/** What the store page is told of a product: its id, title and formatted price. */
data class AugmentedSkuDetails(val productId: String, val title: String?, val price: String?)
