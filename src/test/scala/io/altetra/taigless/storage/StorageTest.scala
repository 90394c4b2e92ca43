/*
 * Tests the Bucket implementations and the Storage HTTP server. The Cloud Storage bucket runs over
 * LocalStorageHelper's in-memory service. FlogBucket and Http4sServerBucket wrap that bucket to
 * log each call or to rewrite item URIs. Http4sServerStorage serves a small Ref-backed Storage
 * over HTTP on an OS-chosen port, and the helpers store text by piping its bytes through store and
 * read content back by decoding UTF-8.
 */
package io.altetra.taigless.storage

import cats.data.NonEmptyList
import cats.effect.{IO, Ref}
import cats.syntax.all._
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper
import fs2.{Pipe, Stream}
import io.altetra.flog.Logger
import io.circe.Json
import munit.CatsEffectSuite
import org.http4s.Uri

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import scala.concurrent.ExecutionContext

class StorageTest extends CatsEffectSuite {
  /**
   * Declared as a def, so each reference builds a new GoogleCloudGrpcBucket over a service from
   * LocalStorageHelper.getOptions.
   */
  private def bucket = GoogleCloudGrpcBucket[IO](LocalStorageHelper.getOptions.getService, "files", 4)

  /**
   * Throws on an empty argument list, and every call passes at least one segment.
   */
  private def path(segments: String*) = NonEmptyList.fromListUnsafe(segments.toList)

  private def put(bucket: Bucket[IO], segments: NonEmptyList[String], text: String): IO[URI] =
    // store emits the stored item's URI. lastOrError fails if nothing is emitted and otherwise
    // keeps the last element.
    Stream.emits(text.getBytes).through(bucket.store(segments, Some("text/plain"), Some("identity"), Some("no-cache"))).compile.lastOrError

  private def text(content: Stream[IO, Byte]): IO[String] = content.through(fs2.text.utf8.decode).compile.string

  test("the Cloud Storage bucket stores, lists, gets and deletes items") {
    val files = bucket
    for {
      uri <- put(files, path("docs", "a.txt"), "hello")
      // A single segment containing a space checks that it stays one segment and is escaped in the
      // URI.
      spaced <- put(files, path("a b"), "one segment")
      listed <- files.list.compile.toList
      // Every listed name must be fetchable again by get and give back the same URI.
      found <- listed.traverse(item => files.get(item.name))
      item <- files.get(path("docs", "a.txt"))
      content <- text(item.get.content)
      odd <- files.get(path("a b")).flatMap(item => text(item.get.content))
      missing <- files.get(path("docs", "b.txt"))
      deleted <- files.delete(path("docs", "a.txt"))
      again <- files.delete(path("docs", "a.txt"))
    } yield {
      // The public URI is the storage host, then the bucket name, then the segments joined by
      // slashes.
      assertEquals(uri, new URI("https://storage.googleapis.com/files/docs/a.txt"))
      assertEquals(
        listed.map(item => (item.name.toList, item.contentType, item.contentEncoding, item.uri)).toSet,
        Set[(List[String], Option[String], Option[String], URI)]((List("docs", "a.txt"), Some("text/plain"), Some("identity"), uri), (List("a b"), Some("text/plain"), Some("identity"), spaced))
      )
      assertEquals(found.map(_.map(_.uri)), listed.map(item => Some(item.uri)))
      assertEquals(item.get.uri, uri)
      assertEquals(content, "hello")
      assertEquals(odd, "one segment")
      // url needs no service, so null is passed. Within a segment a space becomes + and a slash
      // becomes %2F, so "a b/c" stays one path segment beside "d".
      assertEquals(new GoogleCloudGrpcBucket[IO](null, "files", 4).url(path("a b/c", "d")), new URI("https://storage.googleapis.com/files/a+b%2Fc/d"))
      assertEquals(missing, None)
      assert(deleted)
      // Deleting an item that is already gone reports false.
      assert(!again)
    }
  }

  test("the logging bucket logs each operation and returns the wrapped result") {
    for {
      entries <- Ref[IO].of(List.empty[Json])
      // The logger appends each entry to a Ref, so logged holds the entries in call order.
      files = FlogBucket[IO](bucket, Logger[IO](entry => entries.update(_ :+ entry)))
      uri <- Stream.emits("x".getBytes).through(files.store(path("a", "b"), None, None, None)).compile.lastOrError
      names <- files.list.map(_.name.toList).compile.toList
      found <- files.get(path("a", "b"))
      deleted <- files.delete(path("a", "b"))
      logged <- entries.get
    } yield {
      assertEquals(uri, new URI("https://storage.googleapis.com/files/a/b"))
      assertEquals(names, List(List("a", "b")))
      assert(found.isDefined)
      assert(deleted)
      val file = Json.obj("file" -> Json.fromString("a/b"))
      // Each entry is at info level and names the file as its segments joined by "/". Store adds
      // its three metadata options as nulls when they are absent, and list logs an empty payload.
      assertEquals(
        logged,
        List(
          Json.obj("level" -> Json.fromString("info"), "message" -> Json.fromString("Store"), "payload" -> file.deepMerge(
            Json.obj("contentType" -> Json.Null, "contentEncoding" -> Json.Null, "cacheControl" -> Json.Null))),
          Json.obj("level" -> Json.fromString("info"), "message" -> Json.fromString("List"), "payload" -> Json.obj()),
          Json.obj("level" -> Json.fromString("info"), "message" -> Json.fromString("Get"), "payload" -> file),
          Json.obj("level" -> Json.fromString("info"), "message" -> Json.fromString("Delete"), "payload" -> file)
        )
      )
    }
  }

  test("the server bucket gives each item the URL base/segments") {
    // The server bucket replaces each item's URI with the base URL followed by its segments.
    val files = Http4sServerBucket[IO](bucket)(Uri.unsafeFromString("http://127.0.0.1:8080/files"))
    for {
      stored <- put(files, path("a", "b"), "x")
      listed <- files.list.map(_.uri).compile.toList
      item <- files.get(path("a", "b"))
      missing <- files.get(path("c"))
    } yield {
      assertEquals(stored, new URI("http://127.0.0.1:8080/files/a/b"))
      assertEquals(listed, List(stored))
      assertEquals(item.map(_.uri), Some(stored))
      assertEquals(missing, None)
    }
  }

  // A small in-memory storage, as a caller would hand one in
  private def memory(files: Ref[IO, Map[List[String], Array[Byte]]]): Storage[IO] = new Storage[IO] {
    def initialize: IO[Boolean] = IO.pure(true)
    def teardown: IO[Boolean] = IO.pure(true)
    def get(segments: NonEmptyList[String]): IO[Option[Storage.Item[IO]]] =
      files.get.map(_.get(segments.toList).map(bytes => Storage.Item(new URI("memory:item"), Stream.emits(bytes))))
    def delete(segments: NonEmptyList[String]): IO[Boolean] =
      // modify removes the key and reports whether it was present in one atomic step, so two
      // concurrent deletes cannot both report true.
      files.modify(map => (map - segments.toList, map.contains(segments.toList)))
    def store(segments: NonEmptyList[String], contentType: Option[String], initialize: Boolean): Pipe[IO, Byte, URI] =
      // The whole input is collected into an array before it is written, so the URI is emitted
      // only after the input stream ends.
      bytes => Stream.eval(bytes.compile.to(Array).flatMap(data => files.update(_ + (segments.toList -> data)))).as(new URI("memory:item"))
  }

  /**
   * The JDK client blocks, so the call runs in IO.blocking, and it returns the status code and the
   * body as a string.
   */
  private def fetch(uri: URI): IO[(Int, String)] = IO.blocking {
    val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString())
    (response.statusCode, response.body)
  }

  test("the storage server serves stored files and hands out their URLs") {
    Ref[IO].of(Map(List("docs", "a b.txt") -> "stored".getBytes)).flatMap { files =>
      // Port 0 lets the server bind a free port, and the item URLs carry the host and port that
      // were actually bound.
      Http4sServerStorage(memory(files))("127.0.0.1", 0, ExecutionContext.global).use { storage =>
        for {
          // The server hands out its own URL for the segments in place of the memory:item URI from
          // the inner storage.
          url <- storage.get(path("docs", "a b.txt")).map(_.get.url)
          served <- fetch(url)
          // The URL returned by store must serve the new bytes.
          stored <- Stream.emits("new".getBytes).through(storage.store(path("new.txt"), None, initialize = false)).compile.lastOrError
          fetched <- fetch(stored)
          // Resolving an absolute path against the item URL keeps the host and port but replaces
          // the path. This gives an unknown file and the root, and both must answer 404.
          unknown <- fetch(url.resolve("/docs/b.txt"))
          root <- fetch(url.resolve("/"))
        } yield {
          assertEquals(url.getHost, "127.0.0.1")
          assertEquals(served, (200, "stored"))
          assertEquals(fetched, (200, "new"))
          assertEquals(unknown._1, 404)
          assertEquals(root._1, 404)
        }
      }
    }
  }
}
