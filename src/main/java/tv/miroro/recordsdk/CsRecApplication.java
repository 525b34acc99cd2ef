/*
 * At app start, reads the csRecKey and csRecValue manifest meta-data and initializes the
 * MiroRoRecord singleton with them as app key and secret.
 */
package tv.miroro.recordsdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CsRecApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String key = appInfo.metaData.getString("csRecKey");
			String value = appInfo.metaData.getString("csRecValue");
			MiroRoRecConfig config = new MiroRoRecConfig.Builder()
					.configAppKey(key)
					.configAppSecret(value)
					.build();
			MiroRoRecord.instance().initialize(this, config);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
