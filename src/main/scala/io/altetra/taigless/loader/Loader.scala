/*
 * Reads the bytes behind a URI, either as an fs2 byte stream or as a scoped InputStream, picking a
 * reader by its scheme. Data URIs are decoded in memory, classpath URIs are looked up through the
 * given class loader, file URIs are read from disk, and every other scheme is opened through
 * java.net.URL. Both load and consume share the data and resource helpers, so the two paths decode
 * alike. Failures are raised inside F, and a URI with no scheme or an unusable URL becomes an
 * IllegalArgumentException naming the URI.
 */
package io.altetra.taigless.loader

import cats.effect.Resource
import cats.effect.Sync
import cats.syntax.all._
import fs2.Stream
import fs2.io.file.Files
import fs2.io.file.Flags
import fs2.io.file.Path

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64

abstract class Loader[F[_]] {
  def supportedProtocols: Set[String]

  def load(uri: URI): Stream[F, Byte]

  def consume(uri: URI): Resource[F, InputStream]
}

object Loader {
  def apply[F[_]: Files](buffer: Int, context: ClassLoader)(implicit F: Sync[F]): Loader[F] =
    new Loader[F] {
      private val Base64Decoder = Base64.getDecoder

      override val supportedProtocols: Set[String] =
        Set("data", "classpath", "file", "http", "https", "jar")

      override def load(uri: URI): Stream[F, Byte] =
        // Option turns a null scheme from a relative URI such as "a/b" into None, which fails
        // below.
        Option(uri.getScheme) match {
          // The raw part keeps percent escapes, so data decodes them exactly once; "data:,a%20b"
          // yields the bytes of "a b".
          case Some("data") =>
            Stream
              .eval(data(uri.getRawSchemeSpecificPart()))
              .flatMap(Stream.emits(_))
          case Some("classpath") =>
            // closeAfterUse closes the resource's stream when the Stream ends or fails.
            fs2.io.readInputStream[F](
              fis = resource(uri.getSchemeSpecificPart()),
              chunkSize = buffer,
              closeAfterUse = true
            )
          case Some("file") =>
            Stream
              .eval(F.delay(Path(uri.getSchemeSpecificPart())))
              .flatMap(Files[F].readAll(_, buffer, Flags.Read))
          // toURL throws MalformedURLException for a scheme with no protocol handler; adaptErr
          // maps that and IllegalArgumentException to one Unsupported URI error.
          case Some(_) =>
            Stream
              .eval(F.delay(uri.toURL()))
              .flatMap[F, Byte] { url =>
                fs2.io.readInputStream(
                  fis = F.delay(url.openStream()),
                  chunkSize = buffer,
                  closeAfterUse = true
                )
              }
              .adaptErr {
                case _: IllegalArgumentException | _: MalformedURLException =>
                  new IllegalArgumentException(s"Unsupported URI: $uri")
              }
          case None =>
            Stream.raiseError(
              new IllegalArgumentException(s"Unsupported URI: $uri")
            )
        }

      override def consume(uri: URI): Resource[F, InputStream] =
        Option(uri.getScheme) match {
          case Some("data") =>
            Resource
              .eval(data(uri.getRawSchemeSpecificPart()))
              .map(new ByteArrayInputStream(_))
          case Some("classpath") =>
            // The stream is closed when the Resource is released, so callers must not keep it
            // beyond use.
            Resource.fromAutoCloseable(resource(uri.getSchemeSpecificPart()))
          case Some("file") =>
            Resource
              .eval(F.delay(java.nio.file.Paths.get(uri.getSchemeSpecificPart())))
              .flatMap(path => Resource.fromAutoCloseable(F.blocking(java.nio.file.Files.newInputStream(path))))
          case Some(_) =>
            Resource
              .eval(F.delay(uri.toURL()))
              .flatMap { url =>
                Resource.fromAutoCloseable(F.blocking(url.openStream()))
              }
              .adaptErr {
                case _: IllegalArgumentException | _: MalformedURLException =>
                  new IllegalArgumentException(s"Unsupported URI: $uri")
              }
          case None =>
            new IllegalArgumentException(s"Unsupported URI: $uri").raiseError[Resource[F, *], InputStream]
        }

      private def resource(path: String): F[InputStream] =
        F.delay(context.getResourceAsStream(path))
          .flatMap {
            // getResourceAsStream signals a missing name with null, not an exception, so null is
            // turned into an error here.
            case null   => F.raiseError(new IllegalArgumentException(s"Resource '$path' does not exist"))
            case stream => F.pure(stream)
          }

      private def data(path: String): F[Array[Byte]] =
        // Only the first comma splits header from payload; later commas stay in the payload.
        path.indexOf(',') match {
          case -1 =>
            F.raiseError(new IllegalArgumentException("Invalid data URI format"))
          case i =>
            val left = path.substring(0, i)
            val right = path.substring(i + 1, path.length)

            // Only the last ';' parameter decides: ";base64" splits to ["", "base64"] and is
            // Base64-decoded, while "text/plain;charset=utf-8" or an empty header is URL-decoded
            // as UTF-8.
            left.split(';').lastOption match {
              case Some("base64") => F.delay(Base64Decoder.decode(right))
              case _              => F.delay(URLDecoder.decode(right, "UTF-8").getBytes(StandardCharsets.UTF_8))
            }
        }
    }

  /**
   * The context class loader is read when F runs, so the caller's thread at that moment decides
   * which classpath is searched.
   */
  def default[F[_]: Files](buffer: Int)(implicit F: Sync[F]): F[Loader[F]] =
    F.delay(Thread.currentThread().getContextClassLoader)
      .map(context => Loader[F](buffer, context))
}
