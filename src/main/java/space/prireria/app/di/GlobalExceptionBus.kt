package space.prireria.app.di

import androidx.lifecycle.MutableLiveData

/**
 * Use this bus for general errors monitoring
 */
class GlobalExceptionBus : MutableLiveData<RuntimeException>()
