/*
 * Each call builds a new repository over a newly created service.
 */
package ru.galmerex.galmerex.Api

object ApiRepositoryProvider {
    fun provideApiRepository(): ApiRepository {
        return ApiRepository(ApiDataInterface.Factory.create())
    }
}
