// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). Command-line start: `main [port]` listens on 127.0.0.1:port (default 8080; 0 = a free
// port) until the process is stopped. The seed is stubs/seed.json on the class path, or the file
// named by -Dpaopao.stub.seed=PATH.
package stubs.backend

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val backend = StubBackend.start(port = port)
    println("[stub] point the app at it with -Dpaopao.api.origin=${backend.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    Thread.currentThread().join()
}
