/*
 * Implements Scheduler on the Google Cloud Scheduler API for one project and location. Each
 * operation builds a full resource path from Parent and a job name, converts between the app's Job
 * and the API model with fromJob and toJob, and runs the blocking execute call inside Sync.delay,
 * so nothing is sent until the effect runs. Expected API errors become values: a 409 on create
 * becomes JobAlreadyExists, and a 404 on resume, pause, delete or patch becomes false. Any other
 * failure stays raised in F.
 */
package io.altetra.taigless.scheduler

import cats.effect.Sync
import cats.implicits._
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpStatusCodes
import com.google.api.services.cloudscheduler.v1.model._
import com.google.api.services.cloudscheduler.v1.{model, CloudScheduler}
import io.altetra.taigless.scheduler.Scheduler.Job.Name
import io.altetra.taigless.scheduler.Scheduler.Job.Target.Http
import io.altetra.taigless.scheduler.Scheduler.{CreateError, Job}

import scala.jdk.CollectionConverters._

object GoogleCloudScheduler {
    def apply[F[_]: Sync](
        jobs: CloudScheduler#Projects#Locations#Jobs,
        project: String,
        location: String
    ): Scheduler[F] = new GoogleCloudScheduler[F](jobs, project, location)

    def fromCloudScheduler[F[_]: Sync](
        scheduler: CloudScheduler,
        project: String,
        location: String
    ): Scheduler[F] =
        // Narrows the client to its jobs resource and hands it to apply.
        apply[F](scheduler.projects().locations().jobs(), project, location)
}

final class GoogleCloudScheduler[F[_]](
    jobs: CloudScheduler#Projects#Locations#Jobs,
    project: String,
    location: String
)(implicit F: Sync[F])
    extends Scheduler[F] {
    /**
     * Prefix shared by every request; with project "p" and location "l" it is
     * "projects/p/locations/l".
     */
    val Parent = s"projects/$project/locations/$location"

    /**
     * Full job path; for example, name "nightly" gives "projects/p/locations/l/jobs/nightly",
     * which toJob shortens back to "nightly".
     */
    def reference(name: Name): String = s"$Parent/jobs/$name"

    /**
     * Builds the request body from the Http case's method and url, and sets the full reference as
     * the name so the API files the job under Parent.
     */
    val fromJob: Job => model.Job = job =>
        job.target match {
            case Http(method, url) =>
                val httpTarget = new HttpTarget()
                httpTarget.setHttpMethod(method)
                httpTarget.setUri(url)
                val description = new model.Job()
                description.setName(reference(job.name))
                description.setSchedule(job.schedule)
                description.setHttpTarget(httpTarget)
                description
        }

    val toJob: model.Job => Job = { description =>
        val reference = description.getName
        // Keeps only the text after the last slash; a value with no slash stays whole, because
        // lastIndexOf returns -1 and the substring starts at 0.
        val name = reference.substring(reference.lastIndexOf('/') + 1)
        val schedule = description.getSchedule
        val target = Http(description.getHttpTarget.getHttpMethod, description.getHttpTarget.getUri)
        Job(name, schedule, target)
    }

    override def create(job: Job): F[Either[CreateError, Job]] = {
        F.delay(jobs.create(Parent, fromJob(job)).execute())
            .map(toJob(_).asRight[CreateError])
            .recover {
                // Only a 409 conflict becomes a Left; other failures propagate in F.
                case e: GoogleJsonResponseException if e.getStatusCode === HttpStatusCodes.STATUS_CODE_CONFLICT => CreateError.JobAlreadyExists.asLeft
            }
    }

    /**
     * Each run of this value sends a new list request, because the call sits inside delay. Jobs
     * without an HTTP target have no Target here and are left out.
     */
    override val list: F[List[Job]] = F
        .delay(jobs.list(Parent).execute())
        .map(
            response =>
                Option(response.getJobs).map(_.asScala.filter(_.getHttpTarget != null).map(toJob).toList).getOrElse(List.empty)
        )

    /**
     * Resume, pause, delete and patch share one shape: success yields true, and a 404 for an
     * unknown name yields false.
     */
    override def resume(name: Name): F[Boolean] =
        F.delay(jobs.resume(reference(name), new ResumeJobRequest()).execute())
            .as(true)
            .recover {
                case e: GoogleJsonResponseException if e.getStatusCode === HttpStatusCodes.STATUS_CODE_NOT_FOUND => false
            }

    override def pause(name: Name): F[Boolean] =
        F.delay(jobs.pause(reference(name), new PauseJobRequest()).execute())
            .as(true)
            .recover {
                case e: GoogleJsonResponseException if e.getStatusCode === HttpStatusCodes.STATUS_CODE_NOT_FOUND => false
            }

    override def delete(name: Name): F[Boolean] =
        F.delay(jobs.delete(reference(name)).execute())
            .as(true)
            .recover {
                case e: GoogleJsonResponseException if e.getStatusCode === HttpStatusCodes.STATUS_CODE_NOT_FOUND => false
            }

    /**
     * The request path comes from name, while the body's name comes from job.name via fromJob.
     */
    override def patch(name: Name, job: Job): F[Boolean] =
        F.delay(jobs.patch(reference(name), fromJob(job)).execute())
            .as(true)
            .recover {
                case e: GoogleJsonResponseException if e.getStatusCode === HttpStatusCodes.STATUS_CODE_NOT_FOUND => false
            }
}
