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
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class HeadersBuilder {
    public final Context context;
    public final Config config;
    public final Lazy<Map<String, String>> headers;

    public HeadersBuilder(Context context, Config config) {
        this.context = context;
        this.config = config;
        this.headers = LazyKt.lazy(() -> HeadersBuilder.headers_delegate$lambda$0(HeadersBuilder.this));
    }

    public static final Map<String, String> headers_delegate$lambda$0(HeadersBuilder headersBuilder) {
        return headersBuilder.buildHeaders();
    }

    // Manufacturer and model, without repeating the manufacturer when the model already starts with it.
    public static String deviceName() {
        String str = Build.MANUFACTURER;
        String str2 = str == null ? "" : str;
        String str3 = Build.MODEL;
        String str4 = "";
        if (str3 != null) {
            str4 = str3;
        }
        String name;
        if (!StringsKt.isBlank(str2)) {
            if (!StringsKt.isBlank(str4)) {
                name = StringsKt.startsWith(str4, str2, true) ? str4 : str2 + " " + str4;
            } else {
                name = str2;
            }
        } else {
            name = str4;
        }
        return StringsKt.trim(name).toString();
    }

    public final Map<String, String> buildHeaders() {
        Object constructor_impl;
        String str = Build.VERSION.RELEASE;
        if (str == null) {
            str = "Unknown";
        }
        String deviceName = deviceName();
        String packageName = this.context.getPackageName();
        if (packageName == null) {
            packageName = "Unknown";
        }
        if (Build.VERSION.SDK_INT >= 33) {
            Context context = this.context;
            try {
                Result.Companion companion = Result.Companion;
                PackageManager.PackageInfoFlags of = PackageManager.PackageInfoFlags.of(0L);
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, of);
                String str2 = packageInfo.versionName;
                constructor_impl = str2 == null ? "" : str2;
            } catch (Throwable th) {
                Result.Companion companion2 = Result.Companion;
                constructor_impl = th;
            }
        } else {
            Context context2 = this.context;
            try {
                Result.Companion companion3 = Result.Companion;
                PackageInfo packageInfo2 = context2.getPackageManager().getPackageInfo(packageName, 0);
                String str3 = packageInfo2.versionName;
                constructor_impl = str3 == null ? "" : str3;
            } catch (Throwable th2) {
                Result.Companion companion4 = Result.Companion;
                constructor_impl = th2;
            }
        }

        // Falls back to "Unknown" when the package lookup failed.
        String str4 = (String) (constructor_impl instanceof Throwable ? "Unknown" : constructor_impl);

        String languageTag = Locale.getDefault().toLanguageTag();
        String str5 = this.config.getSdkPlatform$sdk().value;
        StringBuilder sb = new StringBuilder("Link SDK/1.1.1/");
        sb.append(packageName);
        sb.append("/");
        sb.append(str4);
        sb.append("/android/");
        sb.append(str);
        sb.append("/");
        sb.append(deviceName);

        Map<String, String> mapBuilder = MapsKt.createMapBuilder();
        mapBuilder.put("Content-Type", "application/json");
        mapBuilder.put("Accept", "application/json");
        mapBuilder.put("X-Sdk-Version", "1.1.1");
        mapBuilder.put("X-Sdk-Platform", str5);
        mapBuilder.put("User-Agent", sb.toString());
        mapBuilder.put("X-App-Bundle-Id", packageName);
        mapBuilder.put("X-Os-Version", str);
        mapBuilder.put("X-Device-Model", deviceName);
        mapBuilder.put("X-App-Version", str4);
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
