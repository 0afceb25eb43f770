// Starts the stub backend (stubs/kotlin/stubs/backend) with fresh seed data before the app starts, and stops it after.
package stubs.driver

import org.junit.rules.ExternalResource
import stubs.backend.StubBackend

class BackendRule : ExternalResource() {
    lateinit var backend: StubBackend
        private set

    override fun before() {
        backend = StubBackend()
    }

    override fun after() = backend.stop()
}
