/*
 * Immutable value for one place suggestion: display texts, a place id and flags for force-add,
 * home, work and current location. The four-argument constructor sets the last three flags to
 * false. toString returns only the primary text, so a list that shows items through toString
 * displays that text.
 */
package com.lorvirio.genius.models;

public class AutoCompleteSuggestionItem {
  private final String fullText;
  private final String primaryText;
  private final String placeId;

  /**
   * Returns the same field as isForceAdd.
   */
  public boolean getForceAdd() {
    return forceAdd;
  }

  private final boolean forceAdd;
  private final boolean isHome;
  private final boolean isWork;
  private final boolean isCurrentLocation;

  public AutoCompleteSuggestionItem(String fullText, String primaryText, String placeId,
      boolean forceAdd) {
    this.fullText = fullText;
    this.primaryText = primaryText;
    this.placeId = placeId;
    this.forceAdd = forceAdd;
    isHome = false;
    isWork = false;
    isCurrentLocation = false;
  }

  public AutoCompleteSuggestionItem(String fullText, String primaryText, String placeId,
                                    boolean forceAdd, boolean isHome, boolean isWork, boolean isCurrentLocation) {
    this.fullText = fullText;
    this.primaryText = primaryText;
    this.placeId = placeId;
    this.forceAdd = forceAdd;
    this.isHome = isHome;
    this.isWork = isWork;
    this.isCurrentLocation = isCurrentLocation;
  }

  public String getPrimaryText() {
    return this.primaryText;
  }

  public String getFullText() {
    return this.fullText;
  }

  public String getPlaceId() {
    return this.placeId;
  }

  public boolean isForceAdd() {
    return this.forceAdd;
  }

  public boolean isHome() {
    return this.isHome;
  }

  public boolean isWork() {
    return this.isWork;
  }

  public boolean isCurrentLocation () {
    return this.isCurrentLocation;
  }

  @Override
  public String toString() {
    return primaryText;
  }
}
