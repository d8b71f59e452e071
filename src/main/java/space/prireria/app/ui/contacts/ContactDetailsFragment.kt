/*
 * Shows one contact's details screen: avatar and name, call, SMS and mail buttons, per-messenger
 * buttons, and a list of events linked to the contact. onViewCreated reads the contact id from the
 * arguments, then registers several observers on the view model's contact and event streams, all
 * tied to the view lifecycle. Each non-null contact emission rebinds the name and avatar,
 * recomputes button visibility and reattaches click listeners. ContactActionHelper, created in
 * bindView, carries out the call, mail, SMS and messenger actions. Event rows report taps back
 * through onItemClick, which navigates to that event's details.
 */
package space.prireria.app.ui.contacts

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop

import org.koin.androidx.viewmodel.ext.android.viewModel

import space.prireria.app.R
import space.prireria.app.customview.EventItemClickListener
import space.prireria.app.extentions.isAppExist
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.helpers.ContactActionHelper
import space.prireria.app.ui.BaseFragment
import space.prireria.app.ui.main.CloserEventListAdapter
import space.prireria.data.models.AppsFieldTypes
import space.prireria.data.models.AppsPackages
import space.prireria.data.models.Contact
import space.prireria.data.models.EventListItem

import timber.log.Timber

class ContactDetailsFragment : BaseFragment(), EventItemClickListener {

    private val model: ContactDetailsViewModel by viewModel()
    /**
     * Built with this fragment as its item click listener, so tapped rows arrive in onItemClick;
     * it is attached to the list in onViewCreated.
     */
    private val adapter = CloserEventListAdapter(this, true)
    /**
     * Assigned in bindView; the call, mail, SMS and messenger click lambdas all read it, so it
     * must be assigned before any of those listeners are attached.
     */
    private lateinit var helper: ContactActionHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.contact_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(R.string.cds_screen_title, R.drawable.ic_arrow_left)
        // Null when the fragment has no arguments bundle.
        val contactId: String? = arguments?.let {
            ContactDetailsFragmentArgs.fromBundle(it).contactId
        }

        // Covers both missing arguments (null) and an empty id; the screen is popped and no
        // observers are registered. An arguments bundle without a contactId key makes fromBundle
        // throw instead of reaching this check.
        if (contactId.isNullOrEmpty()) {
            Timber.d("contactId is empty")
            popThis()
            return
        }

        // A null emission pops the screen; a non-null one refreshes the name and avatar.
        model.getContact(contactId).observe(viewLifecycleOwner, object : Observer<Contact?> {
            override fun onChanged(it: Contact?) {
                if (it == null) {
                    popThis()
                } else {
                    bindContact(it)
                }
            }
        })
        // Event list updates reach the adapter independently of contact updates.
        model.getEventsForContact(contactId).observe(viewLifecycleOwner, object : Observer<List<EventListItem>> {
            override fun onChanged(it: List<EventListItem>) {
                bindEvents(it)
            }
        })

        view.findViewById<RecyclerView>(R.id.cds_event_list).adapter = adapter

        // bindView runs before addListeners so helper is assigned before the call, SMS and mail
        // lambdas capture it.
        bindView(contactId)
        addListeners(contactId)
    }

    private fun bindView(contactId: String) {
        // activity is cast without a null check, so this needs the fragment attached to an
        // activity.
        helper = ContactActionHelper(activity as Activity)

        model.getContact(contactId).observe(viewLifecycleOwner, Observer { contact ->
            contact?.let {
                // Call and SMS share the phone-number check, so they are shown or hidden together.
                if (!helper.isPhoneNumberExist(it)) {
                    requireView().findViewById<Button>(R.id.b_action_call).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.b_action_sms).visibility = View.GONE
                } else {
                    requireView().findViewById<Button>(R.id.b_action_call).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.b_action_sms).visibility = View.VISIBLE
                }

                if (!helper.isEmailExist(it)) {
                    requireView().findViewById<Button>(R.id.b_action_mail).visibility = View.GONE
                } else {
                    requireView().findViewById<Button>(R.id.b_action_mail).visibility = View.VISIBLE
                }

                val apps = it.apps
                // A null or empty apps map hides the whole messenger row and returns early,
                // leaving the three per-app frames untouched.
                if (apps.isNullOrEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.ll_chats_actions).visibility = View.GONE
                    return@Observer
                }
                requireView().findViewById<LinearLayout>(R.id.ll_chats_actions).visibility = View.VISIBLE

                // Each messenger frame is shown only when the contact has a non-empty number for
                // that app and the app's package is installed; for example, a Telegram number with
                // Telegram not installed hides the frame. The listener is set again on every
                // emission, replacing the earlier one.
                apps[AppsFieldTypes.TELEGRAM.key].let { phoneNumber ->
                    if (!phoneNumber.isNullOrEmpty() &&
                        requireContext().isAppExist(AppsPackages.TELEGRAM.packagePath)) {
                        requireView().findViewById<FrameLayout>(R.id.rl_telegram_message).visibility = View.VISIBLE
                        addTelegramButtonsListener(phoneNumber)
                    } else {
                        requireView().findViewById<FrameLayout>(R.id.rl_telegram_message).visibility = View.GONE
                    }
                }

                apps[AppsFieldTypes.WHATSAPP.key].let { phoneNumber ->
                    if (!phoneNumber.isNullOrEmpty() &&
                        requireContext().isAppExist(AppsPackages.WHATSAPP.packagePath)) {
                        requireView().findViewById<FrameLayout>(R.id.rl_whatsapp_message).visibility = View.VISIBLE
                        addWhatsappButtonsListener(phoneNumber)
                    } else {
                        requireView().findViewById<FrameLayout>(R.id.rl_whatsapp_message).visibility = View.GONE
                    }
                }

                apps[AppsFieldTypes.VIBER.key].let { phoneNumber ->
                    if (!phoneNumber.isNullOrEmpty() &&
                        requireContext().isAppExist(AppsPackages.VIBER.packagePath)) {
                        requireView().findViewById<FrameLayout>(R.id.rl_viber_message).visibility = View.VISIBLE
                        addViberButtonsListener(phoneNumber)
                    } else {
                        requireView().findViewById<FrameLayout>(R.id.rl_viber_message).visibility = View.GONE
                    }
                }
            }
        })
    }

    private fun addListeners(contactId: String) {
        requireView().findViewById<ImageButton>(R.id.contact_details_new_event)
            .setOnClickListener {
                navigateToScreen(
                    ContactDetailsFragmentDirections
                        .actionContactDetailsFragmentToEventEditFragment(contactId)
                )
            }

        // Listeners are reattached on each non-null emission so clicks act on the latest contact
        // object; a null emission leaves the previous listeners in place.
        model.getContact(contactId).observe(viewLifecycleOwner, Observer {
            it?.let {
                requireView().findViewById<Button>(R.id.b_action_call).setOnClickListener { _ ->
                    helper.actionCall(it)
                }

                requireView().findViewById<Button>(R.id.b_action_mail).setOnClickListener { _ ->
                    helper.actionMail(it)
                }

                requireView().findViewById<Button>(R.id.b_action_sms).setOnClickListener { _ ->
                    helper.actionSMS(it)
                }
            }
        })
    }

    /**
     * Uses requireView, so it is only safe to call while the view exists, as it is from the
     * contact observer.
     */
    private fun addTelegramButtonsListener(phoneNumber: String) = with(requireView()) {
        findViewById<ImageView>(R.id.ib_telegram_message).setOnClickListener {
            helper.sendTelegramMessage("", phoneNumber)
        }
    }

    private fun addWhatsappButtonsListener(phoneNumber: String) = with(requireView()) {
        findViewById<ImageView>(R.id.ib_whatsapp_message).setOnClickListener {
            helper.sendWhatsappMessage("", phoneNumber)
        }
    }

    private fun addViberButtonsListener(phoneNumber: String) = with(requireView()) {
        findViewById<ImageView>(R.id.ib_viber_message).setOnClickListener {
            helper.sendViberMessage("", phoneNumber)
        }
    }

    private fun bindContact(it: Contact) {
        bindAvatarPhoto(it)
        requireView().findViewById<TextView>(R.id.contact_details_full_name).text = it.displayName
    }

    private fun bindAvatarPhoto(contact: Contact) {
        // decodeByteArray yields null for bytes it cannot decode, which then falls through to the
        // placeholder just like a missing photo.
        val bitmap = contact.photoBytes?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }

        // Skips loading when the fragment no longer has a view.
        this.view?.context?.let {
            // The if expression yields the request builder that into receives; only the decoded
            // photo gets the circle crop, not the placeholder.
            with(Glide.with(it)) {
                if (bitmap != null) {
                    this.load(bitmap)
                        .transform(CircleCrop())
                } else {
                    this.load(R.drawable.avatar_big_background)
                }
            }.into(requireView().findViewById<ImageView>(R.id.contact_details_avatar))
        }
    }

    private fun bindEvents(it: List<EventListItem>) {
        // Each event list emission replaces the adapter's items wholesale.
        adapter.setItems(it)
    }

    /**
     * Called by the adapter for a tapped row; the whole EventListItem is passed as the navigation
     * argument.
     */
    override fun onItemClick(event: EventListItem) {
        navigateToScreen(
            ContactDetailsFragmentDirections.actionContactDetailsFragmentToEventDetailsFragment(event)
        )
    }
}
