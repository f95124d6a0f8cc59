/*
 * Passes calls straight through to the Retrofit service and returns its Observables unchanged, so
 * requests run only when subscribed.
 */
package ru.galmerex.galmerex.Api

import io.reactivex.Observable

class ApiRepository(val apiService: ApiDataInterface) {
    fun getIndex(): Observable<IndexResponse> {
        return apiService.getData()
    }

    fun getHistory(postId: Int, interval: Int): Observable<List<HistoryElement>> {
        return apiService.getHistory(postId, interval)
    }
}
