package com.p2p.detska_sit

/**
 * The platform is looked up once, so each greet call reuses the same name.
 */
class Greeting {
	private val platform: Platform = getPlatform()

	fun greet(): String = sayHello(platform.name)
}
