package io.altetra.taigless.storage

import java.net.URI

import cats.data.NonEmptyList
import fs2.{Pipe, Stream}

/** Stored files, each reachable at a URL; the library's caller hands one in */
abstract class Storage[F[_]] {
  def initialize: F[Boolean]

  def teardown: F[Boolean]

  def get(segments: NonEmptyList[String]): F[Option[Storage.Item[F]]]

  def delete(segments: NonEmptyList[String]): F[Boolean]

  def store(segments: NonEmptyList[String], contentType: Option[String], initialize: Boolean): Pipe[F, Byte, URI]
}

object Storage {
  final case class Item[F[_]](url: URI, content: Stream[F, Byte])
}
