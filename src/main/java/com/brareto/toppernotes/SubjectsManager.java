/*
 * Builds the in-memory subject and chapter catalogue from a JSON file in the activity's chapters
 * folder, and refreshes that folder from a server. loadSubjects parses the file into subjectsMap
 * and records its VERSION, and the getters read that map, so loadSubjects must have run before
 * them. checkForUpdate fetches the server copy of the same JSON in the background. When the
 * server's VERSION is higher than the one recorded, it starts updateChapters, which downloads the
 * JSON and then any missing thumbnails through UpdateAsync tasks that write into the chapters
 * folder.
 */
package com.brareto.toppernotes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.brareto.toppernotes.dtos.Chapter;
import com.brareto.toppernotes.dtos.Subject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectsManager {

	/**
	 * Set by loadSubjects, it stays 0 until a file with VERSION has been parsed, so any positive
	 * server version then counts as newer.
	 */
	private int currentVersion;
	private Map<String, Subject> subjectsMap;
	private TopperNotesActivity topperNotesActivity;

	public SubjectsManager(TopperNotesActivity topperNotesActivity) {
		this.topperNotesActivity = topperNotesActivity;
	}

	public void loadSubjects() {
		// A fresh map is made on each call, and its insertion order follows the JSON, so
		// getSubjects and getSubjectsNames list subjects in file order. If parsing fails midway,
		// the subjects already added remain and the rest are absent.
		subjectsMap = new LinkedHashMap<String, Subject>();
		try {
			String sdcardAssetPath = topperNotesActivity.mSdcardChaptersPath
					+ "/c4cbcf19-94e8-492b-bac2-2dae141aees9";

			File subjectsFile = new File(sdcardAssetPath);
			FileInputStream fis = new FileInputStream(subjectsFile);

			int size = (int) subjectsFile.length();
			byte[] bytes = new byte[size];
			fis.read(bytes);
			fis.close();

			String assetStr = new String(bytes);

			JSONObject subjectsJSONObject = new JSONObject(assetStr);
			JSONArray subjectsJSONArray = subjectsJSONObject
					.getJSONArray("SUBJECTS");
			this.currentVersion = subjectsJSONObject.getInt("VERSION");

			for (int subjectIndex = 0; subjectIndex < subjectsJSONArray
					.length(); ++subjectIndex) {
				JSONObject subjectJSONObject = subjectsJSONArray
						.getJSONObject(subjectIndex);

				// Entries lacking either key are skipped silently. A later entry with the same
				// title replaces the earlier one's chapters but keeps its position.
				if (subjectJSONObject.has("SUBJECT_TITLE")
						&& subjectJSONObject.has("CHAPTERS")) {
					Vector<Chapter> chapterVector = new Vector<Chapter>();

					String subjectTitle = subjectJSONObject
							.getString("SUBJECT_TITLE");

					JSONArray chaptersJSONArray = subjectJSONObject
							.getJSONArray("CHAPTERS");
					for (int chapterIndex = 0; chapterIndex < chaptersJSONArray
							.length(); ++chapterIndex) {
						JSONObject chapterJSONObject = chaptersJSONArray
								.getJSONObject(chapterIndex);

						String chapterTitle = chapterJSONObject
								.getString("CHAPTER_TITLE");
						String chapterDesc = chapterJSONObject
								.getString("CHAPTER_DESC");
						String chapterFileName = chapterJSONObject
								.getString("CHAPTER_FILE");
						String chapterThumbName = chapterJSONObject
								.getString("CHAPTER_THUMB_NAME");

						{
							String chapterFilePath = topperNotesActivity.mSdcardChaptersPath
									+ "/" + chapterFileName;

							File chapterFile = new File(chapterFilePath);
							// The state only records whether the chapter file is present at load
							// time; it is not re-checked later.
							int state = Chapter.NOT_EXIST;

							if (chapterFile.exists()) {
								state = Chapter.EXIST;
							}

							// Stays null when the thumbnail has not been downloaded yet.
							Uri thumbUri = null;

							{
								String thumbFilePath = topperNotesActivity.mSdcardChaptersPath
										+ "/" + chapterThumbName;
								File thumbFile = new File(thumbFilePath);

								if (thumbFile.exists()) {
									thumbUri = Uri.fromFile(thumbFile);
								}
							}

							Chapter chapter = new Chapter(chapterTitle,
									chapterDesc, chapterFileName, thumbUri,
									chapterFile.getPath(), state);
							// The download location is the server data path plus the same file
							// name used on disk.
							chapter.url = "http://toppernotes.example/data/"
									+ chapterFileName;
							chapterVector.add(chapter);
						}
					}

					subjectsMap.put(subjectTitle, new Subject(subjectTitle,
							chapterVector.toArray(new Chapter[0])));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Subject[] getSubjects() {
		return subjectsMap.values().toArray(new Subject[0]);
	}

	public String[] getSubjectsNames() {
		return subjectsMap.keySet().toArray(new String[0]);
	}

	/**
	 * The title must be one the map holds, because get returns null for other titles and the field
	 * access then throws.
	 */
	public Chapter[] getChapters(String subjectTitle) {
		return subjectsMap.get(subjectTitle).chapters;
	}

	/**
	 * Compares canonical paths, so . and .. segments and symbolic links are resolved before the
	 * check. The trailing separator stops a sibling folder with a longer name from matching: with
	 * base /sd/notes, the path /sd/notes2/a would pass a plain prefix test, but it fails once base
	 * is /sd/notes/.
	 */
	private boolean isInsideChaptersFolder(File file) throws IOException {
		String base = new File(topperNotesActivity.mSdcardChaptersPath + "/")
				.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void checkForUpdate() {
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(final String... params) {
				try {
					URL url = new URL(
							"http://toppernotes.example/data/c4cbcf19-94e8-492b-bac2-2dae141aees9");
					URLConnection connection = url.openConnection();
					connection.connect();
					connection.getContentLength();
					InputStream is = new BufferedInputStream(url.openStream());

					byte[] tempByte = new byte[4096];
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

					while (true) {
						int i = is.read(tempByte);
						if (i <= 0)
							break;
						byteOutputStream.write(tempByte, 0, i);
						byteOutputStream.flush();
					}

					byteOutputStream.close();
					is.close();

					String assetStr = new String(byteOutputStream.toByteArray());

					final int serverVersion = new JSONObject(assetStr)
							.getInt("VERSION");

					// Only a strictly higher version triggers the download, and it runs without a
					// progress dialog.
					if (serverVersion > currentVersion) {
						updateChapters(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		}.execute();
	}

	/**
	 * Runs in two stages. First the subjects JSON is downloaded; then the freshly written copy is
	 * read back to find thumbnails not yet on disk, and those are downloaded in a second task. The
	 * dialog is shown only when withProgress is true, and it is dismissed after the second stage
	 * or on failure.
	 */
	public void updateChapters(boolean withProgress) {
		final ProgressDialog progressDialog = withProgress ? ProgressDialog
				.show(topperNotesActivity, "", "Updating...") : null;

		new UpdateAsync(new String[] { "c4cbcf19-94e8-492b-bac2-2dae141aees9" }) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Kept so the second stage can tell whether the first one downloaded anything.
				final String subjectsFileResult = result;

				try {
					Vector<String> thumbNails = new Vector<String>();

					String sdcardAssetPath = topperNotesActivity.mSdcardChaptersPath
							+ "/c4cbcf19-94e8-492b-bac2-2dae141aees9";

					File subjectsFile = new File(sdcardAssetPath);
					FileInputStream fis = new FileInputStream(subjectsFile);

					int size = (int) subjectsFile.length();
					byte[] bytes = new byte[size];
					fis.read(bytes);
					fis.close();

					String assetStr = new String(bytes);

					JSONObject subjectsJSONObject = new JSONObject(assetStr);
					JSONArray subjectsJSONArray = subjectsJSONObject
							.getJSONArray("SUBJECTS");
					for (int subjectIndex = 0; subjectIndex < subjectsJSONArray
							.length(); ++subjectIndex) {
						JSONObject subjectJSONObject = subjectsJSONArray
								.getJSONObject(subjectIndex);

						if (subjectJSONObject.has("SUBJECT_TITLE")
								&& subjectJSONObject.has("CHAPTERS")) {

							JSONArray chaptersJSONArray = subjectJSONObject
									.getJSONArray("CHAPTERS");
							for (int chapterIndex = 0; chapterIndex < chaptersJSONArray
									.length(); ++chapterIndex) {
								JSONObject chapterJSONObject = chaptersJSONArray
										.getJSONObject(chapterIndex);

								String chapterThumbName = chapterJSONObject
										.getString("CHAPTER_THUMB_NAME");

								String chapterThumbFilePath = topperNotesActivity.mSdcardChaptersPath
										+ "/" + chapterThumbName;

								File thumbFile = new File(chapterThumbFilePath);
								// The vector check removes duplicates when several chapters share
								// one thumbnail, so each file is fetched once.
								if (!thumbFile.exists()
										&& !thumbNails.contains(chapterThumbName)) {
									thumbNails.add(chapterThumbName);
								}
							}
						}
					}

					// If nothing is missing, the task gets an empty array and returns null.
					new UpdateAsync(thumbNails.toArray(new String[0])) {
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							if (progressDialog != null) {
								progressDialog.dismiss();

								// The relaunch prompt appears only when a dialog was shown and
								// either stage replaced at least one file. The loaded subjects are
								// not refreshed in place.
								if (result != null || subjectsFileResult != null) {
									new AlertDialog.Builder(topperNotesActivity)
											.setTitle("Updated")
											.setMessage(
													"Please relaunch this app to take reflect.")
											.setPositiveButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													}).show();
								}
							}
						}
					}.execute();
				} catch (Exception e) {
					e.printStackTrace();
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			}
		}.execute();
	}

	/**
	 * Downloads each named file from the server data path into the chapters folder, and returns
	 * "Updated" if at least one succeeded, otherwise null. Subclasses override onPostExecute to
	 * chain further work on that result.
	 */
	class UpdateAsync extends AsyncTask<String, String, String> {

		private String[] fileNames;

		public UpdateAsync(String[] fileNames) {
			this.fileNames = fileNames;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(final String... params) {
			int updated = 0;

			if (fileNames != null) {
				for (int i = 0; i < fileNames.length; i++) {
					final String fileName = fileNames[i];
					try {
						// Names that resolve outside the chapters folder are rejected before any
						// network access. A failure for one name is logged, and the loop continues
						// with the next.
						if (!isInsideChaptersFolder(new File(
								topperNotesActivity.mSdcardChaptersPath + "/"
										+ fileName + ".temp"))) {
							throw new IOException("Invalid file name: "
									+ fileName);
						}
						URL url = new URL(
								"http://toppernotes.example/data/"
										+ fileName);
						URLConnection connection = url.openConnection();
						connection.connect();
						connection.getContentLength();
						InputStream input = new BufferedInputStream(
								url.openStream());

						String chapterFilePath = topperNotesActivity.mSdcardChaptersPath
								+ "/" + fileName;
						// Writing to a .temp file first and renaming it afterwards means an
						// interrupted download leaves the previous copy in place.
						File file = new File(chapterFilePath + ".temp");
						// The final name is checked too, because the rename at the end writes to
						// it.
						if (!isInsideChaptersFolder(new File(chapterFilePath))) {
							throw new IOException("Invalid file name: "
									+ fileName);
						}
						OutputStream output = new FileOutputStream(file);

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						// Flush and close streams.
						output.flush();
						output.close();
						input.close();
						file.renameTo(new File(chapterFilePath));
						updated++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Counts successes, so one good file among several failures still reports an update.
			return updated > 0 ? "Updated" : null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
}
