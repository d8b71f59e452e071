/*
 * Lets the user choose events to add a contact to. onViewCreated attaches the adapter, copies the
 * contactId argument into the view model, observes the event list and hooks up the search input.
 * onStart runs the search again with the current query text. A tapped event is passed to the view
 * model, and its row is removed only when addContactToEvent returns true.
 */
package space.prireria.app.ui.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.customview.EventActionClickListener
import space.prireria.app.customview.SearchItemView
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.EventListItem

class EventChooserFragment : BaseFragment(), EventActionClickListener, SearchView.OnQueryTextListener {

  private val model by viewModel<EventChooserViewModel>()
  /**
   * The adapter belongs to the fragment, not to its view, so it outlives view recreation; the
   * fragment itself is its click listener.
   */
  private val adapter =
    ChooserEventListAdapter(this)

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.event_chooser_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupToolbar(R.string.event_chooser_title, R.drawable.ic_arrow_left)
    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    // This runs before the event list is first observed, so excludeContactId is set before then.
    initArgs()
    model.eventList.observe(viewLifecycleOwner) { list ->
      adapter.setItems(list)
    }
    bindSearchListener()
  }

  private fun bindSearchListener() {
    requireView().findViewById<SearchItemView>(R.id.searchView)
      .searchInput.setOnQueryTextListener(this)
  }

  private fun initArgs() {
    // When no arguments were supplied, an empty Bundle is parsed in their place.
    val args = EventChooserFragmentArgs.fromBundle(arguments ?: Bundle())
    model.excludeContactId = args.contactId
  }

  override fun onStart() {
    super.onStart()
    val query: CharSequence? = requireView().findViewById<SearchItemView>(R.id.searchView)
      .searchInput.query
    // Applies whatever text is already in the search box each time the fragment starts, so the
    // list matches the visible query.
    model.searchEvents(query?.toString())
  }

  override fun onItemClick(event: EventListItem) {
    if (model.addContactToEvent(event)) {
      // On a false result the row stays in the list.
      adapter.removeClickedItem(event.id)
    }
  }

  override fun onQueryTextChange(newText: String?): Boolean {
    model.searchEvents(newText)
    // Returning true marks the text change as handled.
    return true
  }

  override fun onQueryTextSubmit(query: String?): Boolean {
    // Returning false leaves submit handling to the SearchView's default behaviour.
    return false
  }
}
