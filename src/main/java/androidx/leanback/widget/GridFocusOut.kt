package androidx.leanback.widget

// leanback 1.0.0 keeps these two switches on its package-private GridLayoutManager.
fun BaseGridView.setFocusOutAllowed(front: Boolean, end: Boolean) =
    (layoutManager as GridLayoutManager).setFocusOutAllowed(front, end)

fun BaseGridView.setFocusOutSideAllowed(start: Boolean, end: Boolean) =
    (layoutManager as GridLayoutManager).setFocusOutSideAllowed(start, end)
