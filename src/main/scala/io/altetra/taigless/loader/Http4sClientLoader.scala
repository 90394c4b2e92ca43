/*
 * Wraps another Loader so that http and https URIs are streamed through an http4s client, while
 * every other scheme goes unchanged to the wrapped loader; load and consume both route by scheme.
 */
package io.altetra.taigless.loader

import java.net.URI

import cats.effect.{ Async, Resource }
import cats.implicits._
import fs2.io.toInputStreamResource
import fs2.Stream
import org.http4s.{ Method, Request }
import org.http4s.client.Client

final class Http4sClientLoader[F[_]](loader: Loader[F], client: Client[F])(implicit F: Async[F])
    extends Loader[F] {
  /**
   * Advertises the wrapped loader's schemes too, since anything not http or https is forwarded to
   * it.
   */
  override val supportedProtocols: Set[String] = Set( "http", "https" ) ++ loader.supportedProtocols

  def download( uri: URI ): Stream[F, Byte] =
    // A URI that http4s cannot parse becomes a failed stream through rethrow rather than a thrown
    // exception.
    Stream
      .eval( F.delay( org.http4s.Uri.fromString( uri.toString ) ) )
      .rethrow
      .flatMap( uri => client.stream( Request[F]( Method.GET, uri ) ) )
      .flatMap( _.body )

  override def load( uri: URI ): Stream[F, Byte] =
    uri.getScheme match {
      case "http" | "https" => download( uri )
      case _                => loader.load( uri )
    }

  override def consume( uri: URI ): Resource[F, java.io.InputStream] =
    uri.getScheme match {
      case "http" | "https" => toInputStreamResource( download( uri ) )
      case _                => loader.consume( uri )
    }
}

object Http4sClientLoader {
  def apply[F[_]: Async](loader: Loader[F], client: Client[F]): Loader[F] =
    new Http4sClientLoader( loader, client )

  def default[F[_]: Async](
      client: Client[F]
  )( buffer: Int ): F[Loader[F]] =
    // The buffer size only configures the inner default loader.
    Loader.default[F]( buffer ).map( apply( _, client ) )
}
