package p.haeg.ads;

import android.webkit.ValueCallback;

import androidx.annotation.Nullable;

/**
 * Forwards a single value to the wrapped callback and then drops it; failures are logged and reported.
 */
public class SafeValueCallback<T> implements ValueCallback<T> {

    @Nullable
    public ValueCallback<T> callback;

    public SafeValueCallback(@Nullable ValueCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(T value) {
        try {
            if (callback != null) {
                callback.onReceiveValue(value);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            ExceptionReporter.INSTANCE.report(e, "saved_exception", ReportReason.SDK_EXCEPTION, "exception", null);
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
        } finally {
            // Cleared in finally, so the wrapped callback gets at most one value even when it
            // throws; later calls do nothing.
            callback = null;
        }
    }
}
