/*
 * Tests the background photo sync against a local SiteApiServer. Before each test, init points
 * photosync.baseUrl at the server, stores its session cookie in CookieManager and grants photo and
 * location permissions. It also adds three photos: two with a location and one without.
 * PhotoSyncWorker, PhotoSyncReporter and PhotoApiClient then talk to the server over real HTTP.
 * The tests read back what the server recorded: imported locations, scan objects, completed scans,
 * access level and reports. tearDown stops the server, clears the property and restores
 * Dispatchers.Main.
 */
package photosync

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.provider.MediaStore
import android.webkit.CookieManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixnomex.dipitous.MainActivity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import mediastore.MediaStoreImagesProvider
import mediastore.MediaStoreImagesProvider.Companion.jpeg
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PhotoSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port; baseUrl() reports the one it chose, so servers in
     * successive tests never collide.
     */
    private val server = SiteApiServer(0)
    private val library = MediaStoreImagesProvider.install()

    init {
        // Set before anything touches Dispatchers.Main, so code launched there starts eagerly in
        // the calling thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        System.setProperty("photosync.baseUrl", server.baseUrl())
        CookieManager.getInstance().setCookie(server.baseUrl(), server.sessionCookie())
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION)
        // Taken 2024-05-01 and 2024-06-01 at 48°30' N, 2°30' E, and one photo with no location.
        library.addImage("may.jpg", 1_714_521_600_000, jpeg(48))
        library.addImage("june.jpg", 1_717_200_000_000, jpeg(48))
        library.addImage("plain.jpg", 1_717_200_000_000, jpeg())
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("photosync.baseUrl")
        Dispatchers.resetMain()
    }

    @Test
    fun workerImportsTheLibraryReportsAndWaitsForNewPhotos() = runTest {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val worker = TestListenableWorkerBuilder.from(app, PhotoSyncWorker::class.java).build()

        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        // Only the two located photos are imported, may.jpg then june.jpg; plain.jpg, without a
        // location, is left out.
        assertEquals(listOf("may.jpg", "june.jpg"), server.locations.map { it.getString("filename") })
        assertEquals(48.5, server.locations[0].getDouble("lat"), 1e-4)
        // With no since on the server, the run is a first full scan. It sends one import with scan
        // {first:true}, posts one completion and posts full as the access level, since
        // READ_MEDIA_IMAGES is granted.
        assertEquals("{\"first\":true}", server.scans.single().toString())
        assertEquals(1, server.completedScans)
        assertEquals("full", server.accessLevel)
        val report = server.reports.single()
        assertEquals("new_photos" to "finished", report.getString("trigger") to report.getString("outcome"))
        // On finishing, the worker has enqueued its next run under WORK_NAME, set to trigger on
        // changes to the MediaStore images URI.
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork(PhotoSyncWorker.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next.constraints.contentUriTriggers.single().uri)
    }

    @Test
    fun resumingReportsTheAppOpenAtMostOnceInFourHours() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 5000
        // Starting MainActivity files an app-open report off the main thread and stores its time
        // in the photo_sync preferences. The loop waits up to 5 s for last_open_report to become
        // non-zero.
        while (app.getSharedPreferences("photo_sync", 0).getLong("last_open_report", 0L) == 0L && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
        }
        // A pause and resume right after must not report again, so after 200 ms there is still
        // exactly one report.
        controller.pause().resume()
        Thread.sleep(200)
        val report = server.reports.single()
        assertEquals("app_open" to "opened", report.getString("trigger") to report.getString("outcome"))
    }

    @Test
    fun clientSendsTheStatusTokenTreatsRedirectsAsSignedOutAndRetriesNetworkFailures() = runTest {
        val client = PhotoApiClient(server.sessionCookie() + "; theme=dark")
        val level = JSONObject().put("access_level", "limited")
        // Before fetchSyncStatus has run, the client holds no CSRF token and rejects any post
        // itself.
        assertEquals("no CSRF token", runCatching { client.post("/data-sources/photo-access-level", level) }.exceptionOrNull()?.message)

        // fetchSyncStatus stores the server's csrf_token, after which posts are accepted; a forged
        // token then gets the server's 422.
        assertEquals(true, client.fetchSyncStatus()?.syncEnabled)
        client.post("/data-sources/photo-access-level", level)
        assertEquals("limited", server.accessLevel)
        client.csrfToken = "forged"
        assertEquals("HTTP 422", runCatching { client.post("/data-sources/photo-sync-complete", JSONObject()) }.exceptionOrNull()?.message)

        // Without the session cookie the server answers 302. fetchSyncStatus then gives null and
        // post throws SignedOutException rather than following the redirect.
        val signedOut = PhotoApiClient("theme=dark").apply { csrfToken = server.csrfToken }
        assertNull(signedOut.fetchSyncStatus())
        assertEquals(SignedOutException::class, runCatching { signedOut.post("/data-sources/photo-sync-complete", JSONObject()) }.exceptionOrNull()!!::class)
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(SyncStatus.SIGNED_OUT, PhotoSyncReporter.syncPhotos(app, "new_photos"))

        server.close()
        // With the server closed, fetchSyncStatus ends in IOException. Meanwhile runTest's virtual
        // clock has advanced 2000 + 4000 ms of waits between attempts, which it skips without real
        // delay.
        assertTrue(runCatching { client.fetchSyncStatus() }.exceptionOrNull() is IOException)
        assertEquals(2000L + 4000L, currentTime)
    }

    @Test
    fun syncBranches() = runTest {
        // Builds the client from the cookie stored in init; the !! fails the test if none is
        // found.
        val client = PhotoApiClient.forSignedInUser()!!
        // From a watermark: only later photos, no scan map, and no scan completes.
        server.since = "2024-05-15"
        assertEquals(SyncStatus.FINISHED, PhotoSyncReporter.backgroundSync(app, client))
        assertEquals(listOf("june.jpg"), server.locations.map { it.getString("filename") })
        assertEquals(0, server.completedScans)
        // A rescan the server asks for reads the whole library despite the watermark, never "first".
        server.resume = true
        server.locations.clear()
        server.scans.clear()
        assertEquals(SyncStatus.FINISHED, PhotoSyncReporter.backgroundSync(app, client))
        assertEquals(listOf("may.jpg", "june.jpg"), server.locations.map { it.getString("filename") })
        assertEquals("{\"first\":false}", server.scans.single().toString())
        assertEquals(1, server.completedScans)

        // A since that is not a date gives FAILED, enabled=false gives NOTHING_TO_DO, and denied
        // READ_MEDIA_IMAGES gives NO_PHOTO_ACCESS. None of them imports anything, so scans still
        // holds only the rescan's entry.
        server.since = "15 May"
        assertEquals(SyncStatus.FAILED, PhotoSyncReporter.backgroundSync(app, client))
        server.enabled = false
        assertEquals(SyncStatus.NOTHING_TO_DO, PhotoSyncReporter.backgroundSync(app, client))
        shadowOf(app).denyPermissions(READ_MEDIA_IMAGES)
        assertEquals(SyncStatus.NO_PHOTO_ACCESS, PhotoSyncReporter.backgroundSync(app, client))
        assertEquals(1, server.scans.size)
        // With MainActivity started, the sync is left to the app.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SyncStatus.APP_IS_OPEN, PhotoSyncReporter.syncPhotos(app, "new_photos"))
    }
}
