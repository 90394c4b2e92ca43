/*
 * Wraps an InMemoryRegistry so that each store operation, including the counters and clear, runs
 * while holding one shared semaphore permit. Lookups and updates are passed straight to the
 * registry inside lock.withPermit. The counters and clear take a snapshot of the registry's
 * per-entry signals and read each one. The companion creates a one-permit semaphore and the
 * registry together, then builds the store from both.
 */
package io.altetra.taigless.registry

import cats.effect.Concurrent
import cats.effect.Sync
import cats.effect.concurrent.Semaphore
import cats.implicits._

import scala.collection.immutable

final class InMemoryStore[F[_], A, B](
    lock: Semaphore[F],
    registry: InMemoryRegistry[F, A, B]
)(implicit F: Sync[F])
    extends Store[F, A, B] {
  // Counts only the entries whose value is ready
  override val available: F[Int] =
    lock.withPermit {
      // Folds over a snapshot of the signals; for states Ready, Loading, Ready the result is 2.
      F.delay(registry.store.values.toList).flatMap(_.foldLeftM(0) {
        case (available, signal) =>
          signal.get.map {
            case InMemoryRegistry.State.Ready(_) => available + 1
            case _                               => available
          }
      })
    }

  // Counts all entries that are neither removed nor failed
  override val size: F[Int] = lock.withPermit {
    // The same Ready, Loading, Ready snapshot gives 3 here.
    F.delay(registry.store.values.toList).flatMap(_.foldLeftM(0) {
      case (available, signal) =>
        signal.get.map {
          case InMemoryRegistry.State.Ready(_)   => available + 1
          case InMemoryRegistry.State.Loading(_) => available + 1
          case InMemoryRegistry.State.Idle       => available + 1
          case _                                 => available
        }
    })
  }

  // Cancels all pending loads before dropping every entry
  override val clear: F[Unit] = lock.withPermit {
    F.delay(registry.store.values.toList).flatMap(_.traverse_ { signal =>
      signal.get.flatMap {
        case loading: InMemoryRegistry.State.Loading[F, B] =>
          // The *> below sequences every cancel before the map is emptied, so a failing cancel
          // skips the clear.
          loading.cancel
        case _ =>
          F.unit
      }
    }) *> F.delay(registry.store.clear())
  }

  override def get(key: A): F[Option[B]] = lock.withPermit {
    registry.get(key)
  }

  override def tryGet(key: A): F[Option[B]] = lock.withPermit {
    registry.tryGet(key)
  }

  override def getOrInsert(key: A, fallback: => F[B]): F[B] =
    // Whatever effect the registry builds from fallback runs while the permit is held, blocking
    // other calls on this store.
    lock.withPermit {
      registry.getOrInsert(key, fallback)
    }

  override def insert(key: A, value: B): F[Option[B]] =
    lock.withPermit {
      registry.insert(key, value)
    }

  override def remove(key: A): F[Option[B]] = lock.withPermit {
    registry.remove(key)
  }
}

object InMemoryStore {
  def of[F[_]: Concurrent, A, B](
      initial: immutable.Map[A, B]
  ): F[Registry[F, A, B]] =
    (Semaphore[F](1), InMemoryRegistry(initial)).mapN {
      new InMemoryStore[F, A, B](_, _)
    }

  def empty[F[_]: Concurrent, A, B]: F[Registry[F, A, B]] =
    InMemoryStore.of(immutable.Map.empty[A, B])
}
