/*
 * Hands the UI the repository's stream of trip logs, holds the trip the user last picked as
 * observable state, and deletes trips by id in a coroutine tied to this view model's lifetime.
 */
package ch.renridex.drivehub.ui.triplog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ch.renridex.drivehub.data.repository.TripLogRepository
import ch.renridex.drivehub.domain.TripLog

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TripLogViewModel(
    private val tripLogRepository: TripLogRepository
) : ViewModel() {

    val tripLogs: Flow<List<TripLog>> = tripLogRepository.allTripLogs

    /**
     * Starts as null for no selection; only selectTrip changes it, and deleting a trip does not
     * clear it here.
     */
    private val _selectedTrip = MutableStateFlow<TripLog?>(null)
    val selectedTrip: StateFlow<TripLog?> = _selectedTrip.asStateFlow()

    fun selectTrip(trip: TripLog) {
        _selectedTrip.value = trip
    }

    fun deleteTrip(tripId: String) {
        viewModelScope.launch {
            tripLogRepository.deleteTripLog(tripId)
        }
    }
}
