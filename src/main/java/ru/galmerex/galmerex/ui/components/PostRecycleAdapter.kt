/*
 * Shows a fixed array of posts with one PostListItemView per holder; each bind sets the post and
 * then the delegate.
 */
package ru.galmerex.galmerex.ui.components

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.galmerex.galmerex.Api.Post

class PostRecycleAdapter(private val myDataset: Array<Post>, private val delegate: PostListItemViewDelegate):
    RecyclerView.Adapter<PostRecycleAdapter.PostViewHolder>() {

    class PostViewHolder(val  postView: PostListItemView): RecyclerView.ViewHolder(postView)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val postView = PostListItemView(parent.context)
        /**
         * Views built in code get no params from the parent, so the width fills the list and the
         * height wraps the content.
         */
        postView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        return PostViewHolder(postView)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        holder.postView.setViewModel(myDataset[position])
        holder.postView.setDelegate(delegate)
    }

    /**
     * The count is fixed by the array given at construction.
     */
    override fun getItemCount() = myDataset.size
}
