/*
 * ContactImportApp holds a contact's id, name and phone as strings, with equality and hashing over
 * all three.
 */
package space.prireria.data.models

data class ContactImportApp(
    var contactId: String,
    var contactName: String,
    var contactPhone: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other === null || other !is ContactImportApp) return false
            if ((this.contactId == other.contactId && this.contactName == other.contactName && this.contactPhone == other.contactPhone)) return true
            return false
        }
        return true
    }

    /**
     * Combines the same three fields that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var h = this.contactId.hashCode()
        h = 31 * h + this.contactName.hashCode()
        h = 31 * h + this.contactPhone.hashCode()

        return h
    }
}
