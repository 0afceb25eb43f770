/*
 * Narrows an untyped event flow to ReservationValue items. Collecting the mapper collects the
 * upstream through DownstreamValueCollector, which drops every other value and forwards matching
 * ones to the downstream collector in their original order.
 */
package app.roomreservation3

import app.data.request.ReservationValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UpstreamFlowMapper(private val upstream: Flow<Any?>) :
    Flow<ReservationValue> {
    override suspend fun collect(collector: FlowCollector<ReservationValue>) {
        upstream.collect(DownstreamValueCollector(collector))
    }

    // Passes on only the values that are reservation events
    class DownstreamValueCollector(private val downstream: FlowCollector<ReservationValue>) :
        FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            if (value !is ReservationValue) return
            downstream.emit(value)
        }
    }
}
