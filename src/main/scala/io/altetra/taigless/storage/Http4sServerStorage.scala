/*
 * Serves a wrapped storage over HTTP and makes its item URLs point at that server. The companion's
 * apply starts a Blaze server that answers GET requests by looking up the path, then wraps the
 * same storage with the server's base URI; initialization, teardown and deletion pass straight
 * through.
 */
package io.altetra.taigless.storage

import java.net.URI

import scala.concurrent.ExecutionContext

import cats.data.NonEmptyList
import cats.effect._
import cats.implicits._
import fs2.Pipe
import org.http4s.dsl.Http4sDsl
import org.http4s.HttpRoutes
import org.http4s.implicits._
import org.http4s.blaze.server.BlazeServerBuilder
import org.http4s.Uri

final class Http4sServerStorage[F[_]](
    storage: Storage[F]
)(base: Uri)(implicit F: Sync[F])
    extends Storage[F] {
  def url(segments: NonEmptyList[String]): URI =
    // Joins segments with slashes under the base, so segments a and b give base/a/b.
    new URI(base.addPath(segments.mkString_("/")).renderString)

  override val initialize: F[Boolean] = storage.initialize

  override val teardown: F[Boolean] = storage.teardown

  override def get(segments: NonEmptyList[String]): F[Option[Storage.Item[F]]] =
    storage.get(segments).map {
      // Content stays from the underlying item; only its URL changes.
      case Some(item) => item.copy(url = url(segments)).some
      case None       => None
    }

  override def delete(segments: NonEmptyList[String]): F[Boolean] =
    storage.delete(segments)

  // Stores through the underlying storage and emits the public URL of the stored file
  override def store(
      segments: NonEmptyList[String],
      contentType: Option[String],
      initialize: Boolean
  ): Pipe[F, Byte, URI] =
    // Each element the underlying store emits becomes this file's URL.
    bytes => storage.store(segments, contentType, initialize)(bytes).as(url(segments))
}

object Http4sServerStorage {
  private final class StorageRoutes[F[_]: Sync](storage: Storage[F])
      extends Http4sDsl[F] {
    val routes: HttpRoutes[F] = HttpRoutes.of[F] {
      case GET -> path =>
        // An empty path skips the lookup and falls through to NotFound.
        NonEmptyList.fromList(path.segments.toList.map(_.decoded())).flatTraverse(storage.get).flatMap {
          case Some(item) => Ok(item.content)
          case None       => NotFound()
        }
    }
  }

  def apply[F[_]: Sync](storage: Storage[F])(
      host: String,
      port: Int,
      context: ExecutionContext
  )(implicit F: Async[F]): Resource[F, Storage[F]] = {
    val app = new StorageRoutes(storage).routes.orNotFound

    BlazeServerBuilder[F](context).withoutBanner
      .bindHttp(port, host)
      .withHttpApp(app)
      .resource
      .map { server =>
        // These URLs hold only while the server resource is open.
        new Http4sServerStorage(storage)(server.baseUri)
      }
  }
}
