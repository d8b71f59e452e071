/*
 * Row view for one contact. It inflates a fixed layout, then bindContact fills the avatar, name
 * and contact-method icons from a Contact. The caller configures the trailing action button with
 * setActionIcon, setActionBackground or hideActionItem. Each method looks up child views by id on
 * every call, so the layout must contain all of those ids.
 */
package space.prireria.app.customview

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import space.prireria.app.R
import space.prireria.app.extentions.isAppExist
import space.prireria.data.models.AppsFieldTypes
import space.prireria.data.models.AppsPackages
import space.prireria.data.models.Contact

class ContactView : FrameLayout {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.contact_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.contact_item_view, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(getContext(), R.layout.contact_item_view, this)
    }

    /**
     * Passing null removes the action button's background entirely; any other value is used as a
     * drawable resource id.
     */
    fun setActionBackground(background: Int?) {
        if(background == null) {
            findViewById<Button>(R.id.ci_action_icon_container).background = null
        } else {
            findViewById<Button>(R.id.ci_action_icon_container).setBackgroundResource(background)
        }
    }

    fun bindContact(contact: Contact) {
        // With photo bytes the avatar is a decoded bitmap cropped to a circle; without them it is
        // the placeholder drawable, loaded without the circle crop.
        val photoBytes: ByteArray? = contact.photoBytes
        (if (photoBytes != null) {

            Glide.with(context).load(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size))
                .transform(CircleCrop())
        } else {
            Glide.with(context).load(R.drawable.avatar_small_background)
        }).into(findViewById(R.id.ci_avatar))

        // Falls back to firstName only when displayName is null, not when it is an empty string.
        findViewById<TextView>(R.id.ci_title).text = contact.displayName ?: contact.firstName

        // Phone and SMS icons share one condition. Every branch here and below sets visibility
        // both ways, so calling bindContact again on the same view replaces the previous contact's
        // icon state.
        if(contact.phoneNumbers.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.iv_phone).visibility = GONE
            findViewById<ImageView>(R.id.iv_sms).visibility = GONE
        } else {
            findViewById<ImageView>(R.id.iv_phone).visibility = VISIBLE
            findViewById<ImageView>(R.id.iv_sms).visibility = VISIBLE
        }

        if(contact.emails.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.iv_mail).visibility = GONE
        } else {
            findViewById<ImageView>(R.id.iv_mail).visibility = VISIBLE
        }

        // A messenger icon shows only when the contact has a non-empty entry under that app's key
        // and the isAppExist check passes for its package. For example, a Telegram entry with
        // Telegram not installed stays GONE.
        if(!contact.apps.isNullOrEmpty()) {
            if(contact.apps!![AppsFieldTypes.TELEGRAM.key].isNullOrEmpty()) {
                findViewById<ImageView>(R.id.iv_telegram).visibility = GONE
            } else {
                if(context.isAppExist(AppsPackages.TELEGRAM.packagePath)) {
                    findViewById<ImageView>(R.id.iv_telegram).visibility = VISIBLE
                } else {
                    findViewById<ImageView>(R.id.iv_telegram).visibility = GONE
                }
            }

            if(contact.apps!![AppsFieldTypes.WHATSAPP.key].isNullOrEmpty()) {
                findViewById<ImageView>(R.id.iv_whatsapp).visibility = GONE
            } else {
                if(context.isAppExist(AppsPackages.WHATSAPP.packagePath)) {
                    findViewById<ImageView>(R.id.iv_whatsapp).visibility = VISIBLE
                } else {
                    findViewById<ImageView>(R.id.iv_whatsapp).visibility = GONE
                }
            }
            if(contact.apps!![AppsFieldTypes.VIBER.key].isNullOrEmpty()) {
                findViewById<ImageView>(R.id.iv_viber).visibility = GONE
            } else {
                if(context.isAppExist(AppsPackages.VIBER.packagePath)) {
                    findViewById<ImageView>(R.id.iv_viber).visibility = VISIBLE
                } else {
                    findViewById<ImageView>(R.id.iv_viber).visibility = GONE
                }
            }
        } else {
            // With no app entries at all, all three messenger icons are hidden.
            findViewById<ImageView>(R.id.iv_whatsapp).visibility = GONE
            findViewById<ImageView>(R.id.iv_telegram).visibility = GONE
            findViewById<ImageView>(R.id.iv_viber).visibility = GONE
        }
    }

    /**
     * An icon value of -1 keeps the button's current background, but the listener is still
     * attached and the button is still made visible.
     */
    fun setActionIcon(icon: Int, action: (View) -> Unit) {
        findViewById<Button>(R.id.ci_action_icon_container).setOnClickListener { action(it) }
        findViewById<Button>(R.id.ci_action_icon_container).visibility = VISIBLE
        if(icon != -1) {
            findViewById<Button>(R.id.ci_action_icon_container).setBackgroundResource(
                icon)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout; setActionIcon makes it
     * visible again.
     */
    fun hideActionItem() {
        findViewById<Button>(R.id.ci_action_icon_container).visibility = INVISIBLE
    }
}
