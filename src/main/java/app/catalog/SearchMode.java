/*
 * Selects what a search matches: nothing, names, contents or both, each with an integer value.
 */
package app.catalog;

public enum SearchMode {
  NONE(0), FILENAME(1), CONTENTS(2), ALL(3);

  private int value = 0;

  private SearchMode(int value) {
    this.value = value;
  }

  /**
   * Any value without a matching constant gives ALL.
   */
  static public SearchMode fromValue(int value) {
    for (SearchMode v : values())
      if (v.getValue() == value)
        return v;

    return ALL;
  }

  public int getValue() {
    return value;
  }
}
