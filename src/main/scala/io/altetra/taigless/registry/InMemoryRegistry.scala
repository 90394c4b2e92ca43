/*
 * Keeps a concurrent in-memory map from keys to values, where each entry is a SignallingRef
 * holding a State so readers can wait for a value still being computed. Every operation takes the
 * key's single-permit lock, reads or changes the TrieMap entry, then releases it, and waits on a
 * signal only after release. getOrInsert runs the fallback in its own fiber and records its cancel
 * token as Loading, while insert and remove overwrite the state and cancel such a fiber. Waiters
 * finish on Ready, Removed or Failed.
 */
package io.altetra.taigless.registry

import cats.effect._
import cats.effect.implicits._
import cats.implicits._
import fs2.concurrent.SignallingRef
import io.altetra.taigless.registry.InMemoryRegistry.State

import scala.collection.concurrent.TrieMap

final class InMemoryRegistry[F[_], A, B](
    lock: KeySemaphore[F, A],
    private[registry] val store: TrieMap[A, SignallingRef[F, State[F, B]]]
)(implicit F: Concurrent[F]) extends Registry[F, A, B] {
  // format: off
  override def get(key: A): F[Option[B]] =
    // Only the lookup is locked, so a slow load does not block other operations on the key.
    lock(key).withPermit {
      Sync[F].delay(store.get(key))
    }
    .flatMap {
      case Some(signal) =>
        // Idle and Loading states are skipped, so this waits until the entry settles.
        signal.discrete
          .collectFirst {
            case State.Ready(value) => Some(value)
            case State.Removed | State.Failed(_) => None
          }
          .compile
          .lastOrError
      case None => Concurrent[F].pure(None)
    }

  /**
   * Never waits: an entry that is still loading, failed or removed gives None.
   */
  override def tryGet(key: A): F[Option[B]] =
    lock(key).withPermit {
      Sync[F].delay(store.get(key)).flatMap {
        case Some(signal) =>
          signal.get.map {
            case State.Ready(value) => Some(value)
            case _ => None
          }
        case None => Concurrent[F].pure(None)
      }
    }

  /**
   * An existing entry is reused whatever its state, so a Failed entry rethrows its error instead
   * of loading again.
   */
  override def getOrInsert(key: A, fallback: => F[B]): F[B] =
    lock(key).withPermit {
      Sync[F].delay(store.get(key)).flatMap {
        case Some(signal) => Concurrent[F].pure(signal)
        case None =>
          SignallingRef[F, State[F, B]](State.Idle).flatMap { signal =>
            // Only an Idle or Loading entry is settled, so a value inserted or a removal made
            // meanwhile is kept.
            def settle(state: State[F, B]): F[Unit] = signal.update {
              case State.Idle | State.Loading(_) => state
              case current => current
            }

            // The fiber may finish before the next step runs; settle then has already replaced
            // Idle.
            val run = fallback
              .flatTap(value => settle(State.Ready(value)))
              .guaranteeCase {
                case ExitCase.Completed => Concurrent[F].unit
                case ExitCase.Canceled => Concurrent[F].unit
                case ExitCase.Error(e) => settle(State.Failed(e))
              }
              .start

            run.flatMap { fiber =>
              // tryUpdate keeps a Ready or Failed state the fiber set first, so a finished load is
              // not turned back into Loading.
              signal.tryUpdate {
                case State.Idle => State.Loading(fiber.cancel)
                case state => state
              }
            } *> Sync[F].delay(store.put(key, signal)) *> Concurrent[F].pure(signal)
          }
        }
    }
    .flatMap { signal =>
      // Failures and removal become errors here, so the caller gets a value or a raised exception.
      signal
        .discrete
        .collectFirst {
          case State.Ready(value) => Right(value)
          case State.Removed => Left(new NoSuchElementException("Element was removed"))
          case State.Failed(throwable) => Left(throwable)
        }
        .compile
        .lastOrError
        .rethrow
    }

  // format: on
  override def insert(key: A, value: B): F[Option[B]] =
    lock(key)
      .withPermit {
        Sync[F].delay(store.get(key)).flatMap {
          // The old state is returned so a pending load can be cancelled after the lock is
          // released.
          case Some(signal) => signal.getAndSet(State.Ready(value)).map(_.some)
          case None =>
            SignallingRef[F, State[F, B]](State.Ready(value))
              .flatMap(signal => Sync[F].delay(store.put(key, signal)))
              .as(Option.empty[State[F, B]])
        }
      }
      .flatMap {
        case Some(State.Ready(value)) => Concurrent[F].pure(Some(value))
        // The cancelled fiber cannot overwrite the new Ready value, because settle only replaces
        // Idle or Loading.
        case Some(State.Loading(cancel)) => cancel.as(None)
        case Some(State.Idle | State.Removed | State.Failed(_)) | None => Concurrent[F].pure(None)
      }

  override def remove(key: A): F[Option[B]] =
    lock(key).withPermit {
      Sync[F].delay(store.remove(key)).flatMap {
        case Some(signal) =>
          // Waiters holding this signal see Removed and end with None or NoSuchElementException.
          signal.getAndSet(State.Removed).flatMap {
            case State.Ready(value) => Concurrent[F].pure(Some(value))
            case State.Loading(cancel) => cancel.as(None)
            case State.Idle | State.Removed | State.Failed(_) => Concurrent[F].pure(None)
          }
        case None => Concurrent[F].pure(None)
      }
    }
}

object InMemoryRegistry {
  /**
   * Covariance lets the case objects be used as a State of any effect and value type.
   */
  sealed abstract class State[+F[_], +A] extends Product with Serializable

  object State {
    case object Idle extends State[Nothing, Nothing]

    final case class Failed(throwable: Throwable) extends State[Nothing, Nothing]

    final case class Loading[F[_], A](cancel: CancelToken[F]) extends State[F, A]

    final case class Ready[A](value: A) extends State[Nothing, A]

    case object Removed extends State[Nothing, Nothing]
  }

  private[registry] def apply[F[_]: Concurrent, A, B](initial: Map[A, B]): F[InMemoryRegistry[F, A, B]] =
    initial.toList
      .traverse {
        case (key, value) => SignallingRef[F, State[F, B]](State.Ready(value)).tupleLeft(key)
      }
      .map(TrieMap(_: _*))
      .flatMap { store =>
        // One permit per key makes every operation on the same key run one at a time.
        KeySemaphore
          .of[F, A](_ => 1)
          .map(lock => new InMemoryRegistry(lock, store))
      }

  def of[F[_]: Concurrent, A, B](initial: Map[A, B]): F[Registry[F, A, B]] = apply(initial).widen

  def empty[F[_]: Concurrent, A, B]: F[Registry[F, A, B]] = of(Map.empty)
}
