/*
 * Four accessors each return the same constant and differ only in how their API visibility is
 * marked.
 */
package logitech.utils;

import android.annotation.SystemApi;

@SystemApi
public class Test {
  public Test() {
  }

  /**
   * Apart from the class, this is the only member with the system API annotation.
   */
  @SystemApi
  public int systemGetNum() {
    return 42;
  }

  /**
   * @hide
   */
  public int testGetNum() {
    return 42;
  }

  public int getNum() {
    return 42;
  }

  public int secretGetNum() {
    return 42;
  }
}
