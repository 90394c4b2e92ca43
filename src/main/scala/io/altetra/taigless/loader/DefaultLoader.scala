/*
 * Reads a URI's bytes according to its scheme, either as an fs2 byte stream (`load`) or as a
 * Resource-managed InputStream (`consume`). Data URIs are decoded in memory, classpath paths go
 * through the supplied class loader, file URIs are opened as paths, and any other scheme goes
 * through `java.net.URL`, with blocking I/O run on the blocker. A URI with no scheme, or one that
 * cannot become a URL, fails with IllegalArgumentException. The companion builds a loader from the
 * calling thread's context class loader.
 */
package io.altetra.taigless.loader

import java.io.{ ByteArrayInputStream, InputStream }
import java.net.{ MalformedURLException, URI, URLDecoder }
import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Paths }
import java.util.Base64

import cats.effect.{ Blocker, ContextShift, Resource, Sync }
import cats.implicits._
import fs2.Stream

final class DefaultLoader[F[_]: ContextShift](
    blocker: Blocker,
    buffer: Int,
    context: ClassLoader
)(
    implicit F: Sync[F]
) extends Loader[F] {
  val Base64Decoder: Base64.Decoder = Base64.getDecoder

  override val supportedProtocols: Set[String] =
    Set( "data", "classpath", "file", "http", "https", "jar" )

  override def load( uri: URI ): Stream[F, Byte] = uri.getScheme match {
    case "data" =>
      // The raw part is passed so that percent escapes reach URLDecoder in `data` still encoded.
      Stream.eval( data( uri.getRawSchemeSpecificPart ) ).flatMap( Stream.emits )

    case "classpath" =>
      fs2.io.readInputStream( resource( uri.getSchemeSpecificPart ), buffer, blocker )

    case "file" =>
      Stream
        .eval( F.delay( Paths.get( uri.getSchemeSpecificPart ) ) )
        .flatMap { path => fs2.io.file.readAll( path, blocker, buffer ) }

    // A relative URI has a null scheme and is rejected rather than treated as a URL.
    case null =>
      Stream.raiseError[F]( new IllegalArgumentException( s"Unsupported URI: $uri" ) )

    case _ =>
      Stream
        .eval( F.delay( uri.toURL ) )
        .flatMap { url =>
          fs2.io.readInputStream( blocker.delay[F, InputStream]( url.openStream() ), buffer, blocker )
        }
        .adaptErr {
          case _: IllegalArgumentException | _: MalformedURLException =>
            new IllegalArgumentException( s"Unsupported URI: $uri" )
        }
  }

  override def consume( uri: URI ): Resource[F, InputStream] =
    uri.getScheme match {
      case "data" =>
        // The whole payload is decoded into memory before the stream is created.
        Resource.liftF( data( uri.getRawSchemeSpecificPart ) ).map( new ByteArrayInputStream( _ ) )

      case "classpath" =>
        Resource.fromAutoCloseableBlocking( blocker )( resource( uri.getSchemeSpecificPart ) )

      case "file" =>
        Resource.liftF( F.delay( Paths.get( uri.getSchemeSpecificPart ) ) ).flatMap { path =>
          Resource.fromAutoCloseableBlocking( blocker ) {
            blocker.delay[F, InputStream]( Files.newInputStream( path ) )
          }
        }

      case null =>
        new IllegalArgumentException( s"Unsupported URI: $uri" )
          .raiseError[({ type R[A] = Resource[F, A] })#R, InputStream]

      case _ =>
        Resource
          .liftF( F.delay( uri.toURL ) )
          .flatMap { url => Resource.fromAutoCloseableBlocking( blocker )( F.delay( url.openStream() ) ) }
          .adaptErr {
            case _: IllegalArgumentException | _: MalformedURLException =>
              new IllegalArgumentException( s"Unsupported URI: $uri" )
          }
    }

  def resource( path: String ): F[InputStream] =
    // `getResourceAsStream` returns null for a missing resource, so null becomes a failed effect
    // here.
    F.delay( context.getResourceAsStream( path ) ).flatMap { stream =>
      if ( stream == null ) {
        F.raiseError( new IllegalArgumentException( s"Resource '$path' does not exist" ) )
      } else {
        F.pure( stream )
      }
    }

  /**
   * Splits at the first comma and checks only the last ';' segment of the header. For example,
   * "text/plain;base64,SGk=" is Base64-decoded, while ",a%20b" (header "") is URL-decoded to "a b"
   * as UTF-8.
   */
  def data( path: String ): F[Array[Byte]] = {
    path.indexOf( ',' ) match {
      case -1 =>
        F.raiseError( new IllegalArgumentException( "Invalid data URI format" ) )
      case index =>
        val left = path.substring( 0, index )
        val right = path.substring( index + 1, path.length )

        left.split( ';' ).lastOption match {
          case Some( "base64" ) => F.delay( Base64Decoder.decode( right ) )
          case _ =>
            F.delay(
              URLDecoder
                .decode( right, "UTF-8" )
                .getBytes( StandardCharsets.UTF_8 )
            )
        }
    }
  }
}

object DefaultLoader {
  def `default`[F[_]: ContextShift]( blocker: Blocker, buffer: Int )(
      implicit
      F: Sync[F]
  ): F[Loader[F]] = {
    // The class loader is read each time the effect runs, not when `default` is called.
    F.delay( Thread.currentThread().getContextClassLoader ).map {
      apply( blocker, buffer, _ )
    }
  }

  def apply[F[_]: Sync: ContextShift](
      blocker: Blocker,
      buffer: Int,
      context: ClassLoader
  ): Loader[F] = new DefaultLoader( blocker, buffer, context )
}
