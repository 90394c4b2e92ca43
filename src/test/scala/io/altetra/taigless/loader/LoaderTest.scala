/*
 * Tests the Loader implementations across URI schemes. A suite-wide JDK HttpServer on the loopback
 * address answers each request with its path. The read helper fetches every URI twice, as an fs2
 * byte stream through load and as an InputStream through consume, and asserts that both give the
 * same text. The tests cover data, classpath, file, jar and http URIs, the Uris builders, error
 * messages for bad or unsupported URIs, and the http4s client loader that passes other schemes on.
 */
package io.altetra.taigless.loader

import cats.effect.{IO, Resource}
import com.sun.net.httpserver.HttpServer
import munit.CatsEffectSuite
import org.http4s.ember.client.EmberClientBuilder

import java.net.{InetSocketAddress, URI}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

class LoaderTest extends CatsEffectSuite {
  // A plain HTTP server on 127.0.0.1 that answers every path with its own name
  private val server = ResourceSuiteLocalFixture(
    "http",
    Resource.make(IO {
      // Port 0 lets the OS pick a free port, and the http helper reads the actual port back from
      // the server address.
      val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
      server.createContext("/", exchange => {
        val body = s"served ${exchange.getRequestURI.getPath}".getBytes(UTF_8)
        // The content length is taken from the encoded bytes, so it counts bytes, not characters.
        exchange.sendResponseHeaders(200, body.length.toLong)
        exchange.getResponseBody.write(body)
        exchange.close()
      })
      server.start()
      server
    })(server => IO(server.stop(0)))
  )

  override def munitFixtures = List(server)

  private def http(path: String) = new URI(s"http://127.0.0.1:${server().getAddress.getPort}$path")

  // Reads a URI through load and through consume; both must agree
  private def read(loader: Loader[IO], uri: URI): IO[String] =
    for {
      loaded <- loader.load(uri).through(fs2.text.utf8.decode).compile.string
      // consume is used as a resource, so the InputStream is closed when use ends. readAllBytes
      // blocks, so it runs in IO.blocking.
      consumed <- loader.consume(uri).use(stream => IO.blocking(new String(stream.readAllBytes(), UTF_8)))
    } yield {
      assertEquals(consumed, loaded)
      loaded
    }

  test("the default loader reads data, classpath, file, jar and http URIs") {
    val file = Files.createTempFile("loader", ".txt")
    Files.writeString(file, "from a file")
    // Asking munit's jar for FunSuite.class yields a jar: URI, which is asserted before the class
    // file's 0xCAFEBABE magic is checked.
    val jar = classOf[munit.FunSuite].getResource("FunSuite.class").toURI
    for {
      loader <- Loader.default[IO](64)
      // In a data URI the payload follows the first comma and is percent-decoded, so "a%20b,c"
      // reads as "a b,c".
      _ <- read(loader, new URI("data:,a%20b,c")).assertEquals("a b,c")
      _ <- read(loader, Uris.resource("loader/hello.txt")).assertEquals("hello from the classpath\n")
      _ <- read(loader, Uris.file(file)).assertEquals("from a file")
      _ <- read(loader, http("/page")).assertEquals("served /page")
      magic <- loader.load(jar).take(4).compile.to(Array)
    } yield {
      assertEquals(jar.getScheme, "jar")
      assertEquals(magic.toSeq, Seq(0xca, 0xfe, 0xba, 0xbe).map(_.toByte))
    }
  }

  test("Uris builds data, file and classpath URIs that Loader reads back") {
    // The file name holds a space and a hash sign, which Uris.file must escape for the round trip
    // to succeed.
    val file = Files.createTempFile("with space#", ".txt")
    Files.writeString(file, "odd name")
    for {
      loader <- Loader.default[IO](4)
      _ <- read(loader, Uris.data("a b+c/ü")).assertEquals("a b+c/ü")
      _ <- read(loader, Uris.data("hi".getBytes(UTF_8))).assertEquals("hi")
      _ <- read(loader, Uris.file(file)).assertEquals("odd name")
      // A classpath resource name with a space is expected to fail with the resource-missing
      // message.
      missing <- loader.load(Uris.resource("loader/with space.txt")).compile.drain.attempt
    } yield {
      // Bytes are encoded as base64 with an empty media type.
      assertEquals(Uris.data("hi".getBytes(UTF_8)).toString, "data:;base64,aGk=")
      assertEquals(missing.left.map(_.getMessage), Left("Resource 'loader/with space.txt' does not exist"))
    }
  }

  test("unsupported URIs, missing resources and bad data URIs fail") {
    for {
      loader <- Loader.default[IO](64)
      // A URI without a scheme is rejected the same way as an unknown scheme, with the URI quoted
      // in the message.
      relative <- loader.load(new URI("some/path")).compile.drain.attempt
      unknown <- loader.consume(new URI("nope:thing")).use_.attempt
      missing <- loader.load(Uris.resource("loader/missing.txt")).compile.drain.attempt
      // A data URI with no comma has no payload separator and fails with its own message.
      data <- loader.consume(new URI("data:no-comma")).use_.attempt
    } yield {
      assertEquals(relative.left.map(_.getMessage), Left("Unsupported URI: some/path"))
      assertEquals(unknown.left.map(_.getMessage), Left("Unsupported URI: nope:thing"))
      assertEquals(missing.left.map(_.getMessage), Left("Resource 'loader/missing.txt' does not exist"))
      assertEquals(data.left.map(_.getMessage), Left("Invalid data URI format"))
    }
  }

  test("the http4s client loader fetches http and hands other schemes to the wrapped loader") {
    EmberClientBuilder.default[IO].build.use { client =>
      for {
        loader <- Http4sClientLoader.default[IO](client)(64)
        _ <- read(loader, http("/client")).assertEquals("served /client")
        // A data URI has no http scheme, so reading it shows the client loader handing non-HTTP
        // schemes to the loader it wraps.
        _ <- read(loader, Uris.data("wrapped")).assertEquals("wrapped")
      } yield assert(loader.supportedProtocols.contains("classpath"))
    }
  }
}
