/*
 * Receives a post row's taps, each reported with that post's id.
 */
package ru.galmerex.galmerex.ui.components

interface PostListItemViewDelegate {
    fun postClicked(postId: Int)
    fun infoClicked(postId: Int)
}
