// Stand-in for SoLoader (com.facebook.soloader): nothing native loads here; it keeps the mapping (field o, as the
// code names it) that it is handed.
package com.facebook.soloader;

import android.content.Context;
import java.io.IOException;

public final class SoLoader {
  public static Object o;

  private SoLoader() { }

  public static void init(Context context, int flags) throws IOException { }
}
