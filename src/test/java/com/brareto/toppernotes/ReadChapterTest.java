/*
 * Builds a chapter zip by hand, opens it through the chapter list and checks the HTML the app
 * loads into the chapter WebView and the page data handed to it. Page images reach the HTML either
 * through the registered javascriptHandler, whose loadImage the HTML calls, or, when
 * activity.javascriptInterfaceBroken is set, through javascript: URLs loaded once the page has
 * finished.
 */
package com.brareto.toppernotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class ReadChapterTest extends ActivityTestBase {
	/**
	 * Index n holds page an's PNG bytes without any header; index 0 stays unused.
	 */
	private final byte[][] pages = new byte[11][];

	/** Pages a1 to a10 of widths 101 to 110, the even ones with no extension and an 8-byte header. */
	private void writeLightChapter() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(
				new FileOutputStream(new File(chaptersFolder, "class10_science_light.zip")))) {
			// Pages are written out of order, yet the HTML must carry width=101, the width of a1.
			for (int page : new int[] { 1, 10, 9, 3, 2, 4, 5, 6, 7, 8 }) {
				pages[page] = png(100 + page);
				// Even pages get no .png and 8 bytes of filehead before the image; loadImage must
				// still return just the image bytes.
				boolean headered = page % 2 == 0;
				put(zip, headered ? "a" + page : "a" + page + ".png", pages[page], headered);
				if (page == 3) {
					// The __MACOSX copy, cover.png and notes.txt must not become pages: the HTML
					// may hold only ten img tags.
					put(zip, "__MACOSX/a3.png", png(50), false);
				}
			}
			put(zip, "cover.png", png(60), false);
			put(zip, "notes.txt", new byte[] { 'x' }, false);
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data, boolean headered) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		if (headered) {
			zip.write("filehead".getBytes());
		}
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black image 40 pixels high; only its width tells pages apart.
		ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private ShadowWebView openLight() throws Exception {
		writeLightChapter();
		launch();
		openChapter(1, 0);
		return shadowOf((WebView) activity.findViewById(R.id.chapterWebView));
	}

	@Test
	public void openingChapterShowsEveryPageInOrder() throws Exception {
		ShadowWebView web = openLight();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.partentLayoutChapter).getVisibility());
		assertEquals(View.GONE, list(R.id.listViewChapters).getVisibility());
		assertEquals("Light", activity.getTitle());
		String html = web.getLastLoadDataWithBaseURL().data;
		// Splitting on the tag gives one piece more than it occurs: ten tags, eleven pieces.
		assertEquals(10, html.split("<img ").length - 1);
		assertTrue(html, html.contains("content=\"width=101,"));

		MyWebView.JavascriptHandler browser = (MyWebView.JavascriptHandler) web.getJavascriptInterface("javascriptHandler");
		for (int page = 1; page <= 10; page++) {
			assertTrue(html.contains("loadImg('a" + page + "')"));
			assertEquals("page " + page, "data:image/png;base64," + Base64.getEncoder().encodeToString(pages[page]),
					browser.loadImage("a" + page));
		}

		Dialog opening = ShadowDialog.getLatestDialog();
		assertTrue(opening.isShowing());
		// The opening dialog stays until the WebView client hears that the page has finished.
		web.getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.chapterWebView), "");
		assertFalse(opening.isShowing());
	}

	@Test
	public void withoutJavascriptInterfacePagesArePushedFromTheChapter() throws Exception {
		writeLightChapter();
		launch();
		activity.javascriptInterfaceBroken = true;
		openChapter(1, 0);
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.chapterWebView));
		assertFalse(web.getLastLoadDataWithBaseURL().data.contains("loadImg('a"));

		web.getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.chapterWebView), "");
		// Pages are pushed one javascript: call each, and the last URL loaded is the one for a10.
		assertEquals("javascript: setImageData('a10', 'data:image/png;base64,"
				+ Base64.getEncoder().encodeToString(pages[10]) + "');", web.getLastLoadedUrl());
	}

	@Test
	public void backFromChapterReturnsToChaptersList() throws Exception {
		ShadowWebView web = openLight();

		back();
		assertEquals(View.VISIBLE, list(R.id.listViewChapters).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.partentLayoutChapter).getVisibility());
		assertEquals("Class 10 Science", activity.getTitle());
		assertTrue(web.wasClearViewCalled());
	}
}
