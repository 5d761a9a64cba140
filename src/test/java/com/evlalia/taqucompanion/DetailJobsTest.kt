/*
 * Robolectric tests that drive FriendDetailActivity against the FakeApi local server. Each test
 * first registers canned JSON or image routes, then opens the screen for friend f1 with open(). It
 * then clicks views, types into the latest dialog, and waits with waitUntil until the screen shows
 * the server's answer. Request bodies the app sent are read back from the fake to check what was
 * uploaded. Routes must exist before open(), because building the activity starts its loads at
 * once.
 */
package com.evlalia.taqucompanion

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evlalia.taqucompanion.ui.FriendDetailActivity
import com.evlalia.taqucompanion.util.AvatarView
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 7-9: the friend detail screen, its edit dialogs, and the avatar. */
@RunWith(RobolectricTestRunner::class)
class DetailJobsTest {
    private lateinit var api: FakeApi
    /**
     * Set only by open(); text, shown and rowsText read it, so they fail until a test has opened
     * the screen.
     */
    private lateinit var a: FriendDetailActivity

    @Before fun up() { api = FakeApi().start() }
    @After fun down() = api.server.shutdown()

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * type and save act on the latest dialog, so each must follow the click that opened that
     * dialog.
     */
    private fun type(id: Int, s: String) = dialog().findViewById<EditText>(id).setText(s)
    private fun save() = dialog().findViewById<View>(R.id.btnSave).performClick()
    /**
     * Null until a profile row showing the server's "北京市" has been rendered under profileBox.
     */
    private fun rowsText() = a.findViewById<ViewGroup>(R.id.profileBox).byText("北京市")
    /**
     * Reads the last matching request body as UTF-8 JSON; the okio Buffer read consumes it.
     */
    private fun sent(m: String, p: String) = JSONObject(api.last(m, p).body.readUtf8())

    /**
     * friend is a fragment spliced inside the friend object, so it has no braces; the default
     * ready waits for the name and the two rows built from the profile's two fields.
     */
    private fun open(
        friend: String = """"nickname":"Amy","note":"tea","person_type":"VIP","wealth":300,"city":"上海","age":"28"""",
        rapport: String = """{"rapport_stage":"close","total_turns":12}""",
        profile: String = """{"nickname":"Amy","city":"上海"}""",
        ready: () -> Boolean = { text(R.id.dName) == "Amy" && a.findViewById<ViewGroup>(R.id.profileBox).childCount == 2 },
    ) {
        api.json("GET", "/api/v1/friends/f1", """{"friend":{"friend_id":"f1",$friend},"rapport":$rapport}""")
        api.json("GET", "/api/v1/profiles/f1", """{"profile":$profile}""")
        val i = FriendDetailActivity.intent(RuntimeEnvironment.getApplication(), "f1", "")
        a = Robolectric.buildActivity(FriendDetailActivity::class.java, i).setup().get()
        // Pumps the main looper while the app's requests run on IO threads, until ready holds.
        waitUntil(cond = ready)
    }

    @Test fun detailFillsEveryPart() {
        open()
        assertEquals("Amy", a.findViewById<Toolbar>(R.id.toolbar).title)
        // Built from city and age: "上海" and "28" give "上海 · 28岁".
        assertEquals("上海 · 28岁", text(R.id.dSubtitle))
        assertTrue(shown(R.id.noteCard))
        assertEquals("tea", text(R.id.dNote))
        assertEquals("VIP", text(R.id.dPill))
        assertEquals("亲密", text(R.id.tvStage))
        assertEquals("300", text(R.id.tvScore))
        assertEquals("12", text(R.id.tvTurns))
        assertTrue(!shown(R.id.tvProfileEmpty))
    }

    @Test fun sparseDetailFallsBack() {
        // With a null nickname the name falls back to the id "f1"; ready checks only that, since
        // an empty profile yields no rows.
        open("\"nickname\":null", "{}", "{}") { text(R.id.dName) == "f1" }
        assertEquals("初识", text(R.id.tvStage))
        assertEquals("—", text(R.id.tvTurns))
        assertTrue(!shown(R.id.noteCard) && !shown(R.id.dPill) && !shown(R.id.dSubtitle))
    }

    @Test fun profileEditShowsServerProfile() {
        // The first PUT gets Zoe/北京市 and the second an empty profile; removeFirst throws if a
        // third PUT arrives.
        val answers = ArrayDeque(listOf("""{"nickname":"Zoe","city":"北京市"}""", "{}"))
        api.on("PUT", "/api/v1/profiles/f1") { """{"profile":${answers.removeFirst()}}""" }
        open()
        a.findViewById<View>(R.id.btnProfile).performClick()
        // The padded input goes out trimmed as "北京", and nickname keeps the prefilled "Amy". The
        // screen then shows the server's "北京市" and "Zoe", not what was typed.
        type(R.id.etCity, " 北京 ")
        save()
        waitUntil { text(R.id.dName) == "Zoe" && rowsText() != null }
        val body = sent("PUT", "/api/v1/profiles/f1")
        assertEquals("北京" to "Amy", body.getString("city") to body.getString("nickname"))
        // The second save changes nothing and the server returns {}. The rows empty out, but the
        // name stays "Zoe".
        a.findViewById<View>(R.id.btnProfile).performClick()
        save()
        waitUntil { shown(R.id.tvProfileEmpty) }
        assertEquals(0, a.findViewById<ViewGroup>(R.id.profileBox).childCount)
        assertEquals("Zoe", text(R.id.dName))
    }

    @Test fun noteSheetShowsServerAnswer() {
        // The reply differs from the typed "tea2"/"潜", so the checks prove the screen shows the
        // response.
        api.json("PUT", "/api/v1/notes/f1", """{"note":{"note":"Tea!","person_type":"潜力"}}""")
        open()
        a.findViewById<View>(R.id.btnNote).performClick()
        type(R.id.etNote, "tea2")
        type(R.id.etType, "潜")
        save()
        waitUntil { text(R.id.dNote) == "Tea!" }
        assertEquals("潜力", text(R.id.dPill))
        assertEquals("tea2", sent("PUT", "/api/v1/notes/f1").getString("note"))
    }

    @Test fun wealthRejectsNegativeThenShowsSaved() {
        api.json("PUT", "/api/v1/friendprefs/f1/wealth", """{"wealth":777}""")
        open()
        a.findViewById<View>(R.id.tvScore).performClick()
        // -5 is refused on the device: a toast appears and no PUT is recorded.
        type(R.id.etWealth, "-5")
        save()
        assertEquals(a.getString(R.string.wealth_invalid), toast())
        assertTrue(api.requests("PUT", "/api/v1/friendprefs/f1/wealth").isEmpty())
        type(R.id.etWealth, "700")
        save()
        waitUntil { text(R.id.tvScore) == "777" }
        // The body carries the typed 700, while the screen shows the server's 777.
        assertEquals(700L, sent("PUT", "/api/v1/friendprefs/f1/wealth").getLong("wealth"))
    }

    /**
     * Encodes a solid-colour bitmap, 4x4 by default, as PNG bytes.
     */
    private fun png(color: Int, width: Int = 4, height: Int = 4) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Picks [image] as the new avatar and returns the JPEG the app uploads. */
    private fun pickAvatar(image: ByteArray): ByteArray {
        api.json("POST", "/api/v1/avatars/f1", """{"avatar_url":"media/new.jpg"}""")
        val uri = Uri.parse("content://pics/1")
        // Lets the content resolver serve the given bytes for the picked URI.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStreamSupplier(uri) { image.inputStream() }
        open()
        a.findViewById<View>(R.id.avatarBox).performClick()
        dialog().window!!.decorView.byText("更换头像")!!.performClick()
        // Answers the picker intent with RESULT_OK and the URI, as if the user chose it.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { toast() == a.getString(R.string.avatar_updated) }
        val req = api.last("POST", "/api/v1/avatars/f1")
        val raw = req.body.readByteArray()
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets into raw.
        val head = String(raw, Charsets.ISO_8859_1)
        assertTrue(head.contains("name=\"file\"") && head.contains("Content-Type: image/jpeg"))
        // The file part's bytes run from its first blank line (CRLF CRLF) to the next CRLF
        // followed by "--".
        val start = head.indexOf("\r\n\r\n") + 4
        return raw.copyOfRange(start, head.indexOf("\r\n--", start))
    }

    @Test fun changeAvatarUploadsSquareJpeg() {
        // A 30x20 source must come back 20x20, a square on its shorter side.
        val jpeg = pickAvatar(png(Color.TRANSPARENT, 30, 20))
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, o)
        assertEquals(20 to 20, o.outWidth to o.outHeight)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        // After the upload, the app fetches the returned avatar_url from the server.
        waitUntil { api.requests("GET", "/media/new.jpg").isNotEmpty() }
    }

    /**
     * Native graphics make decoding and drawing produce real pixels to sample.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cameraPhotoIsTurnedUpright() {
        // Stored 40x20, left half red, with EXIF "turn 90° clockwise": upright, red is on top.
        val photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            Canvas(this).drawRect(0f, 0f, 20f, 20f, Paint().apply { color = Color.RED })
        }
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "camera.jpg")
        f.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val jpeg = pickAvatar(f.readBytes())
        val up = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // One sample sits high and one low, so red must be above blue once the EXIF turn is
        // applied.
        assertTrue(Color.red(up.getPixel(14, 3)) > 200 && Color.blue(up.getPixel(5, 16)) > 200)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun resetAvatarDeletesAndShowsDefault() {
        api.json("DELETE", "/api/v1/avatars/f1", """{"avatar_url":"media/def.png"}""")
        // The old avatar arrives after the reset's default one; the default must stay.
        api.bytes("/media/old.png", png(Color.RED), delayMs = 1500)
        api.bytes("/media/def.png", png(Color.BLUE))
        // ready checks only the name, so the delayed fetch of the old image is still pending.
        open(""""nickname":"Amy","avatar_url":"media/old.png"""") { text(R.id.dName) == "Amy" }
        a.findViewById<View>(R.id.avatarBox).performClick()
        dialog().window!!.decorView.byText("恢复默认头像")!!.performClick()
        waitUntil { toast() == a.getString(R.string.avatar_reset_done) }
        waitUntil { api.requests("GET", "/media/def.png").isNotEmpty() }
        // The sleep outlasts the 1500 ms delay so the old image has arrived; waitUntil { true }
        // then idles the looper once so its delivery runs.
        Thread.sleep(2000)
        waitUntil { true }
        val v = a.findViewById<AvatarView>(R.id.dAvatar)
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // The centre must be blue: the late red image must not replace the default.
        assertEquals(Color.BLUE, shot.getPixel(v.width / 2, v.height / 2))
    }
}
