/*
 * Tests GoogleCloudScheduler against a local server started by CloudSchedulerStandIn, with a real
 * Cloud Scheduler API client pointed at its root URL. The server is a Resource that is started on
 * each use and closed afterwards, so each test begins with a fresh server.
 */
package io.altetra.taigless.scheduler

import cats.effect.{IO, Resource}
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.cloudscheduler.v1.CloudScheduler
import io.altetra.taigless.scheduler.Scheduler.{CreateError, Job}
import io.altetra.taigless.scheduler.Scheduler.Job.Target.Http
import munit.CatsEffectSuite

class GoogleCloudSchedulerTest extends CatsEffectSuite {
  private val scheduler = Resource.fromAutoCloseable(IO(CloudSchedulerStandIn.start())).map { standIn =>
    // Passing null as the request initializer adds no per-request setup, and setRootUrl sends
    // every call to the local server.
    val client = new CloudScheduler.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance, null)
      .setRootUrl(standIn.rootUrl)
      .setApplicationName("test")
      .build()
    GoogleCloudScheduler.fromCloudScheduler[IO](client, "project", "europe-west1")
  }

  private val backup = Job("backup", "0 3 * * *", Http("POST", "https://example.org/backup"))
  private val report = Job("report", "0 8 * * 1", Http("GET", "https://example.org/report"))

  test("create, list, pause, resume, patch and delete jobs") {
    scheduler.use { jobs =>
      for {
        created <- jobs.create(backup)
        _ <- jobs.create(report)
        // Creating a name that already exists is a Left JobAlreadyExists even with another
        // schedule. The later list still shows backup with its original schedule.
        taken <- jobs.create(backup.copy(schedule = "* * * * *"))
        listed <- jobs.list
        paused <- jobs.pause("backup")
        resumed <- jobs.resume("backup")
        patched <- jobs.patch("report", report.copy(schedule = "0 9 * * 1"))
        afterPatch <- jobs.list
        deleted <- jobs.delete("backup")
        // Deleting the same job a second time reports false.
        unknown <- jobs.delete("backup")
        left <- jobs.list
      } yield {
        assertEquals(created, Right(backup))
        assertEquals(taken, Left(CreateError.JobAlreadyExists))
        assertEquals(listed.toSet, Set(backup, report))
        assert(paused)
        assert(resumed)
        assert(patched)
        assertEquals(afterPatch.find(_.name == "report").map(_.schedule), Some("0 9 * * 1"))
        assert(deleted)
        assert(!unknown)
        // After backup is deleted, only report remains.
        assertEquals(left.map(_.name), List("report"))
      }
    }
  }

  test("pause, resume and patch of an unknown job are false") {
    scheduler.use { jobs =>
      for {
        paused <- jobs.pause("missing")
        resumed <- jobs.resume("missing")
        // Each operation on an unknown name reports false instead of failing.
        patched <- jobs.patch("missing", backup)
      } yield assertEquals(List(paused, resumed, patched), List(false, false, false))
    }
  }
}
