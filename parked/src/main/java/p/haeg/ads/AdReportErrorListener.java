/*
 * Single-method callback for an ad report error, which may be null.
 */
package p.haeg.ads;

import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.features.rbu.AdReportError;

@FunctionalInterface
public interface AdReportErrorListener {
    void onError(@Nullable AdReportError adReportError);
}
