/*
 * Fills in the anchor application form on a phone-bound login and uploads ID card photos through a
 * gallery content provider registered under the media authority. pick answers the form's
 * ACTION_PICK request with a Uri for a temp file of a chosen suffix and size. The form's type and
 * size checks and the upload can therefore run without a real gallery. The second test sends the
 * upload to a local server that returns an HTML page, checking that a non-JSON reply ends the
 * progress dialog with a failure toast.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.anchortooldemo.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class RegisterApplyFormTest {
	@Before
	public void setUp() throws Exception {
		Stage.up();
		// The gallery provider is created before any pick, since the Uris handed back by pick are
		// added through it.
		Robolectric.buildContentProvider(Phone.Gallery.class).create("media");
	}

	@After
	public void tearDown() {
		Stage.down();
	}

	@Test
	public void applicationWithUploadedIdCardPhotosReachesCompleteApply() throws Exception {
		// Another account opened the form first in this run: the uploads must still go under this one.
		Stage.apply("viewer", "viewer123");
		Stage.launch(RegisterApplyForm.class);
		Stage.apply("phoneuser", "phone123");
		RegisterApplyForm form = Stage.launch(RegisterApplyForm.class);
		// Submitting an empty form is refused at the real-name field.
		form.findViewById(R.id.register_apply_form_next).performClick();
		Stage.toasted("真实姓名不能为空");
		Stage.type(form, R.id.anchor_name_edit, "林小拉");
		Stage.type(form, R.id.anchor_qq_edit, "10086");
		Stage.type(form, R.id.idcard_number_edit, "110101199001011234");
		form.findViewById(R.id.anchor_gender_woman).performClick();
		form.findViewById(R.id.anchor_isabroad_no).performClick();
		form.findViewById(R.id.anchor_live_type_mobile_games).performClick();

		// A .txt is refused by type. A .jpg of 2097153 bytes, one byte over 2 × 1024 × 1024, is
		// refused by size.
		pick(form, R.id.idcard_photos_front, file(".txt", 10));
		Stage.toasted("图片格式不支持");
		pick(form, R.id.idcard_photos_front, file(".jpg", 2097153));
		Stage.toasted("上传图片大小不能超过2M");
		// A gallery entry that gives no file path (newer Android) is refused, not a crash.
		form.findViewById(R.id.idcard_photos_front).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Phone.Gallery.add(null)));
		Stage.toasted("图片格式不支持");
		pick(form, R.id.idcard_photos_front, file(".png", 100));
		Stage.toasted("上传成功");
		// The back upload runs after the front's toast. The count is taken first, and the next new
		// toast must again be the success message.
		int shown = ShadowToast.shownToastCount();
		pick(form, R.id.idcard_photos_back, file(".jpg", 100));
		Stage.await(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("上传成功", Stage.toast());
		form.findViewById(R.id.register_apply_form_next).performClick();

		Stage.started(form, CompleteApply.class);
		JSONObject applied = Stage.site.applications().get(0);
		// Woman, not abroad and mobile games must be sent as gender 1, isAbroad 0 and gameId 28.
		assertEquals("1 0 28", applied.get("gender") + " " + applied.get("isAbroad") + " " + applied.get("gameId"));
	}

	@Test
	public void uploadAnswerThatIsNotJsonEndsTheUploadProgress() throws Exception {
		// A network's login page answers the upload in place of the site.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] page = "<html>请先登录网络</html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		Stage.apply("phoneuser", "phone123");
		RegisterApplyForm form = Stage.launch(RegisterApplyForm.class);
		// The proxy port is changed only after login and the form launch, so the upload is the
		// request whose reply comes from the portal.
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		pick(form, R.id.idcard_photos_front, file(".png", 100));
		// The progress dialog closing, followed by the failure toast, shows the HTML reply ended
		// the upload.
		Stage.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("上传失败", Stage.toast());
		portal.stop(0);
	}

	/** Taps a photo, checks the gallery is asked, and answers with the file. */
	private static void pick(RegisterApplyForm form, int id, File file) {
		form.findViewById(id).performClick();
		IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Phone.Gallery.add(file.getPath())));
	}

	private static File file(String suffix, long length) throws Exception {
		// setLength gives the file the exact byte count the size check needs without writing
		// content, and the file is removed when the JVM exits.
		File f = Files.createTempFile("idcard", suffix).toFile();
		f.deleteOnExit();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(length);
		}
		return f;
	}
}
