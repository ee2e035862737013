/*
 * Request body listing the old phone ids to preview for a swap.
 */
package com.valtanex.app.network.model

data class SwapPreviewRequest(
    val old_phone_id: List<Int>
)
