package http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import co.gartelor.link.api.Config;

import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class HeadersBuilder {
    public final Context context;
    public final Config config;
    public final Lazy<Map<String, String>> headers;

    public HeadersBuilder(Context context, Config config) {
        this.context = context;
        this.config = config;
        this.headers = LazyKt.lazy(this::buildHeaders);
    }

    // Manufacturer and model, without repeating the manufacturer when the model already starts with it.
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = "";
        if (Build.MODEL != null) {
            model = Build.MODEL;
        }
        String name;
        if (!StringsKt.isBlank(manufacturer)) {
            if (!StringsKt.isBlank(model)) {
                name = StringsKt.startsWith(model, manufacturer, true) ? model : manufacturer + " " + model;
            } else {
                name = manufacturer;
            }
        } else {
            name = model;
        }
        return StringsKt.trim(name).toString();
    }

    public final Map<String, String> buildHeaders() {
        Object versionResult;
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null) {
            osVersion = "Unknown";
        }
        String deviceName = deviceName();
        String packageName = this.context.getPackageName();
        if (packageName == null) {
            packageName = "Unknown";
        }
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L));
                String versionName = packageInfo.versionName;
                versionResult = versionName == null ? "" : versionName;
            } catch (Throwable e) {
                versionResult = e;
            }
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                String versionName = packageInfo.versionName;
                versionResult = versionName == null ? "" : versionName;
            } catch (Throwable e) {
                versionResult = e;
            }
        }

        // Falls back to "Unknown" when the package lookup failed.
        String appVersion = (String) (versionResult instanceof Throwable ? "Unknown" : versionResult);

        String languageTag = Locale.getDefault().toLanguageTag();
        String sdkPlatform = this.config.getSdkPlatform$sdk().value;
        StringBuilder userAgent = new StringBuilder("Link SDK/1.1.1/");
        userAgent.append(packageName);
        userAgent.append("/");
        userAgent.append(appVersion);
        userAgent.append("/android/");
        userAgent.append(osVersion);
        userAgent.append("/");
        userAgent.append(deviceName);

        Map<String, String> mapBuilder = MapsKt.createMapBuilder();
        mapBuilder.put("Content-Type", "application/json");
        mapBuilder.put("Accept", "application/json");
        mapBuilder.put("X-Sdk-Version", "1.1.1");
        mapBuilder.put("X-Sdk-Platform", sdkPlatform);
        mapBuilder.put("User-Agent", userAgent.toString());
        mapBuilder.put("X-App-Bundle-Id", packageName);
        mapBuilder.put("X-Os-Version", osVersion);
        mapBuilder.put("X-Device-Model", deviceName);
        mapBuilder.put("X-App-Version", appVersion);
        mapBuilder.put("Accept-Language", languageTag);
        mapBuilder.put("X-Integration-Key", this.config.getIntegrationKey());

        String gaid = this.config.getGaid();
        if (gaid != null) {
            mapBuilder.put("X-Gaid", gaid);
        }
        String asid = this.config.getAsid();
        if (asid != null) {
            mapBuilder.put("X-Asid", asid);
        }
        String adid = this.config.getAdid();
        if (adid != null) {
            mapBuilder.put("X-Adid", adid);
        }
        String afid = this.config.getAfid();
        if (afid != null) {
            mapBuilder.put("X-Afid", afid);
        }
        String oaid = this.config.getOaid();
        if (oaid != null) {
            mapBuilder.put("X-Oaid", oaid);
        }
        return MapsKt.build(mapBuilder);
    }
}
