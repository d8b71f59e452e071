/*
 * Inflates the subscription item layout into this FrameLayout and fills it from a Subscription.
 * Every constructor inflates the same layout, so the child views exist before bindSubscription
 * runs. bindSubscription stores the item, then sets the background, discount label, title and
 * price texts from its type and values.
 */
package space.prireria.app.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import kotlinx.android.synthetic.main.subscription_item_view.view.*

import space.prireria.app.R
import space.prireria.app.models.Subscription

class SubscriptionItemView : FrameLayout {
    /**
     * Holds the last bound item. It is null until bindSubscription is first called, and only this
     * class can change it.
     */
    var subscription: Subscription? = null
        private set

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.subscription_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.subscription_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.subscription_item_view, this)
    }

    fun bindSubscription(item: Subscription) {
        subscription = item

        // Make bindings
        val backgroundRes = when(item.type) {
            Subscription.Type.MONTH -> R.drawable.subscription_item_background
            Subscription.Type.YEAR -> R.drawable.subscription_discount_item_background
        }
        container.setBackgroundResource(backgroundRes)
        // The discount label is only ever set to VISIBLE here. For MONTH, or when the percent is
        // empty, it keeps whatever visibility it already had.
        if (item.type != Subscription.Type.MONTH) {
            if (item.discountInPercent.isNotEmpty()) {
                subscription_item_discount.visibility = android.view.View.VISIBLE
                subscription_item_discount.text = resources.getString(R.string.billing_label_discount, item.discountInPercent)
            }
        }
        subscription_item_title.text = item.description
        subscription_item_month_price.text = resources.getString(R.string.billing_label_price_per_month, item.monthPrice)
        val priceText = when(item.type) {
            Subscription.Type.MONTH -> resources.getString(R.string.billing_label_price_monthly, item.fullPrice)
            Subscription.Type.YEAR -> resources.getString(R.string.billing_label_price_yearly, item.fullPrice)
        }
        subscription_item_price.text = priceText
    }
}
