/*
 * Shows the events of one day, with the day taken from navigation arguments and the toolbar titled
 * with that date in the locale format. The add action opens the edit screen prefilled with the
 * day, and tapping an item opens its details. In onViewCreated, getData runs first so day, month
 * and year are set before the title is built and before the add action can read them. If there are
 * no arguments, the fragment pops itself.
 */
package space.prireria.app.ui.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DateFormat
import java.util.Calendar

import org.koin.androidx.viewmodel.ext.android.getViewModel

import space.prireria.app.R
import space.prireria.app.customview.EventItemClickListener
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.ui.BaseFragment
import space.prireria.app.ui.main.CloserEventListAdapter
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventListItemHolder

class EventsByDateListFragment : BaseFragment(), EventItemClickListener {

    private val model : EventsByDateListViewModel by lazy {
        getViewModel<EventsByDateListViewModel>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.events_list_fragment, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true marks the add item as handled, and false lets other menu items pass
        // through.
        setToolbarMenu(R.menu.add_only_menu) { item ->
            if(item.itemId == R.id.action_add) {
                navigateToScreen(
                    EventsByDateListFragmentDirections
                        .actionEventsListFragmentToEventEditFragment(
                            EventListItemHolder(day, month, year)
                        )
                ); true
            } else false
        }
        getData()
        // The hour, minute and second keep their current values because only the date part is
        // formatted. For example, a stored month of 3 becomes Calendar index 2.
        val c = Calendar.getInstance()
        // stored month is one-based, Calendar expects zero-based
        c[year, month-1] = day
        val sdf = DateFormat.getDateInstance()
        val title = sdf.format(c.time)
        setupToolbar(title, R.drawable.ic_arrow_left)
        // The adapter is created with the fragment, so it already exists when the observer set up
        // in getData delivers items.
        view.findViewById<RecyclerView>(R.id.recyclerView)
            .adapter = adapter
    }

    private val adapter = CloserEventListAdapter(this, false)

    override fun onItemClick(event: EventListItem) {
        navigateToScreen(
            EventsByDateListFragmentDirections
                .actionEventsListFragmentToEventDetailsFragment(event))
    }

    /**
     * These stay 0 until getData copies the navigation arguments into them.
     */
    var day = 0
    var month = 0
    var year = 0

    private fun getData() {
        val args = arguments?.let { EventsByDateListFragmentArgs.fromBundle(it)  }
        if(args!=null) {

            val day = args.day
            val month = args.month
            val year = args.year

            this.day = day
            this.month = month
            this.year = year

            // The day, month and year are passed to the model exactly as the arguments hold them.
            val liveData =  model.getSortedEvents(day, month,
                year)

            // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed,
            // so requireView is only called while a view exists.
            liveData.observe(viewLifecycleOwner) {
                adapter.setItems(it)
                // The empty stub is shown whenever the delivered list has no items, and hidden
                // otherwise.
                if (adapter.itemCount == 0)
                    requireView().findViewById<TextView>(R.id.events_empty_stub).visibility = View.VISIBLE
                 else requireView().findViewById<TextView>(R.id.events_empty_stub).visibility = View.GONE
            }
        }else{
            popThis()
        }
    }
}
