/*
 * Shows a list of events from MainViewModel in a RecyclerView, with pull to refresh, a search box
 * and a button that scrolls back to the top. onViewCreated wires the views once per view.
 * bindEventList runs on every onStart and every refresh: it re-subscribes to eventsLiveData and
 * then pushes the current search text to the view model, whose results come back through that
 * observer. Tapping an item opens its details screen.
 */
package space.prireria.app.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.androidx.viewmodel.ext.android.getViewModel
import space.prireria.app.R
import space.prireria.app.customview.EventItemClickListener
import space.prireria.app.customview.SearchItemView
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.extentions.setOnScrollChangeListener
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.EventListItem
import timber.log.Timber

class MainFragment : BaseFragment(), EventItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Resolved through Koin on first use, which is the first bindEventList call from onStart,
     * after the view exists.
     */
    private val model: MainViewModel by lazy { getViewModel<MainViewModel>() }
    /**
     * Built with this fragment as its click listener, so taps arrive in onItemClick. It is created
     * once per fragment instance and reused when the view is recreated.
     */
    private val adapter: CloserEventListAdapter = CloserEventListAdapter(this, true)

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val localView = requireView()
        localView.findViewById<RecyclerView>(R.id.recyclerView).let { recycler ->
            recycler.adapter = adapter
        }

        localView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let { layout ->
            layout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light)
            // A refresh asks the view model to sync remote events and then rebinds, which
            // re-applies the search. The spinner keeps turning until the observer below receives a
            // list.
            layout.setOnRefreshListener {
                model.syncRemoteEvents()
                bindEventList()
            }
        }

        bindSearchListener()
        setListeners()

    }

    private fun setListeners() {
        val view = requireView()
        // The floating button scrolls the list back to its first item. The same button and
        // REQUIRED_SCROLL are then handed to the scroll-listener extension.
        view.findViewById<FloatingActionButton>(R.id.fab_move_up).run {
            setOnClickListener {
                view.findViewById<RecyclerView>(R.id.recyclerView).run {
                    smoothScrollToPosition(0)
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).setOnScrollChangeListener(
                view.findViewById(R.id.fab_move_up), REQUIRED_SCROLL)
    }

    override fun onStart() {
        super.onStart()
        bindEventList()
    }

    private fun bindSearchListener() {
        requireView().findViewById<SearchItemView>(R.id.searchView).run {
            searchInput.setOnQueryTextListener(this@MainFragment)
        }
    }

    private fun bindEventList() {
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. The
        // one from an earlier call (onStart, pull to refresh) is removed first.
        model.eventsLiveData.removeObservers(viewLifecycleOwner)
        model.eventsLiveData.observe(viewLifecycleOwner, {
            adapter.setItems(it)
            // This turns the spinner off once a list arrives after a pull to refresh; when no
            // refresh is running, nothing changes.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
            Timber.d("MainFragment got events. size is ${it.size}")
        })
        // re-apply the current search query so the list gets refreshed
        val query =
            requireView().findViewById<SearchItemView>(R.id.searchView).searchInput.query
        // The query is passed on as it stands, null included, and a cleared field sends an empty
        // string.
        model.searchEvents(query?.toString())
    }

    override fun onDestroyView() {
        // The adapter outlives the view; detaching it lets the old RecyclerView go.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = null
        super.onDestroyView()
    }

    /**
     * Uses the global details action, passing the tapped item as the destination's argument.
     */
    override fun onItemClick(event: EventListItem) {
        navigateToScreen(
                MainFragmentDirections.actionGlobalEventDetailsFragment(event))
    }

    /**
     * Every keystroke starts a new search, and returning true tells SearchView the change was
     * handled.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        model.searchEvents(newText)
        return true
    }

    /**
     * Returning false leaves submit to SearchView's default handling, since the list is already
     * filtered by onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    companion object {
        private const val REQUIRED_SCROLL = 5
    }

}
