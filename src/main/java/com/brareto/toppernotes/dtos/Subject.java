/*
 * Pairs a subject name with its array of chapters.
 */
package com.brareto.toppernotes.dtos;

public class Subject {
  public Subject() {
  }

  public Subject(String name, Chapter[] chapters) {
    this.name = name;
    this.chapters = chapters;
  }

  public String name;
  public Chapter[] chapters;
}
