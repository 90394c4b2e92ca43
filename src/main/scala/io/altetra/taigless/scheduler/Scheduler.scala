/*
 * Declares an effectful interface for named scheduled jobs, each with a schedule string and an
 * HTTP target given by method and URL. Create returns the stored job or a CreateError, whose only
 * case is JobAlreadyExists. Resume, pause, delete and patch address a job by its short name and
 * return a Boolean.
 */
package io.altetra.taigless.scheduler

import io.altetra.taigless.scheduler.Scheduler.{CreateError, Job}

/** Jobs that call an HTTP target on a schedule */
abstract class Scheduler[F[_]] {
    def create(job: Job): F[Either[CreateError, Job]]

    def list: F[List[Job]]

    def resume(name: Job.Name): F[Boolean]

    def pause(name: Job.Name): F[Boolean]

    def delete(name: Job.Name): F[Boolean]

    def patch(name: Job.Name, job: Job): F[Boolean]
}

object Scheduler {
    final case class Job(name: Job.Name, schedule: String, target: Job.Target)

    object Job {
        /** A job's short name, without its project and location */
        type Name = String

        sealed abstract class Target extends Product with Serializable

        object Target {
            final case class Http(method: String, url: String) extends Target
        }
    }

    sealed abstract class CreateError extends Product with Serializable

    object CreateError {
        case object JobAlreadyExists extends CreateError
    }
}
