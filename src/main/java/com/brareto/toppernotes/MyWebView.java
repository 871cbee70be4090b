/*
 * Configures a WebView for the app's note pages and exposes a JavaScript bridge whose loadImage
 * call reads an entry from a zip archive and returns it as a base64 data URI. The owner must call
 * setActivity before initializeMe, because initializeMe reads the activity's
 * javascriptInterfaceBroken flag to decide whether to register the bridge. It must also supply
 * setZipFile and setZipEntryMap before the page asks for images, since loadImage uses both.
 */
package com.brareto.toppernotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MyWebView extends WebView {

	private TopperNotesActivity topperNotesActivity;

	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A single bridge instance is shared by the registration in initializeMe and by
	 * getJavascriptHandler, so both refer to the same object.
	 */
	private JavascriptHandler javascriptHandler = new JavascriptHandler();

	private Handler javascriptHandlerCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void initializeMe() {
		// When the flag is set, no bridge is registered, so page script cannot reach loadImage
		// under the name javascriptHandler.
		if (topperNotesActivity.javascriptInterfaceBroken == false) {
			addJavascriptInterface(javascriptHandler, "javascriptHandler");
		}

		WebSettings localWebSettings = getSettings();

		localWebSettings.setJavaScriptEnabled(true);
		localWebSettings.setLoadsImagesAutomatically(true);
		localWebSettings.setLightTouchEnabled(true);
		localWebSettings.setDomStorageEnabled(true);

		localWebSettings.setAllowFileAccess(true);

		getSettings().setUseWebViewBackgroundForOverscrollBackground(false);

		setVerticalScrollbarOverlay(false);

		setOverScrollMode(View.OVER_SCROLL_NEVER);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
	}

	public void setActivity(TopperNotesActivity topperNotesActivity) {
		this.topperNotesActivity = topperNotesActivity;
	}

	private ZipFile zipFile = null;

	public void setZipFile(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	public JavascriptHandler getJavascriptHandler() {
		return javascriptHandler;
	}

	public class JavascriptHandler {
		/**
		 * The key is a one-character prefix followed by the numeric map key, so "x12" looks up
		 * entry 12. Any failure is caught and yields an empty string instead of a data URI,
		 * including a missing key, an unparsable number or an unset zip.
		 */
		public String loadImage(String imageKey) {
			StringBuilder sb = new StringBuilder();

			try {
				System.gc();

				byte[] tempByte = new byte[4096];
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

				ZipEntry ze = zipEntryMap.get(Integer.parseInt(imageKey
						.substring(1)));
				InputStream streamZF = zipFile.getInputStream(ze);

				// entries without an extension start with a header that is skipped
				if (ze.getName().contains(".") == false) {
					// The header length is taken from the literal's character count, and only the
					// bytes after it reach the encoder.
					byte[] b = new byte["acmecorp".length()];
					streamZF.read(b, 0, b.length);
				}

				// Copies in 4096-byte chunks until read reports the end of the stream.
				while (true) {
					int i = streamZF.read(tempByte);
					if (i <= 0)
						break;
					byteOutputStream.write(tempByte, 0, i);
					byteOutputStream.flush();
				}

				String base64 = Base64.encodeToString(
						byteOutputStream.toByteArray(), Base64.NO_WRAP);
				byteOutputStream.close();
				streamZF.close();

				// The MIME prefix is fixed to PNG for every entry.
				sb.append("data:image/png;base64,").append(base64);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return sb.toString();
		}

		public void handleNotification(String string) {
		}

		public void playVideo(String srcVideoFile, String srcImageFile,
				String chapterTitle, String videoTitle, String videoDescription) {

		}

		public void notifyAppCanScroll(boolean canScroll) {

		}
	}

	/**
	 * Maps numeric image keys to entries of zipFile, and loadImage reads it on each call.
	 */
	private Map<Integer, ZipEntry> zipEntryMap;

	public void setZipEntryMap(Map<Integer, ZipEntry> zipEntryMap) {
		this.zipEntryMap = zipEntryMap;
	}

	public Map<Integer, ZipEntry> getZipEntryMap() {
		return zipEntryMap;
	}

}
