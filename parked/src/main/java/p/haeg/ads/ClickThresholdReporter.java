/*
 * Sends one click-threshold item as a JSON POST to the report endpoint and maps the HTTP outcome
 * to a SUCCESS or FAILURE result. The URL is built from two configuration strings, with defaults
 * when they are missing. Responses are not cached and are parsed by ReportResponse::parse.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData;

import kotlin.jvm.functions.Function1;

/**
 * Sends Monitor | Click Threshold data to server
 * <p>
 * Triggers callbacks on success/failure
 */
public class ClickThresholdReporter extends ApiRequest<ReportResponse> {

    public final ClickThresholdData.ClickThresholdItem clickThresholdItem;

    public ClickThresholdReporter(ClickThresholdData.ClickThresholdItem clickThresholdItem, @NonNull AdData2 adData) {
        super(adData, ReportResponse.class, null);
        this.clickThresholdItem = clickThresholdItem;
    }

    @NonNull
    @Override
    public HttpRequest<ReportResponse> createRequest() {
        // The pieces are joined with no separators, so apiUrl must begin with "//" and end with
        // "/" for the endpoint to form a valid https URL.
        String url = "https:" + SdkConfigHolder.INSTANCE.getConfig().getString("apiUrl", "//gw.example/api/") + SdkConfigHolder.INSTANCE.getConfig().getString("reportEndpoint", "report");

        String jsonPayload = ReportBuilder.build(clickThresholdItem);

        return new HttpRequest<>(HttpMethod.POST, url, jsonPayload, new ResponseCallback<ReportResponse>() {
            @Override
            public void onSuccess(@NonNull String requestUrl, @NonNull String response, @Nullable ReportResponse report) {
                // A null resultCallback means the outcome is dropped silently.
                if (resultCallback != null) {
                    resultCallback.onResult(ResultStatus.SUCCESS, requestUrl, report);
                }
            }

            @Override
            public void onFailure(String requestUrl, int responseCode, @Nullable String errorMessage) {
                if (resultCallback != null) {
                    // On failure the URL, response code and message are all discarded, and the
                    // callback receives nulls.
                    resultCallback.onResult(ResultStatus.FAILURE, null, null);
                }
            }
        });
    }

    @Nullable
    @Override
    public Class<ReportResponse> getResponseType() {
        return ReportResponse.class;
    }

    @Override
    public boolean isCacheable() {
        // Not cacheable, so each report is sent to the server.
        return false;
    }

    @Nullable
    @Override
    public Function1<String, ReportResponse> getKeyMapper() {
        return ReportResponse::parse;
    }
}
