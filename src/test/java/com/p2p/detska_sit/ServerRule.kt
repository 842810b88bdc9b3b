package com.p2p.detska_sit

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ApiConfig
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import server.StubServer

/** Starts the replacement server on a free loopback port and points the app at it. */
class ServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        ApiConfig.baseUrl = server.baseUrl
    }

    override fun after() = server.stop()

    /** An ApiClient signed in as the seeded user with this login. */
    fun clientOf(login: String): ApiClient {
        var token: String? = null
        val api = ApiClient { token }
        token = runBlocking { api.login(login, server.userByLogin(login)!!.password) }
        return api
    }
}

/** Robolectric does not create the manifest's content providers; compose resources needs this one. */
class ComposeResourcesRule : ExternalResource() {
    override fun before() {
        org.robolectric.Robolectric.setupContentProvider(org.jetbrains.compose.resources.AndroidContextProvider::class.java)
    }
}
