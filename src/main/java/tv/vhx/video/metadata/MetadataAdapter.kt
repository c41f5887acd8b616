/*
 * Lays the two lists end to end over adapter positions and picks the list by comparing the
 * position with cast.size, both in getItemViewType and in onBindViewHolder; both view types
 * inflate the same row layout.
 */
package tv.vhx.video.metadata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Metadata

/**
 * The cast, then the crew, one person a row (name and role); each section has its own view type. A click reports the
 * person and the row's position.
 */
class MetadataAdapter(
    private val cast: List<Metadata.CastMember>,
    private val crew: List<Metadata.CrewMember>,
    private val onClick: (Metadata, Int) -> Unit
) : RecyclerView.Adapter<MetadataAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.metadataName)
        val role: TextView = view.findViewById(R.id.metadataRole)
    }

    override fun getItemCount() = cast.size + crew.size

    /**
     * With 3 cast members, positions 0 to 2 are TYPE_CAST and position 3 onward is TYPE_CREW.
     */
    override fun getItemViewType(position: Int) = if (position < cast.size) TYPE_CAST else TYPE_CREW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_metadata_person, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val metadata: Metadata
        if (position < cast.size) {
            val member = cast[position]
            metadata = member
            holder.name.text = member.actor
            holder.role.text = member.character
        } else {
            // Crew indices start after the cast: with 3 cast members, position 4 binds crew[1].
            val member = crew[position - cast.size]
            metadata = member
            holder.name.text = member.name
            holder.role.text = member.job
        }
        // adapterPosition is read at click time, so it reflects moves since binding; it is -1
        // (NO_POSITION) when the holder no longer has a position.
        holder.itemView.setOnClickListener { onClick(metadata, holder.adapterPosition) }
    }

    companion object {
        private const val TYPE_CAST = 0
        private const val TYPE_CREW = 1
    }
}
