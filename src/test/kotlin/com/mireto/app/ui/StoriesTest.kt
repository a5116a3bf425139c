/*
 * Renders StoriesRow in MzTheme against a fresh StubServer and checks viewing, posting, deleting
 * and uploading stories. Setup creates two accounts with Acct and signs the app in as Ada. by
 * posts as either account over the app's OkHttp client, so Bea's data can be made while the app
 * stays signed in as Ada. show installs an ActivityResultRegistry that answers every launch with
 * picked at once, so the media picker returns whatever the test set beforehand. Outcomes are read
 * back through group, which fetches /api/stories as Ada and picks one owner's group by name.
 */
package com.mireto.app.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.mireto.stub.EncoderStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import com.mireto.app.MzApp
import com.mireto.app.data.json
import com.mireto.stub.Running
import com.mireto.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The stories row, viewer and writer through MzApp's own Api, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProfileScreensTest.AnyThreadToast::class])
class StoriesTest {
    /**
     * Content is set once per test through show.
     */
    @get:Rule val rule = createComposeRule()
    private lateinit var srv: Running
    private val app get() = MzApp.app
    /**
     * Acct.make reply per account name; getValue throws for a name that was never made.
     */
    private val acct = mutableMapOf<String, JSONObject>()
    /** What the media picker hands back. */
    private var picked: Uri? = null
    /**
     * Answers every launch at once with picked, whatever the contract or input, and passes null
     * when none was set. dispatchResult hands the value to the launcher's callback.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, picked)
        }
    }

    @Before fun up() {
        srv = StubServer.start(); System.setProperty("mireto.server", srv.base)
        I18n.init(app); I18n.set("en")
        for (n in listOf("Ada", "Bea")) acct[n] = Acct.make(srv, "${n.lowercase()}@mireto.test", n)
        // The app acts as Ada from here on; Bea only acts through by.
        Acct.use(acct.getValue("Ada"))
    }
    @After fun down() { srv.stop(); System.clearProperty("mireto.server") }

    private fun by(who: String, path: String, body: JSONObject): JSONObject {
        // The bearer token comes from that account's own reply, not from the app's session, so the
        // request is sent as who.
        val req = Request.Builder().url(srv.base + path).header("Authorization", "Bearer " + acct.getValue(who).getString("token"))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response after its body has been parsed as JSON.
        return app.api.http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }
    private fun show() = rule.setContent {
        // The registry reaches the story picker through LocalActivityResultRegistryOwner, since
        // this rule's activity supplies no registry of its own to the content.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }) { MzTheme { StoriesRow() } }
    }
    /**
     * True while any node has exactly this text.
     */
    private fun seen(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { seen(text) }
    /** The stories group of [owner] as Ada's app sees it. */
    private fun group(owner: String) = runBlocking { app.api.get("/api/stories") }.getJSONArray("groups").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getJSONObject("owner").getString("name") == owner }
    }

    /** Another user's stories: an unseen ring that opens the viewer, steps to the next item and closes back. */
    @Test fun otherStoryOpensStepsAndCloses() {
        by("Bea", "/api/chats", json("members" to JSONArray().put(Acct.id(acct.getValue("Ada")))))
        // Two text stories posted in order, so the viewer shows Eins first and steps to Zwei.
        for (t in listOf("Eins", "Zwei")) by("Bea", "/api/stories", json("kind" to "text", "text" to t, "bg" to STORY_BGS[1]))
        assertTrue(group("Bea")!!.getBoolean("unseen"))
        show()
        waitFor("Bea")
        // Tapping the ring opens the viewer. A tap on the current item steps to the next one, and
        // a tap on the last item closes the viewer.
        rule.onNodeWithText("Bea").performClick()
        waitFor("Eins")
        rule.onNodeWithText("Eins").performClick()
        waitFor("Zwei")
        rule.onNodeWithText("Zwei").performClick()
        // The viewer counts as closed once Zwei is gone and no dialog remains.
        rule.waitUntil(10_000) { !seen("Zwei") && !rule.onAllNodes(isDialog()).fetchSemanticsNodes().any() }
        rule.onNodeWithText("Bea").assertExists()
        // Viewing both items clears unseen for Ada on the server.
        assertTrue(!group("Bea")!!.getBoolean("unseen"))
    }

    /** A text story and then a photo story, both posted from the writer, stand in "mine". */
    @Test fun textAndPhotoStoriesAreMine() {
        show()
        // With no story of her own yet, tapping Mine opens the writer directly. Its dialog field
        // takes the text and send posts it.
        rule.onNodeWithText(T("st_mine")).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Hallo Welt")
        rule.onNodeWithContentDescription(T("send")).performClick()
        rule.waitUntil(10_000) { group("Ada") != null }
        // A 64 by 48 JPEG in the cache becomes the picker's answer before the picker is opened.
        val f = File(app.cacheDir, "pic.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        picked = Uri.fromFile(f)
        // Mine has a story now: its ring opens the viewer, whose "new" opens the writer.
        rule.waitUntil(10_000) { !rule.onAllNodes(isDialog()).fetchSemanticsNodes().any() }
        rule.onNodeWithText(T("st_mine")).performClick()
        rule.onNodeWithText(T("st_new")).performClick()
        rule.onNodeWithText(T("st_media")).performClick()
        // The delete control appears once the writer holds the picked media.
        rule.waitUntil(10_000) { seen(T("delete")) }
        rule.onNodeWithContentDescription(T("send")).performClick()
        // Polls until the server lists both items; the assert below also fixes their order, text
        // first.
        rule.waitUntil(10_000) { group("Ada")!!.getJSONArray("items").length() == 2 }
        val items = group("Ada")!!.getJSONArray("items")
        assertEquals(listOf("text", "photo"), (0 until 2).map { items.getJSONObject(it).getString("kind") })
    }

    /** The owner deletes a story from the viewer; the stand-in no longer has it. */
    @Test fun ownerDeletesAStory() {
        by("Ada", "/api/stories", json("kind" to "text", "text" to "Weg damit", "bg" to STORY_BGS[0]))
        show()
        rule.waitUntil(10_000) { group("Ada") != null }
        rule.onNodeWithText(T("st_mine")).performClick()
        waitFor("Weg damit")
        rule.onNodeWithText(T("delete")).performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        // The success toast is a check mark, a space and the delete label.
        assertEquals("\u2713 " + T("delete"), ShadowToast.getTextOfLatestToast())
        // With its only story gone, Ada has no group at all.
        assertEquals(null, group("Ada"))
    }

    /** The "official" toggle is the admins' only: a regular account never sees it. */
    @Test fun officialToggleOnlyForAdmins() {
        show()
        rule.onNodeWithText(T("st_mine")).performClick()
        // Waiting for the media button makes sure the writer is open before checking that the
        // colour option shows and the official one does not.
        waitFor(T("st_media"))
        assertTrue(seen(T("st_color")) && !seen(T("st_official")))
    }

    /** A 60 s video trimmed to about 3/4 shows its trimmed length in two parts and goes up as 1/2 and 2/2 through the story upload. */
    @Test @Config(shadows = [ProfileScreensTest.AnyThreadToast::class, EncoderStandIn::class], instrumentedPackages = ["androidx.media3.transformer"])
    fun trimmedVideoIsPostedInTwoParts() {
        val clip = Uri.parse("content://gallery/clip.mp4")
        // A provider for the gallery authority that only reports video/mp4 as the type, so the
        // clip is treated as a video.
        ShadowContentResolver.registerProviderInternal("gallery", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "video/mp4"
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        for ((k, v) in listOf(METADATA_KEY_DURATION to "60000", METADATA_KEY_VIDEO_WIDTH to "640", METADATA_KEY_VIDEO_HEIGHT to "360"))
            // The metadata shadow reports 60000 ms and 640 by 360 for this uri, so the trimmer
            // sees a 60 s landscape clip.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, clip), k, v)
        picked = clip
        show()
        rule.onNodeWithText(T("st_mine")).performClick()
        rule.onNodeWithText(T("st_media")).performClick()
        waitFor("1:00")
        // The end handle sits right of the "1:00" label, over the 60 dp strip above it: a quarter of the strip to the left.
        val ends = rule.onAllNodesWithText("1:00")   // the length badge on top, the end label under the strip
        // Of the two 1:00 nodes, the one lowest on screen is the end label under the strip.
        val end = ends.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }
        // range runs from the start label's left edge to the end label's right edge and is taken
        // as the strip width.
        val range = end.value.boundsInRoot.right - rule.onNodeWithText("0:00").fetchSemanticsNode().boundsInRoot.left
        ends[end.index].performTouchInput {
            val at = Offset(width + 9.dp.toPx(), -36.dp.toPx())
            // The drag goes left by a quarter of range plus the touch slop, which the drag
            // detector takes up before moving. For example, a 300 px range gives a 75 px move
            // after the slop, so the end lands near 45 s.
            swipe(at, at - Offset(range / 4 + viewConfiguration.touchSlop, 0f), 500)
        }
        // Picks the send button whose ancestor also holds 0:00, the one in the trimmer, to confirm
        // the trim.
        rule.onNode(hasContentDescription(T("send")) and hasAnyAncestor(hasAnyDescendant(hasText("0:00")))).performClick()
        // The suffix after the length label, with {n} replaced by 2.
        val parts = " · " + T("st_parts").replace("{n}", "2")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(parts, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The length shown is the trimmed range's, not the file's 1:00.
        val secs = rule.onNode(hasText(parts, substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
            .substringBefore(parts).let { assertTrue(it, it.startsWith("0:")); it.substringAfter(":").toInt() }
        // This second send uploads both parts.
        rule.onNodeWithContentDescription(T("send")).performClick()
        // The encoder reports on the main looper, which only idling runs here.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); (group("Ada")?.getJSONArray("items")?.length() ?: 0) == 2 }
        val items = group("Ada")!!.getJSONArray("items")
        // Parts are numbered 1/2, then 2/2, in story order.
        assertEquals(listOf("1/2", "2/2"), (0 until 2).map { items.getJSONObject(it).getString("part") })
        // Story uploads are the blobs whose chatId is empty; each dur is cut down to whole
        // seconds.
        val durs = synchronized(srv.st) { srv.st.blobs.values.filter { it.chatId == "" }.map { it.info.getDouble("dur").toInt() } }
        // Sorted from longest: the first part is 30 s and the second holds the rest, so a shown
        // 0:45 gives 30 and 15.
        assertEquals(listOf(30, secs - 30), durs.sorted().reversed())
    }
}
