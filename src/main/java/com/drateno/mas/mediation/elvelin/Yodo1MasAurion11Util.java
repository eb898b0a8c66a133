/*
 * Converts the SDK's ad info, load and show errors and valuation methods into the strings and
 * fields the adapter base uses, and runs work on the main thread. toAdInfo reads the impression
 * value, maps its valuation method through mapPrecision and builds an info object. applyAdInfo
 * then copies that object onto an adapter, while resetAdInfo clears the revenue fields after
 * terminal events. The only shared state is a handler bound to the main looper.
 */
package com.drateno.mas.mediation.elvelin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvelin.sirius.api.AdImpressionValue;
import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.api.ValuationMethod;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;

import java.math.BigDecimal;

/**
 * Helpers shared by the Elvelin adapters: mapping SDK values to MAS fields and main-thread
 * dispatch.
 */
final class Yodo1MasAurion11Util {

    /**
     * The main looper is available from any thread, so this handler can be created when the class
     * loads and used for posting from any caller.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Yodo1MasAurion11Util() {
    }

    static void applyAdInfo(@NonNull Yodo1MasAdAdapterBase adapter, @NonNull Yodo1MasAurion11AdInfo aurion11AdInfo) {
        adapter.adSource = aurion11AdInfo.adNetworkName;
        adapter.adSourceUnitId = aurion11AdInfo.adCallId;
        // Revenue per impression times 1000 gives ecpm; for example, 0.002 becomes 2.0, and an
        // absent value gives 0. The source and source unit id are written as given, even when they
        // are null.
        adapter.ecpm = aurion11AdInfo.revenue * 1000;
        // A null or empty currency leaves the adapter's existing currency in place instead of
        // blanking it.
        if (!TextUtils.isEmpty(aurion11AdInfo.currency)) {
            adapter.currency = aurion11AdInfo.currency;
        }
        adapter.revenuePrecision = aurion11AdInfo.precision;
    }

    @NonNull
    static String formatAdImpressionValue(@NonNull AdInfo info) {
        String adCallId = info.getAdCallId();
        String sdkAdapter = info.getSdkAdapter();
        String adNetworkName = info.getAdNetworkName();
        // Null fields are written as the text null, so the log line always lists all three keys.
        return "adCallId=" + (adCallId != null ? adCallId : "null")
                + ", sdkAdapter=" + (sdkAdapter != null ? sdkAdapter : "null")
                + ", adNetworkName=" + (adNetworkName != null ? adNetworkName : "null");
    }

    @NonNull
    static String mapLoadError(@NonNull LoadError loadError) {
        // Any constant not listed here maps to Other.
        switch (loadError) {
            case WRONG_APP_KEY:
                return "WrongAppKey";
            case MISSING_CONFIG:
                return "MissingConfig";
            case MISSING_SELECTORS:
                return "MissingSelectors";
            case MISSING_ADAPTERS:
                return "MissingAdapters";
            case INVALID_AD_UNIT:
                return "InvalidAdUnit";
            case NO_NETWORK:
                return "NoNetwork";
            case NETWORK:
                return "Network";
            case TIMEOUT:
                return "Timeout";
            case INTERRUPTED:
                return "Interrupted";
            case NO_FILL:
                return "NoFill";
            case CONFIG_PARSE_FAILED:
                return "ConfigParseFailed";
            case INVALID_CONFIG:
                return "InvalidConfig";
            case INVALID_HOST_URL:
                return "InvalidHostUrl";
            default:
                return "Other";
        }
    }

    @NonNull
    static String mapPrecision(@Nullable ValuationMethod valuationMethod) {
        // A missing valuation method gives an empty string, the same result as an unlisted one.
        if (valuationMethod == null) {
            return "";
        }
        switch (valuationMethod) {
            case PRECISE:
                return "exact";
            case ESTIMATED:
                return "estimated";
            case PROVIDED:
                return "publisher_defined";
            default:
                return "";
        }
    }

    @NonNull
    static String mapShowError(@NonNull ShowError showError) {
        switch (showError) {
            case AD_NOT_READY:
                return "AdNotReady";
            case AD_EXPIRED:
                return "AdExpired";
            default:
                return "Other";
        }
    }

    static void resetAdInfo(@NonNull Yodo1MasAdAdapterBase adapter) {
        // The currency is restored through the adapter's own method rather than being cleared,
        // while ecpm and precision return to zero and empty.
        adapter.ecpm = 0;
        adapter.updateCurrencyFromAdvertCode();
        adapter.revenuePrecision = "";
    }

    static void runOnMainThread(@NonNull Runnable runnable) {
        // On the main thread the runnable runs at once, so its effects are visible when this
        // returns. From any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        MAIN_HANDLER.post(runnable);
    }

    @NonNull
    static Yodo1MasAurion11AdInfo toAdInfo(@NonNull String adUnitId, @NonNull AdInfo info) {
        AdImpressionValue adImpressionValue = info.getAdImpressionValue();
        double revenue = 0;
        String currency = null;
        String precision = "";
        // Without an impression value the result has revenue 0, a null currency and an empty
        // precision, so applyAdInfo sets ecpm to 0 and keeps the prior currency.
        if (adImpressionValue != null) {
            BigDecimal value = adImpressionValue.getValue();
            if (value != null) {
                // Converting from BigDecimal to double can round values that have many digits.
                revenue = value.doubleValue();
            }
            currency = adImpressionValue.getCurrency();
            precision = mapPrecision(adImpressionValue.getValuationMethod());
        }
        return new Yodo1MasAurion11AdInfo(
                adUnitId,
                info.getAdCallId(),
                info.getSdkAdapter(),
                info.getAdNetworkName(),
                revenue,
                currency,
                precision);
    }
}
