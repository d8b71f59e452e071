/*
 * Keeps the signed-in user's events in Firestore under events/{userId}/own and mirrors them in the
 * allEvents LiveData. The sync methods read that collection from the server or the cache and
 * publish the mapped list. Each write method starts a Firestore write, and only its success
 * listener patches a copy of the current list and posts it back. The lookups used by updateEvent,
 * addContactToEvent and initDraft read allEvents, so a sync must have delivered a list before they
 * can find anything. A single draft event is held apart from the stored events.
 */
package space.prireria.data.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Source
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import space.prireria.data.exceptions.EmptyUserIdException
import space.prireria.data.exceptions.SubscriptionNeededException
import space.prireria.data.models.Event
import space.prireria.data.models.addParticipants
import space.prireria.data.models.getDiff
import space.prireria.logger.Logger

/**
 * The exception handler serves both as the context for launched coroutines and as a direct sink
 * for rejected saves.
 */
class EventsRepository(private val userHolder: UserHolder
                       ,private val accountRepository: AccountRepository
                       ,private val defaultCoroutineExceptionHandler: CoroutineExceptionHandler) {

    private val db: FirebaseFirestore
    /**
     * The draft is set only by the initDraft overloads and read by getDraftEvent; nothing in this
     * class writes it to Firestore.
     */
    private var draftEvent: Event? = null


    companion object {
        private const val COLORS_COLLECTION_NAME = "colors"
        private const val EVENTS_COLLECTION_NAME = "events"
        private const val OWN_EVENTS_PATH = "own"
    }

    init {
        db = FirebaseFirestore.getInstance()
        Logger.d("init EventsRepository repo")
        // Unlimited cache with persistence lets the Source.CACHE reads return events stored in
        // earlier sessions. Firestore accepts settings only before the shared instance is first
        // used, so this must run before other Firestore calls.
        val settings = FirebaseFirestoreSettings.Builder()
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .setPersistenceEnabled(true)
                .build()
        db.firestoreSettings = settings
    }

    /**
     * Writes always go through postValue, so the new list arrives later on the main thread, and
     * reading value right after posting may still return the old list.
     */
    internal val allEvents: MutableLiveData<List<Event>> = MutableLiveData()

    fun syncEventsRemote() {
        syncEvents(Source.SERVER)
    }

    fun syncEventsLocal() {
        syncEvents(Source.CACHE)
    }

    /**
     * With no user id this does nothing, and allEvents keeps its previous value.
     */
    private fun syncEvents(source: Source) {
        val userId = userHolder.id
        if (userId != null) {
            //sync events
            db.collection(EVENTS_COLLECTION_NAME).document(userId).collection(OWN_EVENTS_PATH).get(source)
                    .addOnSuccessListener { result ->
                        mapAllEvents(result.documents)
                    }.addOnFailureListener {
                        // a failed server sync falls back to the local cache
                        if (source == Source.SERVER) {
                            // Only a server failure retries, and it retries against the cache, so
                            // a failing cache read ends the chain after one retry.
                            syncEvents(Source.CACHE)
                        }
                        Logger.e(it)
                    }
        }
    }

    /**
     * Map snapshot events to internal format
     */
    private fun mapAllEvents(documents: List<DocumentSnapshot>) {
        // Mapping runs in a coroutine, which is why the result is posted rather than set.
        GlobalScope.launch(defaultCoroutineExceptionHandler) {
            allEvents.postValue(documents.mapNotNull {
                // Documents that do not convert to Event are dropped, and each kept event takes
                // its id from the document key.
                it.toObject(Event::class.java)?.apply { id = it.id }
            }
            )
        }
    }


    /**
     * Save new created event to the user's own events collection
     */
    fun saveNewEvent(event: Event): Boolean {
        val userId = userHolder.id
        // Unlike the other writers, this also rejects an empty id.
        if (userId == null || userId.isEmpty()) {
            defaultCoroutineExceptionHandler.handleException(GlobalScope.coroutineContext, EmptyUserIdException("New event not created, because user have empty ID"))
            return false
        } else if (!accountRepository.isSubscriptionActive() && (allEvents.value?.size ?: 0) >= 15) {
            defaultCoroutineExceptionHandler.handleException(GlobalScope.coroutineContext, SubscriptionNeededException("New event not created, free limit is used"))
            return false
        }

              // True means only that the add was started; a failed write is just logged.
              db.collection(EVENTS_COLLECTION_NAME).document(userId).collection(OWN_EVENTS_PATH).add(event)
                .addOnSuccessListener { documentReference ->
                    val events = (allEvents.value ?: emptyList()).toMutableList().apply {
                        // The passed event itself is mutated to carry the generated document key.
                        event.id = documentReference.id
                        add(event)
                    }
                    allEvents.postValue(events)
                }.addOnFailureListener {
                    Logger.e(it)
                }
        return true
    }

    fun updateEvent(event: Event): Boolean {
        val userId = userHolder.id
        if (userId != null) {
            // If no loaded event has this id, nothing is written and false is returned.
            val existingEvent = getEventById(event.id)
            // Only the fields in the map from getDiff are sent. An empty diff skips the write but
            // still returns true.
            existingEvent?.let { event.getDiff(it) }?.let { diff ->
                if (diff.isNotEmpty()) {
                    db.collection(EVENTS_COLLECTION_NAME).document(userId).collection(OWN_EVENTS_PATH).document(event.id).update(diff)
                            .addOnSuccessListener { _ ->
                                val events = (allEvents.value ?: emptyList()).toMutableList().apply {
                                    // The event is replaced by removing it and appending, so an
                                    // updated event moves to the end of the list.
                                    removeAll { it.id == event.id }
                                    add(event)
                                }
                                allEvents.postValue(events)
                            }.addOnFailureListener {
                                Logger.e(it)
                            }
                } else {
                    return true
                }
                return true
            }
        }

        return false
    }

    fun addContactToEvent(contactId: String, ownEventId: String): Boolean {
        val userId = userHolder.id
        if (userId != null) {
            getEventById(ownEventId)?.let {  event ->
                event.addParticipants(contactId)
                // Only the participants field is written, holding event.contacts after contactId
                // was added.
                val map = mapOf(
                        "participants" to event.contacts
                )
                db.collection(EVENTS_COLLECTION_NAME).document(userId).collection(OWN_EVENTS_PATH).document(ownEventId).update(map)
                        .addOnSuccessListener { _ ->
                            val events = (allEvents.value ?: emptyList()).toMutableList().apply {
                                removeAll { it.id == event.id }
                                add(event)
                            }
                            allEvents.postValue(events )
                        }.addOnFailureListener {
                            Logger.e(it)
                        }
                return true
            }
        }
        return false
    }

    fun removeEvent(eventId: String) {
        val userId = userHolder.id
        if (userId != null) {
            // Unlike the other writers, this reports nothing to the caller; the list changes only
            // after the delete succeeds.
            db.collection(EVENTS_COLLECTION_NAME).document(userId).collection(OWN_EVENTS_PATH).document(eventId).delete()
                    .addOnSuccessListener { _ ->
                        val events = (allEvents.value ?: emptyList()).toMutableList().apply {
                            removeAll { it.id == eventId }
                        }
                        allEvents.postValue(events)
                    }.addOnFailureListener {
                        Logger.e(it)
                    }
        }
    }

    /**
     * Returns null when allEvents has no value yet or no event has this id.
     */
    private fun getEventById(eventId: String): Event? = getAllEvents().value?.firstOrNull { it.id == eventId }?.copyThis(eventId)

    /**
     * Re-evaluated on every allEvents change and emits null while the event is absent.
     */
    fun getEventByIdAsync(eventId: String): LiveData<Event?> = Transformations.map(allEvents) {
        it.firstOrNull { event -> event.id == eventId}
    }

    fun getAllEvents(): LiveData<List<Event>> = allEvents

    fun getAllEventsSynchronizly(): List<Event> {
        var result: List<Event> = emptyList()
        val userId = userHolder.id

        if (userId != null) {
            // This uses the default source, and the result is returned without touching allEvents.
            val task = db.collection(EVENTS_COLLECTION_NAME).document(userId).collection(OWN_EVENTS_PATH).get()
            // This blocks the calling thread; Tasks.await must not be called on the main thread.
            // With no user id an empty list is returned.
            Tasks.await(task)
            if (task.isSuccessful) {
                task.result?.let {
                    result = it.documents.mapNotNull { document ->
                        document.toObject(Event::class.java)?.apply { id = document.id }
                    }
                }
            }
        }
        return result
    }

    fun initDraft(title: String, dayId: String, description: String?, year: Int, month: Int, day: Int): Event {
        val currentDraft = Event(title, description, year, month, day, dayId = dayId)
        // Any previous draft is replaced.
        draftEvent = currentDraft
        return currentDraft
    }

    fun initDraft(eventId: String?): Event {
        draftEvent = if (eventId.isNullOrEmpty()) {
            Event()
        } else {
            // The copy gets its id set explicitly to the requested id.
            getEventById(eventId)?.copy()?.apply { id = eventId }
        }
        // A non-empty id that matches no loaded event leaves draftEvent null, so this throws
        // NullPointerException.
        return draftEvent!!
    }

    fun getDraftEvent(): Event {
        // With no draft yet, an empty Event is created on first access.
        if (draftEvent == null) {
            initDraft(null)
        }
        return draftEvent!!
    }


}
