// Stand-in for zxing-android-embedded's CameraInstance as app/task/DispatchTask.kt names it (o4.CameraHolder): the
// library's class, with its camera manager, which the library keeps protected, readable.
package o4;

import android.content.Context;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

public class CameraHolder extends CameraInstance {
  public CameraHolder(Context context) {
    super(context);
  }

  @Override
  public CameraManager getCameraManager() {
    return super.getCameraManager();
  }
}
