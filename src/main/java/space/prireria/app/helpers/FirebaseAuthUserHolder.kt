package space.prireria.app.helpers

import com.google.firebase.auth.FirebaseAuth
import space.prireria.data.repositories.UserHolder

/**
 * UserHolder over the signed-in Firebase account: the id is the account's uid, or null while
 * nobody is signed in.
 */
class FirebaseAuthUserHolder : UserHolder {

    private val firebaseAuth = FirebaseAuth.getInstance()
    private var userId: String? = null

    /**
     * Takes the uid of the account signed in now.
     */
    override fun initialize() {
        userId = firebaseAuth.currentUser?.uid
    }

    /**
     * Until an account has been seen, every read asks FirebaseAuth again, so a sign-in made after
     * this holder was built is picked up.
     */
    override val id: String?
        get() = userId ?: firebaseAuth.currentUser?.uid.also { userId = it }
}
