// Stand-in for Firebase Auth's FirebaseAuth (a sign-in service): one instance per process whose
// currentUser is the account the host signed in through the FirebaseUI stand-in
// (com.firebase.ui.auth.AuthUI / IdpResponse). Accounts are remembered in a small properties file,
// prireria-auth-accounts.properties, under the system property "prireria.stub.dir" (default: the
// JVM's temporary directory), so an account keeps its uid and profile across runs and counts as new
// only the first time it ever signs in. The signed-in session itself lasts for the process only.
package com.google.firebase.auth

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    /**
     * Signs in the account with this e-mail or phone number, creating it when it was never seen.
     * Returns true when the account is new.
     */
    internal fun signInAccount(email: String?, phoneNumber: String?, displayName: String?, providerId: String): Boolean {
        val (account, isNew) = AccountBook.findOrCreate(email, phoneNumber, displayName, providerId)
        currentUser = FirebaseUser(account)
        return isNew
    }

    companion object {
        private val shared: FirebaseAuth by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

/**
 * One stored account: its uid never changes; the rest follows the changes made to the user.
 */
internal class Account(val uid: String) {
    var email: String? = null
    var phoneNumber: String? = null
    var displayName: String? = null
    var photoUrl: String? = null
    var signInProvider: String = EmailAuthProvider.PROVIDER_ID
    /** Linked provider id to the name shown for it. */
    val linkedProviders = LinkedHashMap<String, String?>()
}

/**
 * The accounts the stand-in has seen, kept in a properties file so later runs know them.
 */
internal object AccountBook {

    private const val FILE_NAME = "prireria-auth-accounts.properties"
    private val accounts = LinkedHashMap<String, Account>()
    private var loadedFrom: File? = null

    private fun file(): File =
        File(System.getProperty("prireria.stub.dir", System.getProperty("java.io.tmpdir")), FILE_NAME)

    @Synchronized
    fun findOrCreate(email: String?, phoneNumber: String?, displayName: String?, providerId: String): Pair<Account, Boolean> {
        load()
        val existing = accounts.values.firstOrNull {
            (email != null && it.email.equals(email, ignoreCase = true)) ||
                (email == null && phoneNumber != null && it.phoneNumber == phoneNumber)
        }
        if (existing != null) return existing to false

        val seed = email?.lowercase() ?: "phone:$phoneNumber"
        var uid = uidFor(seed)
        var attempt = 1
        while (accounts.containsKey(uid)) uid = uidFor("$seed#${attempt++}")
        val account = Account(uid).apply {
            this.email = email
            this.phoneNumber = phoneNumber
            this.displayName = displayName
            this.signInProvider = providerId
        }
        accounts[uid] = account
        save()
        return account to true
    }

    @Synchronized
    fun isEmailUsedByOther(email: String, uid: String): Boolean {
        load()
        return accounts.values.any { it.uid != uid && it.email.equals(email, ignoreCase = true) }
    }

    @Synchronized
    fun isPhoneUsedByOther(phoneNumber: String, uid: String): Boolean {
        load()
        return accounts.values.any { it.uid != uid && it.phoneNumber == phoneNumber }
    }

    /**
     * Applies [change] to the stored account and writes the file.
     */
    @Synchronized
    fun update(account: Account, change: (Account) -> Unit) {
        load()
        change(account)
        accounts[account.uid] = account
        save()
    }

    private fun uidFor(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(28)
    }

    /**
     * Reads the file again when the setting names another one (a test's own directory).
     */
    private fun load() {
        val file = file()
        if (file == loadedFrom) return
        loadedFrom = file
        accounts.clear()
        if (!file.exists()) return
        val properties = Properties()
        file.inputStream().use { properties.load(it) }
        properties.stringPropertyNames().map { it.substringBefore('.') }.toSet().forEach { uid ->
            accounts[uid] = Account(uid).apply {
                email = properties.getProperty("$uid.email")
                phoneNumber = properties.getProperty("$uid.phone")
                displayName = properties.getProperty("$uid.name")
                photoUrl = properties.getProperty("$uid.photo")
                signInProvider = properties.getProperty("$uid.signIn", EmailAuthProvider.PROVIDER_ID)
                properties.stringPropertyNames().filter { it.startsWith("$uid.linked.") }.sorted().forEach {
                    linkedProviders[it.removePrefix("$uid.linked.")] = properties.getProperty(it).ifEmpty { null }
                }
            }
        }
    }

    private fun save() {
        val properties = Properties()
        accounts.values.forEach { account ->
            properties.setProperty("${account.uid}.signIn", account.signInProvider)
            account.email?.let { properties.setProperty("${account.uid}.email", it) }
            account.phoneNumber?.let { properties.setProperty("${account.uid}.phone", it) }
            account.displayName?.let { properties.setProperty("${account.uid}.name", it) }
            account.photoUrl?.let { properties.setProperty("${account.uid}.photo", it) }
            account.linkedProviders.forEach { (providerId, name) ->
                properties.setProperty("${account.uid}.linked.$providerId", name ?: "")
            }
        }
        val file = file()
        file.parentFile?.mkdirs()
        file.outputStream().use { properties.store(it, "Accounts known to the Firebase Auth stand-in") }
    }
}
