/*
 * Shows metadata for a video in a frameless TV dialog and reports the entry the user picks.
 * setMetadata copies the data into the fields, and onViewCreated reads those fields once, so it
 * has to be called before the view is created. Each section is made visible only when it has data:
 * cast and crew share one RecyclerView with a gap between sections, the collection parent gets a
 * button, and genres and tags become chip buttons. Every click stores the clicked view, then calls
 * onItemSelected, so restoreFocus can later move focus back to it.
 */
package tv.vhx.tv.details

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Metadata.CanonicalCollection
import tv.vhx.api.models.video.Metadata.CastMember
import tv.vhx.api.models.video.Metadata.CrewMember
import tv.vhx.api.models.video.Metadata.Genre
import tv.vhx.api.models.video.Metadata.Tag
import tv.vhx.tv.FlowLayout
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.video.metadata.MetadataAdapter

/**
 * A dialog for the TV version of the app that lays out and displays metadata: cast, crew,
 * the parent collection, genres and tags. Selecting an entry is reported through [onItemSelected].
 */
class TvMetadataDialog : DialogFragment() {

    /**
     * Written by every click handler just before onItemSelected runs, and read only by
     * restoreFocus.
     */
    private var lastFocusedView: View? = null
    /**
     * Defaults to a no-op, so a click does nothing until a caller assigns a handler.
     */
    var onItemSelected: (Metadata) -> Unit = {}

    /**
     * Assigned only when cast or crew has entries; reading it while unassigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private var canonicalCollection: CanonicalCollection? = null
    private val cast = mutableListOf<CastMember>()
    private val crew = mutableListOf<CrewMember>()
    private val genres = mutableListOf<Genre>()
    private val tags = mutableListOf<Tag>()

    override fun onStart() {
        super.onStart()
        // Uses null-safe calls because the dialog or its window may be absent.
        dialog?.window?.setWindowAnimations(R.style.TvDialogFadeAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.TvItemDetailDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.tv_metadata_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is shown when either section has entries, for example no cast and two crew.
        if (cast.size + crew.size > 0) {
            view.findViewById<RecyclerView>(R.id.metadataList)?.let {
                recyclerView = it
                it.visibility = View.VISIBLE
                val adapter =
                    MetadataAdapter(
                        cast,
                        crew
                    ) { metadata, _ ->
                        lastFocusedView = it.focusedChild
                        onItemSelected(metadata)
                    }

                it.adapter = adapter
                it.layoutManager = SafeLinearLayoutManager(it.context)
                // With two cast and three crew, the view type changes at position 2, so only that
                // row gets the extra top offset. Position 0 never gets it.
                it.addItemDecoration(
                    MetadataGapItemDecoration(
                        R.dimen.margin_24dp
                    ) { position ->
                        // Leave a gap where a new section (e.g. crew after cast) begins
                        position > 0 &&
                            adapter.getItemViewType(position) != adapter.getItemViewType(position - 1)
                    }
                )
            }
        }

        // Both the collection and its parent must be non-null. The button shows the parent's name,
        // but the callback receives the whole collection.
        canonicalCollection?.let { canonicalCollection ->
            canonicalCollection.parent?.let { parent ->
                view.findViewById<TextView>(R.id.metadataCollectionTitle)?.visibility = View.VISIBLE

                view.findViewById<Button>(R.id.metadataCollectionButton)?.let {
                    it.visibility = View.VISIBLE
                    it.text = parent.name
                    it.setOnClickListener { clicked ->
                        lastFocusedView = clicked
                        onItemSelected(canonicalCollection)
                    }
                }
            }
        }

        if (genres.size > 0) {
            view.findViewById<TextView>(R.id.metadataGenresTitle)?.visibility = View.VISIBLE
            view.findViewById<FlowLayout>(R.id.metadataGenresChipGroup)?.let {
                populateChipGroup(
                    it,
                    genres
                ) { metadata -> metadata.name }
            }
        }

        if (tags.size > 0) {
            view.findViewById<TextView>(R.id.metadataTagsTitle)?.visibility = View.VISIBLE
            view.findViewById<FlowLayout>(R.id.metadataTagsChipGroup)?.let {
                populateChipGroup(
                    it,
                    tags
                ) { metadata -> metadata.name }
            }
        }
    }

    /**
     * Does nothing if no entry has been clicked yet.
     */
    fun restoreFocus() {
        lastFocusedView?.requestFocus()
    }

    fun show(fragmentManager: FragmentManager) {
        // Uses the class name as the fragment tag.
        show(fragmentManager, TvMetadataDialog::class.java.name)
    }

    private fun <M : Metadata> populateChipGroup(
        chipGroup: FlowLayout,
        items: List<M>,
        getName: (M) -> String?
    ) {
        chipGroup.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(chipGroup.context)

        // Inflates one chip per item. An inflated view that is not a Button is skipped and never
        // added.
        for (metadata in items) {
            inflater.inflate(R.layout.tv_metadata_chip, chipGroup, false)
                .let { it as? Button }
                ?.let { button ->
                    button.tag = metadata
                    // A null name leaves the chip without text.
                    button.text = getName.invoke(metadata)?.capitalize()
                    // The listener reads the metadata back from the button's tag, where it was
                    // stored just above.
                    button.setOnClickListener {
                        lastFocusedView = it
                        (button.tag as? Metadata)?.let { metadata -> onItemSelected.invoke(metadata) }
                    }
                    chipGroup.addView(button)
                }
        }
    }

    /* ktlint-disable */
    fun setMetadata(
        canonicalCollection: CanonicalCollection?,
        cast: Collection<CastMember>?,
        crew: Collection<CrewMember>?,
        genres: Collection<Genre>?,
        tags: Collection<Tag>?
    ) {
    /* ktlint-enable */
        this.canonicalCollection = canonicalCollection
        // Each list is cleared before it is filled, so calling this again replaces the data
        // instead of appending. A null argument leaves that list empty.
        this.cast.clear()
        cast?.let { this.cast.addAll(it) }
        this.crew.clear()
        crew?.let { this.crew.addAll(it) }
        this.genres.clear()
        genres?.let { this.genres.addAll(it) }
        this.tags.clear()
        tags?.let { this.tags.addAll(it) }
    }

    /**
     * Adds a top gap of the given dimension before every item whose adapter position passes the
     * predicate. The default predicate passes every item.
     */
    class MetadataGapItemDecoration(
        @DimenRes val spacing: Int,
        val predicate: (Int) -> Boolean = { true }
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // For a view that is being removed, getChildAdapterPosition can return NO_POSITION
            // (-1), and that value still goes through the predicate.
            if (predicate(parent.getChildAdapterPosition(view))) {
                outRect.top = view.resources.getDimensionPixelSize(spacing)
            } else {
                // When the predicate fails, the default offsets apply, so the item gets no gap.
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }
}
