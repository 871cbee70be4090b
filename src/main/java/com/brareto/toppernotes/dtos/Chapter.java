/*
 * Plain data holder for one chapter: its name, description, file name and path, thumbnail,
 * download URL and progress, a state code, and the adapter view cache showing it.
 */
package com.brareto.toppernotes.dtos;

import android.net.Uri;

import com.brareto.toppernotes.TopperNotesActivity;

public class Chapter {

  public String name;
  public String desc;
  public String fileName;
  public int downloadProgress;
  public String url;
  public Uri thumbUri;

  public static int NOT_EXIST = 0;
  public static int DOWNLOADING = 1;
  public static int EXIST = 2;
  public String filePath;
  public int state;

  public TopperNotesActivity.ChapterAdapter.ChapterItemViewCache viewCache;

  public Chapter() {

  }

  /**
   * Leaves url and downloadProgress at their defaults, null and 0.
   */
  public Chapter(String name, String desc, String fileName, Uri thumbUri, String filePath,
                 int state) {
    this.name = name;
    this.desc = desc;
    this.fileName = fileName;
    this.thumbUri = thumbUri;
    this.filePath = filePath;
    this.state = state;
  }

}
