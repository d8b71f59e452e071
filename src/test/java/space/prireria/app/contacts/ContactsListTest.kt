/*
 * Tests the Contacts tab on a simulated device book of three contacts. Each test first goes
 * through synced, which signs an account in, opens the tab and agrees to sync, then drives the
 * list through the row menu, Contacts settings and the search row. Updates arrive asynchronously,
 * so the tests poll them with runUntil. The list is sorted by display name and not by family name,
 * so "Zoe Adams" comes last.
 */
package space.prireria.app.contacts

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.app.account.openTab
import space.prireria.app.customview.SearchItemView

/** The Contacts tab: listing, searching, hiding a contact and unhiding it from the hidden list. */
class ContactsListTest : AppTest() {
    /**
     * The contacts are added out of order, so the expected Ann, Bob, Zoe order can only come from
     * the list's own sorting.
     */
    private fun synced(account: String) = homeWithDeviceContacts(account) {
        add("Zoe Adams", phones = listOf("+1 202 555 0100"))
        add("Bob Brown", phones = listOf("+1 202 555 0111"))
        add("Ann Bright", phones = listOf("+1 202 555 0122"))
    }.apply { openContactsAndAnswerSync(true, "Ann Bright", "Bob Brown", "Zoe Adams") }

    @Test
    fun hiddenContactLeavesTheListAndComesBackWhenUnhidden() {
        val host = synced("hide@example.com")
        // Hiding goes through the row's popup menu, and the other two rows keep their order.
        host.rowAction("Bob Brown", R.id.menu_hide_contact)
        assertTrue(host.runUntil(10) { host.listedContacts() == listOf("Ann Bright", "Zoe Adams") })

        host.openContactsSettings()
        host.activity.findViewById<Button>(R.id.css_contacts_hidden_title).performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.contactHiddenListFragment })
        assertTrue(host.runUntil(10) { host.listedContacts() == listOf("Bob Brown") })
        // With no menu item, the row's action icon alone is tapped, and on the hidden list that
        // unhides Bob.
        host.rowAction("Bob Brown")
        assertTrue(host.runUntil(10) { host.listedContacts().isEmpty() })

        // Two back presses, from the hidden list and then from settings, each given time to finish
        // before the next. Reopening the tab then lists Bob between Ann and Zoe again.
        repeat(2) { host.activity.onBackPressedDispatcher.onBackPressed(); host.settle(500) }
        host.openTab(R.id.contactsFragment)
        assertTrue(host.runUntil(10) { host.listedContacts() == listOf("Ann Bright", "Bob Brown", "Zoe Adams") })
    }

    @Test
    fun searchMatchesNamesIgnoringCaseFromTwoLetters() {
        val host = synced("search@example.com")
        fun search(text: String) {
            val list = host.activity.findViewById<RecyclerView>(R.id.contacts_list)
            (list.getChildAt(0) as SearchItemView).searchInput.setQuery(text, false)
            host.settle()
        }
        // "BR" matches "Bright" and "Brown" inside the names, with case ignored. "Zoe Adams" has
        // no match.
        search("BR")
        assertEquals(listOf("Ann Bright", "Bob Brown"), host.listedContacts())
        // One letter is not searched: the last search stays.
        search("z")
        assertEquals(listOf("Ann Bright", "Bob Brown"), host.listedContacts())
        search("xy")
        // No match empties the list and shows the empty stub with its message.
        assertEquals(emptyList<String>(), host.listedContacts())
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.contacts_empty_stub).visibility)
        assertTrue(host.visibleTexts().contains("No contacts found"))
        // Clearing the query brings back all three contacts.
        search("")
        assertEquals(listOf("Ann Bright", "Bob Brown", "Zoe Adams"), host.listedContacts())
    }
}
