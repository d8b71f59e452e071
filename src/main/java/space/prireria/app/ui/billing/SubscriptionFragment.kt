/*
 * Shows up to two subscription offers and starts a purchase when one is tapped. The view model's
 * SKU list fills two SubscriptionItemView slots, and its subscription result either closes the
 * screen on success or shows an error snackbar. Each click handler takes the SkuDetails bound to
 * the tapped view and passes them, with the activity, to the view model's subscribe. Both binding
 * steps need the view to exist, so they run from onViewCreated.
 */
package space.prireria.app.ui.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.android.billingclient.api.SkuDetails
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.customview.SubscriptionItemView
import space.prireria.app.ui.BaseFragment

class SubscriptionFragment : BaseFragment() {

    /**
     * Provided through Koin and scoped to this fragment.
     */
    private val model: SubscriptionViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.subscribe_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(R.string.billing_screen_title)

        bindSubscriptions()
        bindListeners()
    }

    private fun bindSubscriptions() {
        // The synced SKU list fills the two slots in order: the first entry goes to item 1 and the
        // second, when the store returns one, to item 2.
        model.startSKUsSync().observe(viewLifecycleOwner, Observer { subscriptions ->
            if (subscriptions.isNotEmpty()) {
                requireView().findViewById<SubscriptionItemView>(R.id.subscription_item_1)
                    .bindSubscription(subscriptions[0])
                subscriptions.getOrNull(1)?.let {
                    requireView().findViewById<SubscriptionItemView>(R.id.subscription_item_2)
                        .bindSubscription(it)
                }
            }
        })

        model.subscriptionResult.observe(viewLifecycleOwner, Observer { subscriptionResult ->
            if (subscriptionResult.isSuccess) {
                // On success the screen removes itself from the back stack.
                popThis()
            } else {
                showSnackbar(R.string.common_error_text)
            }
        })
    }

    private fun bindListeners() {
        requireView().findViewById<SubscriptionItemView>(R.id.subscription_item_1).setOnClickListener {
            // Taps on a slot that has no SKU bound yet, or whose value is not SkuDetails, do
            // nothing.
            val skuDetails = (it as? SubscriptionItemView)?.subscription?.skuDetails as? SkuDetails
            if (skuDetails != null) {
                model.subscribe(skuDetails, requireActivity())
            }
        }

        // Same handling as the first slot, for the second offer.
        requireView().findViewById<SubscriptionItemView>(R.id.subscription_item_2).setOnClickListener {
            val skuDetails = (it as? SubscriptionItemView)?.subscription?.skuDetails as? SkuDetails
            if (skuDetails != null) {
                model.subscribe(skuDetails, requireActivity())
            }
        }
    }
}
